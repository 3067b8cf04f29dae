// Stand-in for the payroll base module's reason codes of attendance-data integration; each code is
// the constant's number.
package kd.swc.hsbp.common.enums;

public enum BizDataFailStatusEnum {
    FAILSTATUS_1010("1010"),
    FAILSTATUS_3050("3050"),
    FAILSTATUS_3060("3060"),
    FAILSTATUS_6001("6001"),
    FAILSTATUS_6002("6002"),
    FAILSTATUS_6003("6003"),
    FAILSTATUS_6004("6004"),
    FAILSTATUS_6005("6005"),
    FAILSTATUS_6006("6006"),
    FAILSTATUS_6007("6007"),
    FAILSTATUS_6008("6008"),
    FAILSTATUS_6009("6009"),
    FAILSTATUS_6012("6012"),
    FAILSTATUS_6014("6014");

    private final String code;

    BizDataFailStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
