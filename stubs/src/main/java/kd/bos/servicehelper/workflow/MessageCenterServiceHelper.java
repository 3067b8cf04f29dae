/*
 * Stand-in for the platform's message center: records the notices for the launcher's output.
 */
package kd.bos.servicehelper.workflow;

import host.Output;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {
    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo message) {
        Output.NOTICES.add(message);
        return (long) Output.NOTICES.size();
    }
}
