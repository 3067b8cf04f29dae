/*
 * Stand-in for the payroll base module's tax-calculation switches, read from the calculation rule
 * version of a payroll task (calrulev.opentaxcal: "1" tax by the tax service, "2" tax by the
 * calculation engine with declaration data).
 */
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class TaxCalServiceHelper {
    private static final String BY_TAX_SERVICE = "1";

    private static final String BY_CAL_ENGINE = "2";

    private TaxCalServiceHelper() {
    }

    /** Whether the task's tax is calculated by the tax service (pushed there and pulled back). */
    public static boolean getTaxCalEnableStatusByTask(DynamicObject calTask) {
        return calTask != null && BY_TAX_SERVICE.equals(calTask.getString("calrulev.opentaxcal"));
    }

    public static boolean getTaxCalEnableStatusByTaskId(Long calTaskId) {
        return getTaxCalEnableStatusByTask(
            new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("id,calrulev.opentaxcal", calTaskId));
    }

    public static boolean isOpenTaxCalByCalEngine(String openTaxCal) {
        return BY_CAL_ENGINE.equals(openTaxCal);
    }
}
