/*
 * Stand-in for the SDK's salary-calculation extension point. Every hook has an empty default body,
 * since the module's default implementation overrides only some of them.
 */
package kd.sdk.swc.hscs.business.extpoint;

import kd.sdk.swc.hscs.common.events.AfterSalaryCalEventArgs;
import kd.sdk.swc.hscs.common.events.BeforeSalaryCalCheckEventArgs;
import kd.sdk.swc.hscs.common.events.CalRollBackEventArgs;
import kd.sdk.swc.hscs.common.events.FetchResultCoverEventArgs;
import kd.sdk.swc.hscs.common.events.RetroCfgEventArgs;

public interface ISalaryCalExtPlugin {

    default void beforeSalaryCalCheck(BeforeSalaryCalCheckEventArgs event) {
    }

    default void afterSalaryCal(AfterSalaryCalEventArgs event) {
    }

    default void afterCancelCalRollBack(CalRollBackEventArgs event) {
    }

    default void onHandleRetroItemCfg(RetroCfgEventArgs event) {
    }

    default void onFetchCalResultCoverData(FetchResultCoverEventArgs event) {
    }
}
