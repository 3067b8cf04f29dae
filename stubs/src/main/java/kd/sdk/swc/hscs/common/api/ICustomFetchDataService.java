/*
 * Stand-in for the SDK's interface of custom fetch plug-ins, loaded by class name from a fetch
 * configuration: one entry for task-level values and one for per-person values.
 */
package kd.sdk.swc.hscs.common.api;

import java.util.List;
import java.util.Map;

public interface ICustomFetchDataService {

    Map<String, Object> fetchDataCalTask(Long calTaskId, Map<String, Object> paramsMap,
        Map<String, Object> extParamMap);

    Map<Long, Map<String, Object>> fetchDataCalPerson(List<Long> calPersonIdList,
        Map<Long, Map<String, Object>> paramsMap, Map<String, Object> extParamMap);
}
