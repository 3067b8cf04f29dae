// Stand-in for the payroll base module's status of a tax direct-connect task log row
// (hsas_taxdirecttaskrecord.taskstatus).
package kd.swc.hsbp.common.enums;

public enum TaxDirectTaskStatusEnum {
    UNPROCESSED("0"),
    FAILED("2");

    private final String code;

    TaxDirectTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
