// Stand-in for the payroll base module's attendance data types of an integration log.
package kd.swc.hsbp.common.enums;

public enum AttDataTypeEnum {
    DETAIL("1"),
    SUM("2");

    private final String code;

    AttDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
