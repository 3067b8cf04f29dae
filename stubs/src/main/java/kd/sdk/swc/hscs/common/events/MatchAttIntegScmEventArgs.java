/*
 * Stand-in for the SDK's event before attendance-integration schemes are matched: the employment
 * records and their rows, and the maps in which a plug-in forces an admin org or a scheme per
 * employment record.
 */
package kd.sdk.swc.hscs.common.events;

import java.util.Map;
import java.util.Set;

public class MatchAttIntegScmEventArgs {
    private final Object source;
    private Set<Long> empPosOrgRelIdSet;
    private Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap;
    private Map<Long, Long> empPosOrgRelIdToAdminOrgIdMap;
    private Map<Long, Long> empPosOrgRelIdToAttIntegScmIdMap;

    public MatchAttIntegScmEventArgs(Object source) {
        this.source = source;
    }

    public void setEmpPosOrgRelIdSet(Set<Long> empPosOrgRelIdSet) {
        this.empPosOrgRelIdSet = empPosOrgRelIdSet;
    }

    public void setDataMap(Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap) {
        this.dataMap = dataMap;
    }

    public Map<Long, Long> getEmpPosOrgRelIdToAdminOrgIdMap() {
        return empPosOrgRelIdToAdminOrgIdMap;
    }

    public void setEmpPosOrgRelIdToAdminOrgIdMap(Map<Long, Long> empPosOrgRelIdToAdminOrgIdMap) {
        this.empPosOrgRelIdToAdminOrgIdMap = empPosOrgRelIdToAdminOrgIdMap;
    }

    public Map<Long, Long> getEmpPosOrgRelIdToAttIntegScmIdMap() {
        return empPosOrgRelIdToAttIntegScmIdMap;
    }

    public void setEmpPosOrgRelIdToAttIntegScmIdMap(Map<Long, Long> empPosOrgRelIdToAttIntegScmIdMap) {
        this.empPosOrgRelIdToAttIntegScmIdMap = empPosOrgRelIdToAttIntegScmIdMap;
    }
}
