// Stand-in for the payroll base module's value types of data-grade conditions and results. The
// code is the value type's number; the desc is the token placed in grid field ids
// ("condition-<desc>-<id>"), so no desc contains another or a "-".
package kd.swc.hsbp.business.datagrade.enums;

public enum DataGradeValueTypeEnum {
    DECIMAL("1010", "decimal"),
    AMOUNT("1020", "amount"),
    TEXT("1030", "text"),
    INTEGER("1040", "integer"),
    DATE("1050", "date");

    private final String code;
    private final String desc;

    DataGradeValueTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
