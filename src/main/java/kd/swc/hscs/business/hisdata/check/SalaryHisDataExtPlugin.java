package kd.swc.hscs.business.hisdata.check;

import kd.sdk.swc.hscs.business.extpoint.ISalaryHisDataExtPlugin;
import kd.sdk.swc.hscs.common.events.HisDataTaskCheckEventArgs;

/**
 * Empty implementation of the history-data extension point, so beforeDataCheck changes nothing.
 */
public class SalaryHisDataExtPlugin implements ISalaryHisDataExtPlugin {


    @Override
    public void beforeDataCheck(HisDataTaskCheckEventArgs evt) {

    }

}
