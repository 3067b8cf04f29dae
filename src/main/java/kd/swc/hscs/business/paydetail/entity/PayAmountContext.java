/*
 * Runs the pay-amount strategy chosen for a queue entry.
 */
package kd.swc.hscs.business.paydetail.entity;

import kd.swc.hscs.business.paydetail.payamount.BasePayItemStrategy;

public class PayAmountContext {

    private final BasePayItemStrategy strategy;

    public PayAmountContext(BasePayItemStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * The payment of the entry, or null when it pays nothing or its currency has no rate.
     */
    public PayAmountInfoDTO getPayAmount(PayItemPriorityDTO priority) {
        return strategy.getPayAmount(priority);
    }
}
