/*
 * Stand-in for the SDK's enum of tax-service task types. The code is the task type's number,
 * which the tax dispatcher reads as an integer task catalog.
 */
package kd.sdk.swc.hsas.common.enums;

public enum TaxApiTaskTypeEnum {
    PERSON_REPORT("1"),
    SPECIAL_DEDUCTION("2"),
    PENSION_REPORT("3"),
    TAX_CALCULATE("4");

    private final String code;

    TaxApiTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
