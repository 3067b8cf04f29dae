/*
 * A computed payment with the pay-out organisation entry chosen from its pay subject (null when
 * none) and the subject's cash-integration flag.
 */
package kd.swc.hscs.business.paydetail.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class PayInfoDTO {

    private final PayAmountInfoDTO amountInfo;
    private DynamicObject payOrgEnt;
    private String cashInterGration;

    public PayInfoDTO(PayAmountInfoDTO amountInfo) {
        this.amountInfo = amountInfo;
    }

    public PayAmountInfoDTO getAmountInfo() {
        return amountInfo;
    }

    public DynamicObject getPayOrgEnt() {
        return payOrgEnt;
    }

    public void setPayOrgEnt(DynamicObject payOrgEnt) {
        this.payOrgEnt = payOrgEnt;
    }

    public String getCashInterGration() {
        return cashInterGration;
    }

    public void setCashInterGration(String cashInterGration) {
        this.cashInterGration = cashInterGration;
    }
}
