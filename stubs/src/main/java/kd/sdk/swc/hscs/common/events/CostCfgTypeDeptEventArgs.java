/*
 * Stand-in for the SDK's event of the cost set-up department check: the configuration ids, the one
 * being checked and whether it passes (a plug-in may clear the flag).
 */
package kd.sdk.swc.hscs.common.events;

import java.util.List;

public class CostCfgTypeDeptEventArgs {
    private List<Long> costCfgIdList;
    private Object selectedId;
    private boolean checkPass = true;

    public void setCostCfgIdList(List<Long> costCfgIdList) {
        this.costCfgIdList = costCfgIdList;
    }

    public void setSelectedId(Object selectedId) {
        this.selectedId = selectedId;
    }

    public boolean getCheckPass() {
        return checkPass;
    }

    public void setCheckPass(Boolean checkPass) {
        this.checkPass = Boolean.TRUE.equals(checkPass);
    }
}
