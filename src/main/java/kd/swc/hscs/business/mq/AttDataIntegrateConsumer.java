/*
 * Consumes attendance data integration messages. The payload map supplies a batch log id and a
 * creator id, which build an AttIntegrateService whose integrate call does the work. The start and
 * end of both the message and the integration are logged around it. The resend flag is only logged
 * and does not change what is done.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.swc.hscs.business.attintegrate.AttIntegrateService;

/**
 * @Description 考勤数据集成消息队列消费者
 */
public class AttDataIntegrateConsumer extends HRMessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(AttDataIntegrateConsumer.class);

    @Override
    public void consumeMessage(final Object obj, final String messageId, final boolean resend, final MessageAcker pMessageAcker) {
        LOGGER.info("AttDataIntegrateConsumer.onMessage start,messageId = {},resend = {}", messageId, resend);

        this.consumenMessage((Map<String, Object>) obj);

        LOGGER.info("AttDataIntegrateConsumer.onMessage end,messageId = {}", messageId);
    }

    private void consumenMessage(final Map<String, Object> params) {
        // Both ids must be boxed Long values in the map, or the cast fails. A null is passed on to
        // the service without a check.
        Long batchLogId = (Long) params.get("batchLogId");
        Long creatorId = (Long) params.get("creatorId");

        LOGGER.info("AttDataIntegrateConsumer.consumenMessage begin,batchLogId = {},creatorId = {}", batchLogId,
            creatorId);

        // 业务处理
        AttIntegrateService integrateService = new AttIntegrateService(batchLogId, creatorId);
        integrateService.integrate();

        LOGGER.info("AttDataIntegrateConsumer.consumenMessage end,batchLogId = {},creatorId = {}", batchLogId,
            creatorId);
    }
}
