// Stand-in for the payroll base module's types of a data write-in task.
package kd.swc.hsbp.common.enums;

public enum WriteTaskTypeEnum {
    COMMON("0"),
    HISDATAIMPORT("1");

    private final String code;

    WriteTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
