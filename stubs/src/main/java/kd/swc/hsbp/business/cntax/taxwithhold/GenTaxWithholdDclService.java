/*
 * Stand-in for the payroll base module's generation of withholding declaration data
 * (hsas_taxwithholddcl): the tax person records first, then one undeclared row per tax category
 * for each person, replacing the person's undeclared rows of the period.
 */
package kd.swc.hsbp.business.cntax.taxwithhold;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cntax.taxpersonrecord.GenTaxPersonRecordService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.SWCOperationResult;

public class GenTaxWithholdDclService {
    private boolean taxDirectConnect;

    public void setTaxDirectConnect(boolean taxDirectConnect) {
        this.taxDirectConnect = taxDirectConnect;
    }

    /**
     * Results under "genTaxPersonRecord" and "genTaxWithholdDcl"; a person already declared in the
     * period, or whose record step failed, fails here. recordDetailId is not used.
     */
    public Map<String, SWCOperationResult> batchGenTaxWithholdData(List<DynamicObject> calPersons,
        Set<Long> taxCategoryIds, DynamicObject calTask, Long recordDetailId) {
        Map<String, SWCOperationResult> results =
            new GenTaxPersonRecordService().batchGenTaxPersonRecord(calPersons, calTask, 0L);
        Map<Long, String> failMap = new HashMap<>(results.get(GenTaxPersonRecordService.RESULT_KEY).getFailMap());
        String period = new SimpleDateFormat("yyyyMM").format(calTask.getDate("taxstartdate") == null ? new Date()
            : calTask.getDate("taxstartdate"));
        List<Long> categories = taxCategoryIds == null ? new ArrayList<>(0) : new ArrayList<>(taxCategoryIds);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxwithholddcl");
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject calPerson : calPersons) {
            long personId = calPerson.getLong("id");
            if (failMap.containsKey(personId)) {
                continue;
            }
            QFilter filter = new QFilter("employee", "=", calPerson.getLong("employee.id"));
            filter.and("taxunit", "=", GenTaxPersonRecordService.taxUnitOf(calPerson));
            filter.and("belongperiod", "=", period);
            if (helper.count(new QFilter[] {filter, new QFilter("dclstatus", "=", "1")}) > 0) {
                failMap.put(personId, ResManager.loadKDString("个税扣缴申报数据已申报，不可重新生成。",
                    "GenTaxWithholdDclService_0", "swc-hscs-business", new Object[0]));
                continue;
            }
            helper.deleteByFilter(new QFilter[] {filter});
            List<DynamicObject> rows = new ArrayList<>(categories.size());
            for (Long categoryId : categories) {
                DynamicObject row = helper.generateEmptyDynamicObject();
                row.set("employee", calPerson.getLong("employee.id"));
                row.set("taxunit", GenTaxPersonRecordService.taxUnitOf(calPerson));
                row.set("belongperiod", period);
                row.set("calperson", personId);
                row.set("caltask", calTask.getLong("id"));
                row.set("taxcategory", categoryId);
                row.set("dclstatus", "0");
                row.set("istaxdirect", taxDirectConnect);
                row.set("creator", userId);
                row.set("createtime", new Date());
                rows.add(row);
            }
            helper.save(rows.toArray(new DynamicObject[0]));
        }
        results.put("genTaxWithholdDcl", new SWCOperationResult(calPersons.size(), calPersons.size() - failMap.size(),
            failMap));
        return results;
    }
}
