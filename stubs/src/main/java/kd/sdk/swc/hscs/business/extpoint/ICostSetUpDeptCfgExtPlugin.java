/*
 * Stand-in for the SDK's cost set-up department configuration extension point, with empty default
 * hooks (the module's implementation overrides none).
 */
package kd.sdk.swc.hscs.business.extpoint;

import kd.sdk.swc.hscs.common.events.CostCfgTypeDeptEventArgs;

public interface ICostSetUpDeptCfgExtPlugin {

    default void onSetCostTypeDeptInfo(CostCfgTypeDeptEventArgs args) {
    }

    default void beforeCheckCostTypeDept(CostCfgTypeDeptEventArgs args) {
    }
}
