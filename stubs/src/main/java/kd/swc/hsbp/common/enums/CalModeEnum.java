// Stand-in for the payroll base module's calculation modes of a calculation batch.
package kd.swc.hsbp.common.enums;

public enum CalModeEnum {
    CAL("1");

    private final String code;

    CalModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
