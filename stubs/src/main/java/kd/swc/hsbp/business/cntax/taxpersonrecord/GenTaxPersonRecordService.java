/*
 * Stand-in for the payroll base module's generation of tax person records (hsas_taxpersonrecord):
 * one unsent record per employee and tax unit of a payroll task's tax period.
 */
package kd.swc.hsbp.business.cntax.taxpersonrecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.SWCOperationResult;

public class GenTaxPersonRecordService {
    /** Key of this step in the results of a generation. */
    public static final String RESULT_KEY = "genTaxPersonRecord";

    /**
     * Creates the missing records of the persons (an existing one of the same employee, tax unit,
     * task and period is linked to the person again); recordDetailId is not used.
     */
    public Map<String, SWCOperationResult> batchGenTaxPersonRecord(List<DynamicObject> calPersons, DynamicObject calTask,
        long recordDetailId) {
        Map<Long, String> failMap = new HashMap<>(16);
        Date taxStart = calTask.getDate("taxstartdate");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject calPerson : calPersons) {
            long taxUnitId = taxUnitOf(calPerson);
            if (taxStart == null || taxUnitId == 0L) {
                failMap.put(calPerson.getLong("id"), ResManager.loadKDString("核算人员缺少纳税单位或算税期间。",
                    "GenTaxPersonRecordService_0", "swc-hscs-business", new Object[0]));
                continue;
            }
            String period = new SimpleDateFormat("yyyy-MM").format(taxStart);
            QFilter filter = new QFilter("employee", "=", calPerson.getLong("employee.id"));
            filter.and("taxunit", "=", taxUnitId);
            filter.and("caltask", "=", calTask.getLong("id"));
            filter.and("belongperiod", "=", period);
            DynamicObject record = helper.queryOne("id,calperson,modifytime", filter.toArray());
            if (record == null) {
                record = helper.generateEmptyDynamicObject();
                record.set("employee", calPerson.getLong("employee.id"));
                record.set("taxunit", taxUnitId);
                record.set("caltask", calTask.getLong("id"));
                record.set("belongperiod", period);
                record.set("sendstatus", "unsend");
                record.set("hasdclspec", false);
                record.set("hasdclpension", false);
                record.set("creator", userId);
                record.set("createtime", new Date());
            }
            record.set("calperson", calPerson.getLong("id"));
            record.set("modifytime", new Date());
            helper.saveOne(record);
        }
        Map<String, SWCOperationResult> results = new HashMap<>(2);
        results.put(RESULT_KEY, new SWCOperationResult(calPersons.size(), calPersons.size() - failMap.size(), failMap));
        return results;
    }

    /** The person's tax unit, else that of its tax-residency snapshot. */
    public static long taxUnitOf(DynamicObject calPerson) {
        long taxUnitId = calPerson.getLong("taxunit.id");
        return taxUnitId != 0L ? taxUnitId : calPerson.getLong("employeetaxcnsndet.taxunit.id");
    }
}
