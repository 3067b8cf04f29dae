/*
 * Shared helpers for a salary calculation run, keyed by a calculation record id. Worker code
 * reports each finished chunk through updateSaveProcess. That method adds success and failure
 * counts to the stored record under a distributed lock, then moves the cached progress counters
 * for the stage named by calType. It finally either finishes and releases the payroll task or
 * marks the task as still processing. Other methods publish the result-save message, write
 * operation trace rows, read the cancel flag and the calculation scale from the app cache, clear
 * that cache and the mutex rows, and supply fixed tables such as tax bands and in-progress status
 * codes.
 */
package kd.swc.hscs.business.cal.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.mq.DataSavePublisher;
import kd.swc.hscs.common.constants.TaxRateConstants;
import kd.swc.hscs.common.vo.CalOperationVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;

import org.apache.commons.collections4.MapUtils;

/**
 * @desc 计算公共类
 */
public class CalUtils {

    /**
     * Shared by all static methods; a lock that cannot be obtained is logged here and the call
     * goes on without doing its update.
     */
    private static final Log logger = LogFactory.getLog(CalUtils.class);

    /**
     * Fallback batch size that getBatchCount returns when the salary parameter is missing or
     * empty, or has no threadDealCount.
     */
    private static final int DEFAULT_SIZE = 500;

    /**
     * Builds one record per id, in input order, through getCalRecordObj, so every record shares
     * the same message, fail type and error element; a null or empty id list yields an empty list
     * rather than null.
     */
    public static List<CalRecordVO> getCalRecordList(List<Long> calPersonIdList, String msg, String failType, String errorElement) {
        if (calPersonIdList == null || calPersonIdList.size() == 0) {
            return new ArrayList<>(0);
        }
        List<CalRecordVO> calRecordList = new ArrayList<>(calPersonIdList.size());
        CalRecordVO calRecord = null;
        for (Long calPersonId : calPersonIdList) {
            calRecord = getCalRecordObj(calPersonId, msg, failType, errorElement);
            calRecordList.add(calRecord);
        }
        return calRecordList;
    }

    /**
     * Every record gets status code "2" and the person id as text; a null id becomes the string
     * "null" through String.valueOf.
     */
    public static CalRecordVO getCalRecordObj(Long calPersonId, String msg, String failType, String errorElement) {
        CalRecordVO calRecord = new CalRecordVO();
        calRecord.setCalPersonId(String.valueOf(calPersonId));
        calRecord.setFailMsg(msg);
        calRecord.setCalStatus("2");
        calRecord.setFailType(failType);
        calRecord.setErrorElement(errorElement);
        return calRecord;
    }

    /**
     * Publishes the same save-result message as the CalParamVO overload, but from separate
     * arguments, and regenTaxWihtHold is always false.
     */
    @Deprecated
    public static void sendSaveMessage(String calBatchId, String calTaskId, String recordId, String resultCacheKey, String calType, boolean resultCheck, List<Long> calPersonIdList, boolean isRetroCal) {
        Map<String, Object> mqMap = new HashMap<>(8);
        mqMap.put("calTaskId", calTaskId);
        mqMap.put("calRecordId", recordId);
        mqMap.put("calBatchId", calBatchId);
        mqMap.put("result_cache_key", resultCacheKey);
        mqMap.put("calType", calType);
        mqMap.put("resultcheck", resultCheck);
        mqMap.put("calPersonIdList", calPersonIdList);
        // Send time in epoch milliseconds, taken while the map is built.
        mqMap.put("mqSendTime", System.currentTimeMillis());
        mqMap.put("isRetroCal", isRetroCal);
        mqMap.put("regenTaxWihtHold", Boolean.FALSE);
        DataSavePublisher.publishSaveCalResultMsg(mqMap);
    }

