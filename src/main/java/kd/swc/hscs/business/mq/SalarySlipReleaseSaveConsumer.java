/*
 * Handles a save-release message by reading the record id and result cache key from the payload
 * and passing them to a new SaveCalSalarySlipRecord's saveCalResultData, logging start and end
 * with timestamps.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hscs.business.salaryslip.SaveCalSalarySlipRecord;

/**
 * <p>
 *     接受保存算薪发放记录MQ
 * </p>
 *
 */
public class SalarySlipReleaseSaveConsumer extends HRMessageConsumer {

    private static final Log log = LogFactory.getLog(SalarySlipReleaseSaveConsumer.class);

    @Override
    public void consumeMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        // The payload must be a Map; a non-String value under either key fails with
        // ClassCastException when it is read below.
        Map<String, String> mqMap = (Map<String, String>) message;
        consumenMessage(mqMap);
    }

    private void consumenMessage(Map<String, String> message) {

        // The start and end timestamps let the save duration be read from the logs.
        log.info("SalarySlipReleaseSaveConsumer begin,time={}", System.currentTimeMillis());

        SaveCalSalarySlipRecord salarySlipRecord = new SaveCalSalarySlipRecord();
        String recordId = message.get("calRecordId");
        String cacheKey = message.get("result_cache_key");
        salarySlipRecord.saveCalResultData(recordId, cacheKey);
        log.info("SalarySlipReleaseSaveConsumer end,recordId={},time={}", recordId, System.currentTimeMillis());
    }
}
