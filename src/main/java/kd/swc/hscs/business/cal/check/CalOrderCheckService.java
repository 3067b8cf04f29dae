/*
 * Stops an employee from being calculated in two tax-linked payroll tasks at once. The check runs
 * only when the current task's rule has istrdtaxcal set. It then finds other tasks still in
 * calculation under the same kind of rule and reads their persons still in a calculating status.
 * These are matched to the current persons by employee id, and each match is removed from
 * calPersonMap and given a message in errorMap.
 */
package kd.swc.hscs.business.cal.check;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hscs.business.cal.utils.CalUtils;

/**
 * 薪资核算顺序校验服务
 */
public class CalOrderCheckService {

    private static final Log LOGGER = LogFactory.getLog(CalOrderCheckService.class);

    /**
     * 校验是否符合核算顺序
     * 
     * @param calTask
     */
    public void checkCalOrder(DynamicObject calTask, Map<Long, DynamicObject> calPersonMap, Map<Long, String> errorMap) {
        // calPersonMap and errorMap are both changed in place and share the same person-id keys,
        // so the caller must pass mutable maps.
        LOGGER.info("checkCalOrder start, calTaskId:{}", calTask.getLong("id"));
        // Tasks whose rule lacks istrdtaxcal skip the check, leaving both maps unchanged.
        if (!calTask.getBoolean("calrulev.istrdtaxcal")) {
            return;
        }
        // 处于计算中的其他核算任务
        List<Long> calTaskIdList = getTrdTaxCalTaskIdList(calTask.getLong("id"));
        // With no other such task in calculation there is nothing to collide with.
        if (calTaskIdList.isEmpty()) {
            return;
        }
        // Matching is by employee id; person ids from other tasks are never compared.
        List<Long> employeeIdList = calPersonMap.values().stream().map(obj -> obj.getLong("employee.id"))
            .collect(Collectors.toList());
        // Only persons in one of these calculating states count as unfinished, so finished persons
        // in those tasks do not block.
        List<String> calStateList = CalUtils.getCalingStatusList();
        QFilter filter = new QFilter("employee.id", "in", employeeIdList);
        filter.and(new QFilter("calstatus", "in", calStateList));
        filter.and(new QFilter("caltask.id", "in", calTaskIdList));
        String fields = "id,employee.id,caltask.name,empnumber,name,filenumber";
        DynamicObjectCollection dataList =
            new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection(fields, new QFilter[] {filter});
        String msg = ResManager.loadKDString(
            "不允许员工同时在多个核算任务处于计算过程中，核算人员在另一个核算任务“{0}”中尚未计算完成。", "CalOrderCheckService_0",
            "swc-hscs-business", new Object[0]);
        // Groups unfinished persons by employee; an employee unfinished in several tasks gets
        // several rows.
        Map<Long, List<DynamicObject>> calingPersonMap =
            dataList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("employee.id")));
        Iterator<Map.Entry<Long, DynamicObject>> iterator = calPersonMap.entrySet().iterator();
        List<DynamicObject> tempList = null;
        DynamicObject calingPerson = null;
        // 过滤掉不符合核算顺序的算薪人员
        while (iterator.hasNext()) {
            Map.Entry<Long, DynamicObject> entry = iterator.next();
            tempList = calingPersonMap.get(entry.getValue().getLong("employee.id"));
            if (tempList != null) {
                // Only the first row's task name is reported. For an employee unfinished in tasks
                // A and B, the message names whichever row the query returned first.
                calingPerson = tempList.get(0);
                errorMap.put(entry.getKey(), MessageFormat.format(msg, calingPerson.getString("caltask.name")));
                // Removing through the iterator drops the person from the batch without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
        LOGGER.info("checkCalOrder end, calTaskId:{}", calTask.getLong("id"));
    }

    /**
     * 查询处于计算中且非当前核算任务的核算任务id
     * 
     * @param calTaskId
     * @return
     */
    private List<Long> getTrdTaxCalTaskIdList(long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Candidates are tasks in CALPROCESSING, not hidden, other than the current one, with
        // opentaxcal equal to "2" and istrdtaxcal on.
        QFilter filter = new QFilter("taskstatus", "=", CalPayrollTaskStateEnum.CALPROCESSING.getCode());
        filter.and(new QFilter("hide", "=", Boolean.FALSE));
        filter.and(new QFilter("id", "!=", Long.valueOf(calTaskId)));
        filter.and(new QFilter("calrulev.opentaxcal", "=", "2"));
        filter.and(new QFilter("calrulev.istrdtaxcal", "=", Boolean.TRUE));
        DynamicObjectCollection dataList = helper.queryOriginalCollection("id", new QFilter[] {filter});
        return dataList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }
}
