/*
 * Stand-in for the HR layer's MQ consumer base class.
 */
package kd.hr.hbp.business.service.message;

import kd.bos.mq.MessageAcker;

public abstract class HRMessageConsumer {
    public abstract void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
