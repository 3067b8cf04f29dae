/*
 * Stand-in for the payroll base module's base add-person rule: the salary files already taken by
 * the other normal tasks of the same payroll group, scene and period.
 */
package kd.swc.hsbp.business.addperson.filter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

public class FilterSalaryFileByBaseRule {
    protected FilterSalaryFileByBaseRule() {
    }

    public static FilterSalaryFileByBaseRule createInstance() {
        return new FilterSalaryFileByBaseRule();
    }

    /**
     * Salary file (bo) ids of the calc persons of the sibling tasks: type "0", not retro, not
     * disused, same payroll group, payroll scene and period, other than the given task.
     */
    public Set<Long> getSalaryFileInCalPersonIdSet(CalPayRollTaskVO task) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject taskObj = helper.queryOne("id,payrollgroup.id,payrollscene.id,period.id", task.getId());
        if (taskObj == null) {
            return new HashSet<>(0);
        }
        QFilter filter = new QFilter("payrollgroup.id", "=", taskObj.getLong("payrollgroup.id"));
        filter.and("payrollscene.id", "=", taskObj.getLong("payrollscene.id"));
        filter.and("period.id", "=", taskObj.getLong("period.id"));
        filter.and("tasktype", "=", "0");
        filter.and("isretrotask", "=", Boolean.FALSE);
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        filter.and("id", "!=", taskObj.getLong("id"));
        List<Long> siblingIds = helper.queryOriginalCollection("id", filter.toArray()).stream()
            .map(row -> row.getLong("id")).collect(Collectors.toList());
        if (siblingIds.isEmpty()) {
            return new HashSet<>(0);
        }
        return new SWCDataServiceHelper("hsas_calperson")
            .queryOriginalCollection("salaryfile.id", new QFilter("caltask.id", "in", siblingIds).toArray()).stream()
            .map(row -> row.getLong("salaryfile.id")).collect(Collectors.toSet());
    }
}
