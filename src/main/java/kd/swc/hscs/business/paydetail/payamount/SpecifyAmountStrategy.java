/*
 * Pays the fixed amount of a pay-setting entry (payamount, in the entry's pay currency) out of a
 * salary item amount; when the fixed amount is not less than what is left of the item, the entry
 * pays just the rest. The fixed amount is rounded to the pay currency's precision.
 */
package kd.swc.hscs.business.paydetail.payamount;

import java.math.BigDecimal;

import kd.swc.hscs.business.paydetail.entity.ExchangeRateObserver;
import kd.swc.hscs.business.paydetail.entity.PayAmountDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayItemPriorityDTO;

public class SpecifyAmountStrategy extends BasePayItemStrategy {

    public SpecifyAmountStrategy(ExchangeRateObserver observer) {
        super(observer);
    }

    @Override
    public PayAmountInfoDTO getPayAmount(PayItemPriorityDTO priority) {
        PayAmountDTO amount = priority.getPayAmountDTO();
        BigDecimal balance = amount.getRemaining();
        BigDecimal fixed = priority.getPaySetting().getBigDecimal("payamount");
        if (balance.signum() <= 0 || fixed == null || fixed.signum() <= 0) {
            return null;
        }
        fixed = fixed.setScale(scale(priority.getPaySetting().getDynamicObject("currency"), fixed.scale()),
                roundingMode(amount));
        BigDecimal calAmount = convert(priority, fixed, false);
        if (calAmount == null) {
            return null;
        }
        if (calAmount.compareTo(balance) >= 0) {
            return pay(priority, balance, null);
        }
        return pay(priority, calAmount, fixed);
    }
}
