/*
 * Runs a salary calculation as a serverless job. execute unpacks the argument map and sets the two
 * optional proration flags to false when they are absent. It then builds a new CalService for the
 * task, record and batch and sets both flags on it before calling cal with the person id list, so
 * the flags are in place when calculation starts.
 */
package kd.swc.hscs.business.job;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.serverless.api.Job;
import kd.swc.hscs.business.cal.service.CalService;

public class SalaryCalculateJob implements Job {

    private static final Log log = LogFactory.getLog(SalaryCalculateJob.class);

    /**
     * 任务入口
     */
    @Override
    public void execute(final String jobId, final Object arg) {
        // The argument must be a Map, or this cast throws ClassCastException.
        Map<String, Object> params = (Map) arg;

        String calTaskId = (String) params.get("calTaskId");
        String recordId = (String) params.get("calRecordId");
        String calBatchId = (String) params.get("calBatchId");
        String calType = (String) params.get("calType");
        // Unboxing into a primitive means a missing "resultcheck" entry throws
        // NullPointerException. The two Boolean flags below tolerate absence instead.
        boolean resultCheck = (boolean) params.get("resultcheck");
        Boolean resetProration = (Boolean) params.get("resetProration");
        Boolean reloadUsedProration = (Boolean) params.get("reloadUsedProration");
        if (resetProration == null) {
            resetProration = false;
        }
        if (reloadUsedProration == null) {
            reloadUsedProration = false;
        }
        List<Long> calPersonIdList = (List<Long>) params.get("calPersonIdList");
        log.info("SalaryCalculateJob start,jobId={},recordId={},calBatchId={}", jobId, recordId, calBatchId);
        CalService calService = new CalService(calTaskId, recordId, calBatchId, false, new HashMap<>(16));
        calService.setResetProration(resetProration);
        calService.setReloadUsedProration(reloadUsedProration);
        calService.cal(calPersonIdList, calType, resultCheck, true, false);
        log.info("SalaryCalculateJob end,jobId={},recordId={},calBatchId={}", jobId, recordId, calBatchId);
    }
}
