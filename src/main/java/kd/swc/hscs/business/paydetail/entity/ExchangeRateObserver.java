/*
 * Collects the currency pairs for which a pay-amount strategy found no exchange rate, keyed by
 * "<from currency id>_<to currency id>".
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExchangeRateObserver {

    private final Map<String, ExchangeRateError> errorMap = new HashMap<>(16);

    public void setErrorMap(DynamicObject fromCurrency, DynamicObject toCurrency) {
        errorMap.put(fromCurrency.getLong("id") + "_" + toCurrency.getLong("id"),
                new ExchangeRateError(fromCurrency.getString("name"), toCurrency.getString("name")));
    }

    public Map<String, ExchangeRateError> getErrorMap() {
        return errorMap;
    }
}
