/*
 * The integration state of one attendance file, one person of a file or one item of a person:
 * whether it passed the checks (every state starts as passing), whether it was ignored, and the
 * reason code (a BizDataFailStatusEnum code) that the integration logs record.
 */
package kd.swc.hscs.business.attintegrate;

public class IntegrateState {

    private boolean checkPass = true;

    private boolean ignored;

    private String reasonCode;

    public boolean isCheckPass() {
        return checkPass;
    }

    public void setCheckPass(boolean checkPass) {
        this.checkPass = checkPass;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    @Override
    public String toString() {
        return "IntegrateState{checkPass=" + checkPass + ", ignored=" + ignored + ", reasonCode=" + reasonCode + '}';
    }
}
