/*
 * Publishes the given map to hscs_batchcal_queue in the swc app. Any publish failure is logged and
 * rethrown as a KDBizException carrying the original cause and message, so the caller's flow stops
 * instead of continuing without a message.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

public class BatchCalPublisher {
    private static final Log log = LogFactory.getLog(BatchCalPublisher.class);

    public static void publishBatchCalMsg(Map<String, Object> param) {
        log.info("publishBatchCalMsg start");
        try {
            HRProducerServiceHelper.publish("swc", "hscs_batchcal_queue", param);
        } catch (Exception ex) {
            log.error("send mq error", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()), new Object[0]);
        }
        log.info("publishBatchCalMsg end");
    }


}
