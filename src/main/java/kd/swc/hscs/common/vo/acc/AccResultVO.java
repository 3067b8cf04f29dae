/*
 * Accumulated value of one accumulator instance for a person, period and dimension values.
 */
package kd.swc.hscs.common.vo.acc;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of accumulated data: the accumulator, the person under four separate ids, currency,
 * period, date range, instance number, up to five dimension values and the result.
 */
public class AccResultVO {

    /**
     * accId and uniqueCode both name the accumulator and are set independently of each other.
     */
    private Long accId;
    private String uniqueCode;
    /**
     * calPersonId, employeeId, salaryFileId and globalPersonId are each set on their own; nothing
     * here derives one from another or checks that they match.
     */
    private Long calPersonId;
    private Long employeeId;
    private Long salaryFileId;
    private Long globalPersonId;
    private Long currencyId;
    private Long calPeriodId;
    /**
     * The Date fields are stored and returned by reference, so a caller that mutates a Date it
     * passed in or got back changes this row.
     */
    private Date startDate;
    private Date endDate;
    /**
     * An int, so an unset instance number reads as 0.
     */
    private int instanceNum;
    /**
     * Dimension values live in five fixed String slots rather than a list; slots left unset stay
     * null, and a sixth value has no place here.
     */
    private String dimension1;
    private String dimension2;
    private String dimension3;
    private String dimension4;
    private String dimension5;
    /**
     * Held apart from dimension1 to dimension5, in the same way AccInfo keeps
     * reAccDimensionItemCode apart from its dimension list.
     */
    private String reAccDimension;
    /**
     * Null until set, unlike AccDetailsVO.currentValue which starts at zero, so a sum over results
     * must deal with a missing value before adding.
     */
    private BigDecimal resultValue;

    public Long getAccId() {
        return accId;
    }

    public void setAccId(Long accId) {
        this.accId = accId;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public void setSalaryFileId(Long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    public Long getGlobalPersonId() {
        return globalPersonId;
    }

    public void setGlobalPersonId(Long globalPersonId) {
        this.globalPersonId = globalPersonId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCalPeriodId() {
        return calPeriodId;
    }

    public void setCalPeriodId(Long calPeriodId) {
        this.calPeriodId = calPeriodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getInstanceNum() {
        return instanceNum;
    }

    public void setInstanceNum(int instanceNum) {
        this.instanceNum = instanceNum;
    }

    public String getDimension1() {
        return dimension1;
    }

    public void setDimension1(String dimension1) {
        this.dimension1 = dimension1;
    }

    public String getDimension2() {
        return dimension2;
    }

    public void setDimension2(String dimension2) {
        this.dimension2 = dimension2;
    }

    public String getDimension3() {
        return dimension3;
    }

    public void setDimension3(String dimension3) {
        this.dimension3 = dimension3;
    }

    public String getDimension4() {
        return dimension4;
    }

    public void setDimension4(String dimension4) {
        this.dimension4 = dimension4;
    }

    public String getDimension5() {
        return dimension5;
    }

    public void setDimension5(String dimension5) {
        this.dimension5 = dimension5;
    }

    public String getReAccDimension() {
        return reAccDimension;
    }

    public void setReAccDimension(String reAccDimension) {
        this.reAccDimension = reAccDimension;
    }

    public BigDecimal getResultValue() {
        return resultValue;
    }

    public void setResultValue(BigDecimal resultValue) {
        this.resultValue = resultValue;
    }
}
