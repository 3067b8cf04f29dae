/*
 * Rolls back the salary calculation of chosen calculation persons in one calculation task, and can
 * also undo only the after-tax part of stored results. syncRollBackCal runs the main pipeline. It
 * loads the persons and takes the calculation mutex. It then runs the accumulator, tax-withholding
 * and third-party tax-source checks and asks the tax service to clear its data. Finally, in one
 * transaction, it deletes results and related records and saves one detail row per person. Every
 * step appends failed rows to one shared calDetailList, which is saved and then returned as result
 * maps. Retro tasks linked to the main task are rolled back by calling syncRollBackCal again with
 * retroCal set to true. rollbackAfterTaxCalResult separately strips or restores result-table rows
 * by their block flags.
 */
package kd.swc.hscs.business.cal.rollback.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtPlugin;
import kd.sdk.swc.hscs.common.events.CalRollBackEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.CalTipsTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.check.AccCheckService;
import kd.swc.hscs.business.cal.check.TaxWithHoldCheckService;
import kd.swc.hscs.business.cal.fetchdata.FetchTaxDeductDataService;
import kd.swc.hscs.business.cal.fetchdata.FetchTrdTaxItemDataService;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.insurance.InsuranceHelper;
import kd.swc.hscs.business.cal.result.ResultCheckService;
import kd.swc.hscs.business.cal.result.SalaryCalExtPlugin;
import kd.swc.hscs.business.cal.service.BizDataService;
import kd.swc.hscs.business.cal.service.CalDecAdjRelService;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.business.cal.service.RetroService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.cal.utils.SalaryCalMutexUtils;

/**
 * 按人员进行回滚过滤
 *
 */
public class RollBackCalFilterService {

    private static final Log LOGGER = LogFactory.getLog(RollBackCalFilterService.class);

    /** 税局回滚失败 **/
    private static final String TAX_ROLL_BACK_FAILED = "1";

    /** 计算回滚失败 **/
    private static final String CAL_ROLL_BACK_FAILED = "2";

    /**
     * Totals from the last syncRollBackCal run with retroCal false; retro runs never write them,
     * so a nested retro rollback leaves the outer run's counts intact.
     */
    private int successCount;

    private int failCount;

    /**
     * Main entry. cancelType "stopcal" marks a stop-calculation rollback and changes how statuses
     * and detail rows are handled; other values are treated as an ordinary cancel. With retroCal
     * true (the nested call made for linked retro tasks) it skips the mutex, the tax service, the
     * progress update and any further retro rollback. Returns one map per detail row with keys
     * calPersonId, success and message.
     */
    public List<Map<String, Object>> syncRollBackCal(DynamicObject calTask, List<Long> calPersonIdList,
        Long calRecordId, String cancelType, String stopOperateKey, boolean retroCal) {
        Long calTaskId = calTask.getLong("id");
        // Local counters shadow the fields of the same name; the fields are copied from them only
        // at the end, and only for non-retro runs.
        int failCount = 0;
        int successCount = 0;
        String logCommonInfo = ",calTaskId = " + calTaskId + ",calRecordId = " + calRecordId;
        LOGGER.info("rollBackCal begin {},total size : {}", logCommonInfo, calPersonIdList.size());
        // 获取符合回滚条件的人员清单
        DynamicObject[] allCalPersonArr = getCalPersonArr(calTaskId, calPersonIdList);
        // Holds every loaded person. Later steps change these same objects in place (status
        // restores, reset fields), and updateCalPersonData saves the whole map, so persons that
        // fail a check are written back too.
        Map<Long, DynamicObject> orginalCalPersonMap =
            Arrays.asList(allCalPersonArr).stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        // 不在计算任务中的人员计为失败
        failCount = calPersonIdList.size() - allCalPersonArr.length;
        // Requested ids that the task query did not return are counted as failures but get no
        // detail row, so they are absent from the returned list. Example: 10 ids requested and 8
        // loaded gives a failCount of 2 here.
        LOGGER.info("exist {} calperson is not in task", failCount);
        // 记录需要删除互斥的自然人id
        List<Long> globalPersonIdList = new ArrayList<>(orginalCalPersonMap.size());
        // 校验前先写入回滚互斥，停止计算和补算回滚时不写入
        DynamicObjectCollection calDetailList = new DynamicObjectCollection();
        // The mutex is only written for an ordinary cancel of a top-level run; stop-calculation
        // and retro runs pass every loaded person straight to the checks.
        if (!"stopcal".equals(cancelType) && !retroCal) {
            allCalPersonArr = checkAndAddSalaryCalMutex(allCalPersonArr, calTaskId, calDetailList, calRecordId);
        }
        // Taken after the mutex step, so only persons that step returned have their mutex released
        // at the end, on success or failure.
        collectGlobalPersonId(allCalPersonArr, globalPersonIdList);
        // -> 累加器校验(需要全部校验通过)
        // key：人员id，value：累加器名称集合
        Map<Long, Set<String>> accCheckTipsMap = new HashMap<>(calPersonIdList.size());
        // The accumulator check narrows the array and adds rows for rejected persons to
        // calDetailList. accCheckTipsMap is later read only for persons that are still in the
        // array, to build accumulator-order tips.
        AccCheckService checkService = new AccCheckService(calTaskId, calRecordId);
        allCalPersonArr = checkService.checkAccForCancelCal(allCalPersonArr, calDetailList, accCheckTipsMap);
        // 个税提醒信息
        // 个税扣缴关联记录,Key人员ID,Value扣缴记录ID
        Map<Long, Set<Long>> taxWithHoldRelMap = new HashMap<>(16);
        // 已有个税结果的人员
        List<Long> hasTaxResultPersonIdList = new ArrayList<>(10);
        // The withholding and third-party checks run only when the task's calrulev.opentaxcal
        // equals "2". They fill taxWithHoldRelMap and hasTaxResultPersonIdList, which the delete
        // step uses for tips, withholding deletion and third-party data reset.
        if ("2".equals(calTask.getString("calrulev.opentaxcal"))) {
            // -> 个税扣缴申报数据校验
            TaxWithHoldCheckService taxWithHoldCheckService = new TaxWithHoldCheckService(calRecordId);
            allCalPersonArr = taxWithHoldCheckService.checkTaxWithHoldDataStatus(allCalPersonArr, calTask,
                taxWithHoldRelMap, calDetailList);
            // -> 第三方税源数据消耗校验
            allCalPersonArr = FetchTrdTaxItemDataService.checkTrdTaxConsumeOrderForCancelCal(allCalPersonArr, calTask,
                hasTaxResultPersonIdList, calDetailList, calRecordId);
        }
        // At this point calDetailList holds only check failures, so its size is added once. Rows
        // added later by the tax step are counted by array-size difference instead, which avoids
        // counting them twice.
        failCount += calDetailList.size();
        // For a stop, persons that failed the checks get their earlier status back from cache. The
        // change is saved later with the rest of orginalCalPersonMap.
        if ("stopcal".equals(cancelType)) {
            // 停止计算时需要返回未回滚的人记录原来的计算状态
            resetCheckFailDataCalStatusForStop(orginalCalPersonMap, allCalPersonArr, calRecordId);
        }
        StringBuilder failedCountSb = new StringBuilder("the first step failed count is: ");
        failedCountSb.append(failCount);

        // This flag comes from TaxCalServiceHelper and is separate from the opentaxcal rule check
        // above. It decides whether the tax service is asked to clear data and whether the tax
        // resource is released at the end.
        boolean openTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByTask(calTask);
        DynamicObject[] validCalPersonArr;
        // 校验通过后，调用税局服务清空税局数据
        if (openTaxCal && !retroCal) {
            // The tax service is called only with a non-empty array. Example: 8 persons passed the
            // checks and the service rejects 3, so 5 go on to the delete step and failCount grows
            // by 3.
            if (allCalPersonArr.length > 0) {
                List<DynamicObject> rollBackCalPersonList = new ArrayList<>(allCalPersonArr.length);
                rollBackCalPersonFromTax(allCalPersonArr, calTask, rollBackCalPersonList, calDetailList, calRecordId,
                    cancelType);
                validCalPersonArr = rollBackCalPersonList.toArray(new DynamicObject[0]);
                failedCountSb.append(", the tax failed count is ")
                    .append(allCalPersonArr.length - rollBackCalPersonList.size());
                failCount += allCalPersonArr.length - rollBackCalPersonList.size();
            } else {
                validCalPersonArr = allCalPersonArr;
            }
        } else {
            validCalPersonArr = allCalPersonArr;
        }
        // 最后事务中处理计算记录表，并且补充个税相关提醒
        RollbackDeleteDataResult rollbackResult =
            deleteRelateDataRollback(validCalPersonArr, calTask, calRecordId, calDetailList, cancelType, retroCal,
                orginalCalPersonMap, globalPersonIdList, accCheckTipsMap, taxWithHoldRelMap, hasTaxResultPersonIdList);
        // This count is the number of persons handed to the delete step, or 0 if its transaction
        // failed; its failures are added on top of all earlier ones.
        successCount = rollbackResult.getSuccessCount();
        failCount += rollbackResult.getFailCount();
        failedCountSb.append(", the sum failed count is ").append(failCount);
        String logInfoSb = logCommonInfo + ", begin to update cal record , and the success count is " + successCount
            + ", " + failedCountSb;
        LOGGER.info(logInfoSb);
        // Only a top-level run reports progress and stores totals. updateProgress tells whether
        // the record is finished. Only then is the tax resource released, under the key
        // calRecordId + "cancelcal", which matches the operateKey sent in rollBackTaxData.
        if (!retroCal) {
            boolean isFinish =
                TaxPushHelper.updateProgress(calTaskId, calRecordId, successCount, failCount, cancelType, stopOperateKey);
            this.successCount = successCount;
            this.failCount = failCount;
            if (isFinish && openTaxCal) {
                CalOperationHelper.invokeTaxReleaseOpResource(calRecordId + "cancelcal",
                    String.valueOf(calTask.getLong("country.id")), "cancel");
            }
        }

        // Built after deleteRelateDataRollback has appended the success rows, so the list covers
        // both rolled-back and rejected persons.
        List<Map<String, Object>> resultList = collectResult(calDetailList);
        LOGGER.info("start invodeCalRollRack");
        // Extension plugins get the caller's original id list, not the filtered one, together with
        // the record and cancel type.
        CalRollBackEventArgs event = new CalRollBackEventArgs(calTaskId, calPersonIdList, calRecordId, cancelType);
        invokeCalRollBack(event);
        LOGGER.info("finish invodeCalRollRack");
        LOGGER.info("rollBackCal end {}", logCommonInfo);
        // 添加核算表转换任务
        TransCaltableCommonHelper.addTransTask(calTaskId, "cal");
        return resultList;
    }

