// Stand-in for the payroll base module's status of a tax-calculation API task
// (hsas_taxcalapitask.status). Submitted tasks get "10" and are polled until the status is "50" or
// lexically greater, so CREATE sorts below "10" and FAILED at or above "50".
package kd.swc.hsbp.common.enums;

public enum TaxCalApiTaskStatusEnum {
    CREATE("0"),
    FAILED("60");

    private final String code;

    TaxCalApiTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
