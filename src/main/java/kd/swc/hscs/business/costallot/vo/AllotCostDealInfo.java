/*
 * Holds two lookup maps used while allocating costs: salary-item attributes keyed by string, and
 * cost-setup allocation entries keyed by string. Both start as empty maps, so getters never return
 * null unless a setter stores null.
 */
package kd.swc.hscs.business.costallot.vo;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * 成本分配处理信息
 *
 */
public class AllotCostDealInfo {
    /**薪酬项目信息*/
    private Map<String, Map<String, Object>> salaryitemInfoMap = new HashMap<>();

    /**成本设置分配信息*/
    private Map<String, AllotDetailEntryInfo> costSetupAllotInfoMap = new HashMap<>();

    public Map<String, Map<String, Object>> getSalaryitemInfoMap() {
        return salaryitemInfoMap;
    }

    /**
     * Replaces the map reference itself; later changes made through the caller's map are visible
     * here.
     */
    public void setSalaryitemInfoMap(Map<String, Map<String, Object>> salaryitemInfoMap) {
        this.salaryitemInfoMap = salaryitemInfoMap;
    }

    public Map<String, AllotDetailEntryInfo> getCostSetupAllotInfoMap() {
        return costSetupAllotInfoMap;
    }

    public void setCostSetupAllotInfoMap(Map<String, AllotDetailEntryInfo> costSetupAllotInfoMap) {
        this.costSetupAllotInfoMap = costSetupAllotInfoMap;
    }
}
