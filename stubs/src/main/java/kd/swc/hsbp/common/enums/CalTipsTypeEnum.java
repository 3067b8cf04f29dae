// Stand-in for the payroll base module's types of calculation tip messages.
package kd.swc.hsbp.common.enums;

public enum CalTipsTypeEnum {
    ACCORDER_CAL("1"),
    ACCORDER_CANCELCAL("2"),
    CALRULEVERSION_CHANGED("3"),
    TAXWITHHOLD_REBUILD("4"),
    TAXWITHHOLD_DELETED("5"),
    TAXRESULT_CHANGED("6"),
    PRORATIONCOVER("7"),
    PRORATIONCOVER_NEED_HANDLE("8"),
    CALRESULTCOVER_NEED_HANDLE("9");

    private final String code;

    CalTipsTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
