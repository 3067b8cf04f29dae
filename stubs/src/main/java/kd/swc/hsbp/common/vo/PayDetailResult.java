// Stand-in for the payroll base module's result of creating pay details for one batch.
package kd.swc.hsbp.common.vo;

import java.util.List;

/**
 * Counts can be changed later; the error list is kept as passed.
 */
public class PayDetailResult {
    private int successNum;
    private int failNum;
    private final List<String> errorMsgs;

    public PayDetailResult(int successNum, int failNum, List<String> errorMsgs) {
        this.successNum = successNum;
        this.failNum = failNum;
        this.errorMsgs = errorMsgs;
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public int getFailNum() {
        return failNum;
    }

    public void setFailNum(int failNum) {
        this.failNum = failNum;
    }

    public List<String> getErrorMsgs() {
        return errorMsgs;
    }
}
