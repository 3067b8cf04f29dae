/*
 * Stand-in for the platform's logger: prints to standard error with {} arguments; errors are
 * also kept for the launcher's output.
 */
package kd.bos.logging;

import host.Output;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private static String format(String fmt, Object... args) {
        StringBuilder sb = new StringBuilder();
        int arg = 0;
        int from = 0;
        int at;
        String text = String.valueOf(fmt);
        while ((at = text.indexOf("{}", from)) >= 0 && args != null && arg < args.length) {
            sb.append(text, from, at).append(args[arg++]);
            from = at + 2;
        }
        return sb.append(text.substring(from)).toString();
    }

    private static Throwable thrown(Object... args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
            ? (Throwable) args[args.length - 1] : null;
    }

    private void print(String level, String text) {
        if (!"INFO".equals(level) || Boolean.getBoolean("hscs.verbose")) {
            System.err.println(level + " " + name + " - " + text);
        }
    }

    public void info(String fmt, Object... args) {
        print("INFO", format(fmt, args));
    }

    /**
     * debug output carries the INFO label and appears only when the hscs.verbose system property
     * is true, unlike the platform's logger, which has a separate debug level.
     */
    public void debug(String fmt, Object... args) {
        print("INFO", format(fmt, args));
    }

    public void warn(String fmt, Object... args) {
        print("WARN", format(fmt, args));
    }

    public void error(String fmt, Object... args) {
        String text = format(fmt, args);
        print("ERROR", text);
        Output.error(name + ": " + text, thrown(args));
    }

    public void error(Throwable t) {
        error(String.valueOf(t), t);
    }
}
