/*
 * Reconciles payroll calculation persons with the tax business data statuses returned by the SIT
 * individual tax service. checkAndUpdateTaxState takes a map from payroll task numbers to
 * state-keyed sets of calculation person ids. It filters the accepted states, asks the service for
 * each task's current statuses and hands the result to updateCalTableTaxState. That method maps
 * each status to a tax state through getTaxState and then acts by operation type: it only stamps
 * the state, pulls tax data for fed-back persons, cancels calculation for returned persons, or
 * rolls persons back to partially calculated while closing their progress rows. Shared cache keys
 * and distributed locks tie these steps to the calculation record and its progress counters.
 */
package kd.swc.hscs.business.cal.tax.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.TaxDataBizStatusEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.rollback.helper.RollBackCalFilterService;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.business.cal.utils.CalUtils;

/**
 * @Description 数据状态更新服务类
 */
public class TaxDataStateUpdateService {
    private static final Log log = LogFactory.getLog(TaxDataStateUpdateService.class);

    /**
     * 操作key
     */
    private static final String OPERATEKEY = "__operateKey__";

    /**
     * 操作类型，即不同的动作使用到的操作类型
     */
    private static final String OPERATETYPE = "operateType";


    /**
     * Cache key under which cancelCal keeps the calculation record id created for one operation
     * key and payroll task, so that repeated cancel calls reuse one record.
     */
    private static final String CAL_RECORD_ID = "calRecordId";


