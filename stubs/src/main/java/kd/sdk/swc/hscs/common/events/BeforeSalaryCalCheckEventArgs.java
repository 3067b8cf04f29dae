/*
 * Stand-in for the SDK's event before a calculation check: the task, record and persons, and a map
 * that a plug-in fills with the persons it rejects (person id -> reason).
 */
package kd.sdk.swc.hscs.common.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeforeSalaryCalCheckEventArgs {
    private final long calTaskId;
    private final long calRecordId;
    private final List<Long> calPersonIds;
    private final Map<Long, String> checkFailDataMap = new HashMap<>(16);

    public BeforeSalaryCalCheckEventArgs(long calTaskId, long calRecordId, List<Long> calPersonIds) {
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
        this.calPersonIds = calPersonIds;
    }

    public Map<Long, String> getCheckFailDataMap() {
        return checkFailDataMap;
    }
}
