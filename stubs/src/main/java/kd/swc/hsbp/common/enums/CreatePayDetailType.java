// Stand-in for the payroll base module's ways of creating pay details: normal creation and
// creation again.
package kd.swc.hsbp.common.enums;

public enum CreatePayDetailType {
    NORMAL,
    RESEND
}
