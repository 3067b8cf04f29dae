// Stand-in for the payroll base module's fetch levels of standard-item (salary adjustment) data,
// chosen by the "adjfetch" parameter "selectlevel". The person field names the calc-person and
// adjustment-record reference matched on; BY_PAYROLL_GROUP also filters on the payroll group.
// Level "1" is by employee, any other level by assignment, as elsewhere in the module.
package kd.swc.hsbp.common.enums;

public enum SdItemDataFetchEnum {
    BY_EMPLOYEE("1", "employee", "employee"),
    BY_ASSIGNMENT("2", "assignment", "assignment"),
    BY_PAYROLL_GROUP("3", "assignment", "payrollgroup");

    private final String code;
    private final String personField;
    private final String fetchField;

    SdItemDataFetchEnum(String code, String personField, String fetchField) {
        this.code = code;
        this.personField = personField;
        this.fetchField = fetchField;
    }

    public String getPersonField() {
        return personField;
    }

    public String getFetchField() {
        return fetchField;
    }

    /** The level with this code; BY_ASSIGNMENT for an unknown or missing code. */
    public static SdItemDataFetchEnum getEnumByCode(String code) {
        for (SdItemDataFetchEnum level : values()) {
            if (level.code.equals(code)) {
                return level;
            }
        }
        return BY_ASSIGNMENT;
    }
}
