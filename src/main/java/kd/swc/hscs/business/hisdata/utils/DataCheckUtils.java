/*
 * Builds verification-detail records, saves validation results, and tracks validation progress in
 * both an app cache and the verify record. saveDataCheckResult writes updated temporary rows and
 * new detail rows in one new transaction. If that fails, it rolls back, passes the rows to
 * saveDataAfterException, and counts the whole slice as failed. Either way it ends in
 * updateDataCheckProgress. That method adds the slice's counts to the cached and stored totals,
 * feeds the background task's progress bar, and closes the import task once every row is counted.
 * Cancellation is read from the same cache namespace the progress counters use.
 */
package kd.swc.hscs.business.hisdata.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @description 数据校验工具类
 */
public class DataCheckUtils {

    private static final Log logger = LogFactory.getLog(DataCheckUtils.class);

    /**
     * 获取校验明细的动态对象
     *
     * @param type
     * @param temporary
     * @param failType
     * @param faileTypeEnum
     * @return
     */
    public static DynamicObject getVerifyDetailObj(DynamicObjectType type, DynamicObject temporary,
                                                   String failType, ImportTaskFailMsgEnum faileTypeEnum, Long verifyRecordId) {
        // The instance is only built here, never saved; callers collect it and persist it in a
        // batch with helper.save. Each record links the verify record and the temporary row by id
        // and copies the person name, file number and task name from the row.
        DynamicObject verifyObj = (DynamicObject) type.createInstance();
        verifyObj.set("verifyrecord", verifyRecordId);
        verifyObj.set("temporarydata", temporary.getLong("id"));
        verifyObj.set("creator", RequestContext.get().getCurrUserId());
        verifyObj.set("createtime", new Date());
        verifyObj.set("modifier", RequestContext.get().getCurrUserId());
        verifyObj.set("modifytime", new Date());
        verifyObj.set("name", temporary.getString("empname"));
        verifyObj.set("salaryfilenumber", temporary.getString("filenumber"));
        verifyObj.set("caltaskname", temporary.getString("caltask.name"));
        verifyObj.set("failtype", failType);
        // failmsg stores the enum's code and errorelement stores its error element, so one enum
        // value fixes both columns.
        verifyObj.set("failmsg", faileTypeEnum.getCode());
        verifyObj.set("errorelement", faileTypeEnum.getErrorElement());
        return verifyObj;
    }

    /**
     * 保存数据校验结果
     *
     * @param verifyList
     * @param temporaryList
     * @param successCount
     * @param failCount
     */
    public static void saveDataCheckResult(DynamicObjectCollection verifyList, DynamicObjectCollection temporaryList,
                                           int successCount, int failCount, Long verifyRecordId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        boolean isSuccess = true;
        // 启用事务
        TXHandle txHandle = TX.requiresNew();
        try {
            if (temporaryList.size() > 0) {
                helper.update(temporaryList.toArray(new DynamicObject[temporaryList.size()]));
            }
            if (verifyList.size() > 0) {
                // The same helper is reused; switching the entity name after the update makes save
                // target the detail entity instead of the temporary table.
                helper.setEntityName("hsas_verifydetail");
                helper.save(verifyList);
            }
        } catch (Exception e) {
            isSuccess = false;
            logger.error("save error,", e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
            if (!isSuccess) {
                // Reassigning the parameters only changes local values: a slice of 30 successes
                // and 20 failures is reported as 0 and 50, since nothing in it was kept.
                failCount   = successCount + failCount;
                successCount = 0;
                // 将临时表数据与错误明细状态修改为失败
                saveDataAfterException(temporaryList, verifyRecordId);
            }
            // 更新进度条
            updateDataCheckProgress(successCount, failCount, verifyRecordId);
        }
    }


    /**
     * 判断当前操作是否是取消
     *
     * @return
     */
    public static boolean isCancelOperate(Long verifyRecordId) {
        // The flag lives in the cache named dataCheck_progress_<id> under the key isCancel_<id>; a
        // missing or false value means not cancelled.
        String key = String.format(Locale.ROOT, "dataCheck_progress_%s", verifyRecordId);
        ISWCAppCache appCache = SWCAppCache.get(key);
        Boolean flag = appCache.get(String.format(Locale.ROOT, "isCancel_%s", verifyRecordId), Boolean.class);
        if (flag != null && flag.booleanValue()) {
            return true;
        }
        return false;
    }

    public static void saveDataAfterException(DynamicObjectCollection temporaryList, Long verifyRecordId) {
        DynamicObjectCollection verifyList = new DynamicObjectCollection();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        for (DynamicObject obj : temporaryList) {
            // Status "2" with a detail of fail type "3" and UNDEFINE_EXCEPTION marks every row of
            // the slice failed, whatever its earlier outcome.
            obj.set("datastatus", "2");
            obj.set("modifytime", new Date());
            obj.set("modifier", RequestContext.get().getCurrUserId());
            verifyList.add(getVerifyDetailObj(type, obj, "3", ImportTaskFailMsgEnum.UNDEFINE_EXCEPTION, verifyRecordId));
        }
        // Errors here are only logged, so the caller still goes on to update progress even if this
        // fallback save fails too.
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
            if (temporaryList.size() > 0) {

                helper.update(temporaryList.toArray(new DynamicObject[temporaryList.size()]));
            }
            if (verifyList.size() > 0) {
                helper.setEntityName("hsas_verifydetail");
                helper.save(verifyList);
            }
        } catch (Exception e) {
            logger.error("saveDataAfterException error", e);
        }
    }

