/*
 * Stand-in for the HR layer's exception.
 */
package kd.hr.hbp.common.exception;

public class HRException extends RuntimeException {
    public HRException(String message) {
        super(message);
    }
}
