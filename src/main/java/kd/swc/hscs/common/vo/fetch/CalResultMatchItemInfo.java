/*
 * Item of a result fetch configuration and the fetch item it is matched to.
 */
package kd.swc.hscs.common.vo.fetch;

import java.math.RoundingMode;

/**
 * Pairs an item (type, id, code) with the fetch item it matches, plus the data type, currency,
 * strategy and rounding; all values are stored unchecked.
 */
public class CalResultMatchItemInfo {

    private String itemType;
    /**
     * Ids here are Strings, unlike the Long ids in the other value objects, so comparing with a
     * Long id needs a conversion.
     */
    private String itemId;
    private String itemCode;
    private String dataType;
    /**
     * currencyType and handleStrategy are free Strings; nothing here validates their values.
     */
    private String currencyType;
    private String handleStrategy;
    private String matchFetchItemId;
    private String matchFetchItemCode;
    /**
     * precision is an int defaulting to 0 and dataRound is null until set; used with
     * BigDecimal.setScale, precision 0 and HALF_UP turn 12.5 into 13, while a null rounding mode
     * makes setScale throw.
     */
    private int precision;
    private RoundingMode dataRound;

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public String getHandleStrategy() {
        return handleStrategy;
    }

    public void setHandleStrategy(String handleStrategy) {
        this.handleStrategy = handleStrategy;
    }

    public String getMatchFetchItemId() {
        return matchFetchItemId;
    }

    public void setMatchFetchItemId(String matchFetchItemId) {
        this.matchFetchItemId = matchFetchItemId;
    }

    public String getMatchFetchItemCode() {
        return matchFetchItemCode;
    }

    public void setMatchFetchItemCode(String matchFetchItemCode) {
        this.matchFetchItemCode = matchFetchItemCode;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public RoundingMode getDataRound() {
        return dataRound;
    }

    public void setDataRound(RoundingMode dataRound) {
        this.dataRound = dataRound;
    }
}
