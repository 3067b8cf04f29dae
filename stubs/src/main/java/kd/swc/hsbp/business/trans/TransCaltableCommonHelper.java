/*
 * Stand-in for the payroll base module's queue of calc-table transformation tasks: one pending
 * "hsas_transtask" row per payroll task and type.
 */
package kd.swc.hsbp.business.trans;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class TransCaltableCommonHelper {
    private TransCaltableCommonHelper() {
    }

    /** Queues a transformation of the task's calc table unless one is already pending: check and insert in one step. */
    public static synchronized void addTransTask(Long calTaskId, String type) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_transtask");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and("transtype", "=", type);
        filter.and("status", "=", "0");
        if (helper.count(filter.toArray()) > 0) {
            return;
        }
        DynamicObject task = helper.generateEmptyDynamicObject();
        task.set("caltask", calTaskId);
        task.set("transtype", type);
        task.set("status", "0");
        task.set("createtime", new Date());
        helper.saveOne(task);
    }
}