    /**
     * Apart from the two control keys, every key of params is a payroll task number and every
     * value is a map from a numeric business status code to calculation person ids; persons of all
     * accepted statuses for one task are sent in a single batch.
     */
    public void checkAndUpdateTaxState(Map<String, Object> params) {
        CalUtils.printLog("checkAndUpdateTaxState params==>", params);
        if (params == null || params.size() == 0) {
            log.info("checkAndUpdateTaxState params is empty");
            return;
        }
        // The two control keys are removed before the task lookup so that params.keySet() holds
        // only payroll task numbers.
        String operateKey = (String) params.remove(OPERATEKEY);
        String operateType = (String) params.remove(OPERATETYPE);
        // 获取对应的发薪任务信息
        Map<Long, DynamicObject> calTaskMap = getCalTaskMap(params.keySet());
        List<String> calPersonIdList = null;
        int state = 0;
        Map<String, Set<String>> stateMap = null;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            stateMap = (Map<String, Set<String>>) entry.getValue();
            if (stateMap == null || stateMap.size() == 0) {
                continue;
            }
            // A fresh list for each task keeps persons of different tasks out of one service call,
            // since taxDataStateUpdate takes the task from the first person only.
            calPersonIdList = new ArrayList<>(10);
            // 遍历收集各种状态的计算人员，组成同一的批量处理集合
            for (Map.Entry<String, Set<String>> stateEntry : stateMap.entrySet()) {
                // The status key must be a numeric string; Integer.parseInt throws
                // NumberFormatException otherwise.
                state = Integer.parseInt(stateEntry.getKey());
                if (checkTaxState(state) && stateEntry.getValue() != null) {
                    calPersonIdList.addAll(stateEntry.getValue());
                }
            }
            // A task whose statuses all fall outside the accepted range, or whose sets are null,
            // is logged and skipped.
            if (SWCListUtils.isEmpty(calPersonIdList)) {
                log.info("checkAndUpdateTaxState,calTaskNumber:{},calPersonIdList is empty.", entry.getKey());
                continue;
            }
            // 一次性处理同一发薪任务的数据
            taxDataStateUpdate(calPersonIdList, calTaskMap, operateKey, operateType);
        }
    }

    /**
     * @description 检查状态值
     * @param state 状态
     */
    private boolean checkTaxState(int state) {
        // 判断业务数据的状态,只处理已退回以及引用至反馈之间的状态
        if (state != Integer.parseInt(TaxDataBizStatusEnum.BACK.getCode())
                && (state < Integer.parseInt(TaxDataBizStatusEnum.REFER.getCode()) || state > Integer.parseInt(TaxDataBizStatusEnum.FEEDBACK.getCode()))) {
            // Accepted codes are BACK plus every code from REFER to FEEDBACK inclusive; anything
            // else, for example a code one above FEEDBACK, is rejected.
            return false;
        }
        return true;
    }

    /**
     * @description 检查状态更新
     * @param calPersonIdList 计算人员id
     * @param calTaskMap 发薪任务map
     * @param operateKey 操作标识
     * @param operateType 操作类型
     */
    private void taxDataStateUpdate(List<String> calPersonIdList, Map<Long, DynamicObject> calTaskMap,
                                    String operateKey, String operateType) {
        // 查询计算人员
        DynamicObject[] calPersonArray = getCalPersonList(calPersonIdList);
        // An empty query result ends the batch, and no service call is made.
        if (calPersonArray == null || calPersonArray.length == 0) {
            log.info("Query calPerson is null");
            return;
        }
        // The persons were collected under one task number in checkAndUpdateTaxState, so the first
        // person's task stands for the whole batch.
        DynamicObject calPerson = calPersonArray[0];
        DynamicObject calTask = calTaskMap.get(calPerson.getLong("caltask.id"));
        // 调用接口,查询业务数据状态
        Map<String, Object> dataMap = invokeSitGetDataStatusInteface(calTask, calPersonIdList);
        // A null result means the service reported failure or returned no data, and the persons
        // are left unchanged.
        if (dataMap == null) {
            return;
        }
        // 更新计算人员数据
        updateCalTableTaxState(dataMap, calPersonArray, calTask, operateKey, operateType);
    }

    /**
     * @description 调用sit接口,查询业务数据状态
     * @param calTask 发薪任务
     * @param calPersonIdList 计算人员id列表
     */
    private Map<String, Object> invokeSitGetDataStatusInteface(DynamicObject calTask, List<String> calPersonIdList) {
        // The country id and pay date come from the task row loaded by getCalTaskMap, whose
        // selected fields include country.id and paydate.
        String countryId = String.valueOf(calTask.getLong("country.id"));
        Date payDate = calTask.getDate("paydate");
        // 构造参数
        Map<String, Object> request = new HashMap<>(4);
        // The calculation person ids go out as strings under data; the srcDataKey values in the
        // response are matched against these person ids in updateCalTableTaxState.
        request.put("srcType", "1");
        request.put("langCode", Lang.get().getLangTag());
        request.put("data", calPersonIdList);
        request.put("country", countryId);
        request.put("payDate", payDate);
        CalUtils.printLog("getDataStatus request==>", request);
        Map<String, Object> responese = (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs",
                "IndividualTaxCalService", "getDataStatus", new Object[] { request });
        CalUtils.printLog("getDataStatus responese==>", responese);
        // Failure is signalled by success being false; the message is logged and null is returned
        // so that the caller stops.
        Boolean success = (Boolean) responese.get("success");
        if (!success) {
            log.error("getDataStatus error,msg= {}", responese.get("message"));
            return null;
        }
        // data maps each entry to a map holding srcDataKey and dataStatus; an empty map is handled
        // like a failure.
        Map<String, Object> dataMap = (Map<String, Object>) responese.get("data");
        if (dataMap == null || dataMap.size() == 0) {
            log.error("getDataStatus interface data is null");
            return null;
        }
        return dataMap;
    }


    /**
     * @description 获取税金状态
     * @param state 状态
     */
    private String getTaxState(int state) {
        // BACK gives UNPUSH, FEEDBACK gives GOBACK, codes from REFER up to but excluding LOCK give
        // QUOTE, and codes from LOCK up to but excluding FEEDBACK give LOCKED; any other code
        // returns null, which every caller treats as skip.
        String taxState = null;
        // 状态转换
        if (state == Integer.parseInt(TaxDataBizStatusEnum.BACK.getCode())) {
            taxState = TaxStateEnum.UNPUSH.getCode();
        } else if (state == Integer.parseInt(TaxDataBizStatusEnum.FEEDBACK.getCode())) {
            // FEEDBACK is tested before the ranges, and the LOCKED range stops below FEEDBACK; so
            // a code equal to LOCK maps to LOCKED and a code equal to FEEDBACK maps to GOBACK.
            taxState = TaxStateEnum.GOBACK.getCode();
        } else if (state >= Integer.parseInt(TaxDataBizStatusEnum.REFER.getCode())
            && state < Integer.parseInt(TaxDataBizStatusEnum.LOCK.getCode())) {
            taxState = TaxStateEnum.QUOTE.getCode();
        } else if (state >= Integer.parseInt(TaxDataBizStatusEnum.LOCK.getCode())
                && state < Integer.parseInt(TaxDataBizStatusEnum.FEEDBACK.getCode())) {
            taxState = TaxStateEnum.LOCKED.getCode();
        }
        return taxState;
    }

    /**
     * @description 更新计算人员的税金状态
     * @param dataMap 业务数据状态
     * @param calPersonObjs 计算人员
     * @param calTask 发薪任务
     * @param operateKey 操作标识
     * @param operateType 操作类型
     */
    public void updateCalTableTaxState(Map<String, Object> dataMap, DynamicObject[] calPersonObjs,
                                        DynamicObject calTask, String operateKey, String operateType) {
        // Collects calculation person id to status code for every returned entry with a non-empty
        // status; persons missing here are ignored by all the operations below.
        Map<Long, String> tempMap = new HashMap<>(16);
        Map<String, Object> tempDataMap;
        for(Map.Entry<String, Object> entry : dataMap.entrySet()){
            // 提取有用状态数据
            tempDataMap = (Map<String, Object>) entry.getValue();
            String srcDataKey = (String) tempDataMap.get("srcDataKey");
            String dataState = (String) tempDataMap.get("dataStatus");
            if (SWCStringUtils.isEmpty(dataState)) {
                continue;
            }
            // srcDataKey must be a numeric string, otherwise Long.valueOf throws.
            tempMap.put(Long.valueOf(srcDataKey), dataState);
        }
        // 动作处理
        switch(operateType){
            // The reference actions, report export and export rollback only stamp the new tax
            // state, and only after checkStatus confirms that the person's current states fit the
            // action.
            case "referallsrcdata":
            case "referspecialsrcdata":
            case "exportreport":
            case "rollbackexportreport":
                // 只更新税金状态但不做额外的动作
                onlyUpdateTaxDataStatusOp(tempMap, calPersonObjs, operateType);
                break;
            // Feedback pulls tax data for persons whose status now maps to GOBACK.
            case "feedback":
                // 推送税金数据
                pushTaxDataOp(tempMap, calPersonObjs, calTask);
                break;
            // Feedback rollback cancels calculation for persons whose status maps back to UNPUSH.
            case "rollbackfeedback":
                //取消推送税金的数据
                cancelPushDataOp(tempMap, calPersonObjs, operateKey, calTask);
                break;
            // Both collection rollbacks reset UNPUSH persons to partially calculated and close
            // their open progress rows.
            case "rollbackrefersrcdatabytask":
            case "rollbackrefersrcdata":
                // 归集回退
                returnSalaryCalDataOp(tempMap, calPersonObjs, calTask);
                break;
            // Unknown operation types change nothing.
            default:
                break;
        }
    }


    /**
     * Saves the given calculation person objects through the hsas_calperson helper, whether they
     * were changed or not.
     */
    private void updateCalPersonData(DynamicObject[] calPersonObjs) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        helper.update(calPersonObjs);
    }

    /**
     * @description 推送税金的动作
     * @param tempMap 已验证过的状态
     * @param calPersonObjs 计算人员
     * @param calTask 发薪任务
     */
    private void pushTaxDataOp(Map<Long, String> tempMap, DynamicObject[] calPersonObjs, DynamicObject calTask) {
        log.info("pushTaxDataOp start");
        // A person qualifies only if the service returned a status for it, that status maps to
        // GOBACK and its calstatus is PRECAL_CALED; for example, a FEEDBACK status on a person
        // with any other calstatus is ignored.
        List<Long> calPersonIdList = new ArrayList<>(calPersonObjs.length);
        String taxState;
        for (DynamicObject person : calPersonObjs) {
            String dataState = tempMap.get(person.getLong("id"));
            if (dataState != null) {
                // 状态转换
                taxState = getTaxState(Integer.parseInt(dataState));
                if (SWCStringUtils.isEmpty(taxState)) {
                    continue;
                }
                // 只处理已退回且计算状态为PRECAL_CALED的
                if (TaxStateEnum.GOBACK.getCode().equals(taxState)
                     && CalStateEnum.PRECAL_CALED.getCode().equals(person.getString("calstatus"))) {
                    // 把该数据的ID添加到集合,用于拉取税金数据
                    calPersonIdList.add(Long.valueOf(person.getLong("id")));
                }
            }
        }
        // 无数据可拉取税金
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            log.info("no data to pull tax data");
            return;
        }
        // Tax data is pulled against the newest running calculation record of the task;
        // autoPullTaxData does nothing when there is none.
        long calTaskId = calTask.getLong("id");
        DynamicObject record = getRecordData(calTaskId);
        // 拉取税金数据
        autoPullTaxData(calTaskId, calPersonIdList, record);
        log.info("pushTaxDataOp end");
    }

    /**
     * @description 取消推送税金的动作
     * @param tempMap 已验证过的状态
     * @param calPersonObjs 计算人员
     * @param operateKey 操作标识
     * @param calTask 发薪任务
     */
    private void cancelPushDataOp(Map<Long, String> tempMap, DynamicObject[] calPersonObjs, String operateKey, DynamicObject calTask) {
        log.info("cancelPushDataOp start");
        // Only persons whose returned status maps to UNPUSH, which getTaxState gives for BACK, are
        // collected; their calculation status is not checked here.
        List<Long> calPersonIdList = new ArrayList<>(calPersonObjs.length);
        String taxState;
        for (DynamicObject person : calPersonObjs) {
            String dataState = tempMap.get(person.getLong("id"));
            if (dataState != null) {
                // 状态转换
                taxState = getTaxState(Integer.parseInt(dataState));
                if (SWCStringUtils.isEmpty(taxState)) {
                    continue;
                }
                // 只处理未推送的
                if (TaxStateEnum.UNPUSH.getCode().equals(taxState)) {
                    // 把该数据的ID添加到集合,用于取消计算
                    calPersonIdList.add(Long.valueOf(person.getLong("id")));
                }
            }
        }
        // 取消计算
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            log.info("no data to cancelCal");
            return;
        }
        // The whole batch goes through one cancelCal call, which creates or reuses a cancel
        // calculation record for this operation key and task.
        cancelCal(calTask, calPersonIdList, operateKey);
        log.info("cancelPushDataOp end");
    }


    /**
     * Stamps the mapped tax state on persons whose current calstatus and taxstatus fit
     * operateType, then saves all persons of the batch in a new transaction.
     */
    private void onlyUpdateTaxDataStatusOp(Map<Long, String> tempMap, DynamicObject[] calPersonObjs, String operateType){
        log.info("onlyUpdateTaxDataStatusOp start");
        String taxState;
        for (DynamicObject person : calPersonObjs) {
            String dataState = tempMap.get(person.getLong("id"));
            if (dataState != null) {
                // 状态转换
                taxState = getTaxState(Integer.parseInt(dataState));
                if (SWCStringUtils.isEmpty(taxState)) {
                    continue;
                }
                // UNPUSH and GOBACK are left to the feedback and rollback actions, so this path
                // only writes QUOTE or LOCKED.
                if (TaxStateEnum.UNPUSH.getCode().equals(taxState) || TaxStateEnum.GOBACK.getCode().equals(taxState)) {
                    continue;
                }
                // For example, with exportreport a person in PRECAL_CALED and QUOTE whose status
                // now lies in the LOCK range becomes LOCKED; a person who is already LOCKED fails
                // the check and keeps its state.
                boolean isSameState = checkStatus(operateType, person);
                if (isSameState) {
                    person.set("taxstatus", taxState);
                    person.set("modifytime", new Date());
                }
            }
        }
        // The save runs in its own new transaction. On failure the transaction is marked for
        // rollback and the error is rethrown as KDBizException, and close in finally ends the
        // transaction either way.
        TXHandle txHandle = TX.requiresNew();
        try {
            updateCalPersonData(calPersonObjs);
        } catch (Exception ex) {
            log.error("onlyUpdateTaxDataStatusOp error", ex);
            txHandle.markRollback();
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            txHandle.close();
        }
        log.info("onlyUpdateTaxDataStatusOp end");
    }

    /**
     * Rolls persons whose status maps to UNPUSH back to partially calculated and clears their push
     * and pull times. It also marks their open progress rows as successful and, when that
     * completes the calculation record, releases the task and the tax resources.
     */
    private void returnSalaryCalDataOp(Map<Long, String> tempMap, DynamicObject[] calPersonObjs, DynamicObject calTask){
        log.info("returnSalaryCalData start");
        long calTaskId = calTask.getLong("id");
        List<Long> globalPersonIdList = new ArrayList<>(calPersonObjs.length);
        List<Long> calPersonIdList = new ArrayList<>(calPersonObjs.length);
        String taxState;
        for (DynamicObject person : calPersonObjs) {
            String dataState = tempMap.get(person.getLong("id"));
            if (dataState != null) {
                // 状态转换
                taxState = getTaxState(Integer.parseInt(dataState));
                if (SWCStringUtils.isEmpty(taxState)) {
                    continue;
                }
                if (TaxStateEnum.UNPUSH.getCode().equals(taxState)) {
                    person.set("taxstatus", taxState);
                    person.set("calstatus", CalStateEnum.PARTIAL_CALED.getCode()); // 部分计算
                    person.set("pushtime", null);
                    person.set("pulltime", null);
                    person.set("modifytime", new Date());
                    // Global person ids are collected alongside calculation person ids because the
                    // payroll mutex is released per global person.
                    globalPersonIdList.add(Long.valueOf(person.getLong("employee.globalperson.id")));
                    calPersonIdList.add(Long.valueOf(person.getLong("id")));
                }
            }
        }

        // 处理归集总进度
        DynamicObject record = getRecordData(calTaskId);
        // calDetails stays null when no person qualified, and that skips every progress step
        // inside the transaction.
        DynamicObject[] calDetails = null;
        if (!SWCListUtils.isEmpty(calPersonIdList)) {
            calDetails = dealCalProgress(calTaskId, calPersonIdList, record);
        }

        // isCalFinish and recordId are set inside the transaction and read after it, so the tax
        // resource release runs only when the transaction block finished without throwing.
        boolean isCalFinish = false;
        long recordId = 0l;
        TXHandle txHandle = TX.requiresNew();
        try {
            // Person rows are always saved first; the detail, progress, record and mutex updates
            // need both changed detail rows and a running calculation record.
            updateCalPersonData(calPersonObjs);
            // 更新进度表
            if (null != calDetails && calDetails.length > 0 && null != record) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
                helper.update(calDetails);
                // 更新归集总进度缓存
                recordId = record.getLong("id");
                // size is the number of detail rows just switched to success; it advances the
                // cached progress and is passed with 0 to CalUtils.updateCalRecord, whose boolean
                // result decides whether the record is finished.
                int size = calDetails.length;
                ISWCAppCache calProgressAppCache = SWCAppCache.get(String
                        .format("CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));
                updateCalProgress(recordId, size, calProgressAppCache);
                isCalFinish = CalUtils.updateCalRecord(size, 0, recordId);
                // When the record is finished, the payroll task is released for the calculate
                // operation.
                if (isCalFinish) {
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
                        CalPersonOperationEnum.OP_CAL.getOperationKey());
                }
                // 释放计薪互斥
                CalUtils.deleteSalaryCalMutexData(globalPersonIdList, calTaskId);
            }
        } catch (Exception ex) {
            log.error("returnSalaryCalData error", ex);
            txHandle.markRollback();
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            txHandle.close();
        }
        // The tax-side resource release happens outside the transaction, after the transaction has
        // been closed.
        if (isCalFinish) {
            CalOperationHelper.invokeTaxReleaseOpResource(String.valueOf(recordId), String.valueOf(calTask.getLong("country.id")),
                "calculate");
        }
        log.info("returnSalaryCalData end");
    }

    /**
     * Both reference actions need PRECAL_CALED with UNPUSH or PUSHED, exportreport needs
     * PRECAL_CALED with QUOTE, and rollbackexportreport needs PRECAL_CALED with LOCKED; any other
     * type fails the check.
     */
    private boolean checkStatus(String operateType, DynamicObject person) {
        boolean isCheckPass=false;
        String calStatus = person.getString("calstatus");
        String taxStatus = person.getString("taxstatus");
        switch (operateType) {
            case "referallsrcdata":
            case "referspecialsrcdata":
                isCheckPass = CalStateEnum.PRECAL_CALED.getCode().equals(calStatus) && (TaxStateEnum.UNPUSH.getCode().equals(taxStatus) || TaxStateEnum.PUSHED.getCode().equals(taxStatus));
                break;
            case "exportreport":
                isCheckPass = CalStateEnum.PRECAL_CALED.getCode().equals(calStatus) && TaxStateEnum.QUOTE.getCode().equals(taxStatus);
                break;
            case "rollbackexportreport":
                isCheckPass = CalStateEnum.PRECAL_CALED.getCode().equals(calStatus) && TaxStateEnum.LOCKED.getCode().equals(taxStatus);
                break;
            default:
                break;
        }
        return isCheckPass;
    }

    /**
     * @description 取消计算
     * @param calTask 计算任务
     * @param calPersonIdList 计算人员id
     * @param operateKey 操作标识
     */
    private void cancelCal(DynamicObject calTask, List<Long> calPersonIdList, String operateKey) {
        Long calTaskId =  calTask.getLong("id");
        // The lock key combines the operation key and the task id, so concurrent cancels for the
        // same operation and task run one at a time while other tasks proceed.
        String lockKey = "_swcCancelCal_" + operateKey + '_' + calTaskId;
        Long calRecordId = null;
        boolean recordPending = false;
        // appCache is looked up once here, before calRecordId is assigned, and the same instance
        // serves both the put and the later remove of the person id list.
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", calRecordId));
        try (DLock lock = DLock.create(lockKey)) {
            // 加60秒的锁
            if (lock.tryLock(60000)) {
                // cancelAppCache remembers the cancel record per operation key and task. The first
                // caller creates a calculation record and request and stores its id; later callers
                // reuse that id and add their person counts.
                ISWCAppCache cancelAppCache = SWCAppCache
                        .get(String.format("SWC_CANCELCAL_FROM_TAX_%s_%s", operateKey, calTaskId));
                calRecordId = (Long) cancelAppCache.get(CAL_RECORD_ID, Long.class);
                if (calRecordId == null) {
                    // 这里调用该生成id的方法,把该操作计入计算记录行里
                    calRecordId = DB.genLongId("t_hsas_calrecord");
                    recordPending = true;
                    // 生成计算记录数据
                    int salaryItemCount = assembleSalaryItemCount(calTask.getLong("calrulev.id"));
                    // The new record's total count and the uncal request count start at this
                    // batch's size. For example, a first batch of 20 gives 20, and a second batch
                    // of 15 for the same operation raises both to 35 through updateCalRecordCount.
                    saveCalRecordData(calTaskId, calPersonIdList.size(), salaryItemCount, calRecordId);
                    CalRequestHelper.saveCalRequest(calTaskId, calPersonIdList.size(), "uncal",
                            CalRequestStatusEnum.DOING.getCode(), calRecordId, null);
                    recordPending = false;
                    // 设置缓存数据
                    appCache.put(String.format("cache_calPersonIdList_Key_%s", calRecordId), calPersonIdList);
                    cancelAppCache.put(CAL_RECORD_ID, calRecordId);
                } else {
                    updateCalRecordCount(calRecordId, calPersonIdList.size());
                }
            }
        } catch (Exception ex) {
            // Errors inside the lock are logged, and a new record id whose record or request was
            // not saved is dropped. Whether the rollback below runs depends only on calRecordId
            // having been set, and it stays null when tryLock fails within 60 seconds.
            log.error("cancelCal from tax error,", ex);
            if (recordPending) {
                calRecordId = null;
            }
        }
        // 调取取消计算方法
        if (calRecordId != null) {
            log.info("rollBackCal start,recordId = {}", calRecordId);
            DynamicObject calTaskObj = HandleParamsBeforeCalService.getCalTaskInfo(calTaskId);
            RollBackCalFilterService rollBackCalFilterService = new RollBackCalFilterService();
            // The rollback runs synchronously with the cancelcal action. Afterwards the task
            // status is recomputed and the task-to-account references are deleted, and only then
            // is the cached person list removed.
            rollBackCalFilterService.syncRollBackCal(calTaskObj, calPersonIdList, calRecordId, "cancelcal", null, false);
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
            PayrollTaskHelper.delTaskAndAccRef(calTaskId);
            appCache.remove(String.format("cache_calPersonIdList_Key_%s", calRecordId));
            log.info("rollBackCal end,recordId = {}", calRecordId);
        } else {
            log.error("cancelCal from tax,calRecordId is null");
        }
    }

    /**
     * Adds count to the totalcount of the calculation record and to the count of its linked
     * calculation request, under a lock per record id, waiting until the lock is held; any
     * exception is rethrown as KDBizException.
     */
    private void updateCalRecordCount(Long calRecordId, int count) {
        log.info("updateCalRecordCount start");
        String lockKey = "_updateCalRecordCount_" + calRecordId;
        try (DLock lock = DLock.create(lockKey)) {
            lock.lock();
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
            DynamicObject calRecord = helper.queryOne("id,totalcount", new QFilter[]{new QFilter("id", "=", calRecordId)});
            if (calRecord != null) {
                // For example, a totalcount of 20 plus a count of 15 gives 35; a missing row
                // is skipped without notice.
                calRecord.set("totalcount", calRecord.getInt("totalcount") + count);
                helper.updateOne(calRecord);
            }
            // The same helper is reused for the request entity by switching its entity name.
            helper.setEntityName("hsas_calrequest");
            DynamicObject calRequest = helper.queryOne("id,count", new QFilter("calrecord", "=", calRecordId).toArray());
            if (calRequest != null) {
                calRequest.set("count", calRequest.getInt("count") + count);
                helper.updateOne(calRequest);
            }
        } catch (Exception ex) {
            log.error("updateCalRecordCount error,", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
        log.info("updateCalRecordCount end");
    }

    /**
     * Builds and saves a calculation record for a cancel operation with status 1, optype 2, the
     * caller's pre-generated id and a report number made from the current time formatted as
     * yyyyMMddHHmmss.
     */
    private void saveCalRecordData(long calTaskId, int dataSize, int salaryItemCount, long calRecordId) {
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject calRecord = calRecordHelper.generateEmptyDynamicObject();
        calRecord.set("id", calRecordId);
        calRecord.set("caltask", calTaskId);
        calRecord.set("totalcount", dataSize);
        calRecord.set("starttime", nowDate );
        calRecord.set("calstatus", "1");
        calRecord.set("salaryitemcount", salaryItemCount);
        calRecord.set("createtime", nowDate);
        calRecord.set("modifytime", nowDate);
        calRecord.set("creator", userId);
        calRecord.set("modifier", userId);
        calRecord.set("reportnum", DateUtils.formatDate(new Date(), "yyyyMMddHHmmss"));
        // optype 2 keeps these cancel records out of getRecordData, which only returns optype 1
        // records.
        calRecord.set("optype", "2");
        calRecord.set("containretrocal", "0");
        calRecord.set("isresultcheck", false);
        calRecordHelper.saveOne(calRecord);
    }

    /**
     * Counts the rows returned for the rule version with its item entry id selected, after
     * BaseDataHisHelper adds the history version filter; cancelCal stores this count as
     * salaryitemcount on the cancel record.
     */
    private int assembleSalaryItemCount(Long calRuleVid) {
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleVid);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        DynamicObjectCollection calRuleData = calRuleHisHelper
                .queryOriginalCollection("id,name,calruleitementry.id", new QFilter[] { qFilter });
        return calRuleData.size();
    }

    /**
     * @description 更新计算进度
     * @param recordId 计算记录id
     * @param size  更新的数据条数
     * @param calProgressAppCache 缓存
     */
    private void updateCalProgress(long recordId, int size, ISWCAppCache calProgressAppCache) {
        // 计算记录ID + 过程名
        String lockKey = "_swcCalUpdateSaveProcess_" + recordId;
        // Progress increments are serialized per calculation record with a lock held for up to 30
        // seconds; on timeout only an error is logged and the cache is not advanced.
        DLock lock = DLock.create(lockKey);
        try {
            if (lock.tryLock(30000)) {
                Map<String, Integer> calProgressMap = (Map<String, Integer>) calProgressAppCache
                        .get(String.format("pretax_cal_progress_%s", recordId), Map.class);
                // If the pretax progress map is missing from the cache, progress is rebuilt from
                // the database instead and the increments below are skipped.
                if (null == calProgressMap) {
                    // 缓存丢失，从db中更新进度结果
                    FormulaCacheUtils.updateCalProgressFromDB(recordId);
                    return;
                }
                // The tax progress and record progress counters both advance by size; for example,
                // 12 rows moved to success add 12 to each.
                FormulaCacheUtils.updateProgress(calProgressAppCache, 0, 0, size, String.format("tax_cal_progress_%s", recordId));
                FormulaCacheUtils.updateProgress(calProgressAppCache, 0, 0, size, String.format("calrecord_progress_%s", recordId));
            } else {
                log.error("updateSaveProcess tryLock fail,recordId={}", recordId);
            }
        } catch (Exception ex) {
            log.error("updateCalProgress error.", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            lock.unlock();
        }
    }

    /**
     * @description 处理计算归集
     * @param calTaskId 发薪任务id
     * @param calPersonIdList 计算人员id集合
     * @param record 计算记录
     */
    private DynamicObject[] dealCalProgress(Long calTaskId, List<Long> calPersonIdList, DynamicObject record) {
        // Returns null for an empty list so that the caller skips all progress updates.
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            log.info("dealCalProgress calPersonIdList is null");
            return null;
        }
        // Without a running record, the filter uses id 0 for record.id.
        Long calRecordId = 0l;
        if (record != null) {
            calRecordId = record.getLong("id");
        }
        // Only rows still in CALING are picked up; they are switched to SUCCESS in memory and
        // saved by returnSalaryCalDataOp inside its transaction.
        QFilter cusFilter = new QFilter("calstatus", "=", CalStatusEnum.CALING.getCode());
        DynamicObject[] calDetails = getCalDetailData(calTaskId, calRecordId, calPersonIdList, cusFilter);
        for (DynamicObject obj : calDetails) {
            obj.set("calstatus", CalStatusEnum.SUCCESS.getCode());
            obj.set("modifytime", new Date());
        }
        return calDetails;
    }

    /**
     * @description 拉取税金
     * @param calTaskId 发薪任务id
     * @param pullIdList 集合
     * @param record 计算记录
     */
    private void autoPullTaxData(Long calTaskId, List<Long> pullIdList, DynamicObject record) {
        // Without a running calculation record there is nothing to pull against.
        if (record == null) {
            log.info("no caling record");
            return;
        }
        // Detail rows are grouped by batch because each TaxDataPullService is bound to one record
        // and one batch. For example, persons in batches A, A and B lead to two pulls, one with
        // two persons and one with one.
        Map<Long, List<DynamicObject>> calDetailMap = getCalDetailMap(calTaskId, record.getLong("id"), pullIdList);
        for (Map.Entry<Long, List<DynamicObject>> entry : calDetailMap.entrySet()) {
            // Record and batch ids come from the first row of a group; all rows in the group share
            // the batch id by grouping and the record id by the query filter.
            DynamicObject calDetail = entry.getValue().get(0);
            List<Long> calPersonIdList = entry.getValue().stream().map(obj -> obj.getLong("calpersonid")).collect(Collectors.toList());
            TaxDataPullService pullService = new TaxDataPullService(calTaskId,
                    calDetail.getLong("record.id"), calDetail.getLong("batch.id"));
            pullService.pullTaxData(calPersonIdList);
        }
    }

    private Map<Long, List<DynamicObject>> getCalDetailMap(Long calTaskId, Long recordId, List<Long> calPersonIdList) {
        DynamicObject[] calDetails = getCalDetailData(calTaskId, recordId, calPersonIdList, null);
        return Arrays.asList(calDetails).stream().collect(Collectors.groupingBy(obj -> obj.getLong("batch.id")));
    }

    private DynamicObject[] getCalDetailData(Long calTaskId, Long recordId, List<Long> calPersonIdList, QFilter cusFilter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
        qFilter.and("record.id", "=", recordId);
        // The person ids are used as given. cusFilter, when not null, narrows the rows further, as
        // dealCalProgress does with its CALING filter.
        qFilter.and("calpersonid", "in", calPersonIdList);
        if (cusFilter != null) {
            qFilter.and(cusFilter);
        }
        String fields = "id,caltask.id,calpersonid,record.id,batch.id,calstatus,modifytime";
        return helper.query(fields, new QFilter[] { qFilter });
    }

    /**
     * @description 获取计算记录
     * @param calTaskId 发薪任务id
     */
    public DynamicObject getRecordData(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        // Selects the task's running calculation records of optype 1 and returns the id of the
        // newest one by createtime, or null when there is none.
        QFilter qFilter = new QFilter("caltask.id", "in", calTaskId);
        qFilter.and("calstatus", "=", "1");
        qFilter.and("optype", "=", "1");
        return helper.queryOriginalOne("id", new QFilter[]{qFilter}, "createtime desc");
    }

    /**
     * @description 获取计算人员
     * @param calPersonIdList 计算人员id
     */
    public DynamicObject[] getCalPersonList(List<String> calPersonIdList) {
        // Ids arrive as strings from the params map and are parsed to Long for the query; a
        // non-numeric id throws NumberFormatException.
        Object[] ids = calPersonIdList.stream().map(obj -> Long.parseLong(obj)).toArray();
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        // These are the fields the later steps read: the two states for checks, caltask.id to find
        // the task, the push and pull times to clear, and the global person id for the mutex
        // release.
        String selectProperties = "id,calstatus,taxstatus,caltask.id,modifytime,pushtime,pulltime,employee.globalperson.id";
        QFilter filter = new QFilter("id", "in", ids);
        return calTableHelper.query(selectProperties, new QFilter[]{filter});
    }

    /**
     * @description 获取计算任务
     * @param calTaskNumberSet 计算任务number
     * @return 计算任务
     */
    private Map<Long, DynamicObject> getCalTaskMap(Set<String> calTaskNumberSet) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,number,country.id,paydate,calrulev.id";
        // Tasks are looked up by number, and numbers with no matching task simply drop out of the
        // map.
        QFilter filter = new QFilter("number", "in", calTaskNumberSet);
        DynamicObjectCollection list = taskHelper.queryOriginalCollection(fields, new QFilter[]{filter});
        // The map key is the task id, matching the caltask.id that taxDataStateUpdate reads from
        // the first person.
        return list.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
    }

}
