/*
 * Writes one block of a cost run's trace to the business log (the log's entity, "pcs_costlog"),
 * tagged with the cost allocation record id.
 */
package kd.swc.hscs.business.cost.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.log.HRLog;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CostLogUtils {

    private CostLogUtils() {
    }

    public static void info(HRLog log, Long recordId, String message) {
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper(log.getEntity());
        DynamicObject logObj = logHelper.generateEmptyDynamicObject();
        logObj.set("costrecord", recordId);
        logObj.set("logtime", new Date());
        logObj.set("content", message);
        logHelper.saveOne(logObj);
    }
}
