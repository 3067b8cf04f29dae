/*
 * Consumes cost allocation batch messages. It unpacks the task, allocation, org and record ids,
 * the strategy, an adapter DynamicObject, the batch and salary file lists, a total and a batch id.
 * These build an AllotService whose generateCostAllotDetail call does the work. Exceptions are not
 * caught, so they propagate out of consumeMessage.
 */
package kd.swc.hscs.business.mq;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hscs.business.costallot.service.AllotService;

public class BatchCostAllotConsumer extends HRMessageConsumer {

    private static final Log log = LogFactory.getLog(BatchCostAllotConsumer.class);

    @Override
    public void consumeMessage(final Object obj, final String messageId, final boolean resend, final MessageAcker pMessageAcker) {
        this.consumenMessage((Map<String, Object>) obj);
    }

    private void consumenMessage(final Map<String, Object> params) {
        Long calTaskId = (Long) params.get("calTaskId");
        Long costAllotDyId = (Long) params.get("costAllotDyId");
        Long hrOrgId = (Long) params.get("costHrOrgId");
        Long recordId = (Long) params.get("recordId");
        String strategy = (String) params.get("strategy");
        DynamicObject costAdapterObj = (DynamicObject) params.get("costAdapterObj");
        List<Long> batchList = (List<Long>) params.get("batchList");
        // total is unboxed to int, so a missing "total" entry throws NullPointerException. The
        // other values may be null and are passed through unchecked. The ids here must be boxed
        // Long values, not the strings used by the calculation messages.
        int total = (Integer) params.get("total");
        List<Long> salaryFileList = (List<Long>) params.get("salaryFileList");
        String batchId = (String) params.get("batchId");
        log.info("BatchCostAllotConsumer begin");
        AllotService allotService = new AllotService(calTaskId, costAllotDyId, hrOrgId, recordId, strategy, costAdapterObj, batchList,
            total, salaryFileList, batchId);
        allotService.generateCostAllotDetail();
        log.info("BatchCostAllotConsumer end");
    }

}
