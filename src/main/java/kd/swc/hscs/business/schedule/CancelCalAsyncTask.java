/*
 * Cancels calculation results for a set of calculation persons in a payroll task. The asynchronous
 * path hands batches to the cancel thread pool; the synchronous path rolls them back batch by
 * batch and returns the results. For the "stopcal" cancel type, both paths first create a fresh
 * UUID operation key under a distributed lock and store it in a per-record cache, and that key
 * travels with every batch. The synchronous path also recomputes the task status and removes the
 * task-accounting link once all batches are done.
 */
package kd.swc.hscs.business.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.rollback.helper.RollBackCalFilterService;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.thread.CancelCalThreadTask;

/**
 *  作废核算结果，抽取后台服务异步执行的任务
 *
 */
public class CancelCalAsyncTask {

    private static final Log log = LogFactory.getLog(CancelCalAsyncTask.class);

    /**
     * Batch size used only by syncCancelCal; the asynchronous path takes its size from
     * CalUtils.getBatchCount.
     */
    private static final int DEFAULT_SIZE = 500;

    /**
     * A null or empty person list returns after logging, without creating a key or loading the
     * task.
     */
    public void execute(Map<String,Object> param) {
        // 核算任务id
        Long calTaskId = (Long) param.get("calTaskId");
        // 撤销类型
        String cancelType = (String) param.get("cancelType");
        // 人员ID集合
        List<Long> calPersonIdList = (List<Long>) param.get("calPersonIdList");
        // 核算任务记录id
        Long calRecordId = (Long) param.get("calRecordId");
        log.info("CancelCal.execute start,calTaskId = {},calRecordId = {},cancelType = {}",calTaskId,calRecordId,cancelType);
        if(CollectionUtils.isEmpty(calPersonIdList)){
            log.info("calPersonIdList is null");
            return;
        }
        // Returns as soon as the batches are submitted; it does not wait for them to finish.
        batchExtractTask(calTaskId, calPersonIdList, calRecordId, cancelType);
        log.info("CancelCal.execute end,calTaskId = {},calRecordId = {},cancelType = {}",calTaskId,calRecordId,cancelType);
    }

    /**
     * 多线程处理
     * @param calTaskId
     * @param calPersonIdList
     * @param calRecordId
     * @param cancelType
     */
    private void batchExtractTask(Long calTaskId, List<Long> calPersonIdList, Long calRecordId, String cancelType){
        // 撤销时获取操作key
        String stopOperateKey = getStopOperateKey(calRecordId, cancelType);
        // Task info is loaded once and shared by every batch.
        DynamicObject calTask = HandleParamsBeforeCalService.getCalTaskInfo(calTaskId);
        List<List<Long>> splitList = SWCListUtils.split(calPersonIdList, CalUtils.getBatchCount());
        // One count per batch; the latch is handed to each thread task, and nothing in this method
        // waits on it.
        CountDownLatch countDownLatch = new CountDownLatch(splitList.size());
        for(List<Long> tempIdList: splitList ){
            // RequestContext.get() runs on the submitting thread, so each pooled task receives the
            // caller's context.
            CancelCalThreadTask task = new CancelCalThreadTask(calTask, tempIdList, calRecordId, RequestContext.get(), countDownLatch, cancelType, stopOperateKey);
            // 线程池执行
            SWCThreadPoolFactory.getCalCancelThreadpool().execute(task);
        }
    }

    public List<Map<String, Object>> syncCancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIdList, String cancelType){
        log.info("syncCancelCal start,calTaskId = {},calRecordId = {},cancelType = {}",calTaskId,calRecordId,cancelType);
        if(CollectionUtils.isEmpty(calPersonIdList)){
            log.info("calPersonIdList is null");
            return new ArrayList<>(0);
        }
        // Presized to the person count; each batch appends its per-person result maps in batch
        // order.
        List<Map<String,Object>> result = new ArrayList<>(calPersonIdList.size());
        // 撤销时获取operationKey
        String stopOperateKey = getStopOperateKey(calRecordId, cancelType);
        DynamicObject calTask = HandleParamsBeforeCalService.getCalTaskInfo(calTaskId);
        List<List<Long>> splitList = SWCListUtils.split(calPersonIdList,DEFAULT_SIZE);
        RollBackCalFilterService rollBackCalFilterService = new RollBackCalFilterService();
        // Batches are rolled back one after another on this thread.
        for(List<Long> tempIdList: splitList ){
            List<Map<String,Object>> temp = rollBackCalFilterService.syncRollBackCal(calTask, tempIdList, calRecordId, cancelType, stopOperateKey, false);
            result.addAll(temp);
        }
        // 重新计算核算任务的状态
        PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        // 处理任务与入账的关联
        PayrollTaskHelper.delTaskAndAccRef(calTaskId);
        log.info("syncCancelCal end,calTaskId = {},calRecordId = {},cancelType = {}",calTaskId,calRecordId,cancelType);
        return result;
    }

    /**
     * 加锁保证operationKey
     * @param calRecordId 核算任务记录id
     * @param cancelType 取消类型
     * @return operationKey
     */
    private String getStopOperateKey(Long calRecordId,String cancelType){
        // Stays null for any type other than "stopcal", when the lock is not won within 60
        // seconds, or on any exception; callers pass that null on.
        String stopOperateKey = null;
        if("stopcal".equals(cancelType)){
            // The lock is per calculation record, so stops on different records do not block each
            // other.
            String lockKey = "_addStopOperateKey_" + calRecordId;
            // 加锁保存key
            try (DLock lock = DLock.create(lockKey)) {
                if (lock.tryLock(60*1000L)) {
                    // The cache region is named per record, for example SWC_CAL_42 for record 42;
                    // Locale.ROOT keeps the formatting independent of the default locale.
                    ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
                    // Each stop creates a new key that overwrites stopLastOperateKey, so the
                    // latest call's key is the one left in the cache.
                    stopOperateKey = UUID.randomUUID().toString();
                    log.info("calRecordId = {},stopOperateKey = {}",calRecordId,stopOperateKey);
                    appCache.put("stopLastOperateKey",stopOperateKey);
                }
            }catch (Exception ex){
                log.error("batchExtractTask create dlock error",ex);
            }
        }
        return stopOperateKey;
    }
}
