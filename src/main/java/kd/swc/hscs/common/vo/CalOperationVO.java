/*
 * Summary of one calculation step, stored as JSON in the description of a calculation trace row.
 */
package kd.swc.hscs.common.vo;

/**
 * The counts are primitive ints, so an unset count reads 0 while the two strings read null.
 */
public class CalOperationVO {

    private String traceId;
    private String calType;
    private int successCount;
    private int failCount;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public int getSuccessCount() {
        return successCount;
    }

    /**
     * No range check: any int, negative included, is stored as given; the two counts are not tied
     * to each other or to a total.
     */
    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
