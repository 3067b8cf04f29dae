/*
 * Stand-in for the payroll base module's log of tax direct-connect task steps: rows of
 * hsas_taxdirecttaskrecord.
 */
package kd.swc.hsbp.business.cntax.taxdeclare.helper;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.cntax.entity.TaxDirectTaskRecordEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class TaxDirectTaskRecordHelper {
    private TaxDirectTaskRecordHelper() {
    }

    public static void saveTaxDirectTaskRecord(List<TaxDirectTaskRecordEntity> records) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxdirecttaskrecord");
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject[] rows = new DynamicObject[records.size()];
        for (int i = 0; i < rows.length; i++) {
            TaxDirectTaskRecordEntity record = records.get(i);
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("taxcalapitask", record.getTaskId());
            row.set("taskstatus", record.getTaskStatus());
            row.set("tasktype", record.getTaskType());
            row.set("description", record.getDescription());
            row.set("taxunit", record.getTaxUnitId());
            row.set("belongperiod", record.getBelongPeriod());
            row.set("starttime", record.getStartTime());
            row.set("endtime", record.getEndTime());
            row.set("reciveid", record.getReciveId());
            row.set("creator", userId);
            row.set("createtime", now);
            row.set("modifytime", now);
            rows[i] = row;
        }
        helper.save(rows);
    }
}
