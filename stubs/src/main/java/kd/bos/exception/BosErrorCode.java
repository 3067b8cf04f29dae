/*
 * Stand-in for the platform's common error codes.
 */
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode parse = new ErrorCode("parse", null);
    public static final ErrorCode sQL = new ErrorCode("sQL", null);

    private BosErrorCode() {
    }
}
