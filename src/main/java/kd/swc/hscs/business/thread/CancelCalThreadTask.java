/*
 * Cancels the calculation for one batch of persons of a calculation task on a worker thread, and
 * signals completion through a shared CountDownLatch. run restores the request context and hands
 * the rollback to RollBackCalFilterService. It then records a CANCELCAL operation with that
 * service's success and failure counts. If anything throws, handleExceptionData marks every loaded
 * person of the batch as failed in one transaction and then updates task progress. The latch is
 * counted down in a finally block on every path.
 */
package kd.swc.hscs.business.thread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hscs.business.cal.rollback.helper.RollBackCalFilterService;
import kd.swc.hscs.business.cal.rollback.helper.TaxPushHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.CalOperationVO;

public class CancelCalThreadTask implements Runnable{
    private static final Log LOGGER = LogFactory.getLog(CancelCalThreadTask.class);
    private DynamicObject calTask;
    private List<Long> calPersonIdList;
    private Long calRecordId;
    private RequestContext requestContext;
    /**
     * Shared with the other batch tasks; this task decrements it exactly once, in run's finally
     * block.
     */
    private CountDownLatch countDownLatch;
    /**
     * Passed to the rollback, the operation record and the progress update; the value "stopcal"
     * also makes handleExceptionData delete existing detail rows first.
     */
    private String cancelType;
    private String stopOperateKey;
    
    public CancelCalThreadTask(DynamicObject calTask,List<Long> calPersonIdList
        ,Long calRecordId, RequestContext requestContext,CountDownLatch countDownLatch,String cancelType,
            String stopOperateKey){
        this.calTask  = calTask;
        this.calPersonIdList  = calPersonIdList;
        this.calRecordId  = calRecordId;
        this.requestContext  = requestContext;
        this.countDownLatch  = countDownLatch;
        this.cancelType  = cancelType;
        this.stopOperateKey  = stopOperateKey;
    }
    
    @Override
    public void run(){
        try {
            // Must precede everything else, including the RequestContext.get() call used for the
            // trace id below.
            RequestContext.copyAndSet(requestContext);
            // Taken before the rollback so the recorded operation's start time covers the whole
            // rollback.
            Date startDate = new Date();
            LOGGER.info("cancelCal begin,calRecordId = {}",calRecordId);
            RollBackCalFilterService rollBackCalFilterService = new RollBackCalFilterService();
            rollBackCalFilterService.syncRollBackCal(calTask,calPersonIdList,calRecordId,cancelType,stopOperateKey,false);
            CalOperationVO operationVO =
                CalUtils.genCalOperationObj(RequestContext.get().getTraceId(),cancelType,rollBackCalFilterService.getSuccessCount(), rollBackCalFilterService.getFailCount());
            CalUtils.addCalOperation(calRecordId,0L ,OperationTypeEnum.CANCELCAL.getCode(),startDate,operationVO);
            LOGGER.info("cancelCal end,calRecordId = {}",calRecordId);
        }catch (Exception e){
            LOGGER.error("cancelCal fail,calRecordId = {}",calRecordId);
            LOGGER.error("error msg:", e);
            // Only the exception's message is kept; it is written onto each person's failure
            // detail row.
            handleExceptionData(e.getMessage());
        }finally {
            // In finally so the waiting side is released even when handleExceptionData itself
            // throws.
            countDownLatch.countDown();
        }
    }
    
    private void handleExceptionData(String msg){
        LOGGER.info("handleExceptionData begin");
        //异常时将本批人员都写为失败
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Restricts the load to this task's persons whose ids are in the batch; ids that match no
        // row are skipped.
        QFilter filter = new QFilter("caltask", "=", calTask.getLong("id"));
        filter.and("id", "in",calPersonIdList);
        DynamicObject[] calPersonArr = helper.loadDynamicObjectArray(filter.toArray());
        // Global person ids are collected for the mutex cleanup inside the transaction.
        List<Long> globalPersonIdList = new ArrayList<>(calPersonIdList.size());
        Map<Long,DynamicObject> calPersonMap = new HashMap<>(calPersonIdList.size());
        for(DynamicObject obj:calPersonArr){
            globalPersonIdList.add(obj.getLong("employee.globalperson.id"));
            calPersonMap.put(obj.getLong("id"),obj);
        }
        DynamicObjectCollection calDetailList = new DynamicObjectCollection();
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        // For each loaded person, one CANCELCAL_FAIL detail row is created and the person is set
        // to the cancel-error status, stamped with the current time and user.
        for(Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            calDetailList.add(TaxPushHelper.createCalDetail(type,entry.getValue(),msg, calRecordId, FailureTypeEnum.CANCELCAL_FAIL.getCode(),"2"));
            entry.getValue().set("calstatus", CalStateEnum.CANCELCAL_ERROR.getCode());
            entry.getValue().set("modifytime",new Date());
            entry.getValue().set("modifier",RequestContext.get().getCurrUserId());
        }
        // The status update, the detail rewrite and the mutex cleanup share this handle; any
        // exception marks rollback, so none of them persists.
        TXHandle txHandle = TX.required();
        try{
            helper.update(calPersonArr);
            SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
            if("stopcal".equals(cancelType)){
                //停薪时需要把之前已经存在的记录删除
                QFilter qFilter = new QFilter("record","=",calRecordId);
                qFilter.and("calpersonid","in",calPersonIdList);
                calDetailHelper.deleteByFilter(new QFilter[]{qFilter});
            }
            // Saves one failure row per loaded person; under stopcal these replace the rows
            // deleted just above.
            calDetailHelper.save(calDetailList);
            //删除薪资计算互斥数据
            CalUtils.deleteSalaryCalMutexData(globalPersonIdList,calTask.getLong("id"));
        }catch (Exception e){
            // The error is logged and not rethrown, so run still proceeds to its latch countdown.
            LOGGER.error("handleExceptionData error",e);
            txHandle.markRollback();
        }finally {
            txHandle.close();
            // Runs after the transaction closes, whether it committed or rolled back, passing 0
            // and the requested batch size, which counts every id in the list and not only the
            // rows that were loaded.
            TaxPushHelper.updateProgress(calTask.getLong("id"), calRecordId,0,calPersonIdList.size(),cancelType,stopOperateKey);
        }
        LOGGER.info("handleExceptionData end");
    }
}
