// Stand-in for the payroll base module's field types of fetch-configuration conditions.
// Number, text and date codes are the show types that DataTypeEnum.getDataType reads, since the
// module passes the same field type to both.
package kd.swc.hsbp.common.enums;

public enum ConditionFieldTypeEnum {
    TYPE_NUM("num"),
    TYPE_TEXT("text"),
    TYPE_DATE("date"),
    TYPE_ID("id"),
    TYPE_ENUM("enum");

    private final String code;

    ConditionFieldTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
