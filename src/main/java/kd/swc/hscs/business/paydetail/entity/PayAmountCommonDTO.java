/*
 * What all pay amounts of one person share: the calculation currency, the exchange-rate table and
 * date for converting into pay currencies, the pay setting version id and the salary file.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class PayAmountCommonDTO {

    private final DynamicObject calCurrency;
    private final DynamicObject exrateTable;
    private final Date exrateDate;
    private final long paySettingVId;
    private final PaySalaryFileDTO salaryFile;

    public PayAmountCommonDTO(DynamicObject calCurrency, DynamicObject exrateTable, Date exrateDate, long paySettingVId,
                              PaySalaryFileDTO salaryFile) {
        this.calCurrency = calCurrency;
        this.exrateTable = exrateTable;
        this.exrateDate = exrateDate;
        this.paySettingVId = paySettingVId;
        this.salaryFile = salaryFile;
    }

    public DynamicObject getCalCurrency() {
        return calCurrency;
    }

    public DynamicObject getExrateTable() {
        return exrateTable;
    }

    public Date getExrateDate() {
        return exrateDate;
    }

    public long getPaySettingVId() {
        return paySettingVId;
    }

    public PaySalaryFileDTO getSalaryFile() {
        return salaryFile;
    }
}
