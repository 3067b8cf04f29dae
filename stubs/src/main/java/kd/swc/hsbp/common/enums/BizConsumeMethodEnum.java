// Stand-in for the payroll base module's consume methods of business items.
package kd.swc.hsbp.common.enums;

public enum BizConsumeMethodEnum {
    SUM("1"),
    AVE("2"),
    MAX("3"),
    MIN("4"),
    EARLIEST("5"),
    NEWEST("6");

    private final String code;

    BizConsumeMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
