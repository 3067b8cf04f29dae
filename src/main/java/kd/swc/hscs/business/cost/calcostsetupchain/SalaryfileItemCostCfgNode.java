/*
 * Applies a salary-file-item cost configuration as one node of the superposition chain, in the
 * same way as the salary-file node. It shares that node's "hsas_salaryfile" name and salary file
 * id but passes the salary-file-item cost type. Results are merged by GenerateCostSetUpService and
 * the returned list is logged under label "1.".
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
 * 薪酬档案项目分摊规则节点
 *
 */
public class SalaryfileItemCostCfgNode implements Superposition {

    private CostCfg costCfg;
    private StringBuilder logBuilder;

    public SalaryfileItemCostCfgNode(CostCfg salaryfileItemCostCfg) {
        costCfg = salaryfileItemCostCfg;

        logBuilder = new StringBuilder();
        logBuilder.append(String.format(Locale.ROOT, "salaryfileItemCostCfg value is: %s\n", JSON.toJSONString(salaryfileItemCostCfg)));
    }

    @Override
    public List<Map<String, Object>> superpositionRst(GenerateCostSetUpService generateCostSetUpService, List<Map<String, Object>> superpositionCostCfgRstList) {
        // The log line is added only after the service returns, so a failure inside the service
        // leaves no result entry for this call.
        superpositionCostCfgRstList = generateCostSetUpService.superpositionRst(superpositionCostCfgRstList, costCfg);
        logBuilder.append(String.format(Locale.ROOT, "1.superpositionRstList + salaryfileItemCostCfg result: %s", JSON.toJSONString(superpositionCostCfgRstList)));
        return superpositionCostCfgRstList;
    }

    @Override
    public List<Map<String, Object>> superpositionRstDefaultValue(GenerateCostSetUpService generateCostSetUpService,
        List<Map<String, Object>> superpositionCostCfgRstList, SalaryfileInfo salaryFileInfo) {
        // Here COST_TYPE_SALARYFILEITEM, not COST_TYPE_SALARYFILE, is what tells this call apart
        // from the salary-file node's call with the same name and id.
        superpositionCostCfgRstList = generateCostSetUpService.superpositionRstNew(superpositionCostCfgRstList, costCfg,
            "hsas_salaryfile", SWCCostConstants.COST_TYPE_SALARYFILEITEM, Long.valueOf(salaryFileInfo.getSalaryfileId()));
        logBuilder
            .append(String.format(Locale.ROOT, "1.superpositionRstList + salaryfileItemCostCfg result: %s", JSON.toJSONString(superpositionCostCfgRstList)));
        return superpositionCostCfgRstList;
    }

    @Override
    public StringBuilder getLogBuilder() {
        return logBuilder;
    }
}
