/*
 * Stand-in for the platform's unchecked exception with an error code; {0} style arguments are
 * filled into the code's message.
 */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
    }

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
    }

    private static String format(ErrorCode code, Object... args) {
        String msg = code == null ? null : code.getMessage();
        if (msg == null) {
            return args != null && args.length > 0 ? String.valueOf(args[0]) : null;
        }
        try {
            return args == null || args.length == 0 ? msg : MessageFormat.format(msg.replace("'", "''"), args);
        } catch (IllegalArgumentException e) {
            return msg;
        }
    }
}
