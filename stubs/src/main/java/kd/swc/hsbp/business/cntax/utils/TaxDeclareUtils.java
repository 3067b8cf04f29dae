/*
 * Stand-in for the payroll base module's tax-declaration utilities: the record-detail row
 * (hsas_taxrecorddetail) of a declaration-data generation.
 */
package kd.swc.hsbp.business.cntax.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class TaxDeclareUtils {
    private TaxDeclareUtils() {
    }

    /** Writes, or rewrites, the detail row with the given id and the run's counts. */
    public static void genTaxRecordDetail(Long detailId, Long calTaskId, Date time, long userId, int total, int success,
        int fail, String type) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxrecorddetail");
        DynamicObject detail = helper.generateEmptyDynamicObject();
        detail.set("id", detailId);
        detail.set("caltask", calTaskId);
        detail.set("operatetime", time);
        detail.set("operator", userId);
        detail.set("totalcount", total);
        detail.set("sucesscount", success);
        detail.set("failcount", fail);
        detail.set("type", type);
        helper.saveOne(detail);
    }
}
