/*
 * Stand-in for the payroll base module's calculation-request helper: rows of hsas_calrequest that
 * follow a calc record's progress.
 */
package kd.swc.hsbp.business.calrequest;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CalRequestHelper {
    private static final String ENTITY = "hsas_calrequest";

    private CalRequestHelper() {
    }

    /** Sets the status of the requests of the calc record. */
    public static void updateCalRequest(Long calRecordId, String status) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        DynamicObject[] requests = helper.query("id,status,modifytime", new QFilter("calrecord", "=", calRecordId).toArray());
        for (DynamicObject request : requests) {
            request.set("status", status);
            request.set("modifytime", new Date());
        }
        helper.update(requests);
    }

    /** Records a request of the operation type for count persons of the task; the extension parameter is not kept. */
    public static void saveCalRequest(Long calTaskId, int count, String opType, String status, Long calRecordId,
        Object extParam) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        DynamicObject request = helper.generateEmptyDynamicObject();
        Date now = new Date();
        request.set("caltask", calTaskId);
        request.set("count", count);
        request.set("optype", opType);
        request.set("status", status);
        request.set("calrecord", calRecordId);
        request.set("creator", RequestContext.get().getCurrUserId());
        request.set("createtime", now);
        request.set("modifytime", now);
        helper.saveOne(request);
    }
}
