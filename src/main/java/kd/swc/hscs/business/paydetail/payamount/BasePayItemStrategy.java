/*
 * Base of the pay-amount strategies: each turns one queue entry (a salary item amount and a
 * pay-setting entry) into one payment. Shared here: converting between the calculation currency
 * and the entry's pay currency with the payroll group's exchange-rate table on the task's rate
 * date (a missing rate is reported to the observer and gives null), rounding to the target
 * currency's precision with the item's rounding, and paying an amount out of the item's balance.
 */
package kd.swc.hscs.business.paydetail.payamount;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateObserver;
import kd.swc.hscs.business.paydetail.entity.PayAmountCommonDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayItemPriorityDTO;

public abstract class BasePayItemStrategy {

    private final ExchangeRateObserver observer;

    protected BasePayItemStrategy(ExchangeRateObserver observer) {
        this.observer = observer;
    }

    /**
     * The payment of the entry, or null when it pays nothing or a rate is missing.
     */
    public abstract PayAmountInfoDTO getPayAmount(PayItemPriorityDTO priority);

    /**
     * Pays calAmount (calculation currency) of the item through the entry and lowers the item's
     * balance by it; payAmount is converted from calAmount when null. Null when no rate exists.
     */
    protected PayAmountInfoDTO pay(PayItemPriorityDTO priority, BigDecimal calAmount, BigDecimal payAmount) {
        PayAmountDTO amount = priority.getPayAmountDTO();
        BigDecimal paid = payAmount == null ? convert(priority, calAmount, true) : payAmount;
        if (paid == null) {
            return null;
        }
        amount.setRemaining(amount.getRemaining().subtract(calAmount));
        return new PayAmountInfoDTO(amount, priority.getPaySetting(), calAmount, paid);
    }

    /**
     * Converts value from the calculation into the pay currency (toPay) or back. The same (or no)
     * pay currency leaves the value unchanged.
     */
    protected BigDecimal convert(PayItemPriorityDTO priority, BigDecimal value, boolean toPay) {
        PayAmountDTO amount = priority.getPayAmountDTO();
        PayAmountCommonDTO common = amount.getCommon();
        DynamicObject calCurrency = common.getCalCurrency();
        DynamicObject payCurrency = priority.getPaySetting().getDynamicObject("currency");
        if (payCurrency == null || payCurrency.getLong("id") == 0L
                || payCurrency.getLong("id") == calCurrency.getLong("id")) {
            return value;
        }
        DynamicObject from = toPay ? calCurrency : payCurrency;
        DynamicObject to = toPay ? payCurrency : calCurrency;
        DynamicObject table = common.getExrateTable();
        ExchangeRateInfo info = ExchangeRateHelper.getExchangeRateInfo(from.getLong("id"), to.getLong("id"),
                table == null ? 0L : table.getLong("id"), common.getExrateDate());
        if (info == null || info.getExchangeRate() == null || info.getExchangeRate().signum() == 0) {
            observer.setErrorMap(from, to);
            return null;
        }
        int scale = scale(to, value.scale());
        RoundingMode mode = roundingMode(amount);
        // An indirect quote divides by the rate, a direct one multiplies.
        return info.getQuoteType() ? value.divide(info.getExchangeRate(), scale, mode)
                : value.multiply(info.getExchangeRate()).setScale(scale, mode);
    }

    /**
     * The currency's amount precision, or fallback when the currency holds none.
     */
    protected static int scale(DynamicObject currency, int fallback) {
        return currency == null || currency.get("amtprecision") == null ? fallback : currency.getInt("amtprecision");
    }

    protected static RoundingMode roundingMode(PayAmountDTO amount) {
        Long dataRoundId = amount.getDataRoundId();
        return dataRoundId == null ? RoundingMode.HALF_UP : ItemDataUtils.getRoundingMode(dataRoundId);
    }
}
