// Stand-in for the payroll base module's process states of integration log rows.
package kd.swc.hsbp.common.enums;

public enum IntegrationProcessStateEnum {
    COMPLETE("2");

    private final String code;

    IntegrationProcessStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
