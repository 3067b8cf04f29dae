// Stand-in for the payroll base module's show types of salary data types.
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    AMOUNT("amount");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
