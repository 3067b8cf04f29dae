/*
 * The calculated amount of one pay-out salary item of one person, in the calculation currency,
 * and what of it is still unpaid. All pay-setting entries of the item share one instance and pay
 * it out in priority order: fixed amounts first, then proportions of what the fixed amounts left
 * (proportionBase, fixed when the first proportion is paid); the proportion that brings paidRate
 * to 100 takes the whole remainder, so the paid amounts add up exactly to calTotal.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.math.BigDecimal;

public class PayAmountDTO {

    private final Long salaryItemId;
    private final Long dataRoundId;
    private final BigDecimal calTotal;
    private BigDecimal remaining;
    private final PayAmountCommonDTO common;
    private BigDecimal proportionBase;
    private BigDecimal paidRate = BigDecimal.ZERO;

    public PayAmountDTO(Long salaryItemId, Long dataRoundId, BigDecimal calTotal, BigDecimal remaining,
                        PayAmountCommonDTO common) {
        this.salaryItemId = salaryItemId;
        this.dataRoundId = dataRoundId;
        this.calTotal = calTotal;
        this.remaining = remaining;
        this.common = common;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public Long getDataRoundId() {
        return dataRoundId;
    }

    public BigDecimal getCalTotal() {
        return calTotal;
    }

    public BigDecimal getRemaining() {
        return remaining;
    }

    public void setRemaining(BigDecimal remaining) {
        this.remaining = remaining;
    }

    public PayAmountCommonDTO getCommon() {
        return common;
    }

    public BigDecimal getProportionBase() {
        return proportionBase;
    }

    public void setProportionBase(BigDecimal proportionBase) {
        this.proportionBase = proportionBase;
    }

    public BigDecimal getPaidRate() {
        return paidRate;
    }

    public void setPaidRate(BigDecimal paidRate) {
        this.paidRate = paidRate;
    }
}
