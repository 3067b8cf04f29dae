// Stand-in for the payroll base module's value types of fetch-configuration conditions.
package kd.swc.hsbp.common.enums;

public enum ConditionValueTypeEnum {
    TYPE_FIXED("1"),
    TYPE_FTITEM("2"),
    TYPE_PERSON("3"),
    TYPE_TASK("4"),
    TYPE_SPITEM("5");

    private final String code;

    ConditionValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
