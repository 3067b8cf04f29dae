/*
 * Stand-in for the platform's multi-language texts: returns the given text, with {0}-style
 * arguments filled in when the caller passes any.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resKey, String projectKey, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text.replace("'", "''"), args);
    }
}
