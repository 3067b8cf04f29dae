/*
 * An empty implementation of the cost set-up department configuration extension point.
 */
package kd.swc.hscs.business.cost.helper;

import kd.sdk.swc.hscs.business.extpoint.ICostSetUpDeptCfgExtPlugin;

public class CostSetUpDeptCfgExtPlugin implements ICostSetUpDeptCfgExtPlugin {

}
