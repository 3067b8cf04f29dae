/*
 * One queue entry of the pay-amount calculation: a salary item amount paired with one pay-setting
 * entry (seq, salaryitem, salaryitemmark, payrate, payamount, paytype, currency, perbankcard,
 * paymentway, paysubject) and the priority that orders the queue.
 */
package kd.swc.hscs.business.paydetail.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class PayItemPriorityDTO {

    private final PayAmountDTO payAmountDTO;
    private final DynamicObject paySetting;
    private PriorityEnum priority;

    public PayItemPriorityDTO(PayAmountDTO payAmountDTO, DynamicObject paySetting) {
        this.payAmountDTO = payAmountDTO;
        this.paySetting = paySetting;
    }

    public PayAmountDTO getPayAmountDTO() {
        return payAmountDTO;
    }

    /**
     * The pay-setting entry.
     */
    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public PriorityEnum getPriority() {
        return priority;
    }

    public void setPriority(PriorityEnum priority) {
        this.priority = priority;
    }

    /**
     * Whether the entry pays a fixed amount rather than a proportion.
     */
    public boolean isAmount() {
        return PriorityEnum.PAYMENTWAY_AMOUNT.equals(paySetting.getString("paymentway"));
    }
}
