/*
 * Refreshes the person list of one payroll calculation task from three lists of salary file ids:
 * removals, additions and updates. execute deletes removable persons and their related data in the
 * calling thread, inside a new transaction. It then splits additions and updates into batches of
 * 500 and hands each batch to a shared save thread pool. Progress lives in an app cache under a
 * per-task key, and every batch merges its counts into it through the synchronized
 * setProgressToCache. The call that drives the remaining count to zero marks the refresh finished
 * and releases the refresh lock. Successful batches also lower the task's difference counters
 * while holding a distributed lock.
 */
package kd.swc.hscs.business.schedule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.RetroCalHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.cntax.taxpersonrecord.GenTaxPersonRecordService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalTaskExcTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SWCOperationResult;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;
import kd.swc.hscs.business.addperson.service.CalTaskExcService;
import kd.swc.hscs.business.addperson.service.ProrationGenerateService;
import kd.swc.hscs.business.addperson.service.RefreshCalPersonService;

/**
 * @Description 更新核算人员定时器
 */
public class RefreshCalPersonTask {

    private static final Log log = LogFactory.getLog(RefreshCalPersonTask.class);

    /**
     * Batch size used to partition the add and update lists, and also stored as the page size of
     * the cached progress.
     */
    public static final int DEFAULT_SIZE = 500;
    /**
     * Keys under which execute reads its input lists from params; the DEL_LIST list is matched
     * against the person's salaryfilev.id, not against person ids.
     */
    private static final String ADD_LIST = "addFileHisId";
    private static final String UPDATE_LIST = "updateFileHisId";
    private static final String DEL_LIST = "delCalPersonId";
    private static final String EXCEPTION_FILE_BOIDS = "exceptionFileBoIds";
    //查询属性集合
    public static final String SELECT_PROP = "id,startdate,enddate,calrulev.id,calrulev.opentaxcal,payrolldate,period,period" +
            ".id,period.name,period.startdate" +
        ",period.enddate,paydate,exratedate,calfrequency.id,calcount,payrollgroup.id,payrollgroupv.id,payrollgroupv.islssuepayslip" +
            ",ishandleproration,payrollscene.id,payrollscenev.id,tasktype,payrollgroupv.currency.id,payrollgroupv.exratetable.id," +
            "taxstartdate,taxenddate";

