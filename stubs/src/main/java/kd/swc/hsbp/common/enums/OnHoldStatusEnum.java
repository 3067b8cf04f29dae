// Stand-in for the payroll base module's on-hold statuses of a salary file or calc person.
// RELEASE 1, ONHOLD 2 and STOPPAY 4 are the values the module also writes as literals.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_SAVE(0),
    STATUS_RELEASE(1),
    STATUS_ONHOLD(2),
    STATUS_TOPAY(3),
    STATUS_STOPPAY(4);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
