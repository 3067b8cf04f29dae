/*
 * Mapping of a social insurance item to the salary item that receives its value.
 */
package kd.swc.hscs.common.vo;

/**
 * Instances are kept by String key in CalParamCacheInfo.insuranceItemMap.
 */
public class InsuranceItemMapping {

    /**
     * Holds a String code next to the two Long ids. Nothing here ties it to either id.
     */
    private String unicode;
    private Long insuranceItemId;
    private Long salaryItemId;
    /**
     * method and withholdtype are plain strings stored as given, with no check on their values.
     */
    private String method;
    private String withholdtype;

    public String getUnicode() {
        return unicode;
    }

    public void setUnicode(String unicode) {
        this.unicode = unicode;
    }

    public Long getInsuranceItemId() {
        return insuranceItemId;
    }

    public void setInsuranceItemId(Long insuranceItemId) {
        this.insuranceItemId = insuranceItemId;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getWithholdtype() {
        return withholdtype;
    }

    public void setWithholdtype(String withholdtype) {
        this.withholdtype = withholdtype;
    }
}
