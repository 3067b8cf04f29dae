/*
 * Field of a fetch configuration: source field, the fetch item it fills, type, precision, rounding,
 * summing and combo values.
 */
package kd.swc.hscs.common.vo.fetch;

import java.math.RoundingMode;
import java.util.Map;

/**
 * Maps a source field (field, fieldName) to a fetch item code, with its type, sum type and
 * rounding; the setters store values unchecked.
 */
public class FetchFieldInfo {

    private String field;
    private String fieldName;
    private String fetchItemCode;
    private String dataType;
    private String srcType;
    /**
     * sumType is a String; nothing here checks its value.
     */
    private String sumType;
    /**
     * Same int-plus-RoundingMode pair as CalResultMatchItemInfo: precision defaults to 0 and
     * dataRound to null until set, and BigDecimal.setScale with a null mode throws.
     */
    private int precision;
    private RoundingMode dataRound;
    /**
     * Null until set; the map reference is stored as given, so later changes to it show through
     * the getter.
     */
    private Map<String, String> comboItemValueMap;
    /**
     * Defaults to false, so a field is not marked as a filter field unless setFilterField(true) is
     * called.
     */
    private boolean filterField;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFetchItemCode() {
        return fetchItemCode;
    }

    public void setFetchItemCode(String fetchItemCode) {
        this.fetchItemCode = fetchItemCode;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getSrcType() {
        return srcType;
    }

    public void setSrcType(String srcType) {
        this.srcType = srcType;
    }

    public String getSumType() {
        return sumType;
    }

    public void setSumType(String sumType) {
        this.sumType = sumType;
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

    public Map<String, String> getComboItemValueMap() {
        return comboItemValueMap;
    }

    public void setComboItemValueMap(Map<String, String> comboItemValueMap) {
        this.comboItemValueMap = comboItemValueMap;
    }

    public boolean isFilterField() {
        return filterField;
    }

    public void setFilterField(boolean filterField) {
        this.filterField = filterField;
    }
}
