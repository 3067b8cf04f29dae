/*
 * Runs one salary-calculation batch for a list of calculation persons, in this order: retro
 * calculation, or for after-tax runs loading earlier retro differences; proration handling; data
 * fetch; trimming stored segment results against the new segments; and calculating every salary
 * item per person through SalaryCalServiceHelper. It then either saves the BatchCalResultParamVO
 * directly or serializes it into the app cache and sends a save message. The instance fields hold
 * the batch state, and calPersonIdList can shrink when retro fails for some persons, so every
 * later step works on the shrunk list. Each stage that fails writes failure records through
 * handleException and logs an operation. Formula parsers are cloned once per thread and batch into
 * threadClassMap.
 */
package kd.swc.hscs.business.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.swc.hsbp.business.cal.helper.RetroCalHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.fetchdata.FormulaFecthData;
import kd.swc.hscs.business.cal.helper.CalValidSalaryItemHelper;
import kd.swc.hscs.business.cal.helper.HandleCalProrationHelper;
import kd.swc.hscs.business.cal.helper.SalaryCalServiceHelper;
import kd.swc.hscs.business.cal.result.FormulaCalRecord;
import kd.swc.hscs.business.cal.rollback.helper.RollBackCalFilterService;
import kd.swc.hscs.business.cal.utils.CalReportUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.thread.CalculateThreadTask;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalOperationVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.CalResultVO;
import kd.swc.hscs.common.vo.CalTipMessage;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.acc.AccInfo;

public class CalculationService {

    private static final Log LOGGER = LogFactory.getLog(CalculateThreadTask.class);

    /**
     * 员工ID列表
     */
    private List<Long> calPersonIdList;
    /**
     * 解析策略类
     */
    private FormulaParse formulaParse;

    /**
     * 解析转结果
     */
    private FormulaParse convertFormulaCal;
    /**
     * 公式实现类
     */
    private volatile Map<String, FormulaParse> threadClassMap;
    /**
     * 算薪参数
     */
    private CalParamVO calParamVO;

    /**
     * 是否同步计算，默认为否
     */
    private boolean isSyncCal = false;

    /**
     *  累计公式百分比取数
     */
    private FormulaParse accPercentCal;

    /**
     * 计算结果
     */
    private Map<Long, Map<String, Object>> responseMap;

    /**
     * Older constructor that always runs asynchronously and starts a fresh empty responseMap.
     * accPercentCal stays null, so getCalClass returns null for the accumulated-percentage parser.
     */
    @Deprecated
    public CalculationService(List<Long> calPersonIdList,
                              FormulaParse formulaParse,
                              Map<String, FormulaParse> threadClassMap,
                              CalParamVO calParamVO,
                              FormulaParse convertFormulaCal) {
        this.calPersonIdList = calPersonIdList;
        this.formulaParse = formulaParse;
        this.threadClassMap = threadClassMap;
        this.calParamVO = calParamVO;
        this.convertFormulaCal = convertFormulaCal;
        this.isSyncCal = false;
        this.responseMap = new HashMap<>();
    }
    /**
     * Older constructor that gives each instance its own empty threadClassMap, so parser clones
     * are never shared with other instances. accPercentCal stays null here too.
     */
    @Deprecated
    public CalculationService(List<Long> calPersonIdList, FormulaParse formulaParse,
                              CalParamVO calParamVO, FormulaParse convertFormulaCal, boolean isSyncCal,
                              Map<Long, Map<String, Object>> responseMap) {
        this.calPersonIdList = calPersonIdList;
        this.formulaParse = formulaParse;
        this.threadClassMap = new HashMap<>();
        this.calParamVO = calParamVO;
        this.convertFormulaCal = convertFormulaCal;
        this.isSyncCal = isSyncCal;
        this.responseMap = responseMap;
    }

    /**
     * Full constructor. threadClassMap may be shared by several instances, and the clones in it
     * are keyed by thread name and batch id. responseMap is handed to FormulaCalRecord only on the
     * sync or after-tax save path.
     */
    public CalculationService(List<Long> calPersonIdList, FormulaParse formulaParse,
                              CalParamVO calParamVO, FormulaParse convertFormulaCal, boolean isSyncCal,
                              Map<Long, Map<String, Object>> responseMap,
                              FormulaParse accPercentCal, Map<String, FormulaParse> threadClassMap) {
        this.calPersonIdList = calPersonIdList;
        this.formulaParse = formulaParse;
        this.threadClassMap = threadClassMap;
        this.calParamVO = calParamVO;
        this.convertFormulaCal = convertFormulaCal;
        this.isSyncCal = isSyncCal;
        this.responseMap = responseMap;
        this.accPercentCal = accPercentCal;
    }

    /**
     * The trace id from the current request context labels the log lines and is passed to the
     * helper objects built during calculate.
     */
    private String getTraceId(){
        return RequestContext.get().getTraceId();
    }

