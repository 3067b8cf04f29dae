/*
 * Stand-in for the HR layer's MQ producer: a message goes to the consumer that
 * hscs-mq.properties names for its queue, on a stand-in worker; messages to other queues are
 * recorded for the launcher's output.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

import host.Output;
import host.Workers;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.hr.hbp.common.exception.HRException;

public final class HRProducerServiceHelper {
    private static final Properties CONSUMERS = new Properties();

    static {
        try (InputStream in = HRProducerServiceHelper.class.getResourceAsStream("/hscs-mq.properties")) {
            if (in != null) {
                CONSUMERS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private HRProducerServiceHelper() {
    }

    public static void publish(String app, String queue, Object message) {
        String consumerClass = CONSUMERS.getProperty(queue);
        if (consumerClass == null) {
            Output.message(app, queue, message);
            return;
        }
        HRMessageConsumer consumer;
        try {
            consumer = (HRMessageConsumer) Class.forName(consumerClass.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new HRException("no consumer for queue " + queue + ": " + e);
        }
        String id = UUID.randomUUID().toString();
        Workers.QUEUE.execute(Workers.track(() -> consumer.consumeMessage(message, id, false, null)));
    }
}
