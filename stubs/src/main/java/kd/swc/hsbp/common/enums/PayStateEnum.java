// Stand-in for the payroll base module's pay-detail status of a calc person
// (hsas_calperson.paystatus). UNCREATE is "0", the literal the module also writes for it.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNCREATE("0"),
    UNPAY("1");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
