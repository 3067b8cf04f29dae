/*
 * Stand-in for the payroll base module's retro-calculation helper: salary files of calc persons,
 * clean-up of the retro persons linked to removed persons, and the calc records of retro tasks.
 */
package kd.swc.hsbp.business.cal.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class RetroCalHelper {
    private RetroCalHelper() {
    }

    /** Distinct salary file ids of the calc persons, in row order. */
    public static List<Long> querySalaryFileIdList(List<Long> calPersonIds) {
        Set<Long> fileIds = new LinkedHashSet<>();
        for (DynamicObject row : new SWCDataServiceHelper("hsas_calperson")
            .queryOriginalCollection("id,salaryfile.id", new QFilter("id", "in", calPersonIds).toArray())) {
            fileIds.add(row.getLong("salaryfile.id"));
        }
        return new ArrayList<>(fileIds);
    }

    /**
     * Deletes the retro-task persons whose results were recorded for the given persons of the
     * task, together with those retro result rows.
     */
    public static void deleteRetroCalPerson(Long calTaskId, Collection<Long> calPersonIds) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper resultHelper = new SWCDataServiceHelper("hsas_retroresult");
        QFilter filter = new QFilter("curtask.id", "=", calTaskId);
        filter.and("curpersonid", "in", calPersonIds);
        Set<Long> retroPersonIds = new LinkedHashSet<>();
        for (DynamicObject row : resultHelper.queryOriginalCollection("id,retropersonid", filter.toArray())) {
            retroPersonIds.add(row.getLong("retropersonid"));
        }
        resultHelper.deleteByFilter(filter.toArray());
        if (!retroPersonIds.isEmpty()) {
            new SWCDataServiceHelper("hsas_calperson").deleteByFilter(new QFilter("id", "in", retroPersonIds).toArray());
        }
    }

    /**
     * Creates one calc record per retro task for its persons, linked to the current record through
     * hsas_retrorecordref; returns retro task id to new record id.
     */
    public static Map<Long, Long> generateRetroTaskRecord(String recordId,
        Map<Long, List<Pair<Long, Long>>> retroTaskPersons) {
        Map<Long, Long> taskRecordMap = new HashMap<>(retroTaskPersons.size());
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_calrecord");
        SWCDataServiceHelper refHelper = new SWCDataServiceHelper("hsas_retrorecordref");
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (Map.Entry<Long, List<Pair<Long, Long>>> entry : retroTaskPersons.entrySet()) {
            DynamicObject record = recordHelper.generateEmptyDynamicObject();
            record.set("caltask", entry.getKey());
            record.set("totalcount", entry.getValue().size());
            record.set("sucesscount", 0);
            record.set("failcount", 0);
            record.set("calstatus", "1");
            record.set("optype", "1");
            record.set("containretrocal", "0");
            record.set("isresultcheck", false);
            record.set("starttime", now);
            record.set("creator", userId);
            record.set("createtime", now);
            record.set("modifier", userId);
            record.set("modifytime", now);
            recordHelper.saveOne(record);
            DynamicObject ref = refHelper.generateEmptyDynamicObject();
            ref.set("calrecord", Long.valueOf(recordId));
            ref.set("retrorecord", record.getLong("id"));
            ref.set("retrotask", entry.getKey());
            refHelper.saveOne(ref);
            taskRecordMap.put(entry.getKey(), record.getLong("id"));
        }
        return taskRecordMap;
    }
}
