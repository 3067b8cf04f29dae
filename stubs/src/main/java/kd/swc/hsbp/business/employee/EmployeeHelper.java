/*
 * Stand-in for the payroll base module's employee helper: the platform user of each employee,
 * from the current version of hsbs_employee.
 */
package kd.swc.hsbp.business.employee;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class EmployeeHelper {
    private EmployeeHelper() {
    }

    /** Employee (bo) id to user id; employees without a user are left out. */
    public static Map<Long, Long> getUserIdMapByEmployeeIds(List<Long> employeeIds) {
        QFilter filter = new QFilter("boid", "in", employeeIds);
        BaseDataHisHelper.addHisCurrFilter(filter);
        Map<Long, Long> userMap = new HashMap<>(employeeIds.size());
        for (DynamicObject row : new SWCDataServiceHelper("hsbs_employee")
            .queryOriginalCollection("boid,user.id", filter.toArray())) {
            if (row.getLong("user.id") != 0L) {
                userMap.put(row.getLong("boid"), row.getLong("user.id"));
            }
        }
        return userMap;
    }
}
