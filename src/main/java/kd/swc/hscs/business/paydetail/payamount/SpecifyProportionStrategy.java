/*
 * Pays a proportion (payrate, in percent) of a salary item amount: of what is left once the
 * item's fixed amounts are paid. Each share is rounded to the calculation currency's precision and
 * capped at the balance; the entry that brings the item's paid rate to 100 or more takes the whole
 * remainder, so rounding never leaves a residue.
 */
package kd.swc.hscs.business.paydetail.payamount;

import java.math.BigDecimal;

import kd.swc.hscs.business.paydetail.entity.ExchangeRateObserver;
import kd.swc.hscs.business.paydetail.entity.PayAmountDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayItemPriorityDTO;

public class SpecifyProportionStrategy extends BasePayItemStrategy {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);

    public SpecifyProportionStrategy(ExchangeRateObserver observer) {
        super(observer);
    }

    @Override
    public PayAmountInfoDTO getPayAmount(PayItemPriorityDTO priority) {
        PayAmountDTO amount = priority.getPayAmountDTO();
        BigDecimal balance = amount.getRemaining();
        if (amount.getProportionBase() == null) {
            amount.setProportionBase(balance);
        }
        BigDecimal rate = priority.getPaySetting().getBigDecimal("payrate");
        amount.setPaidRate(amount.getPaidRate().add(rate));
        BigDecimal calAmount = balance;
        if (amount.getPaidRate().compareTo(HUNDRED) < 0) {
            int scale = scale(amount.getCommon().getCalCurrency(), amount.getCalTotal().scale());
            calAmount = amount.getProportionBase().multiply(rate).divide(HUNDRED, scale, roundingMode(amount))
                    .min(balance);
        }
        return calAmount.signum() <= 0 ? null : pay(priority, calAmount, null);
    }
}
