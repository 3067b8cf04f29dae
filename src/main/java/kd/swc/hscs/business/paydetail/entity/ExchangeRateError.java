/*
 * A currency pair without an exchange rate, by the names of the two currencies.
 */
package kd.swc.hscs.business.paydetail.entity;

public class ExchangeRateError {

    private final String fromCurrencyName;
    private final String toCurrencyName;

    public ExchangeRateError(String fromCurrencyName, String toCurrencyName) {
        this.fromCurrencyName = fromCurrencyName;
        this.toCurrencyName = toCurrencyName;
    }

    public String getFromCurrencyName() {
        return fromCurrencyName;
    }

    public String getToCurrencyName() {
        return toCurrencyName;
    }
}
