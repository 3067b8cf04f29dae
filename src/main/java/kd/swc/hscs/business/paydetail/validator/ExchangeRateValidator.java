/*
 * Turns the currency pairs found without an exchange rate into one message each.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateError;

public class ExchangeRateValidator {

    /**
     * Keys are not read: each value yields one message, in the map's value iteration order, so an
     * empty map gives an empty list.
     */
    List<String> validator(Map<String, ExchangeRateError> currencyIdsMapCurrencyNames) {
        List<String> errMsg = new ArrayList<>(currencyIdsMapCurrencyNames.size());
        // Loaded once per call; its two %s take the source then the target currency name, and
        // Locale.ROOT keeps the formatting free of the default locale.
        String text = ResManager.loadKDString("币别“%s”与币别“%s”未维护汇率值，相关档案无法生成发放明细，请检查汇率数据。",
                "ExchangeRateValidator_0", "swc-hscs-business", new Object[0]);
        currencyIdsMapCurrencyNames.values().forEach(error -> errMsg.add(
                String.format(Locale.ROOT, text, error.getFromCurrencyName(), error.getToCurrencyName())));
        return errMsg;
    }
}
