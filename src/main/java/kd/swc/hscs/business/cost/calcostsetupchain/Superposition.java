/*
 * Contract for one chain node. Each method takes the running result list and returns the list to
 * carry forward, one path with salary file info and one without. getLogBuilder exposes the node's
 * accumulated log.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import java.util.List;
import java.util.Map;

import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.SalaryfileInfo;

public interface Superposition {

    List<Map<String, Object>> superpositionRst(GenerateCostSetUpService generateCostSetUpService, List<Map<String, Object>> superpositionRstList);

    List<Map<String, Object>> superpositionRstDefaultValue(GenerateCostSetUpService generateCostSetUpService,
        List<Map<String, Object>> superpositionRst, SalaryfileInfo salaryFileInfo);

    StringBuilder getLogBuilder();
}
