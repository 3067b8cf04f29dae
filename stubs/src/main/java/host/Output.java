/*
 * Part of the platform stand-in: what the launcher prints besides the store's rows: the errors
 * logged, the MQ messages published to queues that no consumer of the module listens on, and
 * the notices sent.
 */
package host;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Output {
    public static final List<String> ERRORS = Collections.synchronizedList(new ArrayList<>());
    public static final List<Map<String, Object>> MESSAGES = Collections.synchronizedList(new ArrayList<>());
    public static final List<Object> NOTICES = Collections.synchronizedList(new ArrayList<>());

    private Output() {
    }

    public static void error(String text, Throwable t) {
        if (t != null) {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            System.err.println(trace);
            Throwable root = t;
            while (root.getCause() != null) {
                root = root.getCause();
            }
            text = text + " [" + root + "]";
        }
        ERRORS.add(text);
    }

    public static void message(String app, String queue, Object body) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("app", app);
        m.put("queue", queue);
        m.put("body", body);
        MESSAGES.add(m);
    }

    public static void clear() {
        ERRORS.clear();
        MESSAGES.clear();
        NOTICES.clear();
    }
}
