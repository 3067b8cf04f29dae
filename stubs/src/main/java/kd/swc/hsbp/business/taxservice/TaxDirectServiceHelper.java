/*
 * Stand-in for the payroll base module's tax direct-connect switches: whether a task's tax goes to
 * the tax cloud directly, and the base URL of that cloud (world setting "taxUrl").
 */
package kd.swc.hsbp.business.taxservice;

import host.Settings;
import kd.bos.dataentity.entity.DynamicObject;

public final class TaxDirectServiceHelper {
    private TaxDirectServiceHelper() {
    }

    /** Engine tax with third-party tax calculation by the direct-connect method ("2"). */
    public static boolean isTaxDirectConnect(DynamicObject calTask) {
        return calTask != null && TaxCalServiceHelper.isOpenTaxCalByCalEngine(calTask.getString("calrulev.opentaxcal"))
            && calTask.getBoolean("calrulev.istrdtaxcal") && "2".equals(calTask.getString("calrulev.trdtaxcalmethod"));
    }

    public static String getTaxUrl() {
        Object url = Settings.get("taxUrl");
        return url == null ? null : url.toString();
    }
}
