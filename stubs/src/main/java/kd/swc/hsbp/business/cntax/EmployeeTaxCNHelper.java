/*
 * Stand-in for the payroll base module's lookup of employees' China tax-residency snapshots
 * (hsbs_employeetaxcnsnrel rows and their snapdet details) in the in-memory store.
 */
package kd.swc.hsbp.business.cntax;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class EmployeeTaxCNHelper {
    private EmployeeTaxCNHelper() {
    }

    /**
     * Employee id to assignment id to the latest snapshot rows valid at some time in [start, end],
     * newest first; each row carries snapid and snapdet.id/employee.id/assignment.id/taxunit.id.
     */
    public static Map<Long, Map<Long, List<DynamicObject>>> getEmpTaxCNMapByEmployeeIds(List<Long> employeeIds,
        Date start, Date end) {
        QFilter filter = new QFilter("snapdet.employee", "in", employeeIds);
        filter.and("snapdet.issnapdelete", "=", Boolean.FALSE);
        filter.and("latest", "=", "1");
        filter.and("snapdet.startdate", "<=", end);
        filter.and("snapdet.enddate", ">=", start);
        String fields = "id,snapid,snapdet.id,snapdet.employee.id,snapdet.assignment.id,snapdet.taxunit.id,"
            + "snapdet.startdate,snapdet.enddate";
        return new SWCDataServiceHelper("hsbs_employeetaxcnsnrel")
            .queryOriginalCollection(fields, filter.toArray(), "snapdet.employee.id asc,snapdet.startdate desc").stream()
            .collect(Collectors.groupingBy(row -> row.getLong("snapdet.employee.id"), LinkedHashMap::new,
                Collectors.groupingBy(row -> row.getLong("snapdet.assignment.id"), LinkedHashMap::new,
                    Collectors.toList())));
    }
}
