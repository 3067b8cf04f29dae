// Stand-in for the payroll base module's failure types of imported-data checks; the module passes
// the same literals "0".."3" with the same kinds of message.
package kd.swc.hsbp.common.enums;

public enum MigrationFailTypeEnum {
    FAIL_TYPE_IS_EXIST("0"),
    FAIL_TYPE_RELATION("1"),
    FAIL_TYPE_REPEAT("2"),
    FAIL_TYPE_NULL("3");

    private final String code;

    MigrationFailTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
