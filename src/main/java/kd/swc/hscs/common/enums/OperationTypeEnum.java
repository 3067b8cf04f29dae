/*
 * Kinds of steps of a calculation record, written as the operation type (optype) of the
 * calculation trace rows (hsas_caloperation). EXPAND ("1") is the calculation run itself.
 */
package kd.swc.hscs.common.enums;

public enum OperationTypeEnum {

    EXPAND("1"),
    FECTHDATA("2"),
    ANALYSIS("3"),
    SAVE("4"),
    CANCELCAL("5"),
    PUSHTAX("6"),
    PULLTAX("7");

    private final String code;

    OperationTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
