/*
 * Applies a department-level cost configuration as one node of the superposition chain. It hands
 * the running result list to GenerateCostSetUpService and returns the list the service gives back.
 * Each call appends that list, serialized with fastjson, to a per-node log that starts with the
 * configuration itself.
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
 * 部门分摊规则节点
 *
 */
public class DepartmentCostCfgNode implements Superposition {

    private CostCfg costCfg;
    /**
     * The log is created in the constructor and never cleared, so each later call on the same node
     * adds another entry after the earlier ones.
     */
    private StringBuilder logBuilder;

    public DepartmentCostCfgNode(CostCfg deptCostCfg) {
        costCfg = deptCostCfg;

        logBuilder = new StringBuilder();
        logBuilder.append(String.format(Locale.ROOT, "deptCostCfg value is: %s\n", JSON.toJSONString(deptCostCfg)));
    }

    @Override
    public List<Map<String, Object>> superpositionRst(GenerateCostSetUpService generateCostSetUpService, List<Map<String, Object>> superpositionRstList) {
        superpositionRstList = generateCostSetUpService.superpositionRst(superpositionRstList, costCfg);
        logBuilder.append(String.format(Locale.ROOT, "5.superpositionRstList + deptCostCfg result: %s", JSON.toJSONString(superpositionRstList)));
        return superpositionRstList;
    }

    @Override
    public List<Map<String, Object>> superpositionRstDefaultValue(GenerateCostSetUpService generateCostSetUpService,
        List<Map<String, Object>> superpositionCostCfgRstList, SalaryfileInfo salaryFileInfo) {
        // In the default-value path the service also gets "haos_adminorghrf7", the department cost
        // type and the department id from salaryFileInfo, so salaryFileInfo must not be null here.
        // The returned list replaces the parameter and is what the chain passes on.
        superpositionCostCfgRstList = generateCostSetUpService.superpositionRstNew(superpositionCostCfgRstList, costCfg,
            "haos_adminorghrf7", SWCCostConstants.COST_TYPE_DEPT, salaryFileInfo.getDeptId());
        logBuilder
            .append(String.format(Locale.ROOT, "5.superpositionRstList + deptCostCfg result: %s", JSON.toJSONString(superpositionCostCfgRstList)));
        return superpositionCostCfgRstList;
    }

    @Override
    public StringBuilder getLogBuilder() {
        return logBuilder;
    }
}
