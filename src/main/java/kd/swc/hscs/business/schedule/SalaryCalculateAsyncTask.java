/*
 * Runs one salary calculation record. It reads flags and the batch id list from an app cache kept
 * per record, writes a "calculating" detail row for every cached person, and then either
 * calculates each batch in this thread or publishes it to a message queue. The cache key is the
 * record id, or the record id plus the trace id for retro calculation. The "calbatch_<id>" entries
 * in that cache are read and removed by getCalParamsMap and buildFailCalDetailList. If preparation
 * or any batch throws, handleCalFail writes failed rows, marks the record and its persons failed
 * in a new transaction, and execute then clears the per-record caches and logs the operation.
 */
package kd.swc.hscs.business.schedule;

import java.util.Arrays;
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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.service.CalService;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.mq.BatchCalPublisher;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.CalOperationVO;

public class SalaryCalculateAsyncTask {

    private static final Log log = LogFactory.getLog(SalaryCalculateAsyncTask.class);

    /**
     * Sequence: read cache flags, check termination, prepare parameters and save calculating rows,
     * check termination again, then dispatch each batch. When isSyncCal is true, batches run
     * through CalService in this thread, responseMap is handed to it, and failures are rethrown as
     * KDBizException. When isSyncCal is false, failures are only logged and recorded, and the
     * method returns normally.
     */
    public void execute(String traceId, Long calTaskId, Long recordId, String calType,
                        boolean resultCheck, boolean isSyncCal, Map<Long, Map<String, Object>> responseMap, boolean isRetroCal) {
        log.info("SalaryCalculateAsyncTask  start, calTaskId = {},recordId = {},calType = {},resultCheck:{}",
                new Object[]{calTaskId, recordId, calType, resultCheck});
        Date startDate = new Date();

        // 获取其它参数
        ISWCAppCache appCache;
        if(isRetroCal){
            // Retro runs get their own cache namespace per trace, for example recordId 1001 and
            // traceId abc give the key SWC_CAL_1001#abc, while a normal run uses SWC_CAL_1001;
            // getCalParamsMap builds the same key.
            String singleRecordId = new StringBuilder(String.valueOf(recordId)).append("#").append(traceId).toString();
            log.info("SalaryCalculateAsyncTask execute singleRecordId:{}", singleRecordId);
            appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", singleRecordId));
        } else{
            appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        }
        // Writes the flag into the shared record cache; each batch's parameter map also carries it
        // directly.
        appCache.put("resultCheck", resultCheck);

        Boolean resetProration = (Boolean)appCache.get("resetProration", Boolean.class);
        Boolean isCalRuleVersionChange = (Boolean)appCache.get("isCalRuleVersionChange", Boolean.class);
        Boolean reloadUsedProration = (Boolean)appCache.get("reloadUsedProration", Boolean.class);

        // Flags missing from the cache default to false, so the boxed values passed to batchCal
        // and CalService are never null.
        if (resetProration == null) {
            resetProration = Boolean.FALSE;
        }
        if (isCalRuleVersionChange == null) {
            isCalRuleVersionChange = Boolean.FALSE;
        }
        if (reloadUsedProration == null) {
            reloadUsedProration = Boolean.FALSE;
        }
        // 处理非Long类型的数据
        Set<Long> removedCoverItemIds = null;
        @SuppressWarnings("unchecked")
        List<Object> rawRemovedList = (List<Object>)appCache.get("removedCoverItemIds", List.class);
        // Cached ids may arrive as types other than Long; each non-null item is converted through
        // its string form, so Integer 7 or "7" both become 7L. Unparsable items are logged and
        // dropped. An absent or empty list leaves removedCoverItemIds null rather than an empty
        // set.
        if (rawRemovedList != null && !rawRemovedList.isEmpty()) {
            removedCoverItemIds = new HashSet<>();
            for (Object item : rawRemovedList) {
                if (item instanceof Long) {
                    removedCoverItemIds.add((Long)item);
                } else if (item != null) {
                    // 尝试将其他类型转换为Long
                    try {
                        removedCoverItemIds.add(Long.valueOf(item.toString()));
                    } catch (NumberFormatException e) {
                        // 记录转换失败的值，但继续处理其他项
                        log.warn("Invalid item ID in removedCoverItemIds: {}", item, e);
                    }
                }
            }
        }
        // Later loops iterate this list without a null check, so the cache must already hold it
        // before execute runs.
        List<String> calBatchIdList = (List<String>)appCache.get("calBatchIdList", List.class);

        // 计算已终止则直接返回
        if(CalUtils.isTerminationCal(recordId)){
            // This first termination check happens before any rows are written, so a terminated
            // record gets no "calculating" detail rows.
            return;
        }

        // 加载系统参数设置
        CalUtils.getSystemParamSetScalValue(recordId);

        // Preparation and the saving of "calculating" rows form one failure unit; any exception
        // here goes to the failure path before a single batch is dispatched.
        try {
            // 计算前的参数处理
            HandleParamsBeforeCalService handleParamsBeforeCalService = new HandleParamsBeforeCalService();
            // Runs before the detail rows are built, so if it throws, every "calbatch_" entry is
            // still in the cache for handleCalFail to read.
            handleParamsBeforeCalService.handleParamsBeforCal(traceId, calTaskId, recordId, calType, isRetroCal);
            // hsas_caldetail's calStatus 正在计算
            DynamicObjectCollection calDetailList = buildCalingCalDetailList(calBatchIdList, calTaskId, recordId, appCache);
            SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
            // Saves one hsas_caldetail row per cached person, with status CALING and no failure
            // fields.
            calDetailHelper.save(calDetailList);
        } catch (Exception e) {
            // Failure path: handleCalFail first, then removal of the per-record caches, then an
            // operation log entry with zero counts. The record's "calbatch_" entries are removed
            // inside handleCalFail.
            log.error("handleParamsBeforCal fail", e);
            // 记录失败状态
            handleCalFail(calBatchIdList, calTaskId, recordId, appCache, e.getMessage(), calType);
            //清除算薪名单缓存
            appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s",recordId));
            //清除人员文件关系缓存
            appCache.remove("calPersonFileRelMap");
            //清除原始状态缓存
            appCache.remove("oldCalStatusMap");
            //清除计算参数缓存
            appCache.remove(String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, calType));
            // 保存计算失败操作日志
            CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType, 0, 0);
            //保存计算操作日志
            CalUtils.addCalOperation(recordId,0l, OperationTypeEnum.EXPAND.getCode(), startDate, operationVO);
            // In sync mode the original exception becomes the cause of a KDBizException with an
            // empty error code and the same message. In async mode the error survives only in the
            // logs and the failed rows.
            if(isSyncCal){
                throw new KDBizException(e,new ErrorCode("",e.getMessage()));
            }

