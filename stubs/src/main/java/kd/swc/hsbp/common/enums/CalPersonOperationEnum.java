// Stand-in for the payroll base module's operation keys of the calc-person list, used as lock and
// operation-log keys.
package kd.swc.hsbp.common.enums;

public enum CalPersonOperationEnum {
    OP_CAL("cal"),
    CANCEL_CAL("cancelcal"),
    OP_ADDCALPERSON("addcalperson"),
    OP_ADDEXCCALPERSON("addexccalperson"),
    OP_DELCALPERSON("delcalperson"),
    OP_REFRESH("refresh"),
    OP_CREATEPAY("createpaydetail"),
    OP_CREATESALARY("createsalaryslip"),
    OP_RECOVERSALARY("recoversalaryslip");

    private final String code;

    CalPersonOperationEnum(String code) {
        this.code = code;
    }

    public String getOperationKey() {
        return code;
    }
}
