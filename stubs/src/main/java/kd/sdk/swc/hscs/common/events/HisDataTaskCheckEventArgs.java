/*
 * Stand-in for the SDK's event before history data is checked: the rows by id, the map that a
 * plug-in fills with failures (row id -> failure) and the write task type.
 */
package kd.sdk.swc.hscs.common.events;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.swc.hscs.common.dto.DataCheckFailDTO;

public class HisDataTaskCheckEventArgs {
    private final Map<Long, DynamicObject> dataMap;
    private final Map<Long, DataCheckFailDTO> checkFailMap;
    private final String writeTaskType;

    public HisDataTaskCheckEventArgs(Map<Long, DynamicObject> dataMap, Map<Long, DataCheckFailDTO> checkFailMap,
        String writeTaskType) {
        this.dataMap = dataMap;
        this.checkFailMap = checkFailMap;
        this.writeTaskType = writeTaskType;
    }

    public Map<Long, DataCheckFailDTO> getCheckFailMap() {
        return checkFailMap;
    }
}
