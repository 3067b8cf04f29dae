// Stand-in for the payroll base module's status of a payroll task (hsas_calpayrolltask.taskstatus).
// DISUSED is "6", the value the module also excludes literally.
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    CREATE("1"),
    CALPROCESSING("2"),
    DISUSED("6");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
