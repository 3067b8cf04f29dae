/*
 * Reports new usage counters of business data that came from the data-intake app (HPDI,
 * "datasources" 3) back to that app, once per call with all rows of a batch. Each row carries
 * bizdatacode, bizitemid (recurring data only), modeltype ("1" recurring, "2" non-recurring),
 * iscycle, usagecount and nocounttimes.
 */
package kd.swc.hscs.business.bizdata;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

public class BizDataServiceHelper {

    private static final Log log = LogFactory.getLog(BizDataServiceHelper.class);

    public void updateHPDIBizDataCount(List<Map<String, Object>> bizDataCountList) {
        if (SWCListUtils.isEmpty(bizDataCountList)) {
            return;
        }
        log.info("updateHPDIBizDataCount size = {}", bizDataCountList.size());
        SWCMServiceUtils.invokeHRMPService("hpdi", "IHPDIBizDataService", "updateBizDataCount", new Object[]{bizDataCountList});
    }
}
