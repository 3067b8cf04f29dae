/*
 * Result of one salary item for one calculation person and proration segment: calculated value,
 * amount in the output currency, proration, cover flag and retro difference.
 */
package kd.swc.hscs.common.vo;

import java.math.BigDecimal;

/**
 * Adds result fields on top of everything CalResultItem holds. The inherited clone copies these
 * too.
 */
public class CalResultVO extends CalResultItem {

    /**
     * Kept apart from the inherited itemId. Each has its own setter, and nothing keeps the two
     * equal.
     */
    private Long salaryItemId;
    /**
     * Typed Object, while calAmountValue beside it is a BigDecimal. The two are set independently.
     */
    private Object calResultValue;
    private BigDecimal calAmountValue;
    private Long outputCurrencyId;
    private BigDecimal proration;
    /**
     * Primitive boolean, false unless setResultCover(true) is called.
     */
    private boolean resultCover;
    private BigDecimal retroDiffValue;
    private Long calTableId;

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public Object getCalResultValue() {
        return calResultValue;
    }

    public void setCalResultValue(Object calResultValue) {
        this.calResultValue = calResultValue;
    }

    public BigDecimal getCalAmountValue() {
        return calAmountValue;
    }

    public void setCalAmountValue(BigDecimal calAmountValue) {
        this.calAmountValue = calAmountValue;
    }

    public Long getOutputCurrencyId() {
        return outputCurrencyId;
    }

    public void setOutputCurrencyId(Long outputCurrencyId) {
        this.outputCurrencyId = outputCurrencyId;
    }

    public BigDecimal getProration() {
        return proration;
    }

    public void setProration(BigDecimal proration) {
        this.proration = proration;
    }

    public boolean isResultCover() {
        return resultCover;
    }

    public void setResultCover(boolean resultCover) {
        this.resultCover = resultCover;
    }

    public BigDecimal getRetroDiffValue() {
        return retroDiffValue;
    }

    public void setRetroDiffValue(BigDecimal retroDiffValue) {
        this.retroDiffValue = retroDiffValue;
    }

    public Long getCalTableId() {
        return calTableId;
    }

    public void setCalTableId(Long calTableId) {
        this.calTableId = calTableId;
    }
}
