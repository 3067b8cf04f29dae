/*
 * Supports writing imported payroll data in and withdrawing it, per verification record.
 * deleteCalPerson screens calculation-person records by their status and deletes the eligible ones
 * with their result rows. It fills a success set and a failure map that the caller supplies.
 * updateWriteInProgress adds each batch's counts to an app cache under a distributed lock that
 * shares the cache's key, pushes a percentage to the background task, and closes out the payroll
 * task, import task and verify record once the processed count reaches the cached total.
 * checkIsCancel reads the cancel flag that this flow clears when it finishes.
 */
package kd.swc.hscs.business.hisdata.helper;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class ImportTaskHelper {
    private static final Log logger = LogFactory.getLog(ImportTaskHelper.class);

    /**
     * Holds only the fully-calculated state; records in it can be deleted when they carry no
     * calculation result.
     */
    private static Set<String> CALED_STATUS_SET = ImmutableSetUtil.of(CalStateEnum.ALL_CALED.getCode());

    /**
     * Audit and approval states that come after calculation; a record in any of them is rejected
     * with CALPERSON_HAS_OVER_STEP.
     */
    private static Set<String> OVER_STEP_STATUS_SET = ImmutableSetUtil.of(CalStateEnum.AUDIT.getCode(), CalStateEnum.WAIT_APPROVALED.getCode(), CalStateEnum.APPROVALING.getCode(),
            CalStateEnum.APPROVALED_NOT_PASS.getCode(), CalStateEnum.APPROVAL.getCode(), CalStateEnum.APPROVALED.getCode());

    /**
     * 删除已计算的算薪数据
     * @param calPersonIdSet
     * @param isUnWrite 是否为撤回任务
     * @param successCalPersonIdSet
     * @param failCalPersonMsgMap
     */
    public static void deleteCalPerson(Set<Long> calPersonIdSet, boolean isUnWrite, Set<Long> successCalPersonIdSet, Map<Long, ImportTaskFailMsgEnum> failCalPersonMsgMap) {
        // This one helper is reused below, switched to hsas_caltable after the person rows are
        // deleted, so the entity name depends on the order of the steps.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter qFilter = new QFilter("id", "in", calPersonIdSet);
        // On withdrawal, only rows with iscalresult 0 and addfiletype 2 are read, so other ids in
        // calPersonIdSet land in neither the success set nor the failure map.
        if (isUnWrite) {
            qFilter.and(new QFilter("iscalresult", "=", "0"));
            qFilter.and(new QFilter("addfiletype", "=", "2"));
        }
        DynamicObject[] calPersons = dataServiceHelper.query("id,salarystatus,paystatus,allotstatus,calstatus,iscalresult", new QFilter[]{qFilter});
        // With no matching rows the method returns before either output collection is touched.
        if (calPersons == null || calPersons.length == 0) {
            return;
        }
        if (isUnWrite) {
            for (DynamicObject calPerson : calPersons) {
                Long calPersonId = calPerson.getLong("id");
                String salaryStatus = calPerson.getString("salarystatus");
                String payStatus = calPerson.getString("paystatus");
                String allotStatus = calPerson.getString("allotstatus");
                // A blank salary status, or one of 1, 2, 6 or 7, passes. The checks run in order
                // and only the first reason is recorded. Example: salarystatus 3 with paystatus 1
                // gives HAS_DEPLOY_RELEASE_SALARY_SLIP alone.
                if (SWCStringUtils.isNotEmpty(salaryStatus) &&
                        !SWCStringUtils.equals(salaryStatus, "2") &&
                        !SWCStringUtils.equals(salaryStatus, "6") &&
                        !"7".equals(salaryStatus) &&
                        !"1".equals(salaryStatus)) {
                    failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.HAS_DEPLOY_RELEASE_SALARY_SLIP);
                } else if (SWCStringUtils.isNotEmpty(payStatus) &&
                        !SWCStringUtils.equals(payStatus, "0")) {
                    failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.HAS_CREATE_RELEASE_DETAIL);
                } else if (SWCStringUtils.isNotEmpty(allotStatus) &&
                        !SWCStringUtils.equals(allotStatus, "A")) {
                    failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.HAS_CREATE_ALLOT_DETAIL);
                } else {
                    successCalPersonIdSet.add(calPersonId);
                }
            }
        } else {
            for (DynamicObject calPerson : calPersons) {
                String calStatus = calPerson.getString("calstatus");
                Long calPersonId = calPerson.getLong("id");
                Boolean isCalResult = calPerson.getBoolean("iscalresult");
                // 未计算
                if (SWCStringUtils.equals(CalStateEnum.UNCAL.getCode(), calStatus)) {
                    successCalPersonIdSet.add(calPersonId);
                    continue;
                }
                // 已算完人员，可重算
                if (CALED_STATUS_SET.contains(calStatus)) {
                    // A calculated record that already holds a result must be uncalculated before
                    // it can be deleted.
                    if (isCalResult) {
                        failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.CALPERSON_NEED_UNCAL);
                    } else {
                        successCalPersonIdSet.add(calPersonId);
                    }
                    continue;
                }
                // 已算完人员，步骤已经超过保存
                if (OVER_STEP_STATUS_SET.contains(calStatus)) {
                    failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.CALPERSON_HAS_OVER_STEP);
                    continue;
                }
                // Any status not matched above is reported as still calculating.
                failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.CALPERSON_IS_CALLING);
            }
        }
        // The emptiness check and the deletes use the whole caller-supplied set, so ids that were
        // already in it before the call are deleted too.
        if (CollectionUtils.isEmpty(successCalPersonIdSet)) {
            return;
        }
        //删除算薪数据
        dataServiceHelper.deleteByFilter(new QFilter[]{
                new QFilter("id", "in", successCalPersonIdSet)
        });
        //删除算薪结果数据
        dataServiceHelper.setEntityName("hsas_caltable");
        // Result rows are matched by calpersonid, not id, and are removed only for the records
        // deleted above.
        dataServiceHelper.deleteByFilter(new QFilter[]{
                new QFilter("calpersonid", "in", successCalPersonIdSet)
        });
    }

    /**
     * 更新算薪记录中的算薪人数
     * @param calTaskId ：算薪记录内码
     * @param changeCount ：变动的人数
     */
    public static void updateCalPersonCount(Long calTaskId, int changeCount) {
        // The count is incremented inside the database, so concurrent callers add to each other's
        // changes instead of overwriting them. Example: 10 with changeCount -3 becomes 7.
        String sql = "update t_hsas_calpayrolltask set fcalpersoncount = fcalpersoncount + (?) where fid = ?";
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, sql, new Object[]{changeCount, calTaskId});
    }

    /**
     * 更新导入导出的总体进度
     *
     * @param successCount     成功条数
     * @param failCount        失败条数
     * @param importTaskId     数据导入任务记录
     * @param calTaskId        算薪任务
     * @param isUnWriteIn      是否为撤回任务
     * @param verifyRecordId   校验任务记录id
     * @param verifyDetailList
     */
    public static void updateWriteInProgress(int successCount, int failCount, Long importTaskId, Long calTaskId,
                                             boolean isUnWriteIn, Long verifyRecordId, List<DynamicObject> verifyDetailList) {
        logger.info("start updateProgress...");
        // The key keeps write-in and withdrawal progress apart for the same verify record, and it
        // names both the lock and the cache.
        String cacheKey;
        if (isUnWriteIn) {
            cacheKey = MessageFormat.format("dataUnWriteIn_progress_{0}", String.valueOf(verifyRecordId));
        } else {
            cacheKey = MessageFormat.format("dataWriteIn_progress_{0}", String.valueOf(verifyRecordId));
        }
        try (DLock lock = DLock.create(cacheKey)) {
            // Waits up to 300000 ms (5 minutes). If the lock is not obtained, nothing from this
            // call is recorded. The lock is released when the try block exits.
            if (lock.tryLock(5 * 60 * 1000)) {
                Date date = new Date();
                ISWCAppCache cache = SWCAppCache.get(cacheKey);
                Integer existSuccCount = cache.get("successCount", Integer.class);
                Integer existFailCount = cache.get("failCount", Integer.class);
                Integer totalCount = cache.get("totalCount", Integer.class);
                // Missing counters start at zero. A missing totalCount also counts as zero, so the
                // first call then takes the completion path.
                if (existSuccCount == null) {
                    existSuccCount = 0;
                }
                existSuccCount = existSuccCount + successCount;
                cache.put("successCount", existSuccCount);
                if (existFailCount == null) {
                    existFailCount = 0;
                }
                if (totalCount == null) {
                    totalCount = 0;
                }
                existFailCount = existFailCount + failCount;
                cache.put("failCount", existFailCount);
                // The background-task id is cached under a separate key tied to the verify record;
                // progress is pushed only when that id is present.
                ISWCAppCache bgTaskidCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
                String bgTaskId = bgTaskidCache.get("bgTaskId", String.class);
                if (SWCStringUtils.isNotEmpty(bgTaskId)) {
                    int totalSize = totalCount;
                    int sumCount = existSuccCount + existFailCount;
                    updateBackProgress(bgTaskId, totalSize, sumCount);
                }
                // Verify details from each batch are saved before the completion check, so they
                // are stored even when the run is not finished.
                if (CollectionUtils.isNotEmpty(verifyDetailList)) {
                    SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_verifydetail");
                    dataServiceHelper.save(verifyDetailList.toArray(new DynamicObject[verifyDetailList.size()]));
                }
                // Example: total 100 with 60 succeeded and 30 failed gives 90, so the method logs
                // and returns until the remaining 10 are processed.
                if (totalCount > existSuccCount + existFailCount) {
                    logger.info(MessageFormat.format("updateProgress success:{0},fail:{1}", successCount, failCount));
                    return;
                }
                logger.info("start update status");
                //更新算薪任务记录的状态
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
                DynamicObject calTask = helper.queryOne("id,calpersoncount,taskstatus,tasktype", calTaskId);
                // Payroll tasks in status 6 are left unchanged, and so are tasks of type 2.
                if (calTask != null && !"6".equals(calTask.getString("taskstatus"))) {
                    int calPersonCount = calTask.getInt("calpersoncount");
                    String taskType = calTask.getString("tasktype");
                    if (!SWCStringUtils.equals("2", taskType)) {
                        String taskStatus = null;
                        // A task with people gets its state worked out by PayrollTaskHelper; a
                        // task with zero people goes back to the created state.
                        if (calPersonCount > 0) {
                            taskStatus = PayrollTaskHelper.getPayRollTaskState(calTaskId);
                        } else if (calPersonCount == 0) {
                            taskStatus = CalPayrollTaskStateEnum.CREATE.getCode();
                        }
                        PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId, taskStatus);
                    }
                }
                //更新导入任务的状态
                helper.setEntityName("hsas_importtask");
                DynamicObject importTask = helper.queryOne("id,taskstatus,modifytime,modifier", importTaskId);
                if (importTask != null) {
                    String taskStatus;
                    if (isUnWriteIn) {
                        // On withdrawal with no successes, the status cached in preTaskStatus is
                        // restored; otherwise the status is 1. On write-in the status is 2 only
                        // when nothing failed.
                        taskStatus = (existSuccCount == 0) ? cache.get("preTaskStatus", String.class) : "1";
                    } else {
                        taskStatus = (existFailCount == 0) ? "2" : "1";
                    }
                    importTask.set("taskstatus", taskStatus);
                    importTask.set("modifytime", date);
                    importTask.set("modifier", RequestContext.get().getCurrUserId());
                    helper.updateOne(importTask);
                }
                //处理完成后清除取消标记
                cache.put("isCancel", null);
                //更新校验记录的状态
                helper.setEntityName("hsas_verifyrecord");
                DynamicObject verify = helper.queryOne("id,status,sucesscount,failcount,totalcount,endtime,modifytime,modifier", verifyRecordId);
                if (verify != null) {
                    // Marks the verify record with status 2 and writes the cumulative counts from
                    // the cache, not this batch's counts.
                    verify.set("status", "2");
                    verify.set("sucesscount", existSuccCount);
                    verify.set("failcount", existFailCount);
                    verify.set("endtime", date);
                    verify.set("modifytime", date);
                    verify.set("modifier", RequestContext.get().getCurrUserId());
                    helper.updateOne(verify);
                }
                logger.info(MessageFormat.format("updateProgress success:{0},fail:{1}", successCount, failCount));
                return;
            }

        } catch (Exception e) {
            // Failures are only logged; the caller gets no exception and the cached counts already
            // written stay in place.
            logger.error("updateProgress error  :", e);
        }
    }

    /**
     * 更新后台任务的任务进度
     *
     * @param bgTaskId  任务id
     * @param totalSize 总数据量
     * @param sumCount  已处理的数据量
     */
    private static void updateBackProgress(String bgTaskId, int totalSize, int sumCount) {
        int progress = 0;
        // Equal counts give 100, which also covers a total of 0 with nothing processed.
        if (totalSize == sumCount || totalSize == 0) {
            progress = 100;
        } else {
            // Integer division truncates. Example: 199 of 200 gives 99, and 100 is shown only by
            // the equality branch above.
            progress = (sumCount * 100) / totalSize;
            // 没结束前，100%都显示成99%
            if (progress == 100) {
                progress = 99;
            }
        }
        // Feedback runs in a new transaction so that it is separate from the caller's transaction.
        // The handle is closed in finally even when the feedback call fails.
        TXHandle requiresNew = TX.requiresNew();
        try {
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress, "", null);
        } catch (Exception exception) {
            logger.error("feedbackProgress error,", exception);
        } finally {
            requiresNew.close();
        }
    }

    /**
     * Returns false when the flag is absent, for example after the flag has been cleared at the
     * end of updateWriteInProgress.
     */
    public static boolean checkIsCancel(String cacheKey){
        ISWCAppCache cache = SWCAppCache.get(cacheKey);
        Boolean isCancel = (Boolean) cache.get("isCancel", Boolean.class);
        if (isCancel == null) {
            return false;
        } else{
            return isCancel.booleanValue();
        }
    }

}
