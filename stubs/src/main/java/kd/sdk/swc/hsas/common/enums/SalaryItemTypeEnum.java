/*
 * Stand-in for the SDK's enum of calculation result item types; the module uses only salary items,
 * whose rows it writes to the calculation table's entry of item type "1".
 */
package kd.sdk.swc.hsas.common.enums;

public enum SalaryItemTypeEnum {
    ITEMSL("1");

    private final String code;

    SalaryItemTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
