/*
 * Stand-in for the payroll base module's lookup of the salary items a salary file holds: rows of
 * "hsas_salaryfileitem" (salaryfile, salaryitem, startdate, enddate) in the in-memory store.
 */
package kd.swc.hsbp.business.salaryitem.filter;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class GetValidSalaryItemInSalaryFileService {
    private GetValidSalaryItemInSalaryFileService() {
    }

    public static GetValidSalaryItemInSalaryFileService createInstance() {
        return new GetValidSalaryItemInSalaryFileService();
    }

    /**
     * For every given file, the items it holds at some time in [start, end] (an empty end date is
     * open) that also belong to the rule; a file without such items maps to an empty set.
     */
    public Map<Long, HashSet<Long>> getValidSalaryItemMap(List<Long> salaryFileIds, Date start, Date end,
        HashSet<Long> ruleItemIds) {
        Map<Long, HashSet<Long>> fileItemMap = new HashMap<>(salaryFileIds.size());
        salaryFileIds.forEach(fileId -> fileItemMap.put(fileId, new HashSet<>(16)));
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIds);
        filter.and("salaryitem.id", "in", ruleItemIds);
        filter.and("startdate", "<=", end);
        filter.and(new QFilter("enddate", ">=", start).or(QFilter.isNull("enddate")));
        for (DynamicObject row : new SWCDataServiceHelper("hsas_salaryfileitem")
            .queryOriginalCollection("salaryfile.id,salaryitem.id", filter.toArray())) {
            fileItemMap.computeIfAbsent(row.getLong("salaryfile.id"), k -> new HashSet<>(16))
                .add(row.getLong("salaryitem.id"));
        }
        return fileItemMap;
    }
}
