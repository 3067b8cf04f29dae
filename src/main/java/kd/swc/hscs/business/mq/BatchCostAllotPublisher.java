/*
 * Publishes a cost allocation detail message to kd.swc.hscs.hscs_batchcostallotdetail_queue in the
 * swc app. The start and end of each call are logged.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

public class BatchCostAllotPublisher {

    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(BatchCostAllotPublisher.class);

    public static void publishBatchCostAllotMsg(Map<String, Object> param) {
        log.info("publishBatchCostAllotMsg start");
        try {
            // On any publish failure the error is logged and rethrown as a KDBizException. It
            // carries an empty error code, the exception's message and the original cause, so the
            // caller's flow stops.
            HRProducerServiceHelper.publish("swc", "kd.swc.hscs.hscs_batchcostallotdetail_queue", param);
        } catch (Exception e) {
            log.error("send mq error", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
        log.info("publishBatchCostAllotMsg end");
    }
}