    /**
     * A row is reported as a failure only when its calstatus equals CalStatusEnum.FAIL's code, and
     * then carries failmsg. Any other status is reported as success with an empty message.
     */
    private List<Map<String, Object>> collectResult(DynamicObjectCollection calDetailList) {
        List<Map<String, Object>> result = new ArrayList<>(calDetailList.size());
        Map<String, Object> tempMap = null;
        for (DynamicObject obj : calDetailList) {
            tempMap = new HashMap<>(4);
            tempMap.put("calPersonId", obj.getLong("calpersonid"));
            if (SWCStringUtils.equals(CalStatusEnum.FAIL.getCode(), obj.getString("calstatus"))) {
                tempMap.put("success", false);
                tempMap.put("message", obj.getString("failmsg"));
            } else {
                tempMap.put("success", true);
                tempMap.put("message", "");
            }
            result.add(tempMap);
        }
        return result;
    }

    /**
     *
     * @Description 恢复未执行回滚的人员校验前的计算状态
     * @param orginalCalPersonMap 初始私有数据
     * @param checkPassCalPersonArr 校验通过的人员实体数据
     * @param calRecordId 计算任务记录表id
     */
    private void resetCheckFailDataCalStatusForStop(Map<Long, DynamicObject> orginalCalPersonMap,
        DynamicObject[] checkPassCalPersonArr, Long calRecordId) {
        // If no person was dropped by the checks there is nothing to restore. The test compares
        // sizes, so it relies on the checks only ever removing persons.
        if (orginalCalPersonMap.size() == checkPassCalPersonArr.length) {
            return;
        }
        Set<Long> calPersonIdSet =
            Arrays.asList(checkPassCalPersonArr).stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // The earlier statuses are cached per record under "SWC_CAL_<calRecordId>", in an entry
        // keyed by the calculation person id as a string. The nested loop then only touches
        // persons missing from the passing set.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        Map<String, String> oldCalStatusMap = appCache.get("oldCalStatusMap", Map.class);
        // 缓存中可能没有数据，此时使用兜底状态
        if (oldCalStatusMap == null) {
            oldCalStatusMap = new HashMap<>(0);
        }
        String oldCalStatus = null;
        // 只处理校验未通过的人员
        for (Map.Entry<Long, DynamicObject> entry : orginalCalPersonMap.entrySet()) {
            if (calPersonIdSet.contains(entry.getKey())) {
                continue;
            }
            oldCalStatus = oldCalStatusMap.get(String.valueOf(entry.getKey()));
            setCalStatus(entry.getValue(), oldCalStatus);
        }
    }

    /**
     * Only three in-progress states are changed; any other status is left alone. Each of them
     * takes the cached status if there is one, or else its own fallback error state. Example:
     * CALING with no cached value becomes PRECAL_ERROR, and TAX_CALED becomes AFTERCAL_ERROR.
     */
    private void setCalStatus(DynamicObject person, String oldCalStatus) {
        String calStatus = person.getString("calstatus");
        // 1. 为空，用兜底状态
        // 2. 不为空，取最后存的状态
        if (CalStateEnum.CALING.getCode().equals(calStatus)) {
            if (SWCStringUtils.isEmpty(oldCalStatus)) {
                person.set("calstatus", CalStateEnum.PRECAL_ERROR.getCode());
            } else {
                person.set("calstatus", oldCalStatus);
            }
        } else if (CalStateEnum.PRECAL_CALED.getCode().equals(calStatus)) {
            if (SWCStringUtils.isEmpty(oldCalStatus)) {
                person.set("calstatus", CalStateEnum.PUSHTAX_ERROR.getCode());
            } else {
                person.set("calstatus", oldCalStatus);
            }
        } else if (CalStateEnum.TAX_CALED.getCode().equals(calStatus)) {
            if (SWCStringUtils.isEmpty(oldCalStatus)) {
                person.set("calstatus", CalStateEnum.AFTERCAL_ERROR.getCode());
            } else {
                person.set("calstatus", oldCalStatus);
            }
        }
    }

    /**
     * Mutex rows are deleted by natural person id, so this reads employee.globalperson.id rather
     * than the calculation person id. A null or empty array adds nothing.
     */
    private void collectGlobalPersonId(DynamicObject[] allCalPersonArr, List<Long> globalPersonIdList) {
        // 删除全局互斥使用的是自然人id
        if (allCalPersonArr == null || allCalPersonArr.length == 0) {
            return;
        }
        for (DynamicObject obj : allCalPersonArr) {
            globalPersonIdList.add(obj.getLong("employee.globalperson.id"));
        }
    }

