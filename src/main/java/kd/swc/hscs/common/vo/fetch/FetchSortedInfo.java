/*
 * Sort field of a fetch configuration.
 */
package kd.swc.hscs.common.vo.fetch;

/**
 * Holds the three text values of one sort entry (field id, field name and sort type) in a plain
 * mutable bean with no checks; each value stays null until its setter runs.
 */
public class FetchSortedInfo {

    private String fieldId;
    private String fieldName;
    private String sortType;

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

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }
}
