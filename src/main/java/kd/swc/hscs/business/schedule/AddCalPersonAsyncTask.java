/*
 * Adds salary files to a payroll calculation task in parallel. The file ids are cut into batches
 * of 500, and each batch is saved on a pooled thread in its own new transaction while the caller
 * waits on a latch until every batch has reported. Each batch writes its result into the cached
 * add-person progress. After the wait, the progress entry is marked status 2, the task's
 * calculation list is refreshed, and current-period differences are compared. The task row,
 * request context, on-hold bill map and payslip flag are read once and shared read-only by all
 * batches.
 */
package kd.swc.hscs.business.schedule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.SWCOperationResult;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;
import kd.swc.hscs.business.addperson.service.CalTaskExcService;
import kd.swc.hscs.business.addperson.service.RefreshCalPersonService;

/**
 *
 *添加人员
 *
 */
public class AddCalPersonAsyncTask {

    private static final Log log = LogFactory.getLog(AddCalPersonAsyncTask.class);
    public static final int DEFAULT_SIZE = 500;

    public void execute(Map<String,Object> params) throws Exception {
        // 拿到的参数
        Long calTaskId= (Long)params.get("calTaskId");
        // These are unchecked casts from the params map; a missing fileIdList makes the size call
        // below throw.
        List<Long> fileIdList= (List<Long>)params.get("fileIdList");
        Boolean isExc = (Boolean) params.get("isExc");
        Boolean isHis = (Boolean) params.get("isHis");
        Date startdate = (Date) params.get("startdate");
        Date enddate = (Date) params.get("enddate");
        // 核算任务的属性
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Queried once up front, so every batch reuses the same task row instead of reloading it.
        DynamicObject task = helper.queryOne("id,startdate,enddate,calrulev.id,calrulev.opentaxcal,payrolldate,period,period.id,period.name,period.startdate,period.enddate,paydate,exratedate,calfrequency.id,calcount,payrollgroup.id,payrollgroupv.id,payrollgroupv.islssuepayslip,ishandleproration,payrollscene.id,payrollscenev.id,tasktype,payrollgroupv.currency.id,payrollgroupv.exratetable.id,taxstartdate,taxenddate", calTaskId);
        // This is the total file count, not the batch size; every batch reports its progress
        // against this total.
        int size = fileIdList.size();
        // Example: 1,234 ids give consecutive views of 500, 500 and 234; Guava's partition returns
        // views over fileIdList, so that list must not change while batches run.
        List<List<Long>> fileIdGroup = Lists.partition(fileIdList, DEFAULT_SIZE);
        // One count per batch; an empty fileIdList gives a latch of zero, and the await returns at
        // once.
        CountDownLatch countDownLatch = new CountDownLatch(fileIdGroup.size());
        // Captured on the calling thread so each pooled thread can install the caller's context
        // before any data access.
        RequestContext ctx = RequestContext.get();
        boolean isPublishSalSlip = PayrollTaskHelper.isPublishPaySlip(task);
        Map<Long, String> onHoldBillMap = AddCalPersonHelper.getOnHoldBillMap(calTaskId);
        for(List<Long> fileIds : fileIdGroup){
            // 核算人员保存
            SWCThreadPoolFactory.getCalpersonSaveThreadPool().execute(() -> {
                try{
                    // Starts empty, so a failing batch still has a map to record its failure into.
                    Map<String, SWCOperationResult> result = new HashMap<>(2);
                    try {
                        RequestContext.copyAndSet(ctx);
                        // Each batch commits or rolls back on its own, so a failure in one batch
                        // does not undo the others.
                        TXHandle txHandle = TX.requiresNew();
                        try {
                            CalAddPersonService service = new CalAddPersonService(task, fileIds, onHoldBillMap, isPublishSalSlip);
                            service.setExc(isExc);
                            service.setHis(isHis);
                            service.setStartDate(startdate);
                            service.setEndDate(enddate);
                            result = service.batchAddCalPerson();
                        } catch (Exception e) {
                            log.error("添加核算人员报错：", e);
                            txHandle.markRollback();
                            //添加失败，整个批次的档案全部加到失败明细中
                            Map<Long, String> failMap = fileIds.stream().collect(Collectors.toMap(o -> o, o -> e.toString(), (v1, v2) -> v1));
                            result.put("addperson", new SWCOperationResult(fileIds.size(), 0, failMap));
                        } finally {
                            txHandle.close();
                        }
                        // 更新添加进度至缓存中
                        synchronized (this) {
                            AddCalPersonHelper.setProgressToCache(calTaskId, size, result);
                        }
                    } catch (Exception e) {
                        log.error("更新添加名单进度失败：", e);
                    } finally {
                        // Counted down even when the save or the progress update fails, so one
                        // failed batch cannot hold the waiting thread.
                        countDownLatch.countDown();

                    }
                }catch (Exception e){
                    log.error("更新添加名单进度失败：", e);
                }

           });
        }
        // Waits at most 120 minutes; on timeout it only logs and carries on, so the later steps
        // can run while batches are still saving.
        boolean await = countDownLatch.await(2 * 60, TimeUnit.MINUTES);
        if(!await){
            log.error("添加人员超时：{}",calTaskId);
        }
        //标记一下任务状态
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey(calTaskId), CalPersonAddProgressInfo.class);
        progress.setStatus(2);
        SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);

        // 刷新核算名单
        RefreshCalPersonService refreshCalPersonService = new RefreshCalPersonService();
        // Runs only after the wait, so the refresh covers the persons just added; it passes an
        // empty id list with the "updateandadd" mode.
        refreshCalPersonService.getCalRefreshList(calTaskId, new ArrayList<>(0), "updateandadd", true);
        CalTaskExcService calTaskExcService = new CalTaskExcService();
        // Uses the caller's trace id and the add-person operation key.
        calTaskExcService.compareCurrentPeriodDiff(calTaskId, RequestContext.get().getTraceId(), CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
    }

    
}
