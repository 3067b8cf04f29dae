/*
 * Implements the salary calculation extension point with inert handlers: cancelling a calculation
 * rollback only writes an info log, while the retro item configuration and result cover fetch
 * handlers return without reading or changing their event arguments.
 */
package kd.swc.hscs.business.cal.result;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtPlugin;
import kd.sdk.swc.hscs.common.events.CalRollBackEventArgs;
import kd.sdk.swc.hscs.common.events.FetchResultCoverEventArgs;
import kd.sdk.swc.hscs.common.events.RetroCfgEventArgs;

public class SalaryCalExtPlugin implements ISalaryCalExtPlugin {

    private static Log log = LogFactory.getLog(SalaryCalExtPlugin.class);

    @Override
    public void afterCancelCalRollBack(CalRollBackEventArgs event) {
        log.info("start rollbackextservice calrollback");
    }

    @Override
    public void onHandleRetroItemCfg(RetroCfgEventArgs event) {

    }


    @Override
    public void onFetchCalResultCoverData(FetchResultCoverEventArgs event) {

    }
}
