// Stand-in for the payroll base module's data sources of a calculation-rule item.
// "5" is left free: the module tests it as a separate literal.
package kd.swc.hsbp.common.enums;

public enum CalRuleDataSourceEnum {
    FORMULA("1"),
    RESULTCOVER("2"),
    INSURANCECLOUDSERVICE("3"),
    TRDTAXITEM("4"),
    STANDARDITEM("6"),
    BIZITEM("7");

    private final String code;

    CalRuleDataSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