    /**
     * The casts are unchecked: calTaskId must be a Long and the lists must be List<Long>. The add
     * and update lists go straight into Lists.partition, so they must be present even when empty.
     * Only deletion finishes before this method returns; add and update batches run later on the
     * pool, and their outcome is visible only through the cached progress.
     */
    @SuppressWarnings("unchecked")
    public void execute(Map<String,Object> params) {
        Long calTaskId = (Long)params.get("calTaskId");
        List<Long> addFileIdList = (List<Long>) params.get(ADD_LIST);
        List<Long> delFileIdList = (List<Long>) params.get(DEL_LIST);
        List<Long> updateFileIdList = (List<Long>) params.get(UPDATE_LIST);
        List<Long> exceptionFileBoIds = (List<Long>) params.get(EXCEPTION_FILE_BOIDS);
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The task row is loaded once and captured by every batch lambda below.
        DynamicObject task = taskHelper.queryOne(calTaskId);
        // Captured so that each pool thread can install the caller's request context with
        // copyAndSet before it touches data.
        RequestContext ctx = RequestContext.get();
        // The progress entry is read here, not created, so it must already be in the cache under
        // this task's key; this method only fills in page size, start time and the add ids.
        CalPersonAddProgressInfo progress = SWCAppCache.get("cachekey_hsas_calperson_refresh")
                .get(CalPersonHelper.getAddPersonProgresKey(calTaskId), CalPersonAddProgressInfo.class);
        progress.setPageSize(DEFAULT_SIZE);
        progress.setStartDate(new Date());
        progress.setFileIds(addFileIdList);
        SWCAppCache.get("cachekey_hsas_calperson_refresh").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);
        // For example, 1,250 add ids become batches of 500, 500 and 250, and each batch is
        // submitted as its own pool task.
        List<List<Long>> addSubList = Lists.partition(addFileIdList,DEFAULT_SIZE);
        List<List<Long>> updateSubList = Lists.partition(updateFileIdList,DEFAULT_SIZE);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // 更新时，核算人员状态必须为‘未计算’ 的人员才能更新。
        QFilter statusFilter = new QFilter("calstatus", "=", String.valueOf(CalStateEnum.UNCAL.getCode()));
        // Every person query below is limited to this task by this filter.
        QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
        // 1. 删除的。
        // 1.1 删除的核算人员状态必须为‘未计算’
        QFilter idFilter = new QFilter("salaryfilev.id", "in", delFileIdList);
        // The tax start date, formatted as year-month, is matched against belongperiod of tax
        // person records in checkTaxSendStatus; without a date the string stays null.
        Date taxDate = task.getDate("taxstartdate");
        String taxDateStr;
        if (taxDate != null) {
            taxDateStr = SWCDateTimeUtils.format(taxDate,"yyyy-MM");
        } else {
            taxDateStr = null;
        }
        String errMsg = ResManager.loadKDString("删除失败，只可对核算状态为“未计算”的核算人员记录操作删除。","RefreshCalPersonTask_2","swc-hscs-business",new Object[0]);
        Set<Long> deleteCalPersonIdSet = new HashSet<>(16);
        DynamicObjectCollection deleteCalPersons = calPersonHelper.queryOriginalCollection("id,salaryfilev.id,salaryfile.id,calstatus",
                new QFilter[]{idFilter, calTaskFilter});
        // Maps each deletable person id to its salary file version id, so deleted person ids can
        // later be turned back into file version ids.
        Map<Long, Long> calPersonIdRelMap = new HashMap<>(deleteCalPersons.size());
        if (!CollectionUtils.isEmpty(deleteCalPersons)) {
            for (DynamicObject obj : deleteCalPersons) {
                // A person that is not uncalculated is reported by salaryfile.id in the progress
                // fail map and in the delFailIds list; that list is taken from
                // progress.getFailIds() and must already exist there.
                if (!CalStateEnum.UNCAL.getCode().equals(obj.getString("calstatus"))) {
                    long fileId = obj.getLong("salaryfile.id");
                    Map<Long, String> failMap = progress.getFailMap();
                    Map<String, List<Long>> failIds = progress.getFailIds();
                    List<Long> delFailIds = failIds.get("delFailIds");
                    failMap.put(fileId, errMsg);
                    delFailIds.add(fileId);
                } else {
                    // Only uncalculated persons become deletion candidates; the tax check below
                    // can still take them out.
                    deleteCalPersonIdSet.add(obj.getLong("id"));
                    calPersonIdRelMap.put(obj.getLong("id"),obj.getLong("salaryfilev.id"));
                }
            }

        }
        List<Long> deleteRecordIds = new ArrayList<>(deleteCalPersonIdSet.size());
        List<DynamicObject> deleteFailCalPersons = new ArrayList<>(addFileIdList.size());
        List<DynamicObject> deleteRecordCalPersons = new ArrayList<>(addFileIdList.size());
        // Splits the candidates by their tax records for this task and period: persons whose
        // record was sent go to deleteFailCalPersons, and the ids of unsent records go to
        // deleteRecordIds for deletion.
        checkTaxSendStatus(calTaskId, deleteCalPersonIdSet, taxDateStr, deleteFailCalPersons, deleteRecordIds, deleteRecordCalPersons);
        // A person whose tax information was already sent is kept, reported as failed by
        // salaryfile.id, and removed from the delete set.
        if (!deleteFailCalPersons.isEmpty()) {
            String errMsg1 = ResManager.loadKDString("更新失败，个税人员信息已报送。","RefreshCalPersonTask_0","swc-hscs-business",new Object[0]);
            for (DynamicObject deleteFailCalPerson : deleteFailCalPersons) {
                long fileId = deleteFailCalPerson.getLong("salaryfile.id");
                Map<Long, String> failMap = progress.getFailMap();
                Map<String, List<Long>> failIds = progress.getFailIds();
                List<Long> delFailIds = failIds.get("delFailIds");
                failMap.put(fileId, errMsg1);
                delFailIds.add(fileId);
                deleteCalPersonIdSet.remove(deleteFailCalPerson.getLong("id"));
            }
        }
        // 1.2 删除核算人员差异、两期人员差异；删除重算、补算；删除补项；删除人员覆盖记录。并删除核算人员。
        TXHandle txHandle = TX.requiresNew();
        try {
            // Related rows go first so that nothing still points at the persons being deleted;
            // this includes the unsent tax records collected above.
            deleteCalpersonRelData(calTaskId,deleteCalPersonIdSet, deleteRecordIds);
            QFilter filter = new QFilter("id", "in", deleteCalPersonIdSet);
            // The rows actually deleted are added to the success count, which later batches keep
            // adding to.
            int delSuccess = calPersonHelper.deleteByFilter(new QFilter[]{filter});
            progress.setSuccess(progress.getSuccess() + delSuccess);
            // With no add or update batch there is no later setProgressToCache call to finish the
            // refresh, so this thread closes it: counts, end date, person count, status 2, cache
            // cleanup and lock release.
            if(addSubList.isEmpty() && updateSubList.isEmpty()){
                // Only the tax-sent failures are added here; failures from the status check above
                // exist only in the fail map.
                progress.setFail(progress.getFail() + deleteFailCalPersons.size());
                progress.setEndDate(new Date());
                PayrollTaskHelper.updateCalpayrollTaskPersonCount(calTaskId);
                //没有更新或者添加记录的时候才代表这个更新进行释放
                progress.setStatus(2);
                SWCAppCache.get("cachekey_hsas_calperson_refresh").remove(String.format(Locale.ROOT, "cache_addperson_count_key_%s",calTaskId));
                //如果没有更新记录的话，那么这里直接释放锁
                CalPersonHelper.releaseLock(calTaskId,CalPersonOperationEnum.OP_REFRESH.getOperationKey());
                // 更新核算人员差异
                List<Long> successFileIdList = deleteCalPersonIdSet.stream().map(obj -> calPersonIdRelMap.get(obj)).collect(Collectors.toList());
                // The list is only tested for emptiness: the refresh list is rebuilt only when at
                // least one person was deleted.
                if(!successFileIdList.isEmpty()){
                    RefreshCalPersonService refreshCalPersonService = new RefreshCalPersonService();
                    refreshCalPersonService.getCalRefreshList(calTaskId, new ArrayList<>(0),"updateandadd",true);
                }
                CalTaskExcService calTaskExcService = new CalTaskExcService();
                calTaskExcService.compareCurrentPeriodDiff(calTaskId,RequestContext.get().getTraceId(),CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey());
            }
            // Finish grows by the full size of the delete input, so successes, failures and ids
            // that matched no person all count as finished.
            progress.setFinish(progress.getFinish() + delFileIdList.size());
            // Written back before any batch is submitted, so the batches' read-modify-write in
            // setProgressToCache starts from these counters.
            SWCAppCache.get("cachekey_hsas_calperson_refresh").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);
            // Computed once and shared read-only by all add and update batches.
            Map<Long, String> onHoldBillMap = AddCalPersonHelper.getOnHoldBillMap(calTaskId);
            boolean isPublishSalSlip = PayrollTaskHelper.isPublishPaySlip(task);
            for (List<Long> fileIds : addSubList) {
                // 调用批量新增人员
                SWCThreadPoolFactory.getCalpersonSaveThreadPool().execute(() -> {
                    RequestContext.copyAndSet(ctx);
                    SWCOperationResult operationResult = null;
                    boolean flag = true;
                    // Each batch runs in its own new transaction on a pool thread, so a failing
                    // batch rolls back only its own work.
                    TXHandle addtxHandle = TX.requiresNew();
                    try {
                        CalAddPersonService service = new CalAddPersonService(task, fileIds, onHoldBillMap, isPublishSalSlip);
                        service.setExceptionFilevs(new HashSet<>(exceptionFileBoIds));
                        Map<String, SWCOperationResult> result = service.batchAddCalPerson();
                        operationResult = result.get("addperson");
                        // Failures come from the result's addperson entry, so an empty fail map
                        // and an empty id list are passed.
                        setProgressToCache(calTaskId, result, calTaskId,new HashMap<>(16),new ArrayList<>(10), "addFailIds");
                    } catch (Exception ex) {
                        // On any exception every file id in the batch is marked failed with the
                        // exception message, and the batch counts toward finish through the size
                        // of that map.
                        addtxHandle.markRollback();
                        Map<Long, String> addFailMap = new HashMap<>(fileIds.size());
                        fileIds.forEach(failedFileId -> addFailMap.put(failedFileId, ex.getMessage()));
                        setProgressToCache(calTaskId,new HashMap<>(0),calTaskId,addFailMap,fileIds, "addFailIds");
                        log.error("执行更新核算名单异常", ex);
                        flag = false;
                    } finally {
                        addtxHandle.close();
                        // 处理任务差异数据，删除成功的部分
                        if (flag) {
                            dealCalTaskExcData(calTaskId, fileIds,operationResult.getFailMap(),CalTaskExcTypeEnum.ADD.getCode());
                        }
                    }
                });
            }
            for (List<Long> fileIds : updateSubList) {
                // 3.1 更新已存在于hsas_calperson的核算人员
                SWCThreadPoolFactory.getCalpersonSaveThreadPool().execute(() -> {
                    RequestContext.copyAndSet(ctx);
                    Map<Long,Long> fileRelMap = null;
                    Map<Long, String> updateFailMap = new HashMap<>(fileIds.size());
                    boolean flag = true;
                    TXHandle updatetxHandle = TX.requiresNew();
                    try {
                        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
                        // fileRelMap maps each file boid to the version id given in this batch;
                        // when two versions share a boid, the first one is kept.
                        DynamicObjectCollection files = fileHelper.queryOriginalCollection("id,boid", new QFilter("id", "in", fileIds).toArray());
                        fileRelMap = files.stream().collect(Collectors.toMap(obj -> obj.getLong("boid"),obj -> obj.getLong("id"),(k1,k2) -> k1,HashMap::new));
                        List<Long> updateFileBoIdList = files.stream().map(file -> file.getLong("boid")).collect(Collectors.toList());
                        Set<Long> updatecalpersonIds = new HashSet<>(16);
                        List<Long> failIds = new ArrayList<>(fileIds.size());
                        // Takes boids without an uncalculated person in this task out of the list
                        // and out of fileRelMap, records them as failed, and returns a filter on
                        // the boids that remain.
                        QFilter salaryFileBoFilter = checkCalPersonUncalStatus(calPersonHelper, updateFileBoIdList, fileRelMap, calTaskFilter, updateFailMap, failIds);
                        // Only uncalculated persons of the remaining boids in this task are
                        // selected for update.
                        DynamicObjectCollection updateCalPersons = calPersonHelper.queryOriginalCollection("id", new QFilter[]{statusFilter, salaryFileBoFilter, calTaskFilter});
                        if(!CollectionUtils.isEmpty(updateCalPersons)){
                            updatecalpersonIds.addAll(updateCalPersons.stream().map(deleteCalPerson -> deleteCalPerson.getLong("id")).collect(Collectors.toSet()));
                        }
                        List<Long> updateRecordIds = new ArrayList<>(updatecalpersonIds.size());
                        List<DynamicObject> updateFailCalPersons = new ArrayList<>(fileIds.size());
                        List<DynamicObject> updateRecordCalPersons = new ArrayList<>(fileIds.size());
                        checkTaxSendStatus(calTaskId,updatecalpersonIds, taxDateStr,updateFailCalPersons,updateRecordIds,updateRecordCalPersons);
                        if (!updateFailCalPersons.isEmpty()) {
                            String errMsg1 = ResManager.loadKDString("更新失败，个税人员信息已报送。","RefreshCalPersonTask_0","swc-hscs-business",new Object[0]);
                            for (DynamicObject updateFailCalPerson : updateFailCalPersons) {
                                // Reported by this batch's version id, as the other failures are;
                                // fileRelMap is keyed by boid.
                                Long failFileId = fileRelMap.remove(updateFailCalPerson.getLong("salaryfile.id"));
                                updatecalpersonIds.remove(updateFailCalPerson.getLong("id"));
                                if (failFileId != null) {
                                    updateFailMap.put(failFileId, errMsg1);
                                    failIds.add(failFileId);
                                }
                            }
                        }
                        SWCDataServiceHelper taxRecordHelper = new SWCDataServiceHelper("hsas_taxpersonrecord");
                        // Unsent tax records of the persons being updated are deleted here and
                        // generated again after the update.
                        taxRecordHelper.deleteByFilter(new QFilter("id", "in", updateRecordIds).toArray());
                        // The service receives only the version ids still left in fileRelMap after
                        // both checks.
                        CalAddPersonService service = new CalAddPersonService(task,new ArrayList<>(fileRelMap.values()), onHoldBillMap, isPublishSalSlip);
                        service.setExceptionFilevs(new HashSet<>(exceptionFileBoIds));
                        Map<String, SWCOperationResult> result = service.batchUpdateCalPerson(updatecalpersonIds);
                        // Tax records are regenerated only for persons whose unsent records were
                        // deleted above, reloaded by salary file boid within this task.
                        List<Long> updateFileBoids = updateRecordCalPersons.stream().map(updateRecordCalPerson -> updateRecordCalPerson.getLong("salaryfile.id")).collect(Collectors.toList());
                        QFilter fileBoidFilter = new QFilter("salaryfile", "in", updateFileBoids);
                        DynamicObject[] calpersons = calPersonHelper.load("id,employee.id,employeev.id,employeetaxcnsnapid,employeetaxcnsndet.id,employeetaxcnsndet.taxstatus,taxstatus,taxunit.id,employeetaxcnsndet.taxunit.id,employeetaxcnsndet.adminorg.id,employeetaxcnsndet.assignment.id,employeetaxcnsndet.startdate,employeetaxcnsndet.enddate,calstatus",
                                new QFilter[]{fileBoidFilter,calTaskFilter});
                        GenTaxPersonRecordService recordService = new GenTaxPersonRecordService();
                        recordService.batchGenTaxPersonRecord(Arrays.asList(calpersons),task,0L);
                        // Progress gets the service result together with the failures from both
                        // checks, under the updateFailIds list.
                        setProgressToCache(calTaskId, result, calTaskId,updateFailMap,failIds, "updateFailIds");
                    } catch (Exception ex) {
                        // The whole batch is rolled back and every file id in it is marked failed,
                        // replacing any partial failure lists.
                        updatetxHandle.markRollback();
                        log.error("执行更新核算名单异常", ex);
                        fileIds.forEach(failedFileId -> updateFailMap.put(failedFileId, ex.getMessage()));
                        setProgressToCache(calTaskId,new HashMap<>(0),calTaskId,updateFailMap,fileIds, "updateFailIds");
                        flag = false;
                    } finally {
                        updatetxHandle.close();
                        // Only a batch that did not throw lowers the update counters, and only for
                        // files that are not in updateFailMap.
                        if (flag) {
                            dealCalTaskExcData(calTaskId, fileIds,updateFailMap,CalTaskExcTypeEnum.UPDATE.getCode());
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Errors in the synchronous delete part roll back its transaction and are rethrown as
            // KDBizException; exceptions inside pool tasks are handled in the lambdas and never
            // reach this point.
            log.error("do refresh error :", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * Keeps the file version ids that are not in failMap and lowers the matching difference
     * counter for them. For example, batch [1,2,3] with failMap containing 2 gives delIdList
     * [1,3]. Nothing happens when the input is empty or every id failed.
     */
    private void dealCalTaskExcData(Long calTaskId, List<Long> fileVidList,Map<Long,String> failMap,String type) {
        // 处理任务差异数据，删除成功的部分
        log.info("dealCalTaskExcData start");
        if(SWCListUtils.isEmpty(fileVidList)){
            return;
        }
        List<Long> delIdList = new ArrayList<>(fileVidList.size());
        for (Long vid : fileVidList) {
            if(!failMap.containsKey(vid)){
                delIdList.add(vid);
            }
        }
        if(delIdList.isEmpty()){
            return;
        }
        // One distributed lock per task keeps concurrent batches from decrementing the same
        // counters at once. It waits up to 30 seconds; if the lock is not obtained, the update is
        // skipped and only logged.
        String lockKey = "swc_updatetaskexc_key_" + calTaskId;
        try (DLock lock = DLock.create(lockKey)) {
            log.info("updateCalTaskExcUpdateCount start try lock...");
            if (lock.tryLock(30000L)) {
                log.info(" updateCalTaskExcUpdateCount start");
                updateCalTaskExcUpdateCount(calTaskId, type, delIdList);
                log.info(" updateCalTaskExcUpdateCount end");
            }else {
                log.error("updateCalTaskExcUpdateCount fail");
            }
        }catch (Exception ex){
            // Lock and update errors are logged and not rethrown, so a batch's success does not
            // depend on the counter update.
            log.error("updateCalTaskExcUpdateCount error.",ex);
        }
        // After additions the current period difference is compared again here; deletions trigger
        // the same comparison in execute.
        if(CalTaskExcTypeEnum.ADD.getCode().equals(type)){
            CalTaskExcService calTaskExcService = new CalTaskExcService();
            calTaskExcService.compareCurrentPeriodDiff(calTaskId,RequestContext.get().getTraceId(), CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey());
        }
        log.info("dealCalTaskExcData end");
    }

    /**
     * 当前任务已经更新或添加成功，那么修改任务差异的状态
     * @param calTaskId
     * @param type
     * @param delFileIdList
     */
    private void updateCalTaskExcUpdateCount(Long calTaskId, String type, List<Long> delFileIdList) {
        // Looks up the task's difference header; when the task has none, there is nothing to
        // decrement.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltaskexc");
        QFilter filter = new QFilter("caltask.id","=",calTaskId);
        DynamicObject data = helper.queryOriginalOne("id", new QFilter[]{filter});
        if(data == null){
            return;
        }
        Long excId = data.getLong("id");
        log.info("updateCalTaskExcUpdateCount, excId : {},type : {} ,delFileIdList size : {}",excId,type,delFileIdList.size());
        // The same filter object is narrowed to entries whose salary file id is in the given list.
        filter.and(new QFilter("entryentity.salaryfileid","in",delFileIdList));
        DynamicObjectCollection dataList = helper.queryOriginalCollection("entryentity.salaryfileid", new QFilter[]{filter});
        // The list is replaced by the ids that really have entries, so the counter drops only by
        // matched entries. For example, ids [1,3] with only 3 in the entries lowers the counter by
        // 1 and deletes entry 3.
        delFileIdList = dataList.stream().map(obj -> obj.getLong("entryentity.salaryfileid")).collect(Collectors.toList());
        log.info("updateCalTaskExcUpdateCount, excId : {},type : {} ,needDealFileId size : {}",excId,type,delFileIdList.size());
        if(SWCListUtils.isEmpty(delFileIdList)){
            return;
        }
        String field = null;
        // The type picks the counter column; any type other than ADD or UPDATE uses the delete
        // column.
        if(CalTaskExcTypeEnum.ADD.getCode().equals(type)){
            field = "ftobeadd";
        }else if(CalTaskExcTypeEnum.UPDATE.getCode().equals(type)){
            field = "ftobeupdate";
        }else{
            field = "ftobedel";
        }
        // The counter is lowered inside SQL by the number of matched ids; excId comes from the
        // header row read above.
        String updateSql = "update t_hsas_caltaskexc set " + field + " = " + field + " - " + delFileIdList.size() + " where fid = " + excId;
        String delSqlString = "delete from t_hsas_caltaskexcentry where fid = " + excId + " and fsalaryfileid in (" +
            getParamsByData(delFileIdList) + ")";
        // Both statements share one new transaction; on failure they are rolled back and the error
        // is logged, not thrown.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDbUtil.update(SWCConstants.SWC_ROUETE,updateSql,new Object[0]);
            // The ids bind, in order, to the placeholders built by getParamsByData.
            Object[] param = new Object[delFileIdList.size()];
            delFileIdList.toArray(param);
            SWCDbUtil.execute(SWCConstants.SWC_ROUETE,delSqlString, param);
        }catch (Exception ex){
            log.error("updateCalTaskExcUpdateCount error",ex);
            txHandle.markRollback();
            return;
        }finally {
            txHandle.close();
        }

    }

    /**
     * Builds one placeholder per element separated by commas, for example "?,?,?" for three ids;
     * an empty or null list gives a single space.
     */
    private String getParamsByData(List<Long> paramList) {
        StringBuilder param = new StringBuilder();
        if(SWCListUtils.isEmpty(paramList)){
            return param.append(' ').toString();
        }
        //拼接？占位符
        paramList.forEach(key -> param.append('?').append(','));
        // Drops the trailing comma left by the loop.
        return param.substring(0,param.length() - 1);
    }


    /**
     * 删除核算人员关联的存在的记录
     * @param calTaskId
     * @param deleteCalPersonIdSet
     * @param deleteRecordIds
     */
    private void deleteCalpersonRelData(Long calTaskId,Set<Long> deleteCalPersonIdSet,Collection<Long> deleteRecordIds) {
        // 删除重算、补算
        RetroCalHelper.deleteRetroCalPerson(calTaskId,deleteCalPersonIdSet);
        // 删除核算人员差异、 两期人员差异
        AddCalPersonHelper addCalPersonHelper = new AddCalPersonHelper();
        addCalPersonHelper.delCalPersonAndDelCalPersonMark(calTaskId,deleteCalPersonIdSet);
        // 删除补项
        ProrationGenerateService.deleteProration(deleteCalPersonIdSet);
        // 删除人员覆盖记录
        cleanPersonCoverData(deleteCalPersonIdSet);
        // Tax person records are deleted only by the ids passed in, which are the unsent records
        // found by checkTaxSendStatus.
        SWCDataServiceHelper taxRecordHelper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        taxRecordHelper.deleteByFilter(new QFilter("id", "in", deleteRecordIds).toArray());

    }


    /**
     * Static and synchronized, so batches in this process do their read-modify-write of the cached
     * progress one at a time. taskId builds the cache key and calTaskId is used to release the
     * lock. The method does nothing if the progress entry is gone.
     */
    public static synchronized void setProgressToCache(long taskId, Map<String, SWCOperationResult> result, Long calTaskId,Map<Long,String> failMap,List<Long> failIds,String type) {
        CalPersonAddProgressInfo progress = SWCAppCache.get("cachekey_hsas_calperson_refresh").get(CalPersonHelper.getAddPersonProgresKey(taskId), CalPersonAddProgressInfo.class);
        if (progress != null) {
            SWCOperationResult addpersonResult = result.get("addperson");
            // 异常时没有操作结果，只统计传入的失败记录
            Map<Long, String> resultFailMap = addpersonResult == null ? new HashMap<>(0) : addpersonResult.getFailMap();
            // Finish adds the result total and the count of passed-in failures. For example, with
            // total 1,200, finish 700 and a batch result total of 500, finish becomes 1,200 and
            // remain becomes 0.
            int finishCount = progress.getFinish() + (addpersonResult == null ? 0 : addpersonResult.getTotal()) + failMap.size();
            int successCount = progress.getSuccess() + (addpersonResult == null ? 0 : addpersonResult.getSuccess());
            int remain = progress.getTotal() - finishCount;
            // Both failure sources go into one map keyed by file id, and the fail count is that
            // map's size, so a file that fails twice is counted once.
            progress.getFailMap().putAll(resultFailMap);
            progress.getFailMap().putAll(failMap);
            // The list for this type is created when missing, extended, made distinct and then put
            // back.
            List<Long> addFailIds = progress.getFailIds().getOrDefault(type,new ArrayList<>(10));
            addFailIds.addAll(resultFailMap.keySet());
            addFailIds.addAll(failIds);
            progress.getFailIds().put(type,addFailIds.stream().distinct().collect(Collectors.toList()));
            int failCount = progress.getFailMap().size();
            progress.setFinish(finishCount);
            progress.setSuccess(successCount);
            progress.setFail(failCount);
            progress.setRemain(remain);
            progress.setStatus(1);
            // Only the exact value zero finishes the refresh: person count update, status 2, count
            // key removal and lock release happen in the call that brings remain to zero.
            if (remain == 0) {
                PayrollTaskHelper.updateCalpayrollTaskPersonCount(taskId);
                progress.setStatus(2);
                SWCAppCache.get("cachekey_hsas_calperson_refresh").remove(String.format(Locale.ROOT, "cache_addperson_count_key_%s",taskId));
                // 进行释放锁
                CalPersonHelper.releaseLock(calTaskId,CalPersonOperationEnum.OP_REFRESH.getOperationKey());
            }
            // Written back on every call so the next batch reads the merged counters.
            SWCAppCache.get("cachekey_hsas_calperson_refresh").put(CalPersonHelper.getAddPersonProgresKey(taskId), progress);
        }
    }

    /**
     * 清除人员覆盖记录
     *
     * @param personIdSet
     */
    private void cleanPersonCoverData(Set<Long> personIdSet) {
        // An empty set returns early, so no delete is issued without ids.
        if (CollectionUtils.isEmpty(personIdSet)) {
            return;
        }
        // hsas_calresultcoverdata
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        // The same calperson filter is used for both cover data entities.
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        helper.deleteByFilter(new QFilter[]{filter});
        // hsas_proratecoverdata
        helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        helper.deleteByFilter(new QFilter[] { filter });
    }

    /**
     * Marks boids with no uncalculated person in this task as failed and removes them from the
     * caller's boid list and fileRelMap. It returns a salary file filter on the boids that are
     * left, or the original filter when all of them passed.
     */
    private QFilter checkCalPersonUncalStatus(SWCDataServiceHelper calPersonHelper, List<Long> updateFileBoIdList,
        Map<Long, Long> fileRelMap, QFilter calTaskFilter, Map<Long, String> failMap, List<Long> failIds) {
        QFilter salaryFileBoFilter = new QFilter("salaryfile", "in", updateFileBoIdList);
        DynamicObjectCollection allCalPersons = calPersonHelper.queryOriginalCollection(
            "id,salaryfile.id,calstatus", new QFilter[] { salaryFileBoFilter, calTaskFilter });
        // A boid counts as uncalculated if at least one of its persons in this task has the
        // uncalculated state.
        Set<Long> uncalBoIds = allCalPersons.stream().filter(cp ->
            String.valueOf(CalStateEnum.UNCAL.getCode()).equals(cp.getString("calstatus")))
            .map(cp -> cp.getLong("salaryfile.id")).collect(Collectors.toSet());
        // The failing boids include boids with no person in this task at all. For example, with
        // boids {10,11,12} and only 10 uncalculated, 11 and 12 fail.
        Set<Long> notUncalBoIds = new HashSet<>(updateFileBoIdList);
        notUncalBoIds.removeAll(uncalBoIds);
        if (!notUncalBoIds.isEmpty()) {
            String errMsg = ResManager.loadKDString("更新失败，只可以更新未计算的名单。","RefreshCalPersonTask_1","swc-hscs-business",new Object[0]);
            for (Long notUncalBoId : notUncalBoIds) {
                // Failures are reported by version id; a boid with no entry in fileRelMap is
                // removed without being reported.
                Long fileId = fileRelMap.get(notUncalBoId);
                if (fileId != null) {
                    failMap.put(fileId, errMsg);
                    failIds.add(fileId);
                }
            }
            updateFileBoIdList.removeAll(notUncalBoIds);
            notUncalBoIds.forEach(fileRelMap::remove);
            salaryFileBoFilter = new QFilter("salaryfile", "in", updateFileBoIdList);
        }
        return salaryFileBoFilter;
    }


    /**
     * Groups the given persons by employee and then by tax unit, and matches them against this
     * task's tax person records for the period. For a sent record, all persons with the same
     * employee and tax unit go to the fail list. For an unsent record, the record id goes to the
     * delete list and the persons go to the regeneration list. Other statuses change nothing.
     */
    private static void checkTaxSendStatus(Long taskId, Collection<Long> bathids, String taxDateStr, List<DynamicObject> deleteFailCalPersons, List<Long> deleteRecordIds, List<DynamicObject> updateRecordCalPersons) {
        SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection calpersons = calpersonHelper.queryOriginalCollection("id,employee.id,employeetaxcnsndet.taxunit.id,salaryfile.id,salaryfilev.id",
            new QFilter("id", "in", bathids).toArray());
        Map<Long, Map<Long, List<DynamicObject>>> employeeCalpersonMap = calpersons.stream().collect(Collectors
            .groupingBy(o -> o.getLong("employee.id"), Collectors.groupingBy(o -> o.getLong("employeetaxcnsndet.taxunit.id"))));

        SWCDataServiceHelper taxRecordHelper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        // Records are searched by the grouped employees, this task and the year-month period.
        QFilter recordFilter = new QFilter("employee", "in", employeeCalpersonMap.keySet());
        recordFilter.and("caltask", "=", taskId);
        recordFilter.and("belongperiod", "=", taxDateStr);
        DynamicObjectCollection records = taxRecordHelper.queryOriginalCollection("id,taxunit.id,employee.id,sendstatus",
            recordFilter.toArray());
        for (DynamicObject record : records) {
            String sendstatus = record.getString("sendstatus");
            long employeeId = record.getLong("employee.id");
            long taxunitId = record.getLong("taxunit.id");
            // A record whose employee or tax unit matches none of the given persons is skipped.
            Map<Long, List<DynamicObject>> taxUnitRecordMap = employeeCalpersonMap.get(employeeId);
            if(taxUnitRecordMap == null){
                continue;
            }
            List<DynamicObject> calpersonList = taxUnitRecordMap.get(taxunitId);
            if(SWCListUtils.isEmpty(calpersonList)){
                continue;
            }
            // The persons of one employee and tax unit pair are added again for each matching
            // record, so duplicates can appear in the output lists.
            if (SWCStringUtils.equals(sendstatus, "sended")) {
                deleteFailCalPersons.addAll(calpersonList);
            } else if (SWCStringUtils.equals(sendstatus, "unsend")) {
                deleteRecordIds.add(record.getLong("id"));
                updateRecordCalPersons.addAll(calpersonList);
            }
        }
    }
}
