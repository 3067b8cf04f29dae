// Stand-in for the payroll base module's payroll task carrier used for retro calculation.
package kd.swc.hsbp.common.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutable carrier whose operationParam starts as an empty map; number, name, countryId and
 * openTaxCal are write-only here.
 */
public class CalPayRollTask {
    private Long calPayRollTaskId;
    private String number;
    private String name;
    private Long countryId;
    private String openTaxCal;
    private String calversionNo;
    private Map<String, String> operationParam = new HashMap<>();

    public CalPayRollTask() {
    }

    public Long getCalPayRollTaskId() {
        return calPayRollTaskId;
    }

    public void setCalPayRollTaskId(Long calPayRollTaskId) {
        this.calPayRollTaskId = calPayRollTaskId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public void setOpenTaxCal(String openTaxCal) {
        this.openTaxCal = openTaxCal;
    }

    public String getCalversionNo() {
        return calversionNo;
    }

    public void setCalversionNo(String calversionNo) {
        this.calversionNo = calversionNo;
    }

    public Map<String, String> getOperationParam() {
        return operationParam;
    }

    public void setOperationParam(Map<String, String> operationParam) {
        this.operationParam = operationParam;
    }
}
