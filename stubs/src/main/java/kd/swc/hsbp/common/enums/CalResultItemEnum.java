// Stand-in for the payroll base module's kinds of calculation result items; only the constants
// are used.
package kd.swc.hsbp.common.enums;

public enum CalResultItemEnum {
    SALARYITEM,
    SUPPORTITEM,
    BIZITEM,
    STANDARDITEM,
    SYSITEM,
    SDPROPERTY
}
