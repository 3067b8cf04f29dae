// Stand-in for the payroll base module's tax status of a calc person (hsas_calperson.taxstatus).
package kd.swc.hsbp.common.enums;

public enum TaxStateEnum {
    UNPUSH("0"),
    PUSHED("1"),
    PULLED("2"),
    GOBACK("3"),
    QUOTE("4"),
    LOCKED("5");

    private final String code;

    TaxStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
