/*
 * Handles one message from the batch salary-slip release queue: it casts the payload to a map,
 * reads the record id, batch id, old-view flag, precision map and calculation-task map under fixed
 * keys, and passes them to a new CalSalarySlipHSCSService through calRelease, logging before and
 * after.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hscs.business.salaryslip.CalSalarySlipHSCSService;

/**
 * <p>
 *     算薪MQ消费者--按项目算薪
 * </p>
 *
 */
public class SalarySlipBatchConsumer extends HRMessageConsumer {

    private static final Log log = LogFactory.getLog(SalarySlipBatchConsumer.class);

    @Override
    public void consumeMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        // A payload that is not a Map fails here with ClassCastException before anything is
        // logged.
        Map<String, Object> mqMap = (Map<String, Object>)message;
        consumeMessage(mqMap);
    }

    private void consumeMessage(Map<String, Object> caculateReleaseMap){

        String recordId = (String)caculateReleaseMap.get("calRecordId");
        String calBatchId = (String)caculateReleaseMap.get("calBatchId");
        Boolean isUseOldView = (Boolean) caculateReleaseMap.get("calIsUseOldView");
        // These generic casts are unchecked at runtime, so wrong key or value types only surface
        // inside calRelease; a missing key simply passes null on.
        Map<Long, Integer> dataprecisionMap = (Map<Long, Integer>) caculateReleaseMap.get("data_precision");
        Map<Long, CalTaskInfo> calTaskInfoMap = (Map<Long, CalTaskInfo>) caculateReleaseMap.get("caltask_relation");

        log.info("SalarySlipBatchConsumer begin,recordId={},calBatchId={}", recordId, calBatchId);

        CalSalarySlipHSCSService calService = new CalSalarySlipHSCSService();
        calService.calRelease(recordId, calBatchId, dataprecisionMap, calTaskInfoMap, isUseOldView);

        log.info("SalarySlipBatchConsumer end,recordId={},calBatchId={}", recordId, calBatchId);

    }


}
