// Stand-in for the payroll base module's person parameters usable in fetch conditions.
package kd.swc.hsbp.common.enums;

public enum PersonParamsEnum {
    PARAM_CALPERSON("calperson"),
    PARAM_SALARYFILE("salaryfile"),
    PARAM_ERPPEROSN("employee");

    private final String code;

    PersonParamsEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
