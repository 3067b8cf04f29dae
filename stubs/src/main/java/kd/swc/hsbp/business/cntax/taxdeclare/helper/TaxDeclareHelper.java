/*
 * Stand-in for the payroll base module's tax-declaration helper: the progress entry of a
 * declaration-data generation in app cache "hsas", and failing the tax person records of a
 * tax API task.
 */
package kd.swc.hsbp.business.cntax.taxdeclare.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxdeclare.entity.TaxDeclareGenProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.vo.SWCOperationResult;

public final class TaxDeclareHelper {
    /** Key pattern of the generation progress, as the callers pass it. */
    private static final String GEN_KEY_PATTERN = "cache_gentaxpersonrecord_key_%s";

    private TaxDeclareHelper() {
    }

    /** The pattern filled with the task id, followed by the run's uuid. */
    public static String getTaxDeclareProgresKey(Long calTaskId, String keyPattern, String uuid) {
        return String.format(keyPattern, calTaskId) + "_" + uuid;
    }

    /**
     * Adds one generation batch to the progress: a person failed when any step of the results
     * failed them, succeeded otherwise.
     */
    public static void setProgressToCache(Long calTaskId, Map<String, SWCOperationResult> results, String uuid) {
        int total = 0;
        Set<Long> failed = new HashSet<>();
        for (SWCOperationResult result : results.values()) {
            total = Math.max(total, result.getTotal());
            failed.addAll(result.getFailMap().keySet());
        }
        ISWCAppCache cache = SWCAppCache.get("hsas");
        String key = getTaxDeclareProgresKey(calTaskId, GEN_KEY_PATTERN, uuid);
        TaxDeclareGenProgressInfo progress = cache.get(key, TaxDeclareGenProgressInfo.class);
        if (progress == null) {
            progress = new TaxDeclareGenProgressInfo();
            progress.setTotal(total);
        }
        progress.setSuccess(progress.getSuccess() + Math.max(total - failed.size(), 0));
        progress.setFail(progress.getFail() + failed.size());
        cache.put(key, progress);
    }

    /** Marks the tax person records sent with the tax API task as not sent, with the reason. */
    public static void updateTaxPersonRecordForFail(long taxTaskId, String errorMsg) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        DynamicObject[] records = helper.query("id,sendstatus,failreason,modifytime",
            new QFilter("taxcalapitask", "=", taxTaskId).toArray());
        for (DynamicObject record : records) {
            record.set("sendstatus", "unsend");
            record.set("failreason", errorMsg);
            record.set("modifytime", new Date());
        }
        helper.update(records);
    }
}
