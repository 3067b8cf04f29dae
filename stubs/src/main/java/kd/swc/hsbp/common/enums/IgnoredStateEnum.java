// Stand-in for the payroll base module's ignored flag of integration log rows.
package kd.swc.hsbp.common.enums;

public enum IgnoredStateEnum {
    YES("1"),
    NO("0");

    private final String code;

    IgnoredStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
