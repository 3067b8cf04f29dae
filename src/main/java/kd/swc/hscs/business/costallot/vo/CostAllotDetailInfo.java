/*
 * The outcome of one cost allocation detail batch: success and failure counts, the distinct
 * feedback texts and the failed and allocated person lists.
 */
package kd.swc.hscs.business.costallot.vo;

import java.util.List;
import java.util.Set;

public class CostAllotDetailInfo {

    private int successCount;

    private int failedCount;

    private Set<String> feedBackDetailSet;

    private List<String> failList;

    private List<String> successList;

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public void setFeedBackDetailSet(Set<String> feedBackDetailSet) {
        this.feedBackDetailSet = feedBackDetailSet;
    }

    public void setFailList(List<String> failList) {
        this.failList = failList;
    }

    public void setSuccessList(List<String> successList) {
        this.successList = successList;
    }
}