            return;
        }
        // 检查是否需要终止计算
        if(CalUtils.isTerminationCal(recordId)){
            // Second termination check, after the calculating rows are saved; returning here skips
            // dispatch and leaves the caches as they are.
            return;
        }

        // 分批处理算薪
        try {
            // Batches run in the cached order. An exception from any batch stops the loop, so
            // later batches are neither calculated nor published.
            for (String batchId : calBatchIdList) {
                batchCal(traceId, calTaskId,recordId,batchId,resultCheck, responseMap, isSyncCal, isRetroCal, resetProration ,isCalRuleVersionChange,reloadUsedProration, removedCoverItemIds);
            }
        } catch(Exception exception) {
            log.error(exception);
            // 记录失败状态
            handleCalFail(calBatchIdList, calTaskId, recordId, appCache, exception.getMessage(), calType);
            //清除算薪名单缓存
            appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s",recordId));
            //清除人员文件关系缓存
            appCache.remove("calPersonFileRelMap");
            //清除原始状态缓存
            appCache.remove("oldCalStatusMap");
            //清除计算参数缓存
            appCache.remove(String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, calType));
            // 保存计算失败操作日志
            CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType, 0, 0);
            //保存计算操作日志
            CalUtils.addCalOperation(recordId,0l, OperationTypeEnum.EXPAND.getCode(), startDate, operationVO);
            if(isSyncCal) {
                throw new KDBizException(exception,new ErrorCode("",exception.getMessage()));
            }

            return;
        }

        // 保存普通计算的流程结束的操作日志
        CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType, 0, 0);
        //保存计算操作日志
        CalUtils.addCalOperation(recordId,0l, OperationTypeEnum.EXPAND.getCode(), startDate, operationVO);

        // 追溯计算时保留缓存
        if (!isRetroCal) {
            // Runs only after every batch has been dispatched. Each published message already
            // carries its own person id list taken from the batch entry. Retro runs keep these
            // entries under their trace-specific key.
            appCache.remove("calBatchIdList");
            appCache.remove("calPersonFileRelMap");
            appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId));
        }
        log.info("SalaryCalculateAsyncTask end, calTaskId = {},recordId = {},calType = {}",
                new Object[] {calTaskId, recordId, calType});
    }

    /**
     * Builds the batch parameter map through getCalParamsMap, which also removes the batch's cache
     * entry. It then either calls CalService directly or publishes the same map for asynchronous
     * processing.
     */
    private void batchCal(String traceId, Long calTaskId, Long recordId, String batchId,
                          boolean resultCheck,Map<Long, Map<String, Object>> responseMap, boolean isSyncCal, boolean isRetroCal,
                          Boolean resetProration, Boolean isCalRuleVersionChange, Boolean reloadUsedProration, Set<Long> removedCoverItemIds){

        // 组装参数
        Map<String, Object> params = getCalParamsMap(traceId, String.valueOf(calTaskId), String.valueOf(recordId), batchId, resultCheck, isRetroCal, resetProration, isCalRuleVersionChange, reloadUsedProration, removedCoverItemIds);

        // 同步计算
        if(isSyncCal){
            // 开启同步计算则直接调用计算方法
            CalService calService = new CalService(String.valueOf(calTaskId), String.valueOf(recordId), batchId, isSyncCal, responseMap);
            // The proration, rule-version and cover-item settings are set on the service before
            // cal runs; on the async path the same values travel inside the params map instead.
            calService.setResetProration(resetProration);
            calService.setIsCalRuleVersionChange(isCalRuleVersionChange);
            calService.setReloadUsedProration(reloadUsedProration);
            calService.setRemovedCoverItemIds(removedCoverItemIds);
            // The person ids and calType come from the batch cache entry that getCalParamsMap read
            // and then removed.
            calService.cal((List) params.get("calPersonIdList"), (String) params.get("calType"), false, true, isRetroCal);
        } else {
            // 开启异步计算则发送到队列
            BatchCalPublisher.publishBatchCalMsg(params);
        }
    }

    /**
     * Marks a whole record as failed. It loads every person in the cached person list, builds
     * failed detail rows (which also changes each loaded person's calstatus), and sets the
     * record's status, end time, success count 0 and a fail count equal to the number of persons.
     * All writes then happen in one new transaction; an exception there is logged and rolled back,
     * not rethrown.
     */
    public void handleCalFail(List<String> calBatchIdList, Long calTaskId, Long recordId,
                             ISWCAppCache appCache, String msg, String calType) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        List<Long> canCalPersonIdList = (List<Long>) appCache.get(
                String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId), List.class);
        QFilter qFilter = new QFilter("id", "in", canCalPersonIdList);

        DynamicObject[] calPersons = calPersonHelper
                .query("id,calstatus", new QFilter[] {qFilter});
        // The keys are unique because each row was queried by its own id.
        Map<Long, DynamicObject> calPersonMap = Arrays.asList(calPersons).stream()
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        // Built before the transaction starts. Besides returning the rows, it changes calstatus on
        // the objects in calPersonMap, so the later person update writes those changed statuses.
        DynamicObjectCollection calDetailList =
                buildFailCalDetailList(calBatchIdList, calTaskId, recordId, appCache, msg, calPersonMap);
        SWCDataServiceHelper calRecordHelper =
                new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject calRecord =
                calRecordHelper.queryOne("id,calstatus,endtime,sucesscount,failcount,modifytime", recordId);
        calRecord.set("calstatus", "2");
        calRecord.set("endtime", new Date());
        calRecord.set("modifytime", new Date());
        calRecord.set("sucesscount", 0);
        // Every cached person counts as failed; for example, 50 persons give sucesscount 0 and
        // failcount 50.
        calRecord.set("failcount", canCalPersonIdList.size());

        // requiresNew runs these writes in their own transaction. On any exception, markRollback
        // undoes all of them together: record, calculation request, transfer task, persons,
        // details, progress and payroll task release.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 计算管理
            calRecordHelper.updateOne(calRecord);
            // 算薪计算申请
            CalRequestHelper.updateCalRequest(recordId, CalRequestStatusEnum.FINISHED.getCode());
            // 添加转换任务
            TransCaltableCommonHelper.addTransTask(calTaskId, "cal");
            // 记录人员状态表
            calPersonHelper.update(calPersonMap.values().toArray(new DynamicObject[calPersonMap.size()]));
            SWCDataServiceHelper calDetailHelper =
                new SWCDataServiceHelper("hsas_caldetail");
            calDetailHelper.save(calDetailList);
            // 更新进度
            updateProgress(recordId, canCalPersonIdList.size());
            //清理PayrollTask
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CAL.getOperationKey());
            // Runs after the payroll task for the OP_CAL operation has been released.
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        } catch (Exception e) {
            log.error(e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * Writes the same counts (0, failCount, 0) under three progress keys in a cache kept per
     * record. For recordId 1001, the cache is CACHE_SWC_CAL_PROGRESS_KEY_1001 and the keys are
     * pretax_cal_progress_1001, tax_cal_progress_1001 and calrecord_progress_1001.
     */
    private void updateProgress(Long recordId, int failCount) {
        ISWCAppCache calProgressAppCache = SWCAppCache
            .get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));
        FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0,
            String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId));
        FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0,
            String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
        FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0,
            String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
    }


    /**
     * Creates one failed detail row (failure type ANALYSIS_FAIL) per person in every cached batch
     * and moves each person's calstatus to the matching error stage. Batches whose "calbatch_"
     * entry is already gone are skipped, and every person in a batch must be present in calPersonMap. A
     * batch's entry is removed after its rows are built; batches with no person list are skipped
     * and keep their entry.
     */
    private DynamicObjectCollection buildFailCalDetailList(List<String> calBatchIdList, Long calTaskId, Long recordId, ISWCAppCache appCache, String msg, Map<Long, DynamicObject> calPersonMap) {
        // 从缓存获取人员文件关系
        Map<String,Long> calPersonFileRelMap = (Map)appCache.get(
                "calPersonFileRelMap", Map.class);
        DynamicObjectCollection calDetailList = new DynamicObjectCollection();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        Map<String, Object> calBatchMap = null;
        DynamicObject calDetail = null;
        List<Long> calPersonIdList = null;
        // One user id and one timestamp are shared by all rows of this failure pass.
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (String calBatchId : calBatchIdList) {
            calBatchMap = (Map<String, Object>) appCache
                    .get(String.format(Locale.ROOT, "calbatch_%s", calBatchId), Map.class);
            if (calBatchMap == null) {
                continue;
            }
            Object personIdList = calBatchMap.get("calPersonIdList");
            if (personIdList == null) {
                // 此算薪批次没有人员信息
                continue;
            }
            calPersonIdList = (List<Long>) personIdList;
            for (Long calPersonId : calPersonIdList) {
                calDetail = (DynamicObject)type.createInstance();
                calDetail.set("calpersonid", calPersonId);
                calDetail.set("salaryfile", calPersonFileRelMap.get(String.valueOf(calPersonId)));
                calDetail.set("record", recordId);
                calDetail.set("batch", calBatchId);
                calDetail.set("caltask", calTaskId);
                calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
                calDetail.set("failtype", FailureTypeEnum.ANALYSIS_FAIL.getCode());

                // The message is capped at 900 characters: a 1200-character message keeps its
                // first 900, and a null message stays null.
                if (msg!= null && msg.length() > 900) {
                    calDetail.set("failmsg", msg.substring(0, 900));
                } else {
                    calDetail.set("failmsg", msg);
                }

                calDetail.set("creator", userId);
                calDetail.set("createtime", date);
                calDetail.set("modifier", userId);
                calDetail.set("modifytime", date);
                calDetailList.add(calDetail);

                // Changes the person object held in calPersonMap; handleCalFail persists it later.
                DynamicObject calPerson = calPersonMap.get(calPersonId);
                String calStatus = getCalStatusWhenFail(calPerson.getString("calstatus"));
                calPerson.set("calstatus", calStatus);
            }
            appCache.remove(String.format(Locale.ROOT, "calbatch_%s", calBatchId));
        }
        return calDetailList;
    }

    /**
     * Maps a stage that was in progress to the error for that stage: CALING becomes PRECAL_ERROR,
     * PRECAL_CALED becomes PUSHTAX_ERROR, and TAX_CALED becomes AFTERCAL_ERROR. Any other status
     * is returned unchanged.
     */
    private String getCalStatusWhenFail(String calStatus) {
        String state;
        if (SWCStringUtils.equals(calStatus, CalStateEnum.CALING.getCode())) {
            state = CalStateEnum.PRECAL_ERROR.getCode();
        } else if (SWCStringUtils.equals(calStatus, CalStateEnum.PRECAL_CALED.getCode())) {
            state = CalStateEnum.PUSHTAX_ERROR.getCode();
        } else if (SWCStringUtils.equals(calStatus, CalStateEnum.TAX_CALED.getCode())) {
            state = CalStateEnum.AFTERCAL_ERROR.getCode();
        } else {
            state = calStatus;
        }
        return state;
    }

    /**
     * Same row layout as buildFailCalDetailList, but with status CALING and no failure type or
     * message. It neither removes the batch cache entries, which batchCal still needs, nor changes
     * person records.
     */
    private DynamicObjectCollection buildCalingCalDetailList(List<String> calBatchIdList, Long calTaskId, Long recordId,
                                                           ISWCAppCache appCache) {
        // 从缓存获取人员文件关系
        Map<String,Long> calPersonFileRelMap = (Map)appCache.get(
                "calPersonFileRelMap", Map.class);
        DynamicObjectCollection calDetailList = new DynamicObjectCollection();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        Map<String, Object> calBatchMap = null;
        DynamicObject calDetail = null;
        List<Long> calPersonIdList = null;
        long userId = RequestContext.get().getCurrUserId();

        // 获取当前时间
        Date date = new Date();
        for (String calBatchId : calBatchIdList) {
            calBatchMap = (Map<String, Object>) appCache
                .get(String.format(Locale.ROOT, "calbatch_%s", calBatchId),
                    Map.class);
            // A batch with no person list produces no rows.
            calPersonIdList = (List<Long>)calBatchMap.get("calPersonIdList");
            if (calPersonIdList == null) {
                // 此算薪批次没有人员信息
                continue;
            }
            for (Long calPersonId : calPersonIdList) {
                calDetail = (DynamicObject)type.createInstance();
                calDetail.set("calpersonid", calPersonId);
                // The relation map is keyed by the person id as a string; a person with no entry
                // gets a null salary file.
                calDetail.set("salaryfile", calPersonFileRelMap.get(String.valueOf(calPersonId)));
                calDetail.set("record", recordId);
                calDetail.set("batch", calBatchId);
                calDetail.set("caltask", calTaskId);
                calDetail.set("calstatus", CalStatusEnum.CALING.getCode());
                calDetail.set("creator", userId);
                calDetail.set("createtime", date);
                calDetail.set("modifier", userId);
                calDetail.set("modifytime", date);
                calDetailList.add(calDetail);
            }
        }
        return calDetailList;
    }


    // 从cache中获取计算参数并存入Map返回
    private Map<String, Object> getCalParamsMap(String traceId, String calTaskId, String recordId, String calBatchId, boolean resultCheck, boolean isRetroCal, Boolean resetProration, Boolean isCalRuleVersionChange, Boolean reloadUsedProration, Set<Long> removedCoverItemIds){
        // Uses the same cache key rule as execute, so for retro runs both read the cache namespace
        // for that trace.
        ISWCAppCache appCache;
        // 获取到需要处理的参数
        if(isRetroCal){
            String singleRecordId = new StringBuilder(recordId).append("#").append(traceId).toString();
            log.info("getCalParamsMap singleRecordId:{}", singleRecordId);
            appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", singleRecordId));
        } else{
            appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        }
        String cacheBatchKey = String.format(Locale.ROOT, "calbatch_%s", calBatchId);
        log.info("getCalParamsMap cacheBatchKey:{}", cacheBatchKey);
        // The batch entry must exist; its calType and calPersonIdList are copied into the
        // parameter map.
        Map<String, Object> calBatchMap = (Map<String, Object>) appCache.get(cacheBatchKey, Map.class);

        // calTaskId，recordId，BatchId 放入map
        Map<String, Object> params = new HashMap<String, Object>(10);
        params.put("calTaskId", calTaskId);
        params.put("calRecordId", recordId);
        params.put("calBatchId", calBatchId);

        // calType calPersonIdList放入map
        params.put("calType", calBatchMap.get("calType"));
        params.put("calPersonIdList", calBatchMap.get("calPersonIdList"));
        params.put("resultcheck", resultCheck);
        params.put("resetProration", resetProration);
        params.put("reloadUsedProration", reloadUsedProration);
        // Records the build time of the parameter map; it is set on both the sync and async paths.
        params.put("mqSendTime", System.currentTimeMillis());
        params.put("isCalRuleVersionChange", isCalRuleVersionChange);
        params.put("removedCoverItemIds", removedCoverItemIds);
        //清除批次信息
        appCache.remove(cacheBatchKey);
        return params;
    }
}
