// Stand-in for the payroll base module's operators of fetch-configuration filter entries.
// Values differ from the short codes "0".."4" that the module maps alongside them.
package kd.swc.hsbp.common.enums;

public enum RuleOperatorEnum {
    EQUAL("equals"),
    NOT_EQUAL("not_equals"),
    GREATER_THAN("greater"),
    GREATER_OR_EQUAL("greater_equals"),
    LESS_THAN("less"),
    LESS_OR_EQUAL("less_equals"),
    IN("in"),
    NOT_IN("not_in"),
    IS_NULL("is_null"),
    IS_NOT_NULL("is_not_null"),
    CONTAINS("contains"),
    NOT_CONTAINS("not_contains"),
    STARTS_WITH("starts_with"),
    ENDS_WITH("ends_with");

    private final String code;

    RuleOperatorEnum(String code) {
        this.code = code;
    }

    public String getValue() {
        return code;
    }
}
