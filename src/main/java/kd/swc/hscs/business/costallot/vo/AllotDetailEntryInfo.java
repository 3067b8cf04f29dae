/*
 * The amounts of one cost item line of an allocation detail while it is built: the salary item,
 * the calculation and cost currencies with the amount in each, the original amount and the two
 * exchange rates (calculation to cost currency, cost to calculation currency).
 */
package kd.swc.hscs.business.costallot.vo;

import java.math.BigDecimal;

import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;

public class AllotDetailEntryInfo {

    private Long salaryitem;

    private Long calcurrency;

    private Long assucurrency;

    private BigDecimal calamount;

    private BigDecimal assuamount;

    private BigDecimal oriamount;

    private ExchangeRateInfo caexrate;

    private ExchangeRateInfo acexrate;

    public void setSalaryitem(Long salaryitem) {
        this.salaryitem = salaryitem;
    }

    public Long getCalcurrency() {
        return calcurrency;
    }

    public void setCalcurrency(Long calcurrency) {
        this.calcurrency = calcurrency;
    }

    public Long getAssucurrency() {
        return assucurrency;
    }

    public void setAssucurrency(Long assucurrency) {
        this.assucurrency = assucurrency;
    }

    public BigDecimal getCalamount() {
        return calamount;
    }

    public void setCalamount(BigDecimal calamount) {
        this.calamount = calamount;
    }

    public BigDecimal getAssuamount() {
        return assuamount;
    }

    public void setAssuamount(BigDecimal assuamount) {
        this.assuamount = assuamount;
    }

    public void setOriamount(BigDecimal oriamount) {
        this.oriamount = oriamount;
    }

    public void setCaexrate(ExchangeRateInfo caexrate) {
        this.caexrate = caexrate;
    }

    public void setAcexrate(ExchangeRateInfo acexrate) {
        this.acexrate = acexrate;
    }
}
