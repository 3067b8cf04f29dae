/*
 * Value of one item (salary, business, support, standard, system item or standard property) for one
 * calculation person: result, period, proration segment, currency conversion and the pre-tax value.
 */
package kd.swc.hscs.common.vo;

import java.math.BigDecimal;
import java.util.Date;

import kd.swc.hsbp.common.enums.CalResultItemEnum;

/**
 * The same fields describe every item kind, told apart by itemEnum. Callers may copy an item
 * through clone before changing it.
 */
public class CalResultItem implements Cloneable {

    private CalResultItemEnum itemEnum;
    private Long calPersonId;
    private Long itemId;
    private String itemType;
    /**
     * Typed Object, so the value can be a number, text or any other type, and readers must check
     * or cast.
     */
    private Object itemResult;
    private String dataShowType;
    private Date startDate;
    private Date endDate;
    private String calBlock;
    /**
     * Primitive int, so an item whose setter was never called reports segment 0.
     */
    private int prorationIndex;
    private String prorateType;
    /**
     * Primitive boolean with a get-prefixed getter. It reads false when unset, whatever the rate
     * value holds.
     */
    private boolean exRateType;
    private BigDecimal exRateValue;
    private BigDecimal oriAmountValue;
    private Long oriCurrencyId;
    /**
     * Kept as text, while oriAmountValue and exRateValue are BigDecimal.
     */
    private String preTaxValue;
    private Long propertyId;
    private Long orgFrequencyId;

    /**
     * Leaves itemEnum null until setItemEnum is called.
     */
    public CalResultItem() {
    }

    public CalResultItem(CalResultItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    public CalResultItemEnum getItemEnum() {
        return itemEnum;
    }

    public void setItemEnum(CalResultItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public Object getItemResult() {
        return itemResult;
    }

    public void setItemResult(Object itemResult) {
        this.itemResult = itemResult;
    }

    public String getDataShowType() {
        return dataShowType;
    }

    public void setDataShowType(String dataShowType) {
        this.dataShowType = dataShowType;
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

    public String getCalBlock() {
        return calBlock;
    }

    public void setCalBlock(String calBlock) {
        this.calBlock = calBlock;
    }

    public int getProrationIndex() {
        return prorationIndex;
    }

    public void setProrationIndex(int prorationIndex) {
        this.prorationIndex = prorationIndex;
    }

    public String getProrateType() {
        return prorateType;
    }

    public void setProrateType(String prorateType) {
        this.prorateType = prorateType;
    }

    public boolean getExRateType() {
        return exRateType;
    }

    public void setExRateType(boolean exRateType) {
        this.exRateType = exRateType;
    }

    public BigDecimal getExRateValue() {
        return exRateValue;
    }

    public void setExRateValue(BigDecimal exRateValue) {
        this.exRateValue = exRateValue;
    }

    public BigDecimal getOriAmountValue() {
        return oriAmountValue;
    }

    public void setOriAmountValue(BigDecimal oriAmountValue) {
        this.oriAmountValue = oriAmountValue;
    }

    public Long getOriCurrencyId() {
        return oriCurrencyId;
    }

    public void setOriCurrencyId(Long oriCurrencyId) {
        this.oriCurrencyId = oriCurrencyId;
    }

    public String getPreTaxValue() {
        return preTaxValue;
    }

    public void setPreTaxValue(String preTaxValue) {
        this.preTaxValue = preTaxValue;
    }

    public Long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(Long propertyId) {
        this.propertyId = propertyId;
    }

    public Long getOrgFrequencyId() {
        return orgFrequencyId;
    }

    public void setOrgFrequencyId(Long orgFrequencyId) {
        this.orgFrequencyId = orgFrequencyId;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies the runtime class, so cloning a CalResultVO yields a CalResultVO
            // with its own fields copied too. The copy is shallow: both copies share the same Date
            // and itemResult objects.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so super.clone does not throw here. The wrapper
            // lets the method declare no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
