/*
 * Stand-in for the SDK's salary history-data extension point, with an empty default hook.
 */
package kd.sdk.swc.hscs.business.extpoint;

import kd.sdk.swc.hscs.common.events.HisDataTaskCheckEventArgs;

public interface ISalaryHisDataExtPlugin {

    default void beforeDataCheck(HisDataTaskCheckEventArgs evt) {
    }
}
