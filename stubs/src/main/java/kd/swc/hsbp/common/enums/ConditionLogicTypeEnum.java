// Stand-in for the payroll base module's logic types joining fetch conditions: all AND, all OR,
// or a custom expression such as "1 OR 2 AND 3" whose operator words are AND and OR.
package kd.swc.hsbp.common.enums;

public enum ConditionLogicTypeEnum {
    AND("1", "AND"),
    OR("2", "OR"),
    CUST("3", "");

    private final String code;
    private final String word;

    ConditionLogicTypeEnum(String code, String word) {
        this.code = code;
        this.word = word;
    }

    public String getCode() {
        return code;
    }

    public String getWord() {
        return word;
    }
}
