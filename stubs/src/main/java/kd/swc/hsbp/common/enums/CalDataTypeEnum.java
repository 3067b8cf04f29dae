// Stand-in for the payroll base module's value types of fetch items on the formula side.
// The codes are the show types that SaveDataTypeEnum and DataTypeEnum read, because the module
// stores both kinds of value in the same fetch-item type map.
package kd.swc.hsbp.common.enums;

public enum CalDataTypeEnum {
    DATE("date"),
    BIGDECIMAL("num"),
    STRING("text");

    private final String code;

    CalDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