    /**
     * 入口逻辑，Mq消息保存中间表
     *
     * @param calParamVO
     * @param resultKey
     * @param calPersonIdList
     */
    public static void sendSaveMessage(CalParamVO calParamVO, String resultKey, List<Long> calPersonIdList) {
        // Both overloads put the same ten keys, including the spellings "resultcheck",
        // "result_cache_key" and "regenTaxWihtHold", so a key changed here should be changed in
        // the deprecated overload too.
        Map<String, Object> mqMap = new HashMap<>(16);
        mqMap.put("calTaskId", calParamVO.getCalTaskId());
        mqMap.put("calRecordId", calParamVO.getRecordId());
        mqMap.put("calBatchId", calParamVO.getCalBatchId());
        mqMap.put("result_cache_key", resultKey);
        mqMap.put("calType", calParamVO.getCalType());
        mqMap.put("resultcheck", calParamVO.getResultCheck());
        mqMap.put("calPersonIdList", calPersonIdList);
        mqMap.put("mqSendTime", System.currentTimeMillis());
        mqMap.put("isRetroCal", calParamVO.isRetroCal());

        CalParamCacheInfo calParamCacheInfo = calParamVO.getCalParamMap();
        // regenTaxWihtHold 是否重算，无计算参数时为否
        Boolean regenTaxWihtHold = null;
        // Without attached parameter info the flag falls back to false instead of being read from
        // the cache object.
        if (calParamCacheInfo == null) {
            regenTaxWihtHold = Boolean.FALSE;
        } else {
            regenTaxWihtHold = calParamCacheInfo.isRegenTaxWihtHold();
        }
        mqMap.put("regenTaxWihtHold", regenTaxWihtHold);
        // Publishing is the last step; nothing here waits for the save to happen.
        DataSavePublisher.publishSaveCalResultMsg(mqMap);
    }

    /**
     * 创建计算轨迹对象
     *
     * @param traceId
     * @param calType
     * @param successCount
     * @param failCount
     * @return
     */
    public static CalOperationVO genCalOperationObj(String traceId, String calType, int successCount, int failCount) {
        // Plain value holder; addCalOperation stores its JSON form as the trace description.
        CalOperationVO operationVO = new CalOperationVO();
        operationVO.setCalType(calType);
        operationVO.setTraceId(traceId);
        operationVO.setSuccessCount(successCount);
        operationVO.setFailCount(failCount);
        return operationVO;
    }

    /**
     * 添加计算轨迹
     *
     * @param recordId
     * @param batchId
     * @param opType
     * @param startDate
     * @param operationVO
     */
    public static void addCalOperation(long recordId, long batchId, String opType, Date startDate, CalOperationVO operationVO) {
        // Writes one hsas_caloperation row per call; startDate comes from the caller, while the
        // end, create and modify times each take a fresh Date here, so they can differ by a few
        // milliseconds.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caloperation");
        DynamicObject obj = helper.generateEmptyDynamicObject();
        obj.set("record", recordId);
        obj.set("batch", batchId);
        obj.set("optype", opType);
        obj.set("starttime", startDate);
        obj.set("endtime", new Date());
        obj.set("createtime", new Date());
        obj.set("modifytime", new Date());
        // Creator and modifier are both the user of the current request context.
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("modifier", RequestContext.get().getCurrUserId());

        // Descriptions longer than 255 characters are cut to their first 254 characters, so a
        // 300-character JSON string is stored as characters 0 to 253.
        String desc = SerializationUtils.toJsonString(operationVO);
        if (desc != null && desc.length() > 255) {
            desc = desc.substring(0, 254);
        }
        obj.set("description", desc);
        helper.saveOne(obj);
    }

    public static Set<Long> listStringToSetLong(List<String> ids) {
        // Duplicate strings collapse to one Long, and a null list yields an empty set; a null or
        // non-numeric entry makes Long.valueOf throw NumberFormatException.
        Set<Long> idSet = new HashSet<>(16);
        if (ids == null) {
            return idSet;
        }
        for (String id : ids) {
            idSet.add(Long.valueOf(id));
        }
        return idSet;
    }

