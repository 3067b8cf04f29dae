// Stand-in for the payroll base module's failure types of a calculation detail row
// (hsas_caldetail.failtype). CAL_FAIL "3" and CHECK_FAIL "4" match literals written by the module.
package kd.swc.hsbp.common.enums;

public enum FailureTypeEnum {
    FETCHDATA_FAIL("1"),
    ANALYSIS_FAIL("2"),
    CAL_FAIL("3"),
    CHECK_FAIL("4"),
    SAVE_FAIL("5"),
    RETROCAL_FAIL("6"),
    PUSHTAX_FAIL("7"),
    CALTAX_FAIL("8"),
    PULLTAX_FAIL("9"),
    CANCELCAL_FAIL("10");

    private final String code;

    FailureTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
