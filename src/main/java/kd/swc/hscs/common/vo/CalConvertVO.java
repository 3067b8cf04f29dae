/*
 * Formulas and inputs of the currency conversion step of a calculation.
 */
package kd.swc.hscs.common.vo;

import java.util.List;
import java.util.Map;

/**
 * Plain holder with no defaults: all fields read null until set, and setters and getters pass the
 * same object through without copying.
 */
public class CalConvertVO {

    private List<FormulaVO> formulaList;
    private Map<String, String> fcMap;
    private Map<String, Object> dmMap;
    /**
     * Two levels of string maps: looking up an absent outer key gives null, so a reader needs a
     * null check before reading the inner map.
     */
    private Map<String, Map<String, String>> itemRelationMap;
    /**
     * Kept in the order given; nothing here sorts the rules or checks them.
     */
    private List<ProrationRuleVO> prorationRuleList;
    private List<String> bsUniqueCodeList;
    private List<String> sdItemCodeList;
    /**
     * Like the other two code lists, a plain list of strings that may hold duplicates.
     */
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

    public Map<String, Map<String, String>> getItemRelationMap() {
        return itemRelationMap;
    }

    /**
     * Stores the caller's map itself, so later edits to it by the caller show through
     * getItemRelationMap.
     */
    public void setItemRelationMap(Map<String, Map<String, String>> itemRelationMap) {
        this.itemRelationMap = itemRelationMap;
    }

    public List<ProrationRuleVO> getProrationRuleList() {
        return prorationRuleList;
    }

    public void setProrationRuleList(List<ProrationRuleVO> prorationRuleList) {
        this.prorationRuleList = prorationRuleList;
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
