/*
 * Applies a position-level cost configuration as one node of the superposition chain. It holds one
 * CostCfg, merges it into the list handed in by calling GenerateCostSetUpService, and returns the
 * service's list rather than the argument. Every call appends the new list to a log that began
 * with the configuration's fastjson text.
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
 * 职位分摊规则节点
 *
 */
public class PostCostCfgNode implements Superposition {

    private CostCfg costCfg;
    private StringBuilder logBuilder;

    public PostCostCfgNode(CostCfg postCostCfg) {
        costCfg = postCostCfg;

        logBuilder = new StringBuilder();
        logBuilder.append(String.format(Locale.ROOT, "postCostCfg value is: %s\n", JSON.toJSONString(postCostCfg)));
    }

    @Override
    public List<Map<String, Object>> superpositionRst(GenerateCostSetUpService generateCostSetUpService, List<Map<String, Object>> superpositionCostCfgRstList) {
        // The argument is reassigned to the service result, so the caller must use the returned
        // list, not the one it passed in.
        superpositionCostCfgRstList = generateCostSetUpService.superpositionRst(superpositionCostCfgRstList, costCfg);
        logBuilder.append(String.format(Locale.ROOT, "4.superpositionRstList + postCostCfg result: %s", JSON.toJSONString(superpositionCostCfgRstList)));
        return superpositionCostCfgRstList;
    }

    @Override
    public List<Map<String, Object>> superpositionRstDefaultValue(GenerateCostSetUpService generateCostSetUpService,
        List<Map<String, Object>> superpositionCostCfgRstList, SalaryfileInfo salaryFileInfo) {
        // The default-value variant adds "hbpm_positionhrf7", the position cost type and the post
        // id read from salaryFileInfo; a null salaryFileInfo fails at that call.
        superpositionCostCfgRstList = generateCostSetUpService.superpositionRstNew(superpositionCostCfgRstList, costCfg,
            "hbpm_positionhrf7", SWCCostConstants.COST_TYPE_POST, salaryFileInfo.getPostId());
        logBuilder
            .append(String.format(Locale.ROOT, "4.superpositionRstList + postCostCfg result: %s", JSON.toJSONString(superpositionCostCfgRstList)));
        return superpositionCostCfgRstList;
    }

    @Override
    public StringBuilder getLogBuilder() {
        return logBuilder;
    }
}
