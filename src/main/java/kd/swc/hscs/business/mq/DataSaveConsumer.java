/*
 * Saves the results of a formula calculation delivered by message. consumenMessage parses the
 * record, batch and task ids, builds a FormulaCalRecord and sets its tax withholding regeneration
 * flag. It then calls saveCalResultData with the cache key, type, result check flag, person ids
 * and retro flag. If that step fails, the cached result entry is removed and handleException
 * passes the affected persons and the failure message to handleNotFoundCalResult. Only errors
 * raised before the save step, such as those from parsing the ids, escape consumeMessage.
 */
package kd.swc.hscs.business.mq;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.cal.result.FormulaCalRecord;

public class DataSaveConsumer extends HRMessageConsumer {

    private static final Log log = LogFactory.getLog(DataSaveConsumer.class);

    @Override
    public void consumeMessage(final Object obj, final String messageId, final boolean resend, MessageAcker acker) {
        log.info("DataSaveConsumer.onMessage start,messageId = {},resend = {}", messageId, resend);
        this.consumenMessage((Map<String, Object>) obj, messageId);
        log.info("DataSaveConsumer.onMessage end,messageId = {}", messageId);
    }

    private void consumenMessage(final Map<String, Object> messageMap, final String messageId) {
        // The ids arrive as numeric strings and are parsed outside the try. A missing or malformed
        // id therefore throws out of the consumer without the cleanup below.
        Long recordId = Long.parseLong((String) messageMap.get("calRecordId"));
        Long calBatchId = Long.parseLong((String) messageMap.get("calBatchId"));
        Long calTaskId = Long.parseLong((String) messageMap.get("calTaskId"));
        String calType = (String) messageMap.get("calType");
        List<Long> calPersonIdList = (List<Long>) messageMap.get("calPersonIdList");
        FormulaCalRecord formulaCalRecord = new FormulaCalRecord(calTaskId, recordId, calBatchId, false, new HashMap<>(16));
        // isRetroCal is passed on as it is and may be null, unlike the withholding flag, which is
        // set to false when absent.
        Boolean isRetroCal = (Boolean) messageMap.get("isRetroCal");
        Boolean isRegenTaxWihtHold = (Boolean) messageMap.get("regenTaxWihtHold");
        if (isRegenTaxWihtHold == null) {
            isRegenTaxWihtHold = Boolean.FALSE;
        }
        formulaCalRecord.setRegenTaxWihtHold(isRegenTaxWihtHold);
        String cacheKey = (String) messageMap.get("result_cache_key");
        try {
            Boolean resultCheck = (Boolean) messageMap.get("resultcheck");
            // 计算MQ消息等待消费的时长
            Long mqSendTime = (Long) messageMap.get("mqSendTime");
            Long mqReceiveTime = System.currentTimeMillis();
            // mqSendTime is unboxed inside the try, so if it is absent the NullPointerException is
            // handled by the catch like a save failure, including the cleanup. For example, a
            // message sent at 5000 ms and received at 5200 ms logs a wait of 200.
            Long mqWaitConsumeTime = mqReceiveTime - mqSendTime;
            log.info("consumenMessage begin,recordId={},calBatchId={},mqWaitConsumeTime={},messageId={},cacheKey={}", recordId, calBatchId,
                    mqWaitConsumeTime, messageId, cacheKey);
            formulaCalRecord.saveCalResultData(cacheKey, calType, resultCheck, calPersonIdList, isRetroCal);
        } catch (Exception ex) {
            log.error("FormulaCalRecord.saveCalResultData error.", ex);
            // Removes the entry under the literal key "result_cache_key" from the cache obtained
            // for cacheKey, which is the value the message carried under that same key.
            ISWCAppCache resultCache = SWCAppCache.get(cacheKey);
            resultCache.remove("result_cache_key");
            this.handleException(formulaCalRecord, calPersonIdList, calType, ex.getMessage());
        }
        log.info("consumenMessage end,recordId={},calBatchId={},mqEndTime={}", recordId, calBatchId, System.currentTimeMillis());
    }

    /**
     * Reloads the calculation persons for the ids and type and returns early if none come back. An
     * exception raised here is not caught, so it propagates out of consumeMessage.
     */
    private void handleException(final FormulaCalRecord formulaCalRecord, final List<Long> calPersonIdList, final String calType,
                                 final String failMsg) {
        DynamicObject[] calPersonArray = formulaCalRecord.getCalPersonList(calPersonIdList, calType);
        if (calPersonArray.length == 0) {
            log.info("calPersonArray is empty");
            return;
        }
        formulaCalRecord.handleNotFoundCalResult(calPersonArray, calType, failMsg);
    }

}
