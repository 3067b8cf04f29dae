/*
 * Stand-in for the platform's business exception.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, ErrorCode code, Object... args) {
        super(cause, code, args);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
