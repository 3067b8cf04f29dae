/*
 * Stand-in for the payroll base module's licence check. The stand-in licence always refuses;
 * no setting changes that.
 */
package kd.swc.hsbp.business.servicehelper;

public final class SWCCertCommonHelper {
    private SWCCertCommonHelper() {
    }

    public static boolean checkHasCert(String appCertId, String entityNumber) {
        return false;
    }
}
