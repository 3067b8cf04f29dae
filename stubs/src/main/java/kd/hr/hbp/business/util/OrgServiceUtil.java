/*
 * Stand-in for the HR layer's organisation service: the HR root organisation is the setting
 * "hrRootOrgId".
 */
package kd.hr.hbp.business.util;

import host.Settings;
import host.Values;

public final class OrgServiceUtil {
    private OrgServiceUtil() {
    }

    public static Long getHRRootOrgId() {
        return Values.toLong(Settings.get("hrRootOrgId"));
    }
}
