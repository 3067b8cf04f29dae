/*
 * Applies an employee-level cost configuration as one node of the superposition chain. Both
 * methods delegate the merge to GenerateCostSetUpService, take the list it returns as the new
 * running result, and record that list in a log. The log starts with the configuration serialized
 * by fastjson and only grows across calls.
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
 * 人员分摊规则节点
 *
 */
public class EmpCostCfgNode implements Superposition {

    private CostCfg costCfg;
    private StringBuilder logBuilder;

    public EmpCostCfgNode(CostCfg empCostCfg) {
        costCfg = empCostCfg;

        logBuilder = new StringBuilder();
        logBuilder.append(String.format(Locale.ROOT, "empCostCfg value is: %s\n", JSON.toJSONString(empCostCfg)));
    }

    @Override
    public List<Map<String, Object>> superpositionRst(GenerateCostSetUpService generateCostSetUpService, List<Map<String, Object>> superpositionRstList) {
        // The service returns the combined list, which replaces the incoming one; the log label
        // "3." marks this node's step in the combined log text.
        superpositionRstList = generateCostSetUpService.superpositionRst(superpositionRstList, costCfg);
        logBuilder.append(String.format(Locale.ROOT, "3.superpositionRstList + empCostCfg result: %s", JSON.toJSONString(superpositionRstList)));
        return superpositionRstList;
    }

    @Override
    public List<Map<String, Object>> superpositionRstDefaultValue(GenerateCostSetUpService generateCostSetUpService,
        List<Map<String, Object>> superpositionCostCfgRstList, SalaryfileInfo salaryFileInfo) {
        // Unlike the plain path, this passes "hsbs_employeequery", the employee cost type and the
        // employee id taken from salaryFileInfo, which therefore must be non-null.
        superpositionCostCfgRstList = generateCostSetUpService.superpositionRstNew(superpositionCostCfgRstList, costCfg,
            "hsbs_employeequery", SWCCostConstants.COST_TYPE_EMP, salaryFileInfo.getEmpId());
        logBuilder
            .append(String.format(Locale.ROOT, "3.superpositionRstList + empCostCfg result: %s", JSON.toJSONString(superpositionCostCfgRstList)));
        return superpositionCostCfgRstList;
    }

    @Override
    public StringBuilder getLogBuilder() {
        return logBuilder;
    }
}
