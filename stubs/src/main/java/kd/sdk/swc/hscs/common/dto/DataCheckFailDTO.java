/*
 * Stand-in for the SDK's result of a failed history-data check: the fail type, the message and the
 * element in error.
 */
package kd.sdk.swc.hscs.common.dto;

public class DataCheckFailDTO {
    private String failType;
    private String failMsgValue;
    private String errorElement;

    public String getFailType() {
        return failType;
    }

    public String getFailMsgValue() {
        return failMsgValue;
    }

    public String getErrorElement() {
        return errorElement;
    }
}
