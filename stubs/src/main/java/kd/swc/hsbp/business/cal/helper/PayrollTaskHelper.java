/*
 * Stand-in for the payroll base module's payroll-task helper: status and person count of a
 * hsas_calpayrolltask, its operation locks and its accumulator references, over the in-memory store.
 */
package kd.swc.hsbp.business.cal.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;

public final class PayrollTaskHelper {
    /** Operation locks held on bills: rows of entitykey, billid and operationkey. */
    private static final String MUTEX_ENTITY = "hsbp_datamutex";

    private static final String TASK_ENTITY = "hsas_calpayrolltask";

    private PayrollTaskHelper() {
    }

    /** Stores the status computed from the task's persons; disused tasks keep theirs. */
    public static void updateCalPayRollTaskStatus(Long calTaskId) {
        updateCalPayRollTaskStatus(calTaskId, getPayRollTaskState(calTaskId));
    }

    public static void updateCalPayRollTaskStatus(Long calTaskId, String taskStatus) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(TASK_ENTITY);
        DynamicObject task = helper.queryOne("id,taskstatus,modifytime", calTaskId);
        if (task == null || taskStatus == null
            || CalPayrollTaskStateEnum.DISUSED.getCode().equals(task.getString("taskstatus"))) {
            return;
        }
        task.set("taskstatus", taskStatus);
        task.set("modifytime", new Date());
        helper.updateOne(task);
    }

    /** Created while every person is still uncalculated, in calculation once any has moved on. */
    public static String getPayRollTaskState(Long calTaskId) {
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("calstatus", "!=", CalStateEnum.UNCAL.getCode());
        int started = new SWCDataServiceHelper("hsas_calperson").count(filter.toArray());
        return started > 0 ? CalPayrollTaskStateEnum.CALPROCESSING.getCode() : CalPayrollTaskStateEnum.CREATE.getCode();
    }

    /** Drops the lock that the operation holds on the bill. */
    public static void release(String entity, String billId, String operationKey) {
        QFilter filter = new QFilter("entitykey", "=", entity);
        filter.and("billid", "=", billId);
        filter.and("operationkey", "=", operationKey);
        new SWCDataServiceHelper(MUTEX_ENTITY).deleteByFilter(filter.toArray());
    }

    public static boolean isPublishPaySlip(DynamicObject calTask) {
        return calTask != null && calTask.getBoolean("payrollgroupv.islssuepayslip");
    }

    public static void updateCalpayrollTaskPersonCount(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(TASK_ENTITY);
        DynamicObject task = helper.queryOne("id,calpersoncount", calTaskId);
        if (task != null) {
            task.set("calpersoncount",
                new SWCDataServiceHelper("hsas_calperson").count(new QFilter("caltask.id", "=", calTaskId).toArray()));
            helper.updateOne(task);
        }
    }

    public static void delTaskAndAccRef(Long calTaskId) {
        new SWCDataServiceHelper("hsas_caltaskaccrel").deleteByFilter(new QFilter("caltask.id", "=", calTaskId).toArray());
    }

    /** Valid versions of the calculation rule whose period covers the date, newest first. */
    public static DynamicObject[] queryCalRuleVersionArr(long calRuleId, Date date) {
        QFilter filter = new QFilter("boid", "=", calRuleId);
        filter.and("bsed", "<=", date);
        filter.and("bsled", ">=", date);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        BaseDataHisHelper.addHisVerFilter(filter);
        return new SWCDataServiceHelper("hsas_calrule").query("id,boid,bsed", filter.toArray(), "bsed desc");
    }
}
