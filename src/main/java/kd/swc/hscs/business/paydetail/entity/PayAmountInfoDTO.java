/*
 * One computed payment: the part of a salary item amount that one pay-setting entry pays, in the
 * calculation currency (calAmount) and in the entry's pay currency (payAmount), with what the
 * detail row needs about the person's pay setting, salary file and pay subject.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class PayAmountInfoDTO {

    private final PayAmountDTO payAmountDTO;
    private final DynamicObject paySetting;
    private final BigDecimal calAmount;
    private final BigDecimal payAmount;
    private Long paySubjectVid;

    public PayAmountInfoDTO(PayAmountDTO payAmountDTO, DynamicObject paySetting, BigDecimal calAmount,
                            BigDecimal payAmount) {
        this.payAmountDTO = payAmountDTO;
        this.paySetting = paySetting;
        this.calAmount = calAmount;
        this.payAmount = payAmount;
    }

    public Long getSalaryItemId() {
        return payAmountDTO.getSalaryItemId();
    }

    /**
     * The pay-setting entry.
     */
    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public DynamicObject getCalCurrency() {
        return payAmountDTO.getCommon().getCalCurrency();
    }

    public BigDecimal getCalAmount() {
        return calAmount;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public Long getPaySubjectVid() {
        return paySubjectVid;
    }

    public void setPaySubjectVid(Long paySubjectVid) {
        this.paySubjectVid = paySubjectVid;
    }

    public Long getSalaryFilePaySettingVId() {
        return payAmountDTO.getCommon().getPaySettingVId();
    }

    public PaySalaryFileDTO getSalaryFileDTO() {
        return payAmountDTO.getCommon().getSalaryFile();
    }
}
