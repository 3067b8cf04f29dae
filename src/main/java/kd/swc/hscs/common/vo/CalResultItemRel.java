/*
 * Link between a salary item result and a business item it used, per person and proration index.
 */
package kd.swc.hscs.common.vo;

/**
 * Its prorationIndex matches the int index on CalResultItem.
 */
public class CalResultItemRel {

    /**
     * The id fields are Long and may be null, while prorationIndex is an int that reads 0 when
     * unset.
     */
    private Long calPersonId;
    private Long salaryItemId;
    private Long bizItemId;
    private int prorationIndex;

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public int getProrationIndex() {
        return prorationIndex;
    }

    public void setProrationIndex(int prorationIndex) {
        this.prorationIndex = prorationIndex;
    }
}
