/*
 * Tip message for one calculation person; type is a CalTipsTypeEnum code.
 */
package kd.swc.hscs.common.vo;

/**
 * The type is a plain String, so this class accepts any code value without checking it.
 */
public class CalTipMessage {

    private Long calPersonId;
    private String message;
    private String type;

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
