/*
 * Calculation record of one person in a batch: status ("1" success, "2" failure), failure
 * type, message and element. The person id is held as text.
 */
package kd.swc.hscs.common.vo;

public class CalRecordVO {

    private String calPersonId;
    private String calStatus;
    private String failType;
    private String failMsg;
    private String errorElement;

    public String getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(String calPersonId) {
        this.calPersonId = calPersonId;
    }

    public String getCalStatus() {
        return calStatus;
    }

    public void setCalStatus(String calStatus) {
        this.calStatus = calStatus;
    }

    public String getFailType() {
        return failType;
    }

    public void setFailType(String failType) {
        this.failType = failType;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }

    public String getErrorElement() {
        return errorElement;
    }

    public void setErrorElement(String errorElement) {
        this.errorElement = errorElement;
    }
}
