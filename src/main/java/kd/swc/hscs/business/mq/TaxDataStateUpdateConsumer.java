/*
 * Handles a tax-state message by casting the payload to a map and passing it whole to a new
 * TaxDataStateUpdateService's checkAndUpdateTaxState, logging the message id and the start and
 * end.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hscs.business.cal.tax.service.TaxDataStateUpdateService;

public class TaxDataStateUpdateConsumer extends HRMessageConsumer {
    private static final Log log = LogFactory.getLog(TaxDataStateUpdateConsumer.class);

    @Override
    public void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        log.info("consume tax Message，messageId = {}", messageId);
        // A non-Map payload fails here with ClassCastException; the map is otherwise not inspected
        // in this class.
        Map<String, Object> mqMap = (Map<String, Object>) message;
        consumeMessage(mqMap);
    }

    private void consumeMessage(Map<String, Object> caculateReleaseMap) {
        log.info("TaxDataStateUpdateConsumer.consumeMessage start");
        TaxDataStateUpdateService taxService = new TaxDataStateUpdateService();
        taxService.checkAndUpdateTaxState(caculateReleaseMap);
        log.info("TaxDataStateUpdateConsumer.consumeMessage end");
    }
}
