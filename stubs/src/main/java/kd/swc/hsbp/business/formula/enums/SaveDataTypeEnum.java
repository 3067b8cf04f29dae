// Stand-in for the payroll base module's storage types of calculated values, looked up by a data
// type's show type. Any other show type gives OTHER, never null, as callers switch on the result.
package kd.swc.hsbp.business.formula.enums;

public enum SaveDataTypeEnum {
    NUM("num"),
    AMOUNT("amount"),
    TEXT("text"),
    DATE("date"),
    INTEGER("integer"),
    LONG("long"),
    OTHER("");

    private final String showType;

    SaveDataTypeEnum(String showType) {
        this.showType = showType;
    }

    public static SaveDataTypeEnum getDataType(String showType) {
        for (SaveDataTypeEnum type : values()) {
            if (type != OTHER && type.showType.equalsIgnoreCase(showType)) {
                return type;
            }
        }
        return OTHER;
    }
}
