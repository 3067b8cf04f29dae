/*
 * Stand-in for the SDK's event on fetching result-cover data: the task, persons and items, and the
 * live cover maps (person id -> item code -> value, and by section) that a plug-in may change.
 */
package kd.sdk.swc.hscs.common.events;

import java.util.List;
import java.util.Map;

public class FetchResultCoverEventArgs {
    private final long calTaskId;
    private final List<Long> calPersonIds;
    private final List<Long> salaryItemIds;
    private final Map<Long, Map<String, Object>> coverResultMap;
    private final Map<Long, Map<String, Map<String, Object>>> coverSectionResultMap;

    public FetchResultCoverEventArgs(long calTaskId, List<Long> calPersonIds, List<Long> salaryItemIds,
        Map<Long, Map<String, Object>> coverResultMap,
        Map<Long, Map<String, Map<String, Object>>> coverSectionResultMap) {
        this.calTaskId = calTaskId;
        this.calPersonIds = calPersonIds;
        this.salaryItemIds = salaryItemIds;
        this.coverResultMap = coverResultMap;
        this.coverSectionResultMap = coverSectionResultMap;
    }
}
