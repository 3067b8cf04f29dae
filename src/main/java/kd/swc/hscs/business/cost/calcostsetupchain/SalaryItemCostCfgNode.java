/*
 * Merges salary-item cost entries into the chain's running result. Unlike the other nodes it holds
 * a map and reads only its "COST" list, and it copes with a null map. When the map is null, the
 * plain path returns the input list untouched and logs nothing more. The default-value path
 * instead asks the service to build entries from the salary item id. Both paths merge through
 * superpositionCostCfg and log the merged list under label "6.".
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.SalaryfileInfo;

/**
 * 薪酬项目分摊规则节点
 */
public class SalaryItemCostCfgNode implements Superposition {

    /**
     * May be null; every method checks this before reading the "COST" entry.
     */
    private Map<String, List<Map<String, Object>>> salaryItemCostSetInfo;
    private StringBuilder logBuilder;

    public SalaryItemCostCfgNode(Map<String, List<Map<String, Object>>> salaryItemCostSetInfo) {
        this.salaryItemCostSetInfo = salaryItemCostSetInfo;

        logBuilder = new StringBuilder();
        logBuilder.append(String.format(Locale.ROOT, "salaryItemCostSetInfo value is: %s\n", JSON.toJSONString(salaryItemCostSetInfo == null ? "" : salaryItemCostSetInfo.get("COST"))));
    }

    @Override
    public List<Map<String, Object>> superpositionRst(GenerateCostSetUpService generateCostSetUpService, List<Map<String, Object>> superpositionCostCfgRstList) {
        // With no salary-item settings this node changes nothing and adds no log entry, so the
        // chain sees the same list it passed in.
        if(salaryItemCostSetInfo == null){
            return superpositionCostCfgRstList;
        }
        List<Map<String, Object>> costItemCfgEntryList = salaryItemCostSetInfo.get("COST");
        superpositionCostCfgRstList = generateCostSetUpService.superpositionCostCfg(superpositionCostCfgRstList, costItemCfgEntryList);
        logBuilder.append(String.format(Locale.ROOT, "6.superpositionRstList + salaryItemCostCfg result: %s", JSON.toJSONString(superpositionCostCfgRstList)));
        return superpositionCostCfgRstList;
    }

    @Override
    public List<Map<String, Object>> superpositionRstDefaultValue(GenerateCostSetUpService generateCostSetUpService,
        List<Map<String, Object>> superpositionCostCfgRstList, SalaryfileInfo salaryFileInfo) {
        // Starts as an empty list of capacity 10 that is handed to the service when there is no
        // map to read from. In the other branch it is replaced by the map's list.
        List<Map<String, Object>> costItemCfgEntryList = new ArrayList<>(10);
        if (salaryItemCostSetInfo == null) {
            // The service result becomes the entry list, built from "hsbs_salaryitem", the item
            // cost type and the salary item id.
            costItemCfgEntryList = generateCostSetUpService.superpositionSalaryItemDefaultValue("hsbs_salaryitem",
                SWCCostConstants.COST_TYPE_ITEM, salaryFileInfo.getSalaryItemId(), costItemCfgEntryList);
        } else {
            costItemCfgEntryList = salaryItemCostSetInfo.get("COST");
            // The return value of this call is not kept; the entry list merged below is still the
            // one read from the map.
            generateCostSetUpService.getSegmentNumberAndCalDefaultMap("hsbs_salaryitem", SWCCostConstants.COST_TYPE_ITEM,
                salaryFileInfo.getSalaryItemId(), costItemCfgEntryList);
        }
        superpositionCostCfgRstList = generateCostSetUpService.superpositionCostCfg(superpositionCostCfgRstList, costItemCfgEntryList);
        logBuilder
            .append(String.format(Locale.ROOT, "6.superpositionRstList + salaryItemCostCfg result: %s", JSON.toJSONString(superpositionCostCfgRstList)));
        return superpositionCostCfgRstList;
    }

    @Override
    public StringBuilder getLogBuilder() {
        return logBuilder;
    }
}
