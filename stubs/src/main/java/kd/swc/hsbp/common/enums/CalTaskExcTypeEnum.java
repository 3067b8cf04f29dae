// Stand-in for the payroll base module's difference types found when refreshing a payroll task's
// persons.
package kd.swc.hsbp.common.enums;

public enum CalTaskExcTypeEnum {
    ADD("1"),
    DELETE("2"),
    UPDATE("3");

    private final String code;

    CalTaskExcTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
