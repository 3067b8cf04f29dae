// Stand-in for the payroll base module's process results of integration log rows.
package kd.swc.hsbp.common.enums;

public enum ProcessResultEnum {
    SUCCESS("1"),
    FAILURE("2");

    private final String code;

    ProcessResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
