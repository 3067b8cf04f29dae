// Stand-in for the payroll base module's write-back states of integration log rows.
package kd.swc.hsbp.common.enums;

public enum WriteBackStateEnum {
    INCOMPLETE("0");

    private final String code;

    WriteBackStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