    /**
     * Builds an index of the persons, dropping repeated and faulty entries into errorMap. It then
     * checks for existing calculation mutexes, filling existDataList, and writes mutex rows for
     * the rest. Every errorMap entry becomes a CHECK_FAIL detail row. Returns the persons from
     * existDataList followed by those just written.
     */
    private DynamicObject[] checkAndAddSalaryCalMutex(DynamicObject[] allCalPersonArr, Long calTaskId,
        DynamicObjectCollection calDetailList, Long calRecordId) {
        if (allCalPersonArr == null || allCalPersonArr.length == 0) {
            return new DynamicObject[0];
        }
        Map<Long, String> errorMap = new HashMap<>(16);
        Map<Long, DynamicObject> calPersonMap =
            Arrays.asList(allCalPersonArr).stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        // 过滤重复提交的人员和问题人员
        Map<Long, DynamicObject> personIndexMap =
            SalaryCalMutexUtils.checkRepeatAndBuildMap(allCalPersonArr, errorMap, "2");
        List<DynamicObject> existDataList = new ArrayList<>(10);
        // 判断是否存在薪资计算互斥
        SalaryCalMutexUtils.checkPersonHrIsCaling(personIndexMap, errorMap, "2", calTaskId, existDataList);
        // 这种情况没有任何人写入了互斥，直接处理异常后返回，提前结束
        if (personIndexMap.isEmpty() && existDataList.isEmpty()) {
            handleErrorData(errorMap, calDetailList, calRecordId, calPersonMap);
            return new DynamicObject[0];
        }
        // 写入没有异常的数据到互斥表里面
        SalaryCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorMap, "2", calTaskId, existDataList);
        handleErrorData(errorMap, calDetailList, calRecordId, calPersonMap);
        existDataList.addAll(personIndexMap.values());
        DynamicObject[] calPersonArr = new DynamicObject[existDataList.size()];
        existDataList.toArray(calPersonArr);
        return calPersonArr;
    }

    /**
     * One failed detail row per errorMap entry, using the loaded person found by its id;
     * calPersonMap is built from the same array that was checked.
     */
    private void handleErrorData(Map<Long, String> errorMap, DynamicObjectCollection calDetailList, Long calRecordId,
        Map<Long, DynamicObject> calPersonMap) {
        if (errorMap.size() == 0) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
            DynamicObject calPerson = calPersonMap.get(entry.getKey());

            calDetailList
                .add(TaxPushHelper.createCalDetail(type, calPerson, entry.getValue(), calRecordId,
                    FailureTypeEnum.CHECK_FAIL.getCode(), CalStatusEnum.FAIL.getCode()));
        }
    }

    /**
     * Restores calstatus for every loaded person not in successIdList, using the cache entry
     * "RECOVER_CALSTATUS_<calRecordId>" inside the record's cache. Only non-empty cached values
     * are applied, with a fresh modifier and time. For a stop this can overwrite what
     * resetCheckFailDataCalStatusForStop set. Changes are saved by updateCalPersonData.
     */
    private void recoverCalStatus(Map<Long, DynamicObject> calPersonMap, List<Long> successIdList, Long calRecordId) {

        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        Map<String, String> calPersonStatusMap =
            appCache.get(String.format(Locale.ROOT, "RECOVER_CALSTATUS_%s", calRecordId), Map.class);
        if (calPersonStatusMap == null) {
            LOGGER.info("calPersonStatusMap is null");
            calPersonStatusMap = new HashMap<>(0);
        }
        String calStatus = null;
        // 回退计算状态,除了校验成功的
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            if (successIdList.contains(entry.getKey())) {
                continue;
            }
            calStatus = calPersonStatusMap.get(String.valueOf(entry.getKey()));
            // 只有非空的状态才进行回退
            if (SWCStringUtils.isNotEmpty(calStatus)) {
                entry.getValue().set("calstatus", calStatus);
                entry.getValue().set("modifytime", new Date());
                entry.getValue().set("modifier", RequestContext.get().getCurrUserId());
            }
        }
    }

    /**
     * Does the database part for the persons that passed every earlier step. It first resets them
     * in memory, builds their success detail rows and any tip records, and restores statuses for
     * the others. It then deletes results and related data in one transaction. If the transaction
     * throws, all of these persons become failures and the failure data is saved outside it.
     * Returns the success and failure counts.
     */
    private RollbackDeleteDataResult deleteRelateDataRollback(DynamicObject[] calPersonArr, DynamicObject calTask,
        Long calRecordId, DynamicObjectCollection calDetailList, String cancelType, boolean retroCal,
        Map<Long, DynamicObject> orginalCalPersonMap, List<Long> globalPersonIdList,
        Map<Long, Set<String>> accCheckTipsMap, Map<Long, Set<Long>> taxWithHoldRelMap,
        List<Long> hasTaxResultPersonIdList) {
        RollbackDeleteDataResult result = new RollbackDeleteDataResult();
        // With no valid persons, the loops do nothing but the transaction still runs, so earlier
        // failure rows and changed person statuses are still saved and mutexes released.
        if (calPersonArr == null || calPersonArr.length == 0) {
            calPersonArr = new DynamicObject[0];
        }
        Long calTaskId = calTask.getLong("id");
        String logCommonInfo = "calRecordId = " + calRecordId;
        List<Long> calPersonIdList = new ArrayList<>(calPersonArr.length);
        List<Long> calResultIdList = new ArrayList<>(calPersonArr.length);
        List<Long> salaryFileIdList = new ArrayList<>(calPersonArr.length);
        // 回滚成功的计算明细
        List<DynamicObject> successDetailList = new ArrayList<>(orginalCalPersonMap.size());
        // 计算提醒信息
        List<DynamicObject> calTipsList = new ArrayList<>(orginalCalPersonMap.size());
        MainEntityType calTipsType = EntityMetadataCache.getDataEntityType("hsas_caltipmessage");
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        // 需要删除的个税扣缴记录
        List<Long> delTaxWithHoldIdList = new ArrayList<>(10);
        String accTipMsg = ResManager.loadKDString(
            "累加器“{0}”在薪资计算回滚时未按照“先计算后回滚”的顺序执行，可能会导致累加结果错误，请注意检查数据。",
            "RollBackCalFilterHelper_2", "swc-hscs-business");
        String taxWithHoldTipMsg = ResManager.loadKDString("计算回滚时同步删除了已生成的个税扣缴申报数据。",
            "RollBackCalFilterHelper_3", "swc-hscs-business");
        String taxResultTipMsg = ResManager.loadKDString("核算人员进行了计算回滚，请检查税局扣缴数据是否需要更新或者调整。",
            "RollBackCalFilterHelper_4", "swc-hscs-business");
        Set<String> tempAccNameSet = null;
        Set<Long> tempTaxWithHoldIdSet = null;
        // 重置前的字段值，事务失败时恢复
        List<Object[]> orgResetValueList = new ArrayList<>(calPersonArr.length);
        // calresultid and salary file id are read before the reset below clears calresultid; the
        // collected ids drive the deletions in the transaction.
        for (DynamicObject obj : calPersonArr) {
            calPersonIdList.add(obj.getLong("id"));
            calResultIdList.add(obj.getLong("calresultid"));
            salaryFileIdList.add(obj.getLong("salaryfile.id"));
            orgResetValueList.add(new Object[] {obj.get("taxstatus"), obj.get("pushtime"), obj.get("pulltime"),
                obj.get("calresultid"), obj.get("retrocal")});
            obj.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
            obj.set("pushtime", null);
            obj.set("pulltime", null);
            obj.set("calresultid", null);
            obj.set("calstatus", CalStateEnum.UNCAL.getCode());
            obj.set("modifytime", new Date());
            obj.set("modifier", RequestContext.get().getCurrUserId());
            obj.set("retrocal", "0");

            // 回滚成功明细
            successDetailList.add(
                TaxPushHelper.createCalDetail(type, obj, null, calRecordId, null, "1"));
            // 添加累加器断档提醒
            tempAccNameSet = accCheckTipsMap.get(obj.getLong("id"));
            if (tempAccNameSet != null && !tempAccNameSet.isEmpty()) {
                // The accumulator names fill the {0} slot, joined with "、". Example: names A and B
                // give the message with "A、B" in it.
                calTipsList.add(createCalTipObj(obj, calTipsType, calRecordId, calTaskId,
                    MessageFormat.format(accTipMsg, SWCListUtils.join(tempAccNameSet, "、")),
                    CalTipsTypeEnum.ACCORDER_CANCELCAL.getCode()));
            }
            // 添加扣缴申报删除提醒
            tempTaxWithHoldIdSet = taxWithHoldRelMap.get(obj.getLong("id"));
            // Withholding record ids from all persons are merged into one list, deleted in a
            // single call inside the transaction.
            if (tempTaxWithHoldIdSet != null && !tempTaxWithHoldIdSet.isEmpty()) {
                delTaxWithHoldIdList.addAll(tempTaxWithHoldIdSet);
                calTipsList.add(createCalTipObj(obj, calTipsType, calRecordId, calTaskId, taxWithHoldTipMsg,
                    CalTipsTypeEnum.TAXWITHHOLD_DELETED.getCode()));
            }
            // 添加计算回滚提醒
            if (hasTaxResultPersonIdList.contains(obj.getLong("id"))) {
                calTipsList.add(createCalTipObj(obj, calTipsType, calRecordId, calTaskId, taxResultTipMsg,
                    CalTipsTypeEnum.TAXRESULT_CHANGED.getCode()));
            }
        }
        // 先合入
        calDetailList.addAll(successDetailList);
        // Taken after merging, so it lists every person with a detail row in this run. A stop uses
        // it to clear those persons' earlier detail rows for the record before saving.
        List<Long> orinalPersonIdList =
            calDetailList.stream().map(obj -> obj.getLong("calpersonid")).collect(Collectors.toList());
        // 恢复计算状态
        recoverCalStatus(orginalCalPersonMap, calPersonIdList, calRecordId);

        // successCount starts as the number of valid persons and is zeroed only if the transaction
        // throws; failures found before this method are counted by the caller.
        boolean rollBackSuccessfully = true;
        String failMsg = null;
        int successCount = calPersonArr.length;
        int failCount = 0;
        TXHandle txHandle = TX.required();
        try {
            LOGGER.info("{},rollback data db begin", logCommonInfo);
            // Result rows are deleted by id and also limited to this task.
            if (!calResultIdList.isEmpty()) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
                QFilter filter = new QFilter("id", "in", calResultIdList);
                filter.and("caltask", "=", calTaskId);
                helper.deleteByFilter(filter.toArray());
            }
            // 更新核算人员数据
            updateCalPersonData(orginalCalPersonMap);
            if (!calPersonIdList.isEmpty()) {
                doDeleteByCalPersonIds(calTask, retroCal, calPersonIdList, calTaskId, salaryFileIdList);
            }
            // Linked retro tasks are rolled back only from a top-level run; the nested calls pass
            // retroCal as true, so the nesting stops after one level.
            if (!retroCal) {
                rollbackRetroTask(calRecordId, calTaskId, calPersonIdList, salaryFileIdList);
            }
            // 保存计算提醒信息
            if (!calTipsList.isEmpty()) {
                SWCDataServiceHelper calTipsHelper = new SWCDataServiceHelper("hsas_caltipmessage");
                calTipsHelper.save(calTipsList.toArray(new DynamicObject[0]));
            }
            // 删除个税扣缴记录
            if (!delTaxWithHoldIdList.isEmpty()) {
                new SWCDataServiceHelper("hsas_taxwithholddcl")
                    .deleteByFilter(new QFilter[] {new QFilter("id", "in", delTaxWithHoldIdList)});
            }
            // 填充第三方税源为未消耗状态
            if (!hasTaxResultPersonIdList.isEmpty()) {
                FetchTrdTaxItemDataService.rollBackTrdTaxItemData(hasTaxResultPersonIdList);
            }
            // Detail rows are saved inside the transaction, so a failure here also rolls them back
            // and they are saved again through handleSaveFailData.
            saveCalDetailData(calRecordId, calDetailList, cancelType, orinalPersonIdList);
            // 处理成功后删除互斥
            CalUtils.deleteSalaryCalMutexData(globalPersonIdList, calTaskId);
            LOGGER.info("{},rollback data db end", logCommonInfo);
        } catch (Exception exception) {
            LOGGER.error("deleteRelateDataRollback error.", exception);
            txHandle.markRollback();
            successCount = 0;
            failCount = calPersonArr.length;
            rollBackSuccessfully = false;
            // The exception text is cut to its first 900 characters before it is appended to the
            // generic message. Example: a 1200-character message keeps 900.
            String commonErrMsg = ResManager.loadKDString("内部处理失败，请联系管理员。", "RollBackCalFilterHelper_0",
                "swc-hscs-business");
            String errMsg = exception.getMessage() != null && exception.getMessage().length() > 900
                ? exception.getMessage().substring(0, 900) : exception.getMessage();
            failMsg = commonErrMsg + errMsg;
        } finally {
            // Runs after the transaction is closed. On failure the valid persons become
            // CANCELCAL_ERROR and their success rows, which are the same objects already in
            // calDetailList, become CANCELCAL_FAIL failures with the message. The persons and
            // detail rows are then saved and the mutex released outside the rolled-back
            // transaction.
            txHandle.close();
            if (!rollBackSuccessfully) {
                // 回滚失败相关信息调整
                for (int i = 0; i < calPersonArr.length; i++) {
                    DynamicObject obj = calPersonArr[i];
                    Object[] orgValues = orgResetValueList.get(i);
                    obj.set("taxstatus", orgValues[0]);
                    obj.set("pushtime", orgValues[1]);
                    obj.set("pulltime", orgValues[2]);
                    obj.set("calresultid", orgValues[3]);
                    obj.set("retrocal", orgValues[4]);
                    obj.set("calstatus", CalStateEnum.CANCELCAL_ERROR.getCode());
                    obj.set("modifytime", new Date());
                    obj.set("modifier", RequestContext.get().getCurrUserId());
                }
                for (DynamicObject calDetail : successDetailList) {
                    calDetail.set("failtype", FailureTypeEnum.CANCELCAL_FAIL.getCode());
                    calDetail.set("failmsg", failMsg);
                    calDetail.set("calstatus", "2");
                }
                handleSaveFailData(orginalCalPersonMap, calDetailList, calRecordId, cancelType, orinalPersonIdList);
                // 事务失败时同样删除互斥
                CalUtils.deleteSalaryCalMutexData(globalPersonIdList, calTaskId);
            }
        }
        // 删除结果校验数据并重新计数
        ResultCheckService resultCheckService = new ResultCheckService();
        // Runs whether or not the transaction succeeded, and only for the persons that reached
        // this step.
        resultCheckService.deleteCheckDataAndReCount(calPersonIdList, null, calTask.getLong("id"));

        result.setFailCount(failCount);
        result.setSuccessCount(successCount);
        return result;
    }

    /**
     * Removes, in order, accumulator records, business and attendance data links,
     * declaration-adjustment links, salary results, insurance results, the retro calculation-time
     * record and used tax-deduction records. The retro time record is only checked when the task
     * is not a retro task and its tasktype equals "0".
     */
    private static void doDeleteByCalPersonIds(DynamicObject calTask, boolean retroCal, List<Long> calPersonIdList,
        Long calTaskId, List<Long> salaryFileIdList) {
        // 回滚累加器记录
        CalOperationHelper.deleteAccData(calPersonIdList, calTask.getDate("exratedate"),
            calTask.getLong("payrollgroupv.exratetable.id"), calTaskId, retroCal);
        Date payRollDate = calTask.getDate("payrolldate");
        BizDataService bizDataService = new BizDataService();
        // 回滚业务数据记录
        bizDataService.deleteBizDataRel(calTaskId, calPersonIdList, payRollDate, calTask);
        // 回滚考勤数据记录
        bizDataService.deleteAttBizDataRel(calTaskId, calPersonIdList);
        // 回滚 申报调整记录
        new CalDecAdjRelService().doCoreDeleteDecAdjRel(calTaskId, calPersonIdList, null);
        // 删除薪资结果数据
        QFilter qFilter = new QFilter("caltask", "=", calTaskId);
        // Salary results are matched by salary file within the task rather than by calculation
        // person id.
        qFilter.and("salaryfile", "in", salaryFileIdList);
        SWCDataServiceHelper salaryResultHelper = new SWCDataServiceHelper("hsas_salaryresult");
        salaryResultHelper.deleteByFilter(qFilter.toArray());
        // 回滚社保结果记录
        InsuranceHelper.rollbackInsuranceData(calPersonIdList, calTask.getDate("payrolldate"));
        // 回滚已补算人员数据
        boolean isRetroTask = calTask.getBoolean("isretrotask");
        String taskType = calTask.getString("tasktype");
        if (!isRetroTask && SWCStringUtils.equals("0", taskType)) {
            RetroService retroCalService = new RetroService();
            retroCalService.checkAndUpdateCalTimeRecord(calPersonIdList, calTaskId, "2");
        }
        // 回滚已消费扣除数据
        new FetchTaxDeductDataService().deleteTaxDeductUseRecord(calPersonIdList);
    }

    /**
     * Builds an unsaved tip record linking the task, record, person and salary file, with the
     * given message and tip type; creator and modifier are both the current user.
     */
    private DynamicObject createCalTipObj(DynamicObject calPerson, MainEntityType calTipsType, Long calRecordId,
        Long calTaskId, String msg, String type) {
        DynamicObject calTipMessageObj = (DynamicObject)calTipsType.createInstance();
        calTipMessageObj.set("caltask", calTaskId);
        calTipMessageObj.set("record", calRecordId);
        calTipMessageObj.set("type", type);
        calTipMessageObj.set("calpersonid", calPerson.getLong("id"));
        calTipMessageObj.set("salaryfile", calPerson.getLong("salaryfile.id"));
        calTipMessageObj.set("message", msg);
        calTipMessageObj.set("creator", RequestContext.get().getCurrUserId());
        calTipMessageObj.set("createtime", new Date());
        calTipMessageObj.set("modifier", RequestContext.get().getCurrUserId());
        calTipMessageObj.set("modifytime", new Date());
        return calTipMessageObj;
    }

    /**
     * Used only after the main transaction failed. It saves the person changes and the detail
     * rows, now marked as failures, outside that transaction.
     */
    private void handleSaveFailData(Map<Long, DynamicObject> orginalCalPersonMap, DynamicObjectCollection calDetailList,
        Long calRecordId, String cancelType, List<Long> orinalPersonIdList) {
        // 修改私有数据中的回滚失败人员数据
        updateCalPersonData(orginalCalPersonMap);
        saveCalDetailData(calRecordId, calDetailList, cancelType, orinalPersonIdList);
    }

    /**
     * 更新核算人员数据
     */
    private void updateCalPersonData(Map<Long, DynamicObject> orginalCalPersonMap) {
        // The whole map is written in one update call; an empty map gives an empty array.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] updateArr = new DynamicObject[orginalCalPersonMap.size()];
        orginalCalPersonMap.values().toArray(updateArr);
        calPersonHelper.update(updateArr);
    }

    /**
     * 保存计算明细
     */
    private void saveCalDetailData(Long calRecordId, DynamicObjectCollection calDetailList, String cancelType,
        List<Long> orinalPersonIdList) {
        // For a stop, earlier detail rows of this record for these persons are deleted first, so
        // each person keeps only the row from this run; other cancel types only insert.
        SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
        // 插入记录表
        if ("stopcal".equals(cancelType)) {
            // 停止业务下，计算明细先清理此人员数据
            QFilter filter = new QFilter("record", "=", calRecordId);
            filter.and("calpersonid", "in", orinalPersonIdList);
            calDetailHelper.deleteByFilter(filter.toArray());
        }
        DynamicObject[] allCalDetailArr = new DynamicObject[calDetailList.size()];
        calDetailList.toArray(allCalDetailArr);
        calDetailHelper.save(allCalDetailArr);
    }

    /**
     * 回滚对应补算任务
     */
    public void rollbackRetroTask(Long calRecordId, Long calTaskId, List<Long> personIdList,
        List<Long> salaryFileIdList) {
        // Order matters. The linked retro tasks and their persons (matched by salary file) are
        // found first. Each retro task is rolled back through the main pipeline. Then the main
        // persons' retrocal flag is cleared, linked retro events are released and unlinked record
        // refs are removed.
        LOGGER.info("doRollbackRetroTask taskId:{}", calTaskId);
        // 获取当前计算任务关联的补算任务和对应人员
        Map<Long, List<Long>> retroTaskPersonMap = assembleRetroTaskPersonMap(calTaskId, salaryFileIdList);
        // 回滚补算任务
        doRollBackRetroTask(retroTaskPersonMap);
        // 更新回滚主任务容器中的人员补算标志位
        updateCurPersonRetroCal(personIdList);
        // 更新可回滚的补算事件状态为未关联
        updateRetroEventUnRefed(calTaskId, salaryFileIdList);
        // 删除主任务补算记录
        cleanRetroRecordRef(calRecordId);
    }

    /**
     * Only refs whose retrorecord id is 0 are deleted; refs that point at a retro record stay.
     * When none qualify, delete gets an empty array.
     */
    private void cleanRetroRecordRef(Long calRecordId) {
        LOGGER.info("cleanRetroRecordRef calRecordId:{}", calRecordId);
        SWCDataServiceHelper recordRefHelper = new SWCDataServiceHelper("hsas_retrorecordref");
        QFilter recordRefFilter = new QFilter("calrecord.id", "=", calRecordId);
        DynamicObject[] recordRefObjs = recordRefHelper.query("id,retrorecord.id", recordRefFilter.toArray());
        if (recordRefObjs == null || recordRefObjs.length == 0) {
            return;
        }
        // 只删除未关联补算记录的数据
        List<Long> deleteIdList = Arrays.stream(recordRefObjs)
            .filter(single -> single.getLong("retrorecord.id") == 0L).map(v -> v.getLong("id"))
            .collect(Collectors.toList());
        recordRefHelper.delete(deleteIdList.toArray());
    }

    /**
     * Each retro task is rolled back by a nested syncRollBackCal call with a fresh record id,
     * cancel type "cancelcal", no stop key and retroCal true. Its retro results are then deleted
     * and its persons reset in a separate transaction. Any error there is rethrown as
     * KDBizException and ends the loop.
     */
    public void doRollBackRetroTask(Map<Long, List<Long>> retroTaskPersonMap) {
        LOGGER.info("doRollBackRetroTask_retroTaskPersonMap:{}", retroTaskPersonMap);
        Map<Long, DynamicObject> taskMap = assembleRetroTaskMap(retroTaskPersonMap.keySet());
        for (Map.Entry<Long, List<Long>> taskPerson : retroTaskPersonMap.entrySet()) {
            Long taskId = taskPerson.getKey();
            List<Long> retroPersonIdList = taskPerson.getValue();
            // 调取回滚主流程
            Long recordId = DB.genLongId("t_hsas_calrecord");
            DynamicObject taskObj = taskMap.get(taskId);
            syncRollBackCal(taskObj, retroPersonIdList, recordId, "cancelcal", null, true);
            // 删除补算结果
            TXHandle txHandle = TX.required();
            try {
                LOGGER.info("deleteRetroResult");
                deleteRetroResult(retroPersonIdList);
                updateRetroPersonStatus(retroPersonIdList);
                txHandle.commit();
            } catch (Exception exception) {
                LOGGER.error("doRollBackRetroTask error", exception);
                txHandle.markRollback();
                throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
            } finally {
                txHandle.close();
            }
        }
    }

    /**
     * Collects the retro event ids held in the multi-select field of the refs for this task and
     * the rolled-back salary files. It deletes those refs first, then sets each event's refstatus
     * to "1".
     */
    private void updateRetroEventUnRefed(Long calTaskId, List<Long> rollbackFileIdList) {
        SWCDataServiceHelper refHelper = new SWCDataServiceHelper("hsas_eventtaskref");
        QFilter refFilter = new QFilter("curtask.id", "=", calTaskId);
        // 仅处理被回滚的薪资档案
        refFilter.and("salaryfile.id", "in", rollbackFileIdList);
        DynamicObject[] taskEventRefObjs = refHelper.query("id,curtask.id,mulretroevent,mulretroevent.basedata",
            new QFilter[] {refFilter});
        if (taskEventRefObjs == null || taskEventRefObjs.length == 0) {
            return;
        }
        List<Long> refRetroEventIdList = new ArrayList<>(10);
        for (DynamicObject taskEventRefObj : taskEventRefObjs) {
            DynamicObjectCollection mulRetroEventObjs = taskEventRefObj.getDynamicObjectCollection("mulretroevent");
            for (DynamicObject obj : mulRetroEventObjs) {
                // The event id is read from the fbasedataid object of each row and cast to Long.
                refRetroEventIdList.add((Long)obj.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        // 先删除关联记录
        refHelper.deleteByFilter(new QFilter[] {refFilter});
        // 再更新回滚事件为未关联
        SWCDataServiceHelper eventHelper = new SWCDataServiceHelper("hsas_retroevent");
        // Events are loaded by the collected ids; with no ids or no matches the update is skipped.
        DynamicObject[] eventObjs = eventHelper.query(refRetroEventIdList.toArray());
        if (eventObjs == null || eventObjs.length == 0) {
            return;
        }
        // 可回滚的为已关联，回滚后变为未关联
        for (DynamicObject eventObj : eventObjs) {
            eventObj.set("refstatus", "1");
        }
        eventHelper.update(eventObjs);
    }

    /**
     * Reloads the persons and clears retrocal again in storage; the ids passed in are the persons
     * rolled back by the main run.
     */
    private void updateCurPersonRetroCal(List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        DynamicObject[] calPersonArr = helper.loadDynamicObjectArray(filter.toArray());
        for (DynamicObject person : calPersonArr) {
            person.set("retrocal", "0");
        }
        helper.update(calPersonArr);
    }

    /**
     * Retro results are deleted by retropersonid, which matches the retro task's calculation
     * person ids.
     */
    private void deleteRetroResult(List<Long> personIdList) {
        SWCDataServiceHelper retroResultHelper = new SWCDataServiceHelper("hsas_retroresult");
        QFilter filter = new QFilter("retropersonid", "in", personIdList);
        retroResultHelper.deleteByFilter(filter.toArray());
    }

    /**
     * Only id, calstatus and calresultid are queried, so the update writes just the uncalculated
     * status and a result id of 0L.
     */
    private void updateRetroPersonStatus(List<Long> personIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdList);
        DynamicObject[] calPersonArr = helper.query("id,calstatus,calresultid", filter.toArray());
        for (DynamicObject person : calPersonArr) {
            person.set("calstatus", CalStateEnum.UNCAL.getCode());
            person.set("calresultid", 0L);
        }
        helper.update(calPersonArr);
    }

    /**
     * Maps task id to the task object that the nested rollback needs; Collectors.toMap throws if
     * the same id appears twice.
     */
    private Map<Long, DynamicObject> assembleRetroTaskMap(Set<Long> retroTaskIdSet) {
        DynamicObjectCollection taskObjs = HandleParamsBeforeCalService.getCalPayrollTaskList(retroTaskIdSet);
        return taskObjs.stream().collect(Collectors.toMap(v -> v.getLong("id"), Function.identity()));
    }

    /**
     * Groups the retro tasks' persons by their task, limited to the salary files being rolled
     * back. Example: persons p1 and p2 in T1 and p3 in T2 give {T1: [p1, p2], T2: [p3]}. An empty
     * map means there is nothing to roll back.
     */
    private Map<Long, List<Long>> assembleRetroTaskPersonMap(Long calTaskId, List<Long> salaryFileIdList) {
        // 获取补算任务
        SWCDataServiceHelper retroTaskRefHelper = new SWCDataServiceHelper("hsas_retrotaskref");
        QFilter taskRefFilter = new QFilter("curtask.id", "=", calTaskId);
        DynamicObjectCollection retroTaskRefObjs =
            retroTaskRefHelper.queryOriginalCollection("retrotask.id", new QFilter[] {taskRefFilter});
        if (SWCListUtils.isEmpty(retroTaskRefObjs)) {
            return new HashMap<>(0);
        }
        List<Long> retroTaskIdList =
            retroTaskRefObjs.stream().map(v -> v.getLong("retrotask.id")).collect(Collectors.toList());
        // 获取补算任务下人员
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter personFilter = new QFilter("caltask.id", "in", retroTaskIdList);
        personFilter.and("salaryfile.id", "in", salaryFileIdList);
        DynamicObjectCollection personTaskObjs = personHelper
            .queryOriginalCollection("id,caltask.id", new QFilter[] {personFilter});
        if (SWCListUtils.isEmpty(personTaskObjs)) {
            return new HashMap<>(0);
        }
        return personTaskObjs.stream() // 按补算任务id分组
            .collect(
                Collectors.groupingBy(single -> single.getLong("caltask.id"),
                    Collectors.mapping(obj -> obj.getLong("id"), Collectors.toList())));
    }

    /**
     * Wraps a SalaryCalExtPlugin in a proxy for the ISalaryCalExtPlugin extension point and calls
     * afterCancelCalRollBack through callReplaceIfPresent; the callback's return value is ignored.
     */
    private void invokeCalRollBack(CalRollBackEventArgs event) {
        ISalaryCalExtPlugin salaryCalExtPlugin = new SalaryCalExtPlugin();
        HRPluginProxy<ISalaryCalExtPlugin> hrPluginProxy =
            HRPlugInProxyFactory.create(salaryCalExtPlugin, ISalaryCalExtPlugin.class,
                "kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(extPlugin -> {
            ((ISalaryCalExtPlugin)extPlugin).afterCancelCalRollBack(event);
            return null;
        });
    }

    /**
     * 通过参数获取相对应的计算人员
     * @param calTaskId 计算任务id
     * @param calPersonIdList 核算人员id集合
     * @return 核算人员数据
     */
    private DynamicObject[] getCalPersonArr(Long calTaskId, List<Long> calPersonIdList) {
        // Filtering by task as well as id drops ids that belong to other tasks; the caller counts
        // those as failures.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and("id", "in", calPersonIdList);
        return helper.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * 从税局接口清除数据
     * @param allCalPersonArr 核算人员数据
     * @param rollBackCalPersonList 税局回滚成功的人员
     * @param calDetailList 核算人员结果集
     * @param calRecordId 核算记录ID
     */
    private void rollBackCalPersonFromTax(DynamicObject[] allCalPersonArr, DynamicObject calTaskDy,
        List<DynamicObject> rollBackCalPersonList, DynamicObjectCollection calDetailList, long calRecordId,
        String cancelType) {
        // On an exception from the service, every person gets a TAX_ROLL_BACK_FAILED row and none
        // is handed back. Otherwise the response handler removes rejected persons from
        // calPersonMap, and whatever is left counts as cleared.
        String logCommonInfo = "rollBackCalPersonFromTax: calRecordId is " + calRecordId;
        LOGGER.info("{}, begin to roll back tax data.", logCommonInfo);
        List<String> calPersonIdList = new ArrayList<>(allCalPersonArr.length);
        Map<Long, DynamicObject> calPersonMap = new HashMap<>(allCalPersonArr.length);
        for (DynamicObject obj : allCalPersonArr) {
            calPersonIdList.add(String.valueOf(obj.getLong("id")));
            calPersonMap.put(obj.getLong("id"), obj);
        }
        Map<String, Object> response = null;
        try {
            // 调用税局回滚接口
            response = rollBackTaxData(calTaskDy, calRecordId, calPersonIdList);
        } catch (Exception exception) {
            LOGGER.error("{}, access tax roll back interface failed, error:", logCommonInfo, exception);
            String commonErrMsg = ResManager.loadKDString("内部处理失败，请联系管理员。", "RollBackCalFilterHelper_0",
                "swc-hscs-business");
            String errMsg = exception.getMessage() != null && exception.getMessage().length() > 900
                ? exception.getMessage().substring(0, 900) : exception.getMessage();
            handleExceptionData(calPersonMap, commonErrMsg + errMsg, calDetailList, calRecordId,
                TAX_ROLL_BACK_FAILED, cancelType);
            return;
        }
        LOGGER.info("{}, begin to resolve the rolled back data of tax.", logCommonInfo);
        handleRollBackDataResponseOfTax(calPersonMap, response, calDetailList, calRecordId, cancelType);
        rollBackCalPersonList.addAll(calPersonMap.values());
    }

    /**
     * 调用税局回滚接口
     * @param calTaskInfo 计算任务
     * @param calRecordId 核算记录ID
     * @param calPersonIdList 核算人员id集合
     * @return 接口响应
     */
    private Map<String, Object> rollBackTaxData(DynamicObject calTaskInfo, Long calRecordId,
        List<String> calPersonIdList) {
        String logCommonInfo = "rollBackTaxData: calRecordId is " + calTaskInfo.getLong("id");
        LOGGER.info("{}, begin to invoke IndividualTaxCalService.cancelCalculate", logCommonInfo);
        // Each id travels as {"srcDataKey": id}. The service answers per item with "dataKey",
        // which handleRollBackDataResponseOfTax parses back to a person id.
        List<Map<String, String>> dataMap = new ArrayList<>(calPersonIdList.size());
        for (String calPersonIdStr : calPersonIdList) {
            Map<String, String> srcDataMap = new HashMap<>(1);
            srcDataMap.put("srcDataKey", calPersonIdStr);
            dataMap.add(srcDataMap);
        }
        Map<String, Object> rollBackTaxRequest = new HashMap<>(16);
        rollBackTaxRequest.put("srcType", "1");
        rollBackTaxRequest.put("payDate", calTaskInfo.getDate("paydate"));
        rollBackTaxRequest.put("country", String.valueOf(calTaskInfo.getLong("country.id")));
        rollBackTaxRequest.put("currency", calTaskInfo.getLong("payrollgroupv.currency.id"));
        // Example: record 1001 gives operateKey "1001cancelcal", the same key used when the tax
        // resource is released; dataBatchKey is a new random UUID on every call.
        rollBackTaxRequest.put("operateKey", calRecordId + "cancelcal");
        rollBackTaxRequest.put("dataBatchKey", UUID.randomUUID().toString());
        rollBackTaxRequest.put("operator", RequestContext.get().getCurrUserId());
        rollBackTaxRequest.put("langeCode", Lang.get().getLangTag());
        rollBackTaxRequest.put("calTaskNumber", calTaskInfo.getString("number"));
        rollBackTaxRequest.put("calTaskName", calTaskInfo.getString("name"));
        rollBackTaxRequest.put("data", dataMap);
        LOGGER.info("{}, rollBackTaxRequest ==> {}.", logCommonInfo, rollBackTaxRequest.toString());
        @SuppressWarnings("unchecked")
        Map<String, Object> rollBackTaxResponse =
            (Map<String, Object>)SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "cancelCalculate",
                new Object[] {rollBackTaxRequest});
        LOGGER.info("{}, rollBackTaxResponse => {}.", logCommonInfo,
            rollBackTaxResponse != null ? rollBackTaxResponse.toString() : null);
        return rollBackTaxResponse;
    }

    /**
     * 处理个税扣缴申报应用服务的异常，将异常处理信息写入到最终结果集中
     * @param calPersonMap 核算人员数据集
     * @param msg 错误信息
     * @param calDetailList 核算人员结果集
     * @param calRecordId 核算记录ID
     * @param cancelFailType 回滚失败类型
     * @param cancelType 计算类型
     */
    private void handleExceptionData(Map<Long, DynamicObject> calPersonMap, String msg,
        DynamicObjectCollection calDetailList, Long calRecordId, String cancelFailType, String cancelType) {
        // Every person gets a CANCELCAL_FAIL row with the same message. Status changes only for
        // CAL_ROLL_BACK_FAILED or a stop; every call in this class passes TAX_ROLL_BACK_FAILED, so
        // here it changes only on a stop.
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        // 所有人员都是同一个异常信息
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            calDetailList.add(TaxPushHelper.createCalDetail(type, entry.getValue(), msg, calRecordId,
                FailureTypeEnum.CANCELCAL_FAIL.getCode(), "2"));
            if (CAL_ROLL_BACK_FAILED.equals(cancelFailType) || "stopcal".equals(cancelType)) {
                entry.getValue().set("calstatus", CalStateEnum.CANCELCAL_ERROR.getCode());
                entry.getValue().set("modifytime", new Date());
                entry.getValue().set("modifier", RequestContext.get().getCurrUserId());
            }
        }
    }

    /**
     * 解析个税扣缴申报应用服务
     * @param calPersonMap 核算人员数据集
     * @param response 服务响应数据集
     * @param calDetailList 核算人员结果集
     * @param calRecordId 核算记录ID
     * @param cancelType 计算类型
     */
    private void handleRollBackDataResponseOfTax(Map<Long, DynamicObject> calPersonMap, Map<String, Object> response,
        DynamicObjectCollection calDetailList, Long calRecordId, String cancelType) {
        // A null response fails everyone; clearing the map makes the caller's addAll hand no one
        // forward.
        if (response == null) {
            LOGGER.info("response is null ,calRecordId = {}", calRecordId);
            String msg = ResManager.loadKDString("个税接口调用失败，请联系管理员。", "RollBackCalFilterHelper_1",
                "swc-hscs-business");
            // 如果response为空，则所有人的异常信息都为此
            handleExceptionData(calPersonMap, msg, calDetailList, calRecordId, TAX_ROLL_BACK_FAILED, cancelType);
            calPersonMap.clear();
            return;
        }
        Boolean isSucess = (Boolean)response.get("success");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> dataList = (List<Map<String, Object>>)response.get("data");
        // Per-item results are read only when success is true and data is non-empty; otherwise
        // everyone fails with the service's message or a default one. Persons the data list never
        // mentions stay in the map and count as cleared.
        if (isSucess != null && isSucess && !SWCListUtils.isEmpty(dataList)) {
            DynamicObject calPerson = null;
            MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
            for (Map<String, Object> data : dataList) {
                isSucess = (Boolean)data.get("success");
                // dataKey is read as a String and turned into a Long to match the ids sent as
                // String.valueOf(id).
                Long calPersonId = Long.valueOf((String)data.get("dataKey"));
                if (isSucess != null && isSucess) {
                    calPerson = calPersonMap.get(calPersonId);
                    calPerson.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
                    calPerson.set("pushtime", null);
                } else {
                    calPerson = calPersonMap.remove(calPersonId);
                    // 停止计算时回写回滚失败状态
                    setCalPersonStatus(calPerson, cancelType);
                    calDetailList.add(TaxPushHelper.createCalDetail(type, calPerson, (String)data.get("message"),
                        calRecordId, FailureTypeEnum.CANCELCAL_FAIL.getCode(), "2"));
                }
            }
        } else {
            LOGGER.info("success is null or false ,calRecordId = {}", calRecordId);
            String msg = (String)response.get("message");
            if (SWCStringUtils.isEmpty(msg)) {
                msg = ResManager.loadKDString("个税接口调用失败，请联系管理员。", "RollBackCalFilterHelper_1",
                    "swc-hscs-business");
            }
            handleExceptionData(calPersonMap, msg, calDetailList, calRecordId, TAX_ROLL_BACK_FAILED, cancelType);
            calPersonMap.clear();
        }
    }

    /**
     * Rejected persons get CANCELCAL_ERROR only on a stop; for an ordinary cancel their status is
     * left unchanged.
     */
    private void setCalPersonStatus(DynamicObject calPerson, String cancelType) {
        if (!"stopcal".equals(cancelType)) {
            return;
        }
        calPerson.set("calstatus", CalStateEnum.CANCELCAL_ERROR.getCode());
        calPerson.set("modifytime", new Date());
        calPerson.set("modifier", RequestContext.get().getCurrUserId());
    }

    /**
     * Zero until a top-level syncRollBackCal has run on this instance.
     */
    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    /**
     * Undoes only the after-tax part of stored results. It loads the persons' result tables and
     * trims their entries in memory, collecting item values and ids. Then, in a new transaction,
     * it saves the tables and removes the matching accumulator, business, attendance, standard and
     * deduction records. Any error rolls back and is rethrown as KDBizException with the cause's
     * message.
     */
    public void rollbackAfterTaxCalResult(DynamicObject calTask, List<Long> calPersonIdList, long recordId) {
        LOGGER.info("rollbackAfterTaxCalResult start: calTaskId :{},calRecordId:{}", calTask.getLong("id"), recordId);
        long calTaskId = calTask.getLong("id");
        DynamicObject[] allCalPersonArr = getCalPersonArr(calTaskId, calPersonIdList);
        List<Long> calTableIdList = Arrays.asList(allCalPersonArr).stream().map(obj -> obj.getLong("calresultid"))
            .collect(Collectors.toList());
        // The id list is empty only when no person of this task was found; persons without a
        // result still add their calresultid value.
        if (SWCListUtils.isEmpty(calTableIdList)) {
            return;
        }
        DynamicObject[] calTableArr = getCalTableArr(calTaskId, calTableIdList);
        Set<Long> bizItemIdSet = new HashSet<>(16);
        Set<Long> attItemIdSet = new HashSet<>(16);
        Set<Long> adjItemIdSet = new HashSet<>(16);
        Set<Long> slItemIdSet = new HashSet<>(16);
        // Per calculation person: item unique code to value, taken from the rows being removed or
        // reset. It is passed to deleteAfterTaxAccData.
        Map<Long, Map<String, BigDecimal>> itemCalResultMap =
            handCalTableData(calTableArr, bizItemIdSet, attItemIdSet, adjItemIdSet, slItemIdSet);
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper updateHelper = new SWCDataServiceHelper("hsas_caltable");
            // Saving the trimmed tables first persists the removed entries and reset block flags
            // before the related records are deleted.
            updateHelper.update(calTableArr);
            // 回滚累加器
            CalOperationHelper.deleteAfterTaxAccData(calPersonIdList, calTask, itemCalResultMap);
            Date payRollDate = calTask.getDate("payrolldate");
            BizDataService bizDataService = new BizDataService();
            // 回滚业务
            if (!bizItemIdSet.isEmpty()) {
                bizDataService.deleteBizDataRel(calTaskId, calPersonIdList, payRollDate, calTask, bizItemIdSet);
            }
            if (!attItemIdSet.isEmpty()) {
                bizDataService.deleteAttBizDataRel(calTaskId, calPersonIdList, attItemIdSet);
            }
            // 回滚标准
            new CalDecAdjRelService().doCoreDeleteDecAdjRel(calTaskId, calPersonIdList, adjItemIdSet);
            // 回滚专项
            new FetchTaxDeductDataService().deleteTaxDeductUseRecord(calPersonIdList);
        } catch (Exception ex) {
            LOGGER.error("rollbackAfterTaxCalResult error", ex);
            txHandle.markRollback();
            String msg = ResManager.loadKDString("计算回滚税后数据失败，失败原因为：{0}", "RollBackCalFilterHelper_5",
                "swc-hscs-business", ex.getMessage());
            throw new KDBizException(msg);
        } finally {
            txHandle.close();
        }
        LOGGER.info("rollbackAfterTaxCalResult end: calTaskId :{},calRecordId:{}", calTask.getLong("id"), recordId);
    }

    /**
     * 处理要更新的结果数据，收集业务数据、考勤、标准及薪酬项目id集合，同时删除需要删除的数据
     * @param calTableArr 核算结果数据
     * @return 人员id对应的项目值
     */
    private Map<Long, Map<String, BigDecimal>> handCalTableData(DynamicObject[] calTableArr, Set<Long> bizItemIdSet,
        Set<Long> attBizItemIdSet, Set<Long> adjItemIdSet, Set<Long> slItemIdSet) {
        // Keyed by calpersonid; if two tables share a person, the later table's values replace the
        // earlier ones.
        Map<Long, Map<String, BigDecimal>> itemCalResultMap = new HashMap<>(calTableArr.length);
        Map<String, BigDecimal> itemValMap = null;
        for (DynamicObject calTable : calTableArr) {
            itemValMap = processCalTableEntry(calTable, bizItemIdSet, attBizItemIdSet, adjItemIdSet, slItemIdSet);
            itemCalResultMap.put(calTable.getLong("calpersonid"), itemValMap);
        }
        return itemCalResultMap;
    }

    /**
     * The result entries go first because the salary item ids they remove are needed last, to
     * prune the relation entries.
     */
    private Map<String, BigDecimal> processCalTableEntry(DynamicObject calTable, Set<Long> bizItemIdSet,
        Set<Long> attBizItemIdSet, Set<Long> adjItemIdSet, Set<Long> slItemIdSet) {
        Map<String, BigDecimal> itemValMap = new HashMap<>(16);
        // 先处理结果
        Set<Long> aftterSalaryItemIdSet = processSlEntryData(calTable, itemValMap, slItemIdSet);
        // 然后处理业务，并且获取业务id数据
        processCalBsEntry(calTable, itemValMap, bizItemIdSet, attBizItemIdSet);
        processCalBcEntry(calTable);
        processCalSpEntry(calTable);
        // 处理标准，并且获取标准id集合
        processCalSdEntry(calTable, adjItemIdSet);
        // 最后删除计算过程区中已删除薪酬项目的关联数据
        processCalSlbsRelEntry(calTable, aftterSalaryItemIdSet);
        return itemValMap;
    }

    /**
     * Rows whose salary item has calblock "1" are removed. Their value is kept by data type:
     * oriamountvalue for amounts, numvalue for numerics, no value for others. Their item ids go to
     * both slItemIdSet and the returned set.
     */
    private Set<Long> processSlEntryData(DynamicObject calTable, Map<String, BigDecimal> itemValMap,
        Set<Long> slItemIdSet) {
        DynamicObjectCollection entries = calTable.getDynamicObjectCollection("hsas_caltableentry");
        Set<Long> itemIdSet = new HashSet<>(16);
        Iterator<DynamicObject> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            String calblock = row.getString("salaryitem.calblock");
            if ("1".equals(calblock)) {
                String uniqueCode = row.getString("salaryitem.uniquecode");
                long datatypeId = row.getLong("salaryitem.datatype.id");
                slItemIdSet.add(row.getLong("salaryitem.id"));
                if (datatypeId == DataTypeEnum.AMOUNT.getDbId()) {
                    itemValMap.put(uniqueCode, row.getBigDecimal("oriamountvalue"));
                } else if (datatypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                    itemValMap.put(uniqueCode, row.getBigDecimal("numvalue"));
                }
                itemIdSet.add(row.getLong("salaryitem.id"));
                // 删除该分块的结果行
                iterator.remove();
            }
        }
        return itemIdSet;
    }

    /**
     * Rows with bscalblock "1" give up their value and are removed, their item id going to the
     * attendance set when bizitemtype is "hsbs_attbizitem" and to the business set otherwise. Rows
     * with "2" give up their value but stay, reset to "0".
     */
    private void processCalBsEntry(DynamicObject calTable, Map<String, BigDecimal> itemValMap, Set<Long> bizItemIdSet,
        Set<Long> attBizItemIdSet) {
        DynamicObjectCollection entries = calTable.getDynamicObjectCollection("hsas_calbsentry");
        Iterator<DynamicObject> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            String calblock = row.getString("bscalblock");
            if ("1".equals(calblock)) {
                addBizItemValue(row, itemValMap);
                String bizitemtype = row.getString("bizitemtype");
                if ("hsbs_attbizitem".equals(bizitemtype)) {
                    // 记录考勤业务数据id
                    attBizItemIdSet.add(row.getLong("bizitem.id"));
                } else {
                    // 记录业务数据id
                    bizItemIdSet.add(row.getLong("bizitem.id"));
                }
                // 这批数据都要删除
                iterator.remove();
            } else if ("2".equals(calblock)) {
                addBizItemValue(row, itemValMap);
                // 重置分块标识
                row.set("bscalblock", "0");
            }
        }
    }

    /**
     * Shares the map with the salary-item values, so an item with the same unique code replaces
     * the earlier value.
     */
    private void addBizItemValue(DynamicObject row, Map<String, BigDecimal> itemValMap) {
        long datatypeId = row.getLong("bizitem.datatype.id");
        if (datatypeId == DataTypeEnum.AMOUNT.getDbId()) {
            itemValMap.put(row.getString("bizitem.uniquecode"), row.getBigDecimal("bscalamountvalue"));
        } else if (datatypeId == DataTypeEnum.NUMBERIC.getDbId()) {
            itemValMap.put(row.getString("bizitem.uniquecode"), row.getBigDecimal("bsnumvalue"));
        }
    }

    /**
     * bccalblock "1" rows are removed and "2" rows kept with the flag set to "0"; nothing is
     * collected from this entry.
     */
    private void processCalBcEntry(DynamicObject calTable) {
        DynamicObjectCollection entries = calTable.getDynamicObjectCollection("hsas_calbcentry");
        Iterator<DynamicObject> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            String calblock = row.getString("bccalblock");
            if ("1".equals(calblock)) {
                // 这批数据都要删除
                iterator.remove();
            } else if ("2".equals(calblock)) {
                // 重置分块标识
                row.set("bccalblock", "0");
            }
        }
    }

    /**
     * spcalblock "1" rows are removed. "2" rows are restored from their pretaxvalue string, or
     * removed when it is empty: a date is parsed, a numeric becomes a BigDecimal, anything else is
     * stored as text.
     */
    private void processCalSpEntry(DynamicObject calTable) {
        DynamicObjectCollection entries = calTable.getDynamicObjectCollection("hsas_calspentry");
        Iterator<DynamicObject> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            String calblock = row.getString("spcalblock");
            if ("1".equals(calblock)) {
                // 这批数据都要删除
                iterator.remove();
            } else if ("2".equals(calblock)) {
                // 恢复为税前值，没有税前值的删除
                String preTaxValue = row.getString("pretaxvalue");
                if (SWCStringUtils.isEmpty(preTaxValue)) {
                    iterator.remove();
                    continue;
                }
                long dataTypeId = row.getLong("supportitem.datatype.id");
                if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                    try {
                        row.set("spdatevalue", SWCDateTimeUtils.parseDate(preTaxValue));
                    } catch (ParseException e) {
                        // A string that cannot be parsed is only logged, so the row keeps its
                        // current date value.
                        LOGGER.error("processCalSpEntry.parseDate error", e);
                    }
                } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                    row.set("spnumvalue", new BigDecimal(preTaxValue));
                } else {
                    row.set("sptextvalue", preTaxValue);
                }
            }
        }
    }

    /**
     * Standard item ids of removed "1" rows go to adjItemIdSet for doCoreDeleteDecAdjRel; "2" rows
     * are kept with the flag reset to "0".
     */
    private void processCalSdEntry(DynamicObject calTable, Set<Long> adjItemIdSet) {
        DynamicObjectCollection entries = calTable.getDynamicObjectCollection("hsas_calsdentry");
        Iterator<DynamicObject> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            String calblock = row.getString("sdcalblock");
            if ("1".equals(calblock)) {
                // 记录标准项目id
                adjItemIdSet.add(row.getLong("standarditem.id"));
                iterator.remove();
            } else if ("2".equals(calblock)) {
                // 重置分块标识
                row.set("sdcalblock", "0");
            }
        }
    }

    /**
     * Drops relation rows that point at a removed salary item. Example: with items 11 and 12
     * removed, every row whose slitem id is 11 or 12 goes; an empty set leaves the entry
     * untouched.
     */
    private void processCalSlbsRelEntry(DynamicObject calTable, Set<Long> aftterSalaryItemIdSet) {
        if (aftterSalaryItemIdSet.isEmpty()) {
            return;
        }
        DynamicObjectCollection entries = calTable.getDynamicObjectCollection("hsas_calslbsrelentry");
        // 删除已删除薪酬项目的关联数据
        entries.removeIf(row -> aftterSalaryItemIdSet.contains(row.getLong("slitem.id")));
    }

    /**
     * Loads only the listed header and entry fields, limited to this task, which is enough for the
     * entry processing and the later update.
     */
    private DynamicObject[] getCalTableArr(long calTaskId, List<Long> calTableIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("caltask", "=", calTaskId);
        String fields = "id,caltask,calpersonid,hsas_caltableentry,hsas_calbsentry,hsas_calbcentry,hsas_calspentry,"
            + "hsas_calsdentry,hsas_calslbsrelentry,hsas_caltableentry.salaryitem,hsas_caltableentry.oriamountvalue,"
            + "hsas_caltableentry.numvalue,hsas_calbsentry.bscalblock,hsas_calbsentry.bizitemtype,"
            + "hsas_calbsentry.bizitem,hsas_calbsentry.bscalamountvalue,hsas_calbsentry.bsnumvalue,"
            + "hsas_calbcentry.bccalblock,hsas_calspentry.spcalblock,hsas_calspentry.pretaxvalue,"
            + "hsas_calsdentry.sdcalblock,hsas_calsdentry.standarditem,hsas_calslbsrelentry.slitem,"
            + "hsas_calspentry.supportitem,hsas_calspentry.sptextvalue,hsas_calspentry.spnumvalue,"
            + "hsas_calspentry.spdatevalue";
        return helper.load(fields, new QFilter[] {filter});
    }

    /**
     * Carries the counts out of deleteRelateDataRollback; both default to 0.
     */
    public static class RollbackDeleteDataResult {
        int successCount;
        int failCount;

        public int getSuccessCount() {
            return successCount;
        }

        public void setSuccessCount(int successCount) {
            this.successCount = successCount;
        }

        public int getFailCount() {
            return failCount;
        }

        public void setFailCount(int failCount) {
            this.failCount = failCount;
        }
    }
}
