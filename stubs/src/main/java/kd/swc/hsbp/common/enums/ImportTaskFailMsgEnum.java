// Stand-in for the payroll base module's failure reasons of imported-data checks. The code is
// stored as the reason (failmsg) and the error element names the field at fault (errorelement).
package kd.swc.hsbp.common.enums;

public enum ImportTaskFailMsgEnum {
    ADMINORG_NOT_EXIST("1", "adminorg"),
    CALPERIODTYPE_NOT_EXIST("2", "calperiodtype"),
    CALPERSON_HAS_OVER_STEP("3", "calperson"),
    CALPERSON_IS_CALLING("4", "calperson"),
    CALPERSON_NEED_UNCAL("5", "calperson"),
    CALPERSON_REPEAT("6", "calperson"),
    CALTASK_AND_CALPERIOD_NOT_MATCH("7", "calperiod"),
    CALTASK_AND_PAYROLLGROUP_NOT_MATCH("8", "payrollgroup"),
    CALTASK_AND_PAYROLLSCENCE_NOT_MATCH("9", "payrollscene"),
    CALTASK_CALCOUNT_NOT_MATCH("10", "calcount"),
    CALTASK_HAS_MULTIPLE_FORCHECK("11", "caltask"),
    CALTASK_NOT_EXIST("12", "caltask"),
    CAPPERIOD_NOT_EFFECTIVE_EMPLOYEEVERSION("13", "employee"),
    CAPPERIOD_NOT_EFFECTIVE_VERSION("14", "salaryfile"),
    EMPGROUP_NOT_EXIT("15", "empgroup"),
    EMPNUMBER_AND_NAME_NOT_MATCH("16", "empname"),
    EMPNUMBER_NAME_AND_WORKSTARTDATE_NOT_MATCH("17", "workstartdate"),
    HAS_CREATE_ALLOT_DETAIL("18", "allotstatus"),
    HAS_CREATE_RELEASE_DETAIL("19", "paystatus"),
    HAS_DEPLOY_RELEASE_SALARY_SLIP("20", "salarystatus"),
    PAYROLLGROUP_NOT_EXIST("21", "payrollgroup"),
    PAYROLLSCENCE_NOT_EXIST("22", "payrollscene"),
    PERSON_NOT_EXIST("23", "empnumber"),
    SALARYFILE_AND_ADMINORG_NOT_MATCH("24", "adminorg"),
    SALARYFILE_AND_EMPGROUP_NOT_MATCH("25", "empgroup"),
    SALARYFILE_AND_PAYROLLGROUP_NOT_MATCH("26", "payrollgroup"),
    SALARYFILE_AND_PERSON_NOT_EXIST("27", "filenumber"),
    SALARYFILE_HAS_EXIST("28", "filenumber"),
    SALARYFILE_HAS_EXIST_IN_CALTASK("29", "filenumber"),
    SALARYFILE_NOT_EXIST("30", "filenumber"),
    SALARYFILE_NOT_EXIST_IN_CALTASK("31", "filenumber"),
    UNDEFINE_EXCEPTION("32", "-");

    private final String code;
    private final String errorElement;

    ImportTaskFailMsgEnum(String code, String errorElement) {
        this.code = code;
        this.errorElement = errorElement;
    }

    public String getCode() {
        return code;
    }

    public String getErrorElement() {
        return errorElement;
    }
}
