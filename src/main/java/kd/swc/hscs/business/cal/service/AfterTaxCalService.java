/*
 * Runs the after-tax step of payroll calculation for a list of people in one batch. It reads the
 * resetProration and reloadUsedProration flags from the per-record cache, treats a missing flag as
 * false, and passes both to a CalService that is built for the task, record and batch ids.
 */
package kd.swc.hscs.business.cal.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Stateless. Each call builds its own CalService, so nothing is shared between calls.
 */
public class AfterTaxCalService {

    /**
     * 自动执行税后计算
     */
    public void autoAfterTaxCal(long calTaskId, long calRecordId, long calBatchId, List<Long> calPersonIdList, boolean resultCheck, boolean isSyncCal,
            Map<Long, Map<String, Object>> calProgressMap) {
        // The same SWC_CAL_<recordId> cache naming is used by the stop and cancel progress code.
        // Proration flags that were stored there for this record decide how proration is handled
        // in this run.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        Boolean resetProration = appCache.get("resetProration", Boolean.class);
        Boolean reloadUsedProration = appCache.get("reloadUsedProration", Boolean.class);

        if (resetProration == null) {
            resetProration = false;
        }
        if (reloadUsedProration == null) {
            reloadUsedProration = false;
        }
        // calProgressMap is passed on to CalService as it is, so progress written during the
        // calculation goes into the caller's map.
        CalService calService = new CalService(String.valueOf(calTaskId), String.valueOf(calRecordId), String.valueOf(calBatchId), isSyncCal, calProgressMap);
        calService.setResetProration(resetProration);
        calService.setReloadUsedProration(reloadUsedProration);

        // The step name afterTaxCal selects the after-tax calculation. resultCheck is passed on as
        // given, and the two trailing flags are always false here.
        calService.cal(calPersonIdList, "afterTaxCal", resultCheck, false, false);
    }
}
