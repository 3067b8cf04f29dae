/*
 * Stand-in for the SDK's attendance-integration extension point, with empty default hooks.
 */
package kd.sdk.swc.hscs.business.extpoint;

import kd.sdk.swc.hscs.common.events.AfterCreateAttBizDataEventArgs;
import kd.sdk.swc.hscs.common.events.MatchAttIntegScmEventArgs;

public interface INewAttIntegrateExtPlugin {

    default void afterCreateAttBizData(AfterCreateAttBizDataEventArgs evt) {
    }

    default void beforeMatchAttIntegScheme(MatchAttIntegScmEventArgs evt) {
    }
}
