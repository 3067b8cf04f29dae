/*
 * Publishes a cost setup batch message to kd.swc.hscs.hscs_batchcostsetup_queue in the swc app,
 * logging the start and end of each call.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

public class BatchCostSetUpPublisher {

    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(BatchCostSetUpPublisher.class);

    public static void publishBatchCostSetUpMsg(Map<String, Object> param) {
        log.info("publishBatchCostSetUpMsg start");
        try {
            // Any publish exception is logged and rethrown as a KDBizException that wraps the
            // cause and its message, so the caller sees the failure.
            HRProducerServiceHelper.publish("swc", "kd.swc.hscs.hscs_batchcostsetup_queue", param);
        } catch (Exception e) {
            log.error("send mq error", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
        log.info("publishBatchCostSetUpMsg end");
    }
}
