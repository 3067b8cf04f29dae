/*
 * One filter condition of a fetch configuration.
 */
package kd.swc.hscs.common.vo.fetch;

/**
 * Holds one condition as nine independent text values in a plain mutable bean: no setter checks or
 * converts its input, no field depends on another, and each stays null until set, so readers must
 * handle null for every one.
 */
public class FilterEntryInfo {

    private String fieldId;
    private String fieldName;
    private String fieldType;
    /**
     * The condition and its number are kept side by side, and nothing here keeps them consistent,
     * so a caller that sets one must set the other itself.
     */
    private String condition;
    private String conditionNumber;
    /**
     * Kept as text whatever the field type or value type says; any conversion is left to the code
     * that reads it.
     */
    private String value;
    private String valueType;
    private String description;
    private String spItemDefaultValue;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getConditionNumber() {
        return conditionNumber;
    }

    public void setConditionNumber(String conditionNumber) {
        this.conditionNumber = conditionNumber;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSpItemDefaultValue() {
        return spItemDefaultValue;
    }

    public void setSpItemDefaultValue(String spItemDefaultValue) {
        this.spItemDefaultValue = spItemDefaultValue;
    }
}