    /**
     * 计算的对外服务方法
     */
    public void calculate() {
        // The stages run strictly in order, and every early exit after the retro step records an
        // operation so progress counters stay consistent. The two termination checks are the only
        // exits that record nothing.
        LOGGER.info("calculate—begin,calRecordId = {},calBatchId = {},calType = {}", calParamVO.getRecordId(),
                calParamVO.getCalBatchId(), calParamVO.getCalType());
        Date startDate = new Date();
        // The record id is stored as a string on CalParamVO and parsed here. Long.valueOf throws
        // NumberFormatException if it is not numeric.
        Long recordId = Long.valueOf(calParamVO.getRecordId());
        // 计算任务已终止，直接结束计算
        if (CalUtils.isTerminationCal(recordId)) {
            // A terminated task ends before any result or operation is recorded.
            return;
        }
        BatchCalResultParamVO batchResultVO = new BatchCalResultParamVO();
        // The copy is taken before retro can remove failed persons from calPersonIdList, so totals
        // and saves still cover the whole batch. For example, with 10 persons of whom 3 fail
        // retro, calPersonIdList drops to 7 while totalPersonIdList stays at 10.
        List<Long> totalPersonIdList = new ArrayList<>(calPersonIdList.size());
        totalPersonIdList.addAll(calPersonIdList);
        // 回溯结果缓存池
        Map<Long, Map<String, BigDecimal>> personItemRetroResult = new HashMap<>(16);
        //存储回溯结果实体，后台持久化
        List<Map<String, Object>> retroResultList = new ArrayList<>(10);
        // 存储 每个人的多条回溯记录
        Map<Long, List<Map<String, Object>>> personItemEntryMap = new HashMap<>(16);
        try {
            // The three collections are filled by the retro step and reused later: the item
            // differences feed the calculation helper, and the result entities and per-person
            // entries are attached to batchResultVO for saving.
            boolean retroSuccess = executeRetroCal(batchResultVO, personItemRetroResult, retroResultList,
                    personItemEntryMap);
            if (!retroSuccess) {
                LOGGER.info("回溯计算失败，终止当前批次计算");
                String errMsg = ResManager.loadKDString("回溯计算失败，请联系管理员。", "CalService_0",
                        "swc-hscs-business");
                // handleException builds failure records for the current calPersonIdList and saves
                // or queues them right away.
                handleException(batchResultVO, errMsg, FailureTypeEnum.RETROCAL_FAIL.getCode());
                // The operation counts zero successes and counts every original person as failed.
                addCalOperation(calParamVO.getCalType(), startDate, 0, totalPersonIdList.size());
                return;
            }
        } catch (Exception ex) {
            // Any exception from the retro step fails the whole batch, and the retro records this
            // batch refers to are rolled back.
            LOGGER.error(ex);
            LOGGER.error("executeRetroCal error,errorMsg = {}", ex.getMessage());
            String msg = ex.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("回溯计算失败，请联系管理员。", "CalService_0",
                        "swc-hscs-business");
            }
            // The operation counts zero successes and all original persons as failed, just like
            // the false-result branch above.
            addCalOperation(calParamVO.getCalType(), startDate, 0, totalPersonIdList.size());
            handleException(batchResultVO, msg, FailureTypeEnum.RETROCAL_FAIL.getCode());
            // 回滚此批次引用到的回溯记录
            rollBackRetroTask();
            return;
        }
        //2.生成算薪参数
        String traceId = getTraceId();
        // 分段处理
        HandleCalProrationHelper calProrationHelper = new HandleCalProrationHelper(calParamVO, calPersonIdList);
        // Proration has to run before the data fetch, because its range query maps are passed to
        // FormulaFecthData inside getCalItemDataMap.
        try {
            //处理分段
            calProrationHelper.dealProration();
        } catch (Exception ex) {
            // A proration failure is reported as a fetch-data failure type. The retro results
            // produced earlier are then rolled back.
            LOGGER.error(ex);
            LOGGER.error("dealProration error,calBatchId = {},traceId = {},errorMsg = {}",
                    calParamVO.getCalBatchId(), traceId, ex.getMessage());
            //异常情况下记录日志和状态并且发送完成消息
            String msg = ex.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("分段处理失败：未知异常，请联系管理员。",
                        "CalculationService_1", "swc-hscs-business");
            }
            // The operation counts zero successes and all original persons as failed, matching the
            // other early exits.
            addCalOperation(calParamVO.getCalType(), startDate, 0, totalPersonIdList.size());
            handleException(batchResultVO, msg, FailureTypeEnum.FETCHDATA_FAIL.getCode());
            // 回滚此批次引用到的回溯记录
            rollBackRetroTask();
            return;
        }
        // A null result means the fetch threw and handleException has already stored the failure
        // records, so only the operation is logged here.
        Map<String, Object> calItemQueryDataMap = getCalItemDataMap(calProrationHelper, batchResultVO, traceId);
        if (calItemQueryDataMap == null) {
            LOGGER.info("calItemQueryDataMap is null,traceId={}", traceId);
            addCalOperation(calParamVO.getCalType(), startDate, 0, totalPersonIdList.size());
            return;
        }
        // 计算任务已终止，直接结束计算
        if (CalUtils.isTerminationCal(recordId)) {
            // This second check catches a termination requested while the data was being fetched.
            return;
        }
        // compareProration may replace the "slItemSectionResultMap" entry, so it must run before
        // setCalServiceHelperProp reads that entry.
        compareProration(calProrationHelper.getSlItemProrationIndexMap(), calItemQueryDataMap, batchResultVO);
        CalParamCacheInfo calParamCacheInfo = calParamVO.getCalParamMap();
        // 存储itemCount字段，用来显示总进度
        batchResultVO.setItemCount(calParamCacheInfo.getItemCount());
        // Only after-tax runs carry these id sets, which are used later to update the retro state
        // of the fetched business data.
        if ("afterTaxCal".equals(calParamVO.getCalType())) {
            // 回溯取数后，保存需要更新回溯状态的ID
            batchResultVO.setRecurBizDataIdSet((Set<Long>) calItemQueryDataMap.get("recurBizDataIdSet"));
            batchResultVO.setNonRecurBizDataIdSet((Set<Long>) calItemQueryDataMap.get("nonRecurBizDataIdSet"));
            batchResultVO.setAttBizDataSummaryIdSet((Set<Long>) calItemQueryDataMap.get("attBizDataSummaryIdSet"));
            batchResultVO.setAttBizDataDetailIdSet((Set<Long>) calItemQueryDataMap.get("attBizDataDetailIdSet"));
        }
        // The string keys below must match the keys FormulaFecthData puts into its result map. A
        // missing key gives null, and the unchecked casts are not verified until use.
        batchResultVO.setInsuranceCalpersonMap((Map<Long, Map>) calItemQueryDataMap.get("insurancedataCalpersonMap"));
        List<CalRecordVO> fetchAttBizDataFailList = (List<CalRecordVO>) calItemQueryDataMap.get("fetchAttBizDataFailList");
        List<CalRecordVO> existRecordList = batchResultVO.getCalRecordList();
        // Persons whose attendance data could not be fetched are appended to any records already
        // present, such as retro failures.
        if (!SWCListUtils.isEmpty(fetchAttBizDataFailList)) {
            existRecordList.addAll(fetchAttBizDataFailList);
        }
        batchResultVO.setCalRecordList(existRecordList);
        // 回溯结果实体，后台持久化
        batchResultVO.setRetroResultList(retroResultList);
        batchResultVO.setPersonItemEntryMap(personItemEntryMap);
        // 设置计算人本计算批次下的减免税额
        batchResultVO.setPersonTaxDeductMap((Map<Long, BigDecimal>) calItemQueryDataMap.get("calpersonTaxDeductMap"));
        // In reset-proration mode compareProration may already have set a tip list. Otherwise a
        // new list is started, and per-person tips are added to it during the loop.
        List<CalTipMessage> calTipMessageList = batchResultVO.getCalTipMessageList();
        if (calTipMessageList == null) {
            calTipMessageList = new ArrayList<>(10);
        }
        Map<Long, List<CalTipMessage>> calTipMessageMap = calParamVO.getCalTipMessageMap();
        //需要保存的acc列表
        List<AccInfo> accInfoList = new ArrayList<>(10);
        // Accumulator entries from the cached parameters and the pre-tax accumulator map are
        // merged into one list, which the result carries for saving.
        if (!SWCListUtils.isEmpty(calParamCacheInfo.getAccInfoList())) {
            accInfoList.addAll(calParamCacheInfo.getAccInfoList());
        }
        if (calParamCacheInfo.getPreTaxAccMap() != null && calParamCacheInfo.getPreTaxAccMap().size() > 0) {
            accInfoList.addAll(calParamCacheInfo.getPreTaxAccMap().values());
        }
        // Only persons that the fetch reports as successful are calculated, so this list may be
        // smaller than calPersonIdList.
        List<Long> successCalPersonList = (List<Long>) calItemQueryDataMap.get("successCalPersonList");
        batchResultVO.setAccInfoList(accInfoList);

        try {
            // Each parser is cloned for this thread and batch, so parsers are not shared across
            // concurrent threads. A null prototype yields null.
            FormulaParse formulaCalImpl = getCalClass("salaryItemCal_%s_%s", formulaParse);
            FormulaParse convertFormulaCalImpl = getCalClass("convertCal_%s_%s", convertFormulaCal);
            FormulaParse accPercentFormulaCalImpl = getCalClass("accPercentCal_%s_%s", accPercentCal);
            Map<Long, Map<String, Object>> sumResultCoverMap =
                    (Map<Long, Map<String, Object>>) calItemQueryDataMap.get("resultCoverMap");
            // 创建计算辅助对象
            SalaryCalServiceHelper calServiceHelper = new SalaryCalServiceHelper(calParamVO,
                    traceId, successCalPersonList, false, sumResultCoverMap);
            // 设置数据
            setCalServiceHelperProp(personItemRetroResult, calServiceHelper, calItemQueryDataMap,
                    calProrationHelper);

            // calType is passed to the valid-item helper and to every per-person salaryItemCal
            // call.
            String calType = calParamVO.getCalType();
            // Builds a map from each person to the unique codes of the salary items that apply to
            // them. salaryItemCal uses it to limit which items are calculated.
            CalValidSalaryItemHelper calValidSalaryItemHelper = new CalValidSalaryItemHelper(successCalPersonList, calParamVO.getCalTaskId(), calType, traceId);
            HashMap<Long, HashSet<String>> calPersonSLItemRelMap = calValidSalaryItemHelper.getCalPersonAndRelationSIUniqueCodeMap();
            List<CalTipMessage> tempList = null;

            // Persons are calculated one at a time on the same helper, and results go into
            // batchResultVO. Tip messages collected for a person in calParamVO are appended after
            // that person is done.
            for (Long calPersonId : successCalPersonList) {
                // 开始逐个计算薪酬项目
                calServiceHelper.salaryItemCal(formulaCalImpl, calPersonId, calPersonSLItemRelMap, calType, convertFormulaCalImpl, batchResultVO, accPercentFormulaCalImpl);
                tempList = calTipMessageMap.get(calPersonId);
                if (!SWCListUtils.isEmpty(tempList)) {
                    calTipMessageList.addAll(tempList);
                }
            }


        } catch (Exception ex) {
            // On any calculation error, every person in calPersonIdList gets a CAL_FAIL record,
            // and existing records are appended after them. There is no return, so execution still
            // reaches the save step.
            LOGGER.error("call error,traceId = {}", traceId);
            LOGGER.error("call error", ex);
            String msg = ex.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("计算失败：未知异常，请联系管理员。", "CalculationService_4",
                        "swc-hscs-business");
            }
            // 报错时赋值
            String errorElement = CalReportUtils.getErrorElement(FailureTypeEnum.CAL_FAIL.getCode(), null);
            List<CalRecordVO> calRecordList = CalUtils.getCalRecordList(calPersonIdList, msg, FailureTypeEnum.CAL_FAIL.getCode(), errorElement);
            List<CalRecordVO> calRecords = batchResultVO.getCalRecordList();
            if (!SWCListUtils.isEmpty(calRecords)) {
                calRecordList.addAll(calRecords);
            }
            batchResultVO.setCalRecordList(calRecordList);
            // 回滚此批次引用到的回溯记录
            rollBackRetroTask();
        }
        // The tip list is attached after the loop, so tips gathered before an exception are kept
        // too.
        batchResultVO.setCalTipMessageList(calTipMessageList);
        // Sync runs and after-tax runs save in this thread. All other runs go through the cache
        // and a save message.
        if (isSyncCal || "afterTaxCal".equals(calParamVO.getCalType())) {
            // 同步计算或税后计算，直接保存结果
            FormulaCalRecord formulaCalRecord = new FormulaCalRecord(Long.valueOf(calParamVO.getCalTaskId()), recordId, Long.valueOf(calParamVO.getCalBatchId()), isSyncCal, responseMap);
            // 这里需要注意，算薪过程中报错也需要往下走，走保存。
            // 设置重算税款标识
            formulaCalRecord.setRegenTaxWihtHold(calParamCacheInfo.isRegenTaxWihtHold());
            // The save uses totalPersonIdList, so persons removed after retro failure are still
            // covered by the save.
            formulaCalRecord.saveCalResultDataForSync(calParamVO.getCalType(), calParamVO.getResultCheck(), totalPersonIdList, calParamVO.isRetroCal(), batchResultVO);
        } else {
            // 异步计算，将结果数据缓存，发送保存结果mq
            String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
            ISWCAppCache resultCache = SWCAppCache.get(resultKey);
            try {
                String resultJsonString = SerializationUtils.toJsonString(batchResultVO);
                LOGGER.info("cache result start,calBatchId = {},startTime={}", calParamVO.getCalBatchId(), System.currentTimeMillis());
                if (SWCStringUtils.isNotEmpty(resultJsonString)) {
                    // Only the byte size of the serialized result is logged, not its content.
                    LOGGER.info("resultJsonString size is {}", resultJsonString.getBytes().length);
                }
                resultCache.put("result_cache_key", resultJsonString);
                LOGGER.info("cache result end,calBatchId = {},endTime = {}", calParamVO.getCalBatchId(), System.currentTimeMillis());
            } catch (Exception ex) {
                // A cache failure is only logged, and the save message below is still sent with
                // the key.
                LOGGER.error("cal cache result error", ex);
            }
            CalUtils.sendSaveMessage(calParamVO, resultKey, totalPersonIdList);
        }
        // 统计成功数量和失败数量，失败数量根据计算状态获取，成功数量等于总数量减去失败数量
        List<CalRecordVO> failList = batchResultVO.getCalRecordList().stream().filter(obj -> "2".equals(obj.getCalStatus())).collect(Collectors.toList());
        int failCount = failList.size();
        int succCount = totalPersonIdList.size() - failCount;
        addCalOperation(calParamVO.getCalType(), startDate, succCount, failCount);
        LOGGER.info("calculate—end,calRecordId = {},calBatchId = {},calType = {}", calParamVO.getRecordId(),
                calParamVO.getCalBatchId(), calParamVO.getCalType());
    }

    /**
     * Returns false only when the retro service reports "3", or when every person failed retro.
     * Otherwise it returns true, possibly after removing failed persons from calPersonIdList.
     */
    private boolean executeRetroCal(BatchCalResultParamVO batchResultVO, Map<Long, Map<String, BigDecimal>> personItemRetroResultMap,
                                    List<Map<String, Object>> retroResultList, Map<Long, List<Map<String, Object>>> personItemEntryMap) {
        // 定义开启回溯计算的算薪类型
        List<String> validRetroCalTypeList = Arrays.asList("cal", "preTaxCal", "onlyPreTaxCal");
        String calType = calParamVO.getCalType();
        // After-tax runs do no new retro calculation. They only load existing retro differences
        // into the cache and always continue.
        if (SWCStringUtils.equals("afterTaxCal", calType)) {
            // 查询本计算人的所有回溯记录金额，并设置回溯值缓存
            queryCurPersonRetroResult(personItemRetroResultMap, retroResultList);
            return true;
        }
        // 其他计算类型，则不进行处理了
        if (!validRetroCalTypeList.contains(calType)) {
            return true;
        }
        Map<Long, String> failPersonMap = new HashMap<>(16);
        // 对应回溯计算任务， 以及需要回滚的员工列表
        Map<Long, List<Long>> succRetroTaskPersonMap = new HashMap<>(16);
        // RetroService fills failPersonMap and the three shared retro collections as a side effect
        // of the calls below.
        RetroService retroService = new RetroService(personItemRetroResultMap, failPersonMap, calParamVO.getRecordId(),
                retroResultList, personItemEntryMap);
        DynamicObject taskObj = retroService.getTaskObj(calParamVO.getCalTaskId());
        // 判断是否需要回溯计算，提前退出
        boolean enableRetro = taskObj.getBoolean("isenableretro")
                && taskObj.getDate("retrodate") != null
                && !taskObj.getBoolean("isretrotask");
        if (!enableRetro) {
            return true;
        }
        List<Long> salaryFileIdList = RetroCalHelper.querySalaryFileIdList(calPersonIdList);
        Set<Long> retroSceneSet = new HashSet<>(16);
        // A non-empty map means at least one person has HR events that need retro. retroSceneSet
        // is filled as a side effect.
        Map<Long, Pair<Long, List<DynamicObject>>> personFileEventMap = checkNeedRetroCal(taskObj, retroSceneSet, calPersonIdList, salaryFileIdList);
        if (!personFileEventMap.isEmpty()) {
            LOGGER.info("start retro cal retroSceneSet：{}", retroSceneSet);
            // 在回溯计算前，先删除本计算人在本任务下的回溯记录信息
            doRollBackCurPersonRetroResult(calPersonIdList, salaryFileIdList);
            String retroResult = retroService.assembleParamAndExecuteRetroCal(retroSceneSet, taskObj, personFileEventMap, succRetroTaskPersonMap);
            // On result "3", the retro tasks that already succeeded are rolled back per person,
            // and the whole batch fails.
            if (SWCStringUtils.equals("3", retroResult)) {
                LOGGER.info("retro cal fail rollbackRetroTask");
                RollBackCalFilterService rollBackCalFilterService = new RollBackCalFilterService();
                // 回退成功任务
                rollBackCalFilterService.doRollBackRetroTask(succRetroTaskPersonMap);
                return false;
            }
            // 如果回溯计算失败，则将报错结果并入最终结果
            if (handCalFailData(batchResultVO, failPersonMap)) {
                //当前计算人全部回溯失败
                return false;
            }
        } else {
            // 如果此时，这三个条件满足，但人事事件不满足，需要将这个员工身上的回溯信息删除
            doRollBackCurPersonRetroResult(calPersonIdList, salaryFileIdList);
        }
        return true;
    }

    /**
     * 处理计算失败的员工，将失败的员工以及原因并入最终结果
     */
    public boolean handCalFailData(BatchCalResultParamVO batchResultVO, Map<Long, String> failPersonMap) {
        // An empty failure map leaves the person list and records unchanged.
        if (failPersonMap.size() == 0) {
            return false;
        }
        LOGGER.info("failPersonMap:{}", failPersonMap.toString());

        // 将需要计算的人员排除计算失败人员
        List<Long> tempPersonIdList = calPersonIdList.stream().filter(id -> !failPersonMap.containsKey(id)).collect(Collectors.toList());
        if (SWCListUtils.isEmpty(tempPersonIdList)) {
            // Every person failed, so the caller aborts the batch.
            return true;
        }
        // The field itself is replaced, so proration, fetch, calculation and rollback all see only
        // the remaining persons from here on.
        calPersonIdList = tempPersonIdList;

        String errMsg = ResManager.loadKDString("回溯计算失败，请联系管理员。", "CalService_0",
                "swc-hscs-business");
        String errorElement = CalReportUtils.getErrorElement(FailureTypeEnum.RETROCAL_FAIL.getCode(), null);
        // RETROCAL_FAIL records for the failed persons come first, followed by any records that
        // already existed.
        List<CalRecordVO> calRecordList = CalUtils.getCalRecordList(new ArrayList<>(failPersonMap.keySet()), errMsg,
                FailureTypeEnum.RETROCAL_FAIL.getCode(), errorElement);
        List<CalRecordVO> calRecords = batchResultVO.getCalRecordList();
        if (!SWCListUtils.isEmpty(calRecords)) {
            calRecordList.addAll(calRecords);
        }
        batchResultVO.setCalRecordList(calRecordList);
        // Returns false so that the batch continues with the remaining persons.
        return false;
    }

    /**
     * 本计算人原计算批次，生成的所有回溯记录
     */
    public void queryCurPersonRetroResult(Map<Long, Map<String, BigDecimal>> personItemRetroResultMap,
                                          List<Map<String, Object>> retroResultList) {
        // Only salary items in the calculation rule that are also after-tax items are considered.
        CalParamCacheInfo calParamCacheInfo = calParamVO.getCalParamMap();
        List<Long> salaryItemIdList = calParamCacheInfo.getCalRuleItemIdList().stream()
                .map(Long::valueOf).collect(Collectors.toList());
        List<Long> afterTaxSalaryItemIdList = filterAfterTaxSalaryItem(salaryItemIdList);
        // 取数范围，多个计算人，单个任务，单个计算类型下的所有回溯记录
        SWCDataServiceHelper retroResultHelper = new SWCDataServiceHelper("hsas_retroresult");
        // Retro records are matched by the current person ids and filtered to after-tax salary
        // items.
        QFilter filter = new QFilter("curpersonid", "in", this.calPersonIdList);
        // 只取税后计算的薪酬项目
        filter.and("retroresultent.item.id", "in", afterTaxSalaryItemIdList);
        String fields = "curpersonid,curtask.id,srcpersonid,retropersonid,retroresultent.item,retroresultent.diffvalue";
        DynamicObject[] retroResultObjs = retroResultHelper.query(fields, new QFilter[]{filter});
        if (retroResultObjs != null && retroResultObjs.length > 0) {
            // 一条记录
            for (DynamicObject retroResultObj : retroResultObjs) {
                Map<String, Object> retroResult = new HashMap<>(16);
                retroResultList.add(retroResult);
                Long curPersonId = retroResultObj.getLong("curpersonid");
                retroResult.put("curTaskId", retroResultObj.getLong("curtask.id"));
                retroResult.put("curPersonId", curPersonId);
                retroResult.put("srcPersonId", retroResultObj.getLong("srcpersonid"));
                retroResult.put("retroPersonId", retroResultObj.getLong("retropersonid"));
                //这里肯定存在多个
                DynamicObjectCollection retroresultent = retroResultObj.getDynamicObjectCollection("retroresultent");
                for (DynamicObject detailObj : retroresultent) {
                    String uniqueCode = detailObj.getString("item.uniquecode");
                    // Differences for the same person and item unique code add up across records.
                    // For example, differences of 100 and 50 for one item give 150.
                    Map<String, BigDecimal> itemResultMap = personItemRetroResultMap
                            .computeIfAbsent(curPersonId, single -> new HashMap<>(16));
                    BigDecimal diffValue = itemResultMap.get(uniqueCode);
                    if (diffValue != null) {
                        diffValue = diffValue.add(detailObj.getBigDecimal("diffvalue"));
                    } else {
                        diffValue = detailObj.getBigDecimal("diffvalue");
                    }
                    // 赋值
                    itemResultMap.put(uniqueCode, diffValue);
                }
            }
        }
    }

    /**
     * Keeps only the salary items whose calblock is "1". No match returns an empty list.
     */
    private List<Long> filterAfterTaxSalaryItem(List<Long> salaryItemIdList) {
        SWCDataServiceHelper itemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter filter = new QFilter("id", "in", salaryItemIdList);
        filter.and("calblock", "=", "1");
        DynamicObjectCollection itemObjs = itemHelper.queryOriginalCollection("id", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(itemObjs)) {
            return new ArrayList<>(0);
        }
        return itemObjs.stream().map(single -> single.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * 回滚本计算人，当前计算任务下的回溯记录与回溯值缓存
     */
    public void doRollBackCurPersonRetroResult(List<Long> calPersonIdList, List<Long> salaryFileIdList) {
        // Rolls back the retro records for this record and task, limited to the given persons and
        // salary files.
        RollBackCalFilterService rollBackCalFilterService = new RollBackCalFilterService();
        rollBackCalFilterService.rollbackRetroTask(Long.valueOf(calParamVO.getRecordId()), Long.valueOf(calParamVO.getCalTaskId()),
                calPersonIdList, salaryFileIdList);
    }

    /**
     * All three flags, on the task, the payroll group and the payroll scene, must be true.
     * Otherwise an empty map is returned, which the caller treats as no retro needed.
     */
    private Map<Long, Pair<Long, List<DynamicObject>>> checkNeedRetroCal(DynamicObject taskObj, Set<Long> retroSceneSet,
                                                                         List<Long> calPersonIdList, List<Long> salaryFileIdList) {

        Boolean taskRetro = taskObj.getBoolean("isenableretro");
        Boolean grpRetro = taskObj.getBoolean("payrollgroup.isenableretro");
        Boolean sceneRetro = taskObj.getBoolean("payrollscene.isenableretro");
        if (taskRetro && grpRetro && sceneRetro) {
            RetroService retroService = new RetroService();
            // HR events linked to this task and the salary files are matched to each person to
            // build the person-to-event map.
            List<Long> taskRefEventList = retroService.getTaskRefRetroEvent(Long.valueOf(calParamVO.getCalTaskId()),
                    salaryFileIdList);
            // 获取计算人对应的人事事件
            return retroService.assemblePersonFileEventMap(retroSceneSet, taskRefEventList, calPersonIdList, taskObj);
        }
        return new HashMap<>(0);
    }

    /**
     * Uses the current calPersonIdList, which after a partial retro failure no longer includes the
     * persons who failed.
     */
    private void rollBackRetroTask() {
        // 查询本批次计算人员的薪资档案
        List<Long> salaryFileIdList = RetroCalHelper.querySalaryFileIdList(calPersonIdList);
        RollBackCalFilterService rollBackCalFilterService = new RollBackCalFilterService();
        rollBackCalFilterService.rollbackRetroTask(Long.valueOf(calParamVO.getRecordId()),
                Long.valueOf(calParamVO.getCalTaskId()), calPersonIdList, salaryFileIdList);
    }

    /**
     * Always records the operation under the FECTHDATA operation type, whatever calType is.
     * failCout is passed through unchanged.
     */
    private void addCalOperation(String calType, Date startDate, int successCount, int failCout) {
        CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType, successCount, failCout);
        CalUtils.addCalOperation(Long.parseLong(calParamVO.getRecordId()), Long.parseLong(calParamVO.getCalBatchId()), OperationTypeEnum.FECTHDATA.getCode(), startDate, operationVO);
    }

    /**
     * 设置计算参数
     *
     * @param calServiceHelper
     * @param calItemQueryDataMap
     * @param calProrationHelper
     */
    public static void setCalServiceHelperProp(Map<Long, Map<String, BigDecimal>> personItemRetroResult, SalaryCalServiceHelper calServiceHelper, Map<String,
            Object> calItemQueryDataMap, HandleCalProrationHelper calProrationHelper) {
        // Copies the fetched maps and the proration results onto the helper. Both must already
        // exist, so call this after getCalItemDataMap and compareProration.
        calServiceHelper.setItemParamMap((Map<Long, Map<String, Object>>) calItemQueryDataMap.get("itemResultParamMap"));
        calServiceHelper.setItemSectionParamMap((Map<Long, Map<String, Map<String, Object>>>) calItemQueryDataMap.get("itemSectionResultParamMap"));
        calServiceHelper.setSlItemResultMap((Map<Long, Map<String, Object>>) calItemQueryDataMap.get("slItemResultMap"));
        calServiceHelper.setSlItemSectionResultMap((Map<Long, Map<String, Map<String, Object>>>) calItemQueryDataMap.get("slItemSectionResultMap"));
        calServiceHelper.setAllAccDetailsMap((Map<Long, Map<String, AccDetailsVO>>) calItemQueryDataMap.get("allAccDetailsDataMap"));
        calServiceHelper.setAllDataReaderDataMap((Map<Long, Map<String, Object>>) calItemQueryDataMap.get("fetchItemDataMap"));
        calServiceHelper.setCalResultDataMap((Map<Long, Map<String, Map<String, CalResultItem>>>) calItemQueryDataMap.get("calResultDataMap"));
        calServiceHelper.setSpItemCalResultMap((Map<Long, Map<String, Object>>) calItemQueryDataMap.get("spItemCalResultMap"));
        calServiceHelper.setItemSectionMap(calProrationHelper.getItemSectionMap());
        calServiceHelper.setCalConvertSectionMap(calProrationHelper.getCalConvertSectionMap());
        calServiceHelper.setSlItemConvertRelMap(calProrationHelper.getSlItemConvertRelMap());
        // 分段处理的结果
        calServiceHelper.setSlItemProrationIndexMap(calProrationHelper.getSlItemProrationIndexMap());
        // Retro differences are set only when at least one person has any, so an empty map is
        // never passed.
        if (personItemRetroResult.size() > 0) {
            calServiceHelper.setPersonItemRetroResult(personItemRetroResult);
        }
        calServiceHelper.setAmountResultCoverMap((Map<Long, Map<String, CalResultVO>>) calItemQueryDataMap.get("amountResultCoverMap"));
        calServiceHelper.setAmountSectionResultCoverMap((Map<Long, Map<String, Map<String, CalResultVO>>>) calItemQueryDataMap.get("amountSectionResultCoverMap"));
    }

    /**
     * 按线程和批次获取公式实现类的副本，不存在时克隆一份并缓存
     *
     * @param mapKey
     * @param formulaCalClass
     */
    private FormulaParse getCalClass(String mapKey, FormulaParse formulaCalClass) {
        // A null prototype means that parser type is not used and no clone is made.
        if (formulaCalClass == null) {
            return null;
        }
        // The key combines the pattern, the thread name and the batch id. For example,
        // "salaryItemCal_%s_%s" with thread "worker-1" and batch "1001" gives
        // "salaryItemCal_worker-1_1001".
        String key = String.format(Locale.ROOT, mapKey, Thread.currentThread().getName(), calParamVO.getCalBatchId());
        FormulaParse formulaCalImpl = threadClassMap.get(key);
        if (formulaCalImpl == null) {
            // The first call for a key clones the prototype and stores it. Later calls on the same
            // thread and batch reuse that clone.
            formulaCalImpl = (FormulaParse) formulaCalClass.clone();
            threadClassMap.put(key, formulaCalImpl);
        }
        return formulaCalImpl;
    }

    /**
     * 获取所有的计算参数和数据源
     */
    private Map<String, Object> getCalItemDataMap(HandleCalProrationHelper calProrationHelper, BatchCalResultParamVO batchResultVO, String traceId) {
        // Passes the prorate range maps from the proration step into the fetch. On any exception
        // it writes failure records through handleException and returns null.
        try {
            // 查询所有的数据
            FormulaFecthData fecthData = new FormulaFecthData(calPersonIdList, calParamVO,
                    calProrationHelper.getFtItemProrateRangeQueryMap(), calProrationHelper.getBsItemProrateRangeQueryMap(),
                    calProrationHelper.getSdItemProrateRangeQueryMap(), false);
            Map<String, Object> calParamMap = fecthData.getCalItemData();
            return calParamMap;
        } catch (Exception ex) {
            LOGGER.error("getCalItemDataMap error,calBatchId = {},traceId = {},errorMsg = {}",
                    calParamVO.getCalBatchId(), traceId, ex.getMessage());
            LOGGER.error(ex);
            String msg = ex.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("取数失败：未知异常，请联系管理员。",
                        "CalculationService_5", "swc-hscs-business");
            }
            handleException(batchResultVO, msg, FailureTypeEnum.FETCHDATA_FAIL.getCode());
            return null;
        }
    }

    /**
     * 捕获异常后进入
     * @param batchResultVO
     * @param msg
     * @param failType
     */
    private void handleException(BatchCalResultParamVO batchResultVO, String msg, String failType) {
        // Replaces the result's record list with failure records for every person in
        // calPersonIdList, so earlier records on batchResultVO are not kept.
        String errorElement = CalReportUtils.getErrorElement(failType, null);
        List<CalRecordVO> calRecordList = CalUtils.getCalRecordList(calPersonIdList, msg, failType, errorElement);
        batchResultVO.setCalRecordList(calRecordList);
        if (this.isSyncCal || "afterTaxCal".equals(calParamVO.getCalType())) {
            // 同步计算或税后计算，直接保存结果
            FormulaCalRecord formulaCalRecord = new FormulaCalRecord(Long.valueOf(calParamVO.getCalTaskId()), Long.valueOf(calParamVO.getRecordId()), Long.valueOf(calParamVO.getCalBatchId()), this.isSyncCal, responseMap);
            // The failure save passes false for the result check.
            formulaCalRecord.saveCalResultDataForSync(calParamVO.getCalType(), false, calPersonIdList, calParamVO.isRetroCal(), batchResultVO);
        } else {
            // 异步计算，将结果数据缓存，发送保存结果mq
            String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
            ISWCAppCache resultCache = SWCAppCache.get(resultKey);
            // Unlike the main save path, serialization and caching here are not wrapped in a try
            // block, so their exceptions reach the caller.
            resultCache.put("result_cache_key", SerializationUtils.toJsonString(batchResultVO));
            CalUtils.sendSaveMessage(calParamVO, resultKey, calPersonIdList);
        }
    }

    /**
     * 比较最新结果与原结果
     *
     * @param slItemProrationIndexMap
     * @param calItemQueryDataMap
     */
    private void compareProration(Map<Long, Map<String, Map<String, Integer>>> slItemProrationIndexMap,
                                  Map<String, Object> calItemQueryDataMap, BatchCalResultParamVO batchResultVO) {
        // The fetched segment results, stored per person and salary item, are trimmed so that only
        // segments still in the new proration index survive.
        Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap =
                (Map<Long, Map<String, Map<String, Object>>>) calItemQueryDataMap.get("slItemSectionResultMap");
        Map<Long, Map<String, Map<String, Object>>> updateSlItemSectionResultMap = new HashMap<>(slItemSectionResultMap.size());
        List<CalTipMessage> calTipMessageList = new ArrayList<>(10);
        // With no stored segment results, the map entry and the tip list stay unchanged.
        if (slItemSectionResultMap.size() == 0) {
            return;
        }
        // Both branches filter the same way and replace the map entry. Only the reset-proration
        // branch attaches the collected tip messages to the result.
        if (!calParamVO.isResetProration()) {
            compareAndFilterCoverData(slItemProrationIndexMap, slItemSectionResultMap,
                    updateSlItemSectionResultMap, calTipMessageList);
            // 比较分段结果，比较最新结果是否一致，不一样就将不一致的部分剔除
            calItemQueryDataMap.put("slItemSectionResultMap", updateSlItemSectionResultMap);
            return;
        }
        compareAndFilterCoverData(slItemProrationIndexMap, slItemSectionResultMap,
                updateSlItemSectionResultMap, calTipMessageList);
        calItemQueryDataMap.put("slItemSectionResultMap", updateSlItemSectionResultMap);
        batchResultVO.setCalTipMessageList(calTipMessageList);
    }


    /**
     * Persons with no proration index keep all their stored segments. Items missing from a
     * person's index are dropped and flagged as differing, and items present are trimmed segment
     * by segment.
     */
    private void compareAndFilterCoverData(Map<Long, Map<String, Map<String, Integer>>> slItemProrationIndexMap,
                                           Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap,
                                           Map<Long, Map<String, Map<String, Object>>> updateSlItemSectionResultMap,
                                           List<CalTipMessage> calTipMessageList) {
        Map<String, Map<String, Object>> updateItemSectionMap = null;
        CalTipMessage calTipMessage = null;
        Map<String, Map<String, Integer>> slItemProrationMap = null;
        Map<String, Integer> prorationMap = null;
        for (Map.Entry<Long, Map<String, Map<String, Object>>> entry : slItemSectionResultMap.entrySet()) {
            // A person with no proration index keeps all their stored segments unchanged.
            slItemProrationMap = slItemProrationIndexMap.get(entry.getKey());
            if (slItemProrationMap == null || slItemProrationMap.size() == 0) {
                updateSlItemSectionResultMap.put(entry.getKey(), entry.getValue());
                continue;
            }
            boolean hasDiffFlag = false;
            updateItemSectionMap = new HashMap<>(entry.getValue().size());
            // 之前数据
            for (Map.Entry<String, Map<String, Object>> slItemEntry : entry.getValue().entrySet()) {
                prorationMap = slItemProrationMap.get(slItemEntry.getKey());
                // An item missing from the person's proration map is dropped and counts as a
                // difference.
                if (prorationMap == null || prorationMap.size() == 0) {
                    hasDiffFlag = true;
                    continue;
                }
                // 如果有返回为true，分段不一致
                if (isHasDiffProration(slItemEntry.getValue(), prorationMap, updateItemSectionMap, slItemEntry.getKey())) {
                    hasDiffFlag = true;
                }
            }
            // Any difference produces one type "1" tip for the person, no matter how many items
            // differ.
            if (hasDiffFlag) {
                calTipMessage = new CalTipMessage();
                calTipMessage.setCalPersonId(entry.getKey());
                calTipMessage.setType("1");
                calTipMessageList.add(calTipMessage);
            }
            // A person left with no surviving items is left out of the updated map entirely.
            if (updateItemSectionMap.size() > 0) {
                updateSlItemSectionResultMap.put(entry.getKey(), updateItemSectionMap);
            }
        }
    }

    /**
     * 比较分段，保证分段一致
     *
     * @param coverMap
     * @param prorationMap
     */
    private boolean isHasDiffProration(Map<String, Object> coverMap, Map<String,
            Integer> prorationMap, Map<String, Map<String, Object>> updateItemSectionMap, String slUniqueCode) {
        // Keeps only the segment keys present in prorationMap and reports whether any were
        // dropped. For example, stored keys {s1,s2} against proration keys {s1} keep s1 and return
        // true.
        boolean hasDiffFlag = false;
        Map<String, Object> updateDataRangeMap = new HashMap<>(coverMap.size());
        for (Map.Entry<String, Object> entry : coverMap.entrySet()) {
            if (!prorationMap.containsKey(entry.getKey())) {
                hasDiffFlag = true;
                continue;
            }
            updateDataRangeMap.put(entry.getKey(), entry.getValue());
        }
        // An item whose segments were all dropped is not added to updateItemSectionMap.
        if (updateDataRangeMap.size() > 0) {
            updateItemSectionMap.put(slUniqueCode, updateDataRangeMap);
        }
        return hasDiffFlag;
    }

}
