/*
 * Implements the new attendance-integration extension point with empty hooks, so both events pass
 * through with their arguments unchanged.
 */
package kd.swc.hscs.business.attintegrate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hscs.business.extpoint.INewAttIntegrateExtPlugin;
import kd.sdk.swc.hscs.common.events.AfterCreateAttBizDataEventArgs;
import kd.sdk.swc.hscs.common.events.MatchAttIntegScmEventArgs;

/**
 * @description:
 *            考勤整合扩展，用于满足特殊的需求处理
 */
public class DefaultNewAttIntegrateExtPlugin implements INewAttIntegrateExtPlugin {
    private static final Log log = LogFactory.getLog(DefaultNewAttIntegrateExtPlugin.class);

    /**
     * Runs after attendance business data is created; nothing is added or altered here.
     */
    @Override
    public void afterCreateAttBizData(AfterCreateAttBizDataEventArgs evt) {
    }

    /**
     * Leaves scheme matching entirely to the caller's default logic.
     */
    @Override
    public void beforeMatchAttIntegScheme(MatchAttIntegScmEventArgs evt) {
    }

}
