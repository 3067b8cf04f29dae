/*
 * Stand-in for the SDK's event on retro item configuration: the periods, task, rule version and
 * rule items, and the list in which a plug-in adds its item/period settings.
 */
package kd.sdk.swc.hscs.common.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RetroCfgEventArgs {
    private final List<Long> periodIds;
    private final Long calTaskId;
    private final Long calRuleId;
    private final Map<Long, String> ruleItemMap;
    private final List<Map<String, Object>> itemRetroPeriodList = new ArrayList<>();

    public RetroCfgEventArgs(List<Long> periodIds, Long calTaskId, Long calRuleId, Map<Long, String> ruleItemMap) {
        this.periodIds = periodIds;
        this.calTaskId = calTaskId;
        this.calRuleId = calRuleId;
        this.ruleItemMap = ruleItemMap;
    }

    public List<Map<String, Object>> getItemRetroPeriodList() {
        return itemRetroPeriodList;
    }
}
