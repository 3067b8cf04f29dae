// Stand-in for the payroll base module's calculation states of a calc person
// (hsas_calperson.calstatus), with their display names.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("0", "Not calculated"),
    CALING("1", "Calculating"),
    PARTIAL_CALED("2", "Partially calculated"),
    PRECAL_CALED("3", "Pre-tax calculated"),
    TAX_CALED("4", "Tax calculated"),
    ALL_CALED("5", "Calculated"),
    PRECAL_ERROR("6", "Pre-tax calculation failed"),
    PUSHTAX_ERROR("7", "Push to tax failed"),
    TAXCAL_ERROR("8", "Tax calculation failed"),
    PULLTAX_ERROR("9", "Pull from tax failed"),
    AFTERCAL_ERROR("10", "After-tax calculation failed"),
    CANCELCAL_ERROR("11", "Cancel calculation failed"),
    AUDIT("12", "Audited"),
    WAIT_APPROVALED("13", "Awaiting approval"),
    APPROVALING("14", "In approval"),
    APPROVALED_NOT_PASS("15", "Approval rejected"),
    APPROVAL("16", "Approval passed"),
    APPROVALED("17", "Approved");

    private final String code;
    private final String desc;

    CalStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /** Display name of the state with this code; "" for an unknown code. */
    public static String getDesc(String code) {
        for (CalStateEnum state : values()) {
            if (state.code.equals(code)) {
                return state.desc;
            }
        }
        return "";
    }
}
