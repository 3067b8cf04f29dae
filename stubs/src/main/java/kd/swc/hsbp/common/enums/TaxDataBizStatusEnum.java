// Stand-in for the payroll base module's status of business data held by the tax service.
// Codes are numbers: NEW < REFER < LOCK < FEEDBACK, and BACK lies outside [REFER, FEEDBACK].
package kd.swc.hsbp.common.enums;

public enum TaxDataBizStatusEnum {
    NEW("0"),
    REFER("10"),
    LOCK("20"),
    FEEDBACK("30"),
    BACK("40");

    private final String code;

    TaxDataBizStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
