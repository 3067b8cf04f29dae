/*
 * Consumes tax data pull messages. Only messages whose operateType is "calculate" are acted on:
 * the task, record and batch ids are read and the data list is handed to a TaxDataPullService
 * built from those ids. Other operate types, and empty data lists, are logged and skipped without
 * raising an error.
 */
package kd.swc.hscs.business.mq;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.tax.service.TaxDataPullService;
import kd.swc.hscs.business.cal.utils.CalUtils;

/**
 * 个税报文拉取.
 */
public class AfterTaxCalConsumer extends HRMessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(AfterTaxCalConsumer.class);

    @Override
    public void consumeMessage(final Object obj, final String messageId, final boolean resend, final MessageAcker pMessageAcker) {
        LOGGER.info("AfterTaxCalConsumer.onMessage start,messageId = {}", messageId);
        CalUtils.printLog("AfterTaxCalConsumer params =>", obj);

        Map<String, Object> paramMap = (Map<String, Object>) obj;

        String operateType = (String) paramMap.get("operateType");

        if ("calculate".equals(operateType)) {
            String calTaskId = (String) paramMap.get("calTaskId");
            // The calculation record id travels under the key "operateKey", not "calRecordId" as
            // in the other calculation messages.
            String calRecordId = (String) paramMap.get("operateKey");
            String calBatchId = (String) paramMap.get("calBatchId");

            List<Map<String, Object>> dataList = (List<Map<String, Object>>) paramMap.get("data");
            if (SWCListUtils.isEmpty(dataList)) {
                LOGGER.info("dataList is empty");
                return;
            }

            // The three ids arrive as strings. Long.parseLong throws NumberFormatException if any
            // of them is null or non-numeric, and this only happens after the empty-list check has
            // passed.
            TaxDataPullService pullService = new TaxDataPullService(Long.parseLong(calTaskId), Long.parseLong(calRecordId), Long.parseLong(calBatchId));
            pullService.pullTaxCalData(dataList);
        }

        LOGGER.info("AfterTaxCalConsumer.onMessage end,messageId = {}", messageId);
    }
}
