/*
 * Formulas and inputs that compute the member percentages of accumulators.
 */
package kd.swc.hscs.common.vo;

import java.util.List;
import java.util.Map;

/**
 * Plain holder with no defaults: every field reads null until its setter runs, and each getter
 * hands back the same object that was set, so edits made through one reference show in all others.
 */
public class AccCalPercentVO {

    /**
     * Kept in the order given; nothing here sorts the formulas or drops duplicates.
     */
    private List<FormulaVO> formulaList;
    private Map<String, String> fcMap;
    /**
     * Values are typed Object, so each reader has to cast what it takes out.
     */
    private Map<String, Object> dmMap;
    /**
     * The three code lists are plain lists of strings with no check on content or duplicates.
     */
    private List<String> bsUniqueCodeList;
    private List<String> sdItemCodeList;
    private List<String> fetchItemCodeList;

    public List<FormulaVO> getFormulaList() {
        return formulaList;
    }

    public void setFormulaList(List<FormulaVO> formulaList) {
        this.formulaList = formulaList;
    }

    public Map<String, String> getFcMap() {
        return fcMap;
    }

    public void setFcMap(Map<String, String> fcMap) {
        this.fcMap = fcMap;
    }

    public Map<String, Object> getDmMap() {
        return dmMap;
    }

    public void setDmMap(Map<String, Object> dmMap) {
        this.dmMap = dmMap;
    }

    public List<String> getBsUniqueCodeList() {
        return bsUniqueCodeList;
    }

    public void setBsUniqueCodeList(List<String> bsUniqueCodeList) {
        this.bsUniqueCodeList = bsUniqueCodeList;
    }

    public List<String> getSdItemCodeList() {
        return sdItemCodeList;
    }

    public void setSdItemCodeList(List<String> sdItemCodeList) {
        this.sdItemCodeList = sdItemCodeList;
    }

    public List<String> getFetchItemCodeList() {
        return fetchItemCodeList;
    }

    public void setFetchItemCodeList(List<String> fetchItemCodeList) {
        this.fetchItemCodeList = fetchItemCodeList;
    }
}
