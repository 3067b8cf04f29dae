// Stand-in for the payroll base module's exchange rate found for a currency pair. quoteType true
// means the amount is divided by the rate (indirect quote), false that it is multiplied; it is
// never null.
package kd.swc.hsbp.business.exchangerate;

import java.math.BigDecimal;

public class ExchangeRateInfo {
    private BigDecimal exchangeRate;
    private Boolean quoteType = Boolean.FALSE;

    public ExchangeRateInfo() {
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Boolean getQuoteType() {
        return quoteType == null ? Boolean.FALSE : quoteType;
    }

    public void setQuoteType(Boolean quoteType) {
        this.quoteType = quoteType;
    }
}
