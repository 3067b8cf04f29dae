/*
 * Applies the cost configuration attached to a salary file as one node of the superposition chain.
 * Both paths send the held CostCfg and the running list to GenerateCostSetUpService and return its
 * list. The default-value path also identifies the salary file by id. Every result is logged under
 * label "2." after a first log line holding the configuration as fastjson text.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.CostCfg;
import kd.swc.hscs.business.cost.vo.SalaryfileInfo;

/**
 * 薪酬档案分摊规则节点
 */
public class SalaryfileCostCfgNode implements Superposition {
    
    private CostCfg costCfg;
    private StringBuilder logBuilder;
    
    public SalaryfileCostCfgNode(CostCfg salaryfileCostCfg) {
        costCfg = salaryfileCostCfg;
        
        logBuilder = new StringBuilder();
        logBuilder.append(String.format(Locale.ROOT, "salaryfileCostCfg value is: %s\n", JSON.toJSONString(salaryfileCostCfg)));
    }
    
    @Override
    public List<Map<String, Object>> superpositionRst(GenerateCostSetUpService generateCostSetUpService, List<Map<String, Object>> superpositionCostCfgRstList) {
        // The service result replaces the incoming list, so only the returned list reflects this
        // node's contribution.
        superpositionCostCfgRstList = generateCostSetUpService.superpositionRst(superpositionCostCfgRstList, costCfg);
        logBuilder.append(String.format(Locale.ROOT, "2.superpositionRstList + salaryfileCostCfg result: %s", JSON.toJSONString(superpositionCostCfgRstList)));
        return superpositionCostCfgRstList;
    }

    @Override
    public List<Map<String, Object>> superpositionRstDefaultValue(GenerateCostSetUpService generateCostSetUpService,
        List<Map<String, Object>> superpositionCostCfgRstList, SalaryfileInfo salaryFileInfo) {
        // The salary file id is turned into a Long with Long.valueOf before it goes to the service
        // with "hsas_salaryfile" and the salary-file cost type. salaryFileInfo must therefore be
        // non-null.
        superpositionCostCfgRstList = generateCostSetUpService.superpositionRstNew(superpositionCostCfgRstList, costCfg,
            "hsas_salaryfile", SWCCostConstants.COST_TYPE_SALARYFILE, Long.valueOf(salaryFileInfo.getSalaryfileId()));
        logBuilder.append(
            String.format(Locale.ROOT, "2.superpositionRstList + salaryfileCostCfg result: %s", JSON.toJSONString(superpositionCostCfgRstList)));
        return superpositionCostCfgRstList;
    }

    @Override
    public StringBuilder getLogBuilder() {
        return logBuilder;
    }
}
