/*
 * Publishes a parameter map to the hscs_batchrelease_queue queue of the swc application, logging
 * around the send.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

/**
 * <p>
 *     算薪MQ生产者--按项目算薪
 * </p>
 *
 */
public class SalarySlipBatchPublisher {

    private static final Log log = LogFactory.getLog(SalarySlipBatchPublisher.class);

    /**
     * 批量发送算薪队列
     */
    public static void publishSalarySlipBatchMsg(Map<String, Object> param){

        log.info("publishSalarySlipBatchMsg start");
        try {
            HRProducerServiceHelper.publish("swc", "hscs_batchrelease_queue", param);
        }catch (Exception e){
            log.error("send mq error",e);
            // Any publish failure is logged and rethrown as KDBizException with the cause's
            // message, so unlike the save publisher there is no fallback and the caller must
            // handle it.
            throw new KDBizException(e,new ErrorCode("",e.getMessage()));
        }
        log.info("publishSalarySlipBatchMsg end");
    }
}
