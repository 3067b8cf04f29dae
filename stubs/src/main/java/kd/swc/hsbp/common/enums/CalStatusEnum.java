// Stand-in for the payroll base module's status of a calculation detail or record row
// (calstatus of hsas_caldetail / hsas_calrecord). "1" and "2" are also written as literals.
package kd.swc.hsbp.common.enums;

public enum CalStatusEnum {
    CALING("0"),
    SUCCESS("1"),
    FAIL("2");

    private final String code;

    CalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