    /**
     * 更新计算记录和计算状态。
     *
     * @param successCount
     * @param failCount
     * @param recordId
     */
    public static boolean updateCalRecord(int successCount, int failCount, long recordId) {
        // Returns true only for the call whose counts bring success plus failure up to totalcount;
        // every other path, including cancellation, returns false.
        boolean isCalFinish = false;
        // One lock per record, so concurrent chunks of the same record run their read, add and
        // write of the counters one after another, while different records don't block each other.
        String lockKey = "_updateCalRecordCount_" + recordId;
        DLock lock = DLock.create(lockKey);
        try {
            // Waits until the lock is held, so no call's counts are left out.
            lock.lock();
            // A cancelled run leaves the stored counters untouched and reports not finished.
            if (isTerminationCal(recordId)) {
                return isCalFinish;
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
            DynamicObject obj = helper.queryOne("id,sucesscount,failcount,totalcount,calstatus,endtime,modifytime,caltask.id", recordId);
            int existSuccessCount = obj.getInt("sucesscount");
            int existFailCount = obj.getInt("failcount");
            existSuccessCount += successCount;
            existFailCount += failCount;
            int totalCount = obj.getInt("totalcount");
            // Example: stored 90 successes and 5 failures, this call adds 4 and 1, totalcount
            // is 100: 94 + 6 = 100, so the record finishes. The test is exact equality.
            int caledCount = existSuccessCount + existFailCount;
            obj.set("sucesscount", existSuccessCount);
            obj.set("failcount", existFailCount);
            if (totalCount == caledCount) {
                // On completion the calculation request is marked finished, a transfer task of
                // type "cal" is queued for the record's calculation task, and the record gets
                // status "2" and an end time.
                CalRequestHelper.updateCalRequest(recordId, CalRequestStatusEnum.FINISHED.getCode());
                TransCaltableCommonHelper.addTransTask(obj.getLong("caltask.id"), "cal");
                obj.set("calstatus", "2");
                obj.set("endtime", new Date());
                isCalFinish = true;
            }
            // modifytime changes on every accepted call, finished or not.
            obj.set("modifytime", new Date());
            helper.updateOne(obj);
        } finally {
            lock.unlock();
        }
        return isCalFinish;
    }

    /**
     * 更新计算进度
     *
     * @param succCount
     * @param failCount
     * @param appCache
     * @param calType
     * @param recordId
     */
    public static void updateCalProgress(int succCount, int failCount, ISWCAppCache appCache, String calType, long recordId) {
        // Uses its own lock key and a 30-second wait, so cached progress and database counts are
        // guarded separately from updateCalRecord.
        String lockKey = "_swcCalUpdateSaveProcess_" + recordId;
        DLock lock = DLock.create(lockKey);
        try {
            if (lock.tryLock(30000L)) {
                // Whether the pre-tax progress map exists decides the path for every calType, not
                // only the pre-tax ones.
                Map<String, Integer> calProgressMap = (Map) appCache.get(String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId), Map.class);
                // When that map is absent, progress is rebuilt from the database and this call's
                // counts are not added on top.
                if (calProgressMap == null) {
                    // 为空的话，会先走这里。就需要修改状态
                    FormulaCacheUtils.updateCalProgressFromDB(recordId);
                    return;
                }
                // Each case adds to one or more of the three cached counters pretax_cal_progress,
                // tax_cal_progress and calrecord_progress of the record; the third updateProgress
                // argument is zero except in onlyPreTaxCal.
                switch (calType) {
                    // 税后计算
                    case "afterTaxCal":
                    case "reAfterTaxCal":
                        // After-tax stages move only the overall record counter.
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0, String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
                        break;
                    case "onlyPreTaxCal":
                        // onlyPreTaxCal moves all three counters at once: successes go into the
                        // success slot of the pre-tax counter but into the third slot of the tax
                        // and record counters, while failures are added to all three.
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0, String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId));
                        FormulaCacheUtils.updateProgress(appCache, 0, failCount, succCount, String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
                        FormulaCacheUtils.updateProgress(appCache, 0, failCount, succCount, String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
                        break;
                    // 税前计算
                    case "preTaxCal":
                        // Example: 5 successes and 2 failures add 5 and 2 to the pre-tax counter
                        // and 0 and 2 to both the tax and record counters; with no failures only
                        // the pre-tax counter changes.
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0, String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId));
                        if (failCount > 0) {
                            FormulaCacheUtils.updateProgress(appCache, 0, failCount, 0, String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
                            FormulaCacheUtils.updateProgress(appCache, 0, failCount, 0, String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
                        }
                        break;
                    // 计算个税、提取个税
                    case "taxCal":
                    case "pullTax":
                        // Tax successes stay in the tax counter; failures are also added to the
                        // record counter.
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0, String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
                        if (failCount > 0) {
                            FormulaCacheUtils.updateProgress(appCache, 0, failCount, 0, String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
                        }
                        break;
                    // 全量计算，直接更新，不需要判断顺序。
                    case "cal":
                        // Full calculation adds the same counts to the pre-tax and record counters
                        // and leaves the tax counter alone.
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0, String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId));
                        FormulaCacheUtils.updateProgress(appCache, succCount, failCount, 0, String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
                        break;
                    // An unknown calType changes nothing and is only logged.
                    default:
                        logger.info("no match calType，recordId={},calType={}", recordId, calType);
                }
            } else {
                logger.error("updateSaveProcess tryLock fail,recordId={},calType={}", recordId, calType);
            }
        } catch (Exception ex) {
            // Any error, including one from the cache, is logged and rethrown as KDBizException;
            // the finally block unlocks either way.
            logger.error("updateSaveProcess error.", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            lock.unlock();
        }
    }

    /**
     * 更新计算记录和计算状态。状态设为最终态，触发计算记录监听
     *
     * @param succCount
     * @param failCount
     * @param appCache
     * @param calType
     * @param recordId
     */
    public static boolean updateSaveProcess(int succCount, int failCount, ISWCAppCache appCache, String calType, Long taskId, Long recordId) {
        // Order matters: the record counters go first so isCalFinish is known, then the cached
        // progress, then the payroll task status based on that result. afterTaxCal, onlyPreTaxCal,
        // cal and reAfterTaxCal pass both counts to the record; other stages pass only failures,
        // e.g. preTaxCal with 5 successes and 2 failures adds 0 and 2, and with no failures the
        // record is not touched.
        boolean isCalFinish = false;
        // 更新计算记录、计算任务
        if (SWCStringUtils.equals(calType, "afterTaxCal")
                || SWCStringUtils.equals(calType, "onlyPreTaxCal")
                || SWCStringUtils.equals(calType, "cal")
                || SWCStringUtils.equals(calType, "reAfterTaxCal")) {
            // 实际计算完时，才需要更新计算个数
            isCalFinish = updateCalRecord(succCount, failCount, recordId);
        } else {
            // 只有失败个数才需要更新
            if (failCount > 0) {
                isCalFinish = updateCalRecord(0, failCount, recordId);
            }
        }
        // 更新计算缓存
        updateCalProgress(succCount, failCount, appCache, calType, recordId);

        // 更新计算任务
        if (isCalFinish) {
            // Only the call that completed the record updates the task through the overload
            // without a status code and releases the hsas_calpayrolltask entry for the OP_CAL
            // operation key.
            PayrollTaskHelper.updateCalPayRollTaskStatus(taskId);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), CalPersonOperationEnum.OP_CAL.getOperationKey());
        } else {
            //更新计算任务
            PayrollTaskHelper.updateCalPayRollTaskStatus(taskId, CalPayrollTaskStateEnum.CALPROCESSING.getCode());
        }
        return isCalFinish;
    }

    /**
     * Serialization runs inside the try, so an object that cannot be turned into JSON is logged as
     * an error instead of breaking the caller.
     */
    public static void printLog(String msg, Object obj) {
        try {
            String message = msg + SWCJSONUtils.toString(obj);
            logger.info(message);
        } catch (Exception e) {
            logger.error("printLog fail,", e);
        }
    }

    /**
     * Sends the person ids to updateSrcDataStatus of the sitcs IndividualTaxCalService as one map
     * argument, with srcType fixed to "1" and the language tag of the current context.
     */
    public static void invokeTaxUpdateSrcDataStatus(List<Long> calPersonIdList, String countryId, Date payDate, String status) {
        try {
            Map<String, Object> request = new HashMap<>(5);
            request.put("srcType", "1");
            request.put("langCode", Lang.get().getLangTag());
            request.put("country", countryId);
            request.put("payDate", payDate);
            request.put("status", status);
            request.put("data", calPersonIdList);

            logger.info("invokeTaxUpdateSrcDataStatus request=>{}", request);

            SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "updateSrcDataStatus", new Object[]{request});
        } catch (Exception e) {
            // Remote failures are wrapped in KDBizException carrying the original message, so
            // callers get a business error rather than the raw exception.
            logger.error("invokeTaxUpdateSrcDataStatus error,", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 是否终止计算
     *
     * @param recordId
     * @return
     */
    public static boolean isTerminationCal(Long recordId) {
        // Reads isCancel_<recordId> from the SWC_CAL_<recordId> cache region; a missing flag
        // counts as not cancelled, so only an explicit true stops the run.
        boolean calFlag = false;
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        Boolean isCancel = (Boolean) appCache.get(String.format(Locale.ROOT, "isCancel_%s", recordId), Boolean.class);
        if (isCancel != null && isCancel) {
            calFlag = true;
            logger.info("recordId = {},termination cal is {}", recordId, calFlag);
        }
        return calFlag;
    }


    /**
     * Picks the calstatus filter per stage: after-tax types accept tax-calculated or partially
     * calculated rows, pullTax, taxCal and directTaxCal accept pre-tax-calculated rows, and any
     * other value, null included, falls through to the calculating status.
     */
    public static QFilter getFilterByCalType(String calType) {
        QFilter filter;
        if ("afterTaxCal".equals(calType) || "reAfterTaxCal".equals(calType)) {
            filter = new QFilter("calstatus", "in", new String[]{CalStateEnum.TAX_CALED.getCode(), CalStateEnum.PARTIAL_CALED.getCode()});
        } else if ("pullTax".equals(calType) || "taxCal".equals(calType) || "directTaxCal".equals(calType)) {
            filter = new QFilter("calstatus", "=", CalStateEnum.PRECAL_CALED.getCode());
        } else {
            filter = new QFilter("calstatus", "=", CalStateEnum.CALING.getCode());
        }
        return filter;
    }

    /**
     * Key of a business data link in the link map that the fetch and the adjustment links share:
     * person id, data id and item id, each separated by an "@". For example, person 7, data 15
     * and item 20 give "7@15@20".
     */
    public static String getCalBizDataRelKey(Long calPersonId, Long dataId, Long itemId) {
        return calPersonId + "@" + dataId + "@" + itemId;
    }

    /**
     * Joins both dates in yyyy-MM-dd form with "@" between them, start first.
     */
    public static String getDataRange(Date startDate, Date endDate) {
        String startDateStr = SWCDateTimeUtils.format(startDate, "yyyy-MM-dd");
        String endDateStr = SWCDateTimeUtils.format(endDate, "yyyy-MM-dd");
        return startDateStr + "@" + endDateStr;
    }

    /**
     * 删除算薪互斥表数据
     *
     * @param calTaskId
     */
    public static void deleteSalaryCalMutexData(List<Long> globalPersonIdList, Long calTaskId) {
        // A null or empty person list returns before any delete.
        if (SWCListUtils.isEmpty(globalPersonIdList)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        //根据人员删除互斥表中的数据
        QFilter filter = new QFilter("globalperson", "in", globalPersonIdList);
        // With a null task id the delete is not narrowed to one task, so those persons' mutex rows
        // under every task are removed.
        if (calTaskId != null) {
            filter.and("caltask", "=", calTaskId);
        }
        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * 释放计算缓存数据
     *
     * @param recordId
     */
    public static void releaseCalCacheData(Long recordId) {

        // Clears the push entry from its own SWC_PUSH region, then removes from the SWC_CAL region
        // the old status map, the stored calculation parameters of three calTypes and two flags.
        ISWCAppCache pushAppCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));
        pushAppCache.remove(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));
        // 计算参数缓存
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        appCache.remove("oldCalStatusMap");
        appCache.remove(String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, "preTaxCal"));
        appCache.remove(String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, "onlyPreTaxCal"));
        appCache.remove(String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, "afterTaxCal"));
        appCache.remove("resetProration");
        appCache.remove("resultCheck");

    }

    /**
     * 获得默认精度位数
     *
     * @return
     */
    public static int getSystemDefaultScal() {
        // Same value as the literal 10 that getSystemParamSetScalValue uses as default and
        // minimum; the two are not linked, so changing one leaves the other as it is.
        return 10;
    }

    /**
     * 系统允许设置最大的计算精度
     *
     * @return
     */
    public static int getMaxScale() {
        // Not applied by getSystemParamSetScalValue, which puts no upper limit on the configured
        // value.
        return 18;
    }

    /**
     * 获得系统配置的计算精度位数，会设置一个默认值,并且不小于10位.
     *
     * @return
     */
    public static int getSystemParamSetScalValue(Long recordId) {
        // The result is cached per record id, so a later parameter change does not reach a record
        // whose scale was already read.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "swc_salarycal_scal_%s", recordId));
        Integer scale = (Integer) appCache.get("scalmaxvalue", Integer.class);
        if (scale != null) {
            return scale;
        }
        String systemParamKey = "SWC_HSAS_SALARYCAL_SCALE";
        final CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(systemParamKey);
        final Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        // A missing parameter defaults to "10", unparsable text also gives 10, and any value below
        // 10 is raised to 10, e.g. "8" gives 10, "abc" gives 10, "14" gives 14.
        String scaleStr = MapUtils.getString(systemParam, systemParamKey, "10");
        try {
            scale = Integer.parseInt(scaleStr);
        } catch (Exception ex) {
            logger.error("getSystemParamSetScalValue error", ex);
            scale = 10;
        }
        if (scale < 10) {
            scale = 10;
        }
        // Stores the clamped value, so later calls for the same record skip the parameter lookup.
        appCache.put("scalmaxvalue", scale);
        logger.info("system param scale is {}，recordId = {}", scale, recordId);
        return scale;
    }

    public static Map<Integer, Map<String, BigDecimal>> getTaxRateMap() {
        // Builds eight fresh band maps keyed by the TAX_BAND constants on every call, so callers
        // may change what they get back. Each band holds taxRate, salaryDeduct, bonusDeduct and
        // taxBandValue, and the rate rises with taxBandValue.
        Map<Integer, Map<String, BigDecimal>> taxRateMap = new HashMap<>(9);

        Map<String, BigDecimal> rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0"));
        rateInfoMap.put("salaryDeduct", BigDecimal.ZERO);
        rateInfoMap.put("bonusDeduct", BigDecimal.ZERO);
        rateInfoMap.put("taxBandValue", new BigDecimal("0"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_ZERO, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.03"));
        rateInfoMap.put("salaryDeduct", BigDecimal.ZERO);
        rateInfoMap.put("bonusDeduct", BigDecimal.ZERO);
        rateInfoMap.put("taxBandValue", new BigDecimal("36000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_ONE, rateInfoMap);

        // The values keep two rules. Each salaryDeduct equals the previous band's salaryDeduct
        // plus the previous band's taxBandValue times the rate step, e.g. 0 + 36000 × (0.1 − 0.03)
        // = 2520 and 2520 + 144000 × (0.2 − 0.1) = 16920. Each bonusDeduct is salaryDeduct divided
        // by 12, e.g. 2520 / 12 = 210. Editing one band means rechecking the bands after it.
        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.1"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("2520"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("210"));
        rateInfoMap.put("taxBandValue", new BigDecimal("144000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_TWO, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.2"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("16920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("1410"));
        rateInfoMap.put("taxBandValue", new BigDecimal("300000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_THREE, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.25"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("31920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("2660"));
        rateInfoMap.put("taxBandValue", new BigDecimal("420000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_FOUR, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.3"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("52920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("4410"));
        rateInfoMap.put("taxBandValue", new BigDecimal("660000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_FIVE, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.35"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("85920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("7160"));
        rateInfoMap.put("taxBandValue", new BigDecimal("960000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_SIX, rateInfoMap);

        rateInfoMap = new HashMap<>(4);
        rateInfoMap.put("taxRate", new BigDecimal("0.45"));
        rateInfoMap.put("salaryDeduct", new BigDecimal("181920"));
        rateInfoMap.put("bonusDeduct", new BigDecimal("15160"));
        rateInfoMap.put("taxBandValue", new BigDecimal("100000000"));
        taxRateMap.put(TaxRateConstants.TAX_BAND_SEVEN, rateInfoMap);

        return taxRateMap;
    }

    /**
     * Reads bd_currency with queryOriginalOne and returns null when no currency has that id.
     */
    public static String getCurrencyNameById(long currencyId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_currency");
        DynamicObject data = helper.queryOriginalOne("id,name", currencyId);
        if (data != null) {
            return data.getString("name");
        }
        return null;
    }

    /**
     * Returns a new list on each call holding nine in-progress and error status codes in a fixed
     * order, so callers may modify it.
     */
    public static List<String> getCalingStatusList() {
        List<String> list = new ArrayList<>(10);
        list.add(CalStateEnum.CALING.getCode());
        list.add(CalStateEnum.PRECAL_ERROR.getCode());
        list.add(CalStateEnum.PARTIAL_CALED.getCode());
        list.add(CalStateEnum.PRECAL_CALED.getCode());
        list.add(CalStateEnum.PUSHTAX_ERROR.getCode());
        list.add(CalStateEnum.TAXCAL_ERROR.getCode());
        list.add(CalStateEnum.PULLTAX_ERROR.getCode());
        list.add(CalStateEnum.TAX_CALED.getCode());
        list.add(CalStateEnum.AFTERCAL_ERROR.getCode());
        return list;
    }

    /**
     * 获得一批计算任务个数
     *
     * @return
     */
    public static int getBatchCount() {

        // Reads threadDealCount from the calbatchparam salary parameter; a missing map, an empty
        // map or an empty value gives DEFAULT_SIZE.
        Map<String, Object> paramDataMap = SWCSalaryParameterServiceHelper.getSalaryParam("calbatchparam");

        if (paramDataMap == null || paramDataMap.size() == 0) {
            return DEFAULT_SIZE;
        }
        String threadDealCount = (String) paramDataMap.get("threadDealCount");

        if (SWCStringUtils.isEmpty(threadDealCount)) {
            return DEFAULT_SIZE;
        }

        // BigDecimal drops any fraction, e.g. "12.7" gives 12; non-numeric text throws
        // NumberFormatException, and no lower bound is applied, so "0" returns 0.
        return new BigDecimal(threadDealCount).intValue();
    }

}
