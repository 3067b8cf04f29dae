/*
 * Records progress for a payroll calculation record that is being cancelled or stopped, and builds
 * per-person detail rows. updateProgress adds one batch's success and fail counts to a shared
 * cache entry and to the stored record, and does both under a distributed lock on the record id.
 * When the stored counts reach the record's total, it marks the record and its request finished
 * and queues a transfer task. After the lock is released, it updates the payroll task, releases it
 * and clears the stop and cancel cache keys.
 */
package kd.swc.hscs.business.cal.rollback.helper;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;

public class TaxPushHelper {
    
    /**
     * Shared logger, written at the start and end of each progress update and on lock or update
     * failures.
     */
    public static final Log log = LogFactory.getLog(TaxPushHelper.class);
    
    
    /**
     * Returns true only for the call whose counts make sucesscount plus failcount exactly equal
     * totalcount; every other call returns false. The counts are deltas for one batch, so several
     * callers can report against the same calRecordId.
     */
    public static boolean updateProgress(Long calTaskId, Long calRecordId, int successCount, int failCount, String cancelType, String stopOperateKey) {
        log.info("updateProgress start,recordId = {}", calRecordId);
        boolean isFinished = false;
        
        // For any cancelType other than stopcal, a record that CalUtils reports as terminated is
        // left untouched and the method returns false.
        if (!"stopcal".equals(cancelType) && CalUtils.isTerminationCal(calRecordId)) {
            return isFinished;
        }
        
        // This per-record cache holds the stop-operation markers. It is read here to check the
        // operation key and cleared at the end once the record finishes.
        ISWCAppCache stopCancelAppCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        // For a stop, only the operation whose key equals the last stored stopLastOperateKey may
        // update progress. A call with a stale key returns false without counting its batch.
        if ("stopcal".equals(cancelType)) {
            String cacheOperateKey = stopCancelAppCache.get("stopLastOperateKey", String.class);
            if (!SWCStringUtils.equals(stopOperateKey, cacheOperateKey)) {
                return isFinished;
            }
        }
        
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        String lockKey = "_updateCalRecordCount_" + calRecordId;
        try {
            // Callers for the same record serialize on this lock, so the read-add-write steps on
            // both the cache and the database row below cannot lose another batch's counts.
            try (DLock lock = DLock.create(lockKey)) {
                lock.lock();
                log.info("get lock {}", lockKey);
                // 根据cachekey更新缓存进度
                ISWCAppCache appCache = SWCAppCache.get("SWC_CAL");
                // String.valueOf is needed because MessageFormat would format a Long with
                // grouping separators, which would give a different cache key.
                String cacheKey = MessageFormat.format("tax_record_progress_{0}", String.valueOf(calRecordId));
                Map<String, Object> result = appCache.get(cacheKey, Map.class);
                if (result == null) {
                    result = new HashMap<>(2);
                }
                // The cached counts are running totals. For example, a stored 3 successes and
                // 1 failure plus a call with 2 and 0 gives 5 and 1.
                int oldSuccessCount = result.get("successcount") == null ? 0 : (Integer) result.get("successcount");
                int oldFailCount = result.get("failcount") == null ? 0 : (Integer) result.get("failcount");
                result.put("successcount", successCount + oldSuccessCount);
                result.put("failcount", failCount + oldFailCount);
                appCache.put(cacheKey, result);
                // 根据结果更新数据库进度
                DynamicObject calRecord = helper.queryOne("id,sucesscount,failcount,calstatus,modifytime,totalcount,endtime",
                        new QFilter[] {new QFilter("id", "=", calRecordId)});
                // The status code is 2 for a normal cancel and 3 when cancelType is stopcal.
                // It is written only when the record finishes.
                String calStatus = "2";
                if ("stopcal".equals(cancelType)) {
                    calStatus = "3";
                }
                int totalCount = calRecord.getInt("totalcount");
                int dbSucCount = calRecord.getInt("sucesscount") + successCount;
                int dbFailCount = calRecord.getInt("failcount") + failCount;
                calRecord.set("sucesscount", dbSucCount);
                calRecord.set("failcount", dbFailCount);
                calRecord.set("modifytime", new Date());
                // Example: totalcount 10, stored 7 successes and 1 failure, and this call adds
                // 2 and 0. The new sum is 9 + 1 = 10, so the record is finished. Because the
                // test is an exact match, a sum that passes totalcount never counts as
                // finished.
                if (totalCount == (dbSucCount + dbFailCount)) {
                    isFinished = true;
                    calRecord.set("calstatus", calStatus);
                    calRecord.set("endtime", new Date());
                    CalRequestHelper.updateCalRequest(calRecordId, CalRequestStatusEnum.FINISHED.getCode());
                    TransCaltableCommonHelper.addTransTask(calTaskId, "cal");
                }
                helper.updateOne(calRecord);
                log.info("cancel cal,recordId = {},totalCount = {},successCount = {},failCount = {}", 
                        calRecordId, totalCount, dbSucCount, dbFailCount);
            }
        } catch (Exception exception) {
            log.error("TaxPushHelper.updateProgress: updateProgress error  :", exception);
            // Any failure inside the lock block, including the database update, is logged and
            // rethrown as a KDBizException that wraps the original exception.
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
        
        // The clean-up runs after the lock is released and only once, in the call that finished
        // the record.
        if (isFinished) {
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
            PayrollTaskHelper.delTaskAndAccRef(calTaskId);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
            stopCancelAppCache.remove("firstOperateStopCal");
            stopCancelAppCache.remove("stopLastOperateKey");
            stopCancelAppCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", calRecordId));
            if ("stopcal".equals(cancelType)) {
                CalUtils.releaseCalCacheData(calRecordId);
            }
        }
        log.info("updateProgress end,recordId = {}", calRecordId);
        return isFinished;
    }
    
    /**
     * Builds an unsaved detail row for one person from the given entity type. The caller is
     * responsible for saving it. calPerson must carry caltask.id, salaryfile.id and id. Creator
     * and modifier are the current request user, and batch is always 0.
     */
    public static DynamicObject createCalDetail(MainEntityType type, DynamicObject calPerson, String msg, Long calRecordId, String failType, String status) {
        DynamicObject calDetail = (DynamicObject) type.createInstance();
        
        // Messages are cut to their first 999 characters, so a 1500-character message keeps
        // characters 0 to 998. A null or empty message is stored as given.
        if (SWCStringUtils.isNotEmpty(msg) && msg.length() > 999) {
            msg = msg.substring(0, 999);
        }
        calDetail.set("failmsg", msg);
        calDetail.set("record", calRecordId);
        calDetail.set("batch", 0);
        calDetail.set("caltask", calPerson.getLong("caltask.id"));
        calDetail.set("salaryfile", calPerson.getLong("salaryfile.id"));
        calDetail.set("calpersonid", calPerson.getLong("id"));
        calDetail.set("calstatus", status);
        calDetail.set("failtype", failType);
        calDetail.set("errorelement", "-");
        calDetail.set("creator", RequestContext.get().getCurrUserId());
        calDetail.set("createtime", new Date());
        calDetail.set("modifier", RequestContext.get().getCurrUserId());
        calDetail.set("modifytime", new Date());
        return calDetail;
    }

}