    /**
     * 更新数据校验的进度条
     *
     * @param verifyRecordId
     * @param successCount
     */
    public static synchronized void updateDataCheckProgress(int successCount, int failCount, Long verifyRecordId) {
        // 先更新缓存的成功数和失败数
        String key = String.format(Locale.ROOT, "dataCheck_progress_%s", verifyRecordId);
        // The method is synchronized on the class, so concurrent slices in this JVM add to the
        // cached counters and the record one at a time. The counts passed in are increments for
        // this call, not totals.
        ISWCAppCache appCache = SWCAppCache.get(key);
        Integer existSuccCount = appCache.get("successCount", Integer.class);
        if (existSuccCount == null) {
            existSuccCount = 0;
        }
        appCache.put("successCount", existSuccCount + successCount);

        Integer existFailCount = appCache.get("failCount", Integer.class);
        if (existFailCount == null) {
            existFailCount = 0;
        }
        appCache.put("failCount", existFailCount + failCount);

        // 累加校验记录上的成功数和失败数
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
        DynamicObject verify = helper.queryOne(verifyRecordId);
        int totalCount = verify.getInt("totalcount");
        // After these lines successCount and failCount are the record's running totals. Example:
        // the record holds 400 and 100 and this call adds 50 and 0, so 450 and 100 are stored and
        // sumCount is 550.
        successCount += verify.getInt("sucesscount");
        failCount += verify.getInt("failcount");
        boolean isFinish = false;
        int sumCount = successCount + failCount;
        // Only an exact match with totalcount finishes the run, which sets the record's status to
        // "2".
        if (totalCount == sumCount) {
            verify.set("status", "2");
            isFinish = true;
        }
        verify.set("sucesscount", successCount);
        verify.set("failcount", failCount);
        verify.set("endtime", new Date());
        verify.set("modifytime", new Date());
        verify.set("modifier", RequestContext.get().getCurrUserId());
        helper.updateOne(verify);

        // 从缓存中读取数据校验的任务ID，更新数据校验进度条
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        String bgTaskId = bgAppCache.get("bgTaskId", String.class);
        if (SWCStringUtils.isNotEmpty(bgTaskId)) {
            int progress = 0;
            if (isFinish) {
                progress = 100;
            } else {
                // Integer division truncates: 550 of 1000 gives 55, and 999 of 1000 gives 99. A
                // result of 100 without an exact finish is held at 99, so 100 is shown only when
                // the run is complete.
                progress = sumCount * 100 / totalCount;
                if (progress == 100) {
                    progress = 99;
                }
            }
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress, "", null);
        }
        if (isFinish) {
            // The import task status becomes "1" only on the call that brings the record to
            // completion.
            updateImportTaskStatus(verify.getLong("importtask.id"), "1");
        }
    }


    /**
     * 更新任务状态
     *
     * @param importTaskId
     * @param taskStatus
     */
    public static void updateImportTaskStatus(Long importTaskId, String taskStatus) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject task = taskHelper.queryOne(importTaskId);
        task.set("taskstatus", taskStatus);
        task.set("modifytime", new Date());
        task.set("modifier", RequestContext.get().getCurrUserId());
        taskHelper.updateOne(task);
    }

    public static Map<String, List<DynamicObject>> getEmpentrelData(Set<Long> employeeIdSet) {
        // An empty id set returns an empty map without querying, so no empty IN filter reaches the
        // query.
        if (employeeIdSet.size() == 0) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empentrel");
        QFilter filter = new QFilter("employee.id", QCP.in, employeeIdSet);
        DynamicObjectCollection empentrelData = helper.queryOriginalCollection(
                "id,employee.id,employee.empnumber,employee.name,startdate,employee.createtime", new QFilter[]{filter}, "employee.createtime desc");
        // Rows are grouped by employee number. The query sorts by employee creation time
        // descending and groupingBy keeps encounter order, so each list starts with the most
        // recently created employee's relations.
        return empentrelData.stream().collect(Collectors.groupingBy(obj -> obj.getString("employee.empnumber")));
    }
}
