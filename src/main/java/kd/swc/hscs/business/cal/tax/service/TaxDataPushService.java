/*
 * Sends salary calculation persons to the individual tax calculation service and writes the
 * outcome back. In asynchronous mode, pushTax only publishes batches of person ids to a message
 * queue. In synchronous mode, each batch goes through three steps before the service is called:
 * matchCalTaxFiles resolves each person's tax file, the calculated salary results are read, and
 * the tax item mapping scheme turns them into item lists. After the call, calperson, caldetail and
 * caltable rows are saved in a new transaction and after-tax calculation starts. The push
 * parameters are built once per calculation record and cached as JSON. getTaxSourceItemResultValue
 * reuses the same matching and packaging but returns the request instead of calling the service.
 */
package kd.swc.hscs.business.cal.tax.service;

import java.text.MessageFormat;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.exception.HRException;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.service.AfterTaxCalService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.CalOperationVO;

/**
 * Bound to one calculation task, record and batch. successCount and failCount are shared instance
 * state: they are reset at the start of each synchronous batch, changed while it runs, and read in
 * the finally blocks that report progress.
 */
public class TaxDataPushService {
    /**
     * 每批推送的计算人员最大条数
     */
    private static final int MAX_SIZE = 500;
    
    /**
     * A service result status at or above this value marks a person failed in handleResponseData.
     * It is also the status written into failure entries built by handleErrorData.
     */
    private static final int ERROR_STATUS = 400;
    /**
     * 消息发布的应用编码
     */
    private static final String SIT_ENV_CODE = "sit";

    /**
     * 个税计算所在的微服务
     */
    private static final String SIT_SERVICE_NAME = "sitcs";
    /**
     * 个税计算服务
     */
    private static final String TAX_CAL_SERVICE = "IndividualTaxCalService";
    private static final Log logger = LogFactory.getLog(TaxDataPushService.class);
    /**
     * 薪资计算任务ID
     */
    private long calTaskId;
    /**
     * 计算过程ID
     */
    private long calRecordId;
    /**
     * 计算批次ID
     */
    private long calBatchId;
    /**
     * Number of persons with a 200–399 status in the current batch. It is incremented in
     * handleResponseData and reported through updateTaxCalProgress and the operation record.
     */
    private int successCount;
    /**
     * Failures in the current batch. It is either set from the size of errorDataMap or the batch
     * map, or incremented per failing service result.
     */
    private int failCount;
    /**
     * 是否同步计算个税
     */
    private boolean isSyncCal = false;
    /**
     * Owned by the caller and keyed by calperson id. It is written only when isSyncCal is true, by
     * handleErrorData and putTempDataToResponse, and is also handed on to AfterTaxCalService.
     */
    private Map<Long, Map<String, Object>> responseMap;

    /**
     * Only stores the identifiers and flags. No data is loaded until pushTax or
     * getTaxSourceItemResultValue runs.
     */
    public TaxDataPushService(long calTaskId, long calRecordId, long calBatchId, boolean isSyncCal,
        Map<Long, Map<String, Object>> responseMap) {
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
        this.calBatchId = calBatchId;
        this.isSyncCal = isSyncCal;
        this.responseMap = responseMap;
    }

    /**
     * 推送个税：异步时分批发送消息，同步时分批直接调用个税计算
     */
    public void pushTax(List<Long> calPersonIdList, boolean resultCheck) {
        logger.info("pushTax begin,recordId = {},calBatchId={}", calRecordId, calBatchId);
        // A terminated calculation record makes the push a no-op, so no progress or operation
        // record is written for it.
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }
        // Asynchronous path: only the ids and the task's country go into the message, and the
        // method returns without querying persons.
        if (!isSyncCal) {
            DynamicObject calTask = getCalTaskInfo(calTaskId);
            String countryId = String.valueOf(calTask.getLong("country.id"));
            // The id list is split by MAX_SIZE, and each part becomes its own message with its own
            // dataBatchKey.
            List<List<Long>> batchCalPersonIdList = SWCListUtils.split(calPersonIdList, MAX_SIZE);
            for (List<Long> tempList : batchCalPersonIdList) {
                sendTaxCalMessage(tempList, countryId);
            }
            return;
        }
        // Synchronous path: all persons are queried once, with every field later read or saved,
        // and each batch is then carved out of that one array.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        DynamicObject[] calPersons = calPersonHelper.query(
            "id,calresultid,calstatus,pushtime,pulltime,empnumber,name,filenumber,taxstatus,salaryfile.id,employee.globalperson.id",
            new QFilter[] {filter});
        Map<Long, DynamicObject> calPersonMap = null;
        List<List<Long>> batchCalPersonIdList = SWCListUtils.split(calPersonIdList, MAX_SIZE);
        for (List<Long> tempList : batchCalPersonIdList) {
            // The batch map holds only persons whose id is in this part and for whom a row exists.
            // A fresh map is needed per batch because the inner pushTax removes persons from it as
            // they fail.
            calPersonMap = Arrays.stream(calPersons).filter(person -> tempList.contains(person.getLong("id")))
                .collect(Collectors.toMap(calperson -> calperson.getLong("id"), calperson -> calperson));
            batchPushTax(calPersonMap, resultCheck);
        }
        logger.info("pushTax end,recordId = {},calBatchId={}", calRecordId, calBatchId);
    }

    private void sendTaxCalMessage(List<Long> calPersonIdList, String countryId) {
        // The message carries the task id, the record id as operateKey, the batch id and the
        // person ids as strings. srcType is always "1".
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("operateType", "calculate");
        paramMap.put("country", countryId);
        paramMap.put("srcType", "1");
        paramMap.put("dataBatchKey", UUID.randomUUID().toString());
        paramMap.put("calTaskId", String.valueOf(this.calTaskId));
        paramMap.put("operateKey", String.valueOf(this.calRecordId));
        paramMap.put("calBatchId", String.valueOf(this.calBatchId));
        List<String> idList = calPersonIdList.stream().map(obj -> String.valueOf(obj)).collect(Collectors.toList());
        paramMap.put("data", idList);
        // 推送一体化
        try {
            // Publishes on the sit application to the taxcal queue. Only HRException is handled
            // here; any other exception propagates after the finally block runs.
            HRProducerServiceHelper.publish(SIT_ENV_CODE, "kd.sit.sitcs.taxcal_queue", paramMap);
        } catch (HRException e) {
            logger.error("sendTaxCalMessage error,", e);
            // Counters change only on this failure path in asynchronous mode. A successful publish
            // leaves them as they are.
            this.successCount = 0;
            this.failCount = calPersonIdList.size();
            String msg = ResManager.loadKDString("推送个税处理失败，请联系管理员。", "TaxDataPushService_1",
                "swc-hscs-business", new Object[0]);
            msg = msg + e.getMessage();
            // Only ids are at hand here, so the person rows are loaded to pass them to
            // handleFailData.
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            QFilter filter = new QFilter("id", "in", calPersonIdList);
            DynamicObject[] calPersons = calPersonHelper.query(
                "id,calresultid,calstatus,pushtime,pulltime,empnumber,name,filenumber,taxstatus,salaryfile.id,employee.globalperson.id",
                new QFilter[] {filter});
            Map<Long, DynamicObject> calPersonMap = Arrays.stream(calPersons)
                .collect(Collectors.toMap(calperson -> calperson.getLong("id"), calperson -> calperson));
            // Every person in the message is recorded as failed, with failure type PUSHTAX_FAIL
            // and state PUSHTAX_ERROR.
            CalOperationHelper.handleFailData(calPersonMap, FailureTypeEnum.PUSHTAX_FAIL.getCode(), msg,
                CalStateEnum.PUSHTAX_ERROR.getCode(), calTaskId, calRecordId);
            return;
        } finally {
            // Runs whether or not the publish failed, including after the return in the catch
            // block. Progress is updated and the record's pushed count grows by the batch size.
            CalOperationHelper.updateTaxCalProgress(this.successCount, this.failCount, this.calRecordId, this.calTaskId);
            ISWCAppCache calProgressAppCache = SWCAppCache
                .get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));
            boolean isFinish = FormulaCacheUtils.updatePushDataToTaxCount(calProgressAppCache, 0, calPersonIdList.size(),
                calRecordId);
            // When updatePushDataToTaxCount reports that all persons of the record have been
            // counted, the tax operation resource for the record is released through
            // invokeTaxReleaseOpResource. The country is passed as a string id.
            if (isFinish) {
                // 调用公共接口设置上解锁状态
                DynamicObject calTask = getCalTaskInfo(calTaskId);
                CalOperationHelper.invokeTaxReleaseOpResource(String.valueOf(calRecordId),
                    String.valueOf(calTask.getLong("country.id")), "calculate");
            }
        }
    }

    private void batchPushTax(Map<Long, DynamicObject> calPersonMap, boolean resultCheck) {
        // Reset for every batch so that the finally block reports only this batch.
        this.successCount = 0;
        this.failCount = 0;
        // 操作开始时间
        Date startDate = new Date();
        int batchSize = calPersonMap.size();
        try {
            // Any exception from the inner push turns the whole remaining batch into a failure.
            // That includes the KDBizException thrown when saving fails.
            pushTax(calPersonMap, resultCheck);
        } catch (Exception e) {
            logger.error("push tax error,", e);
            this.successCount = 0;
            // calPersonMap may already have lost persons during tax file matching or packaging, so
            // only those still in the map are counted and marked here.
            this.failCount = calPersonMap.size();
            String msg = ResManager.loadKDString("推送个税处理失败，请联系管理员。", "TaxDataPushService_1",
                "swc-hscs-business", new Object[0]);
            msg = msg + e.getMessage();
            CalOperationHelper.handleFailData(calPersonMap, FailureTypeEnum.PUSHTAX_FAIL.getCode(), msg,
                CalStateEnum.PUSHTAX_ERROR.getCode(), this.calTaskId, this.calRecordId);
            // Synchronous callers also get a failure entry for each remaining person, with
            // PUSHTAX_FAIL as its type.
            if (this.isSyncCal) {
                List<Long> calPersonIdList = calPersonMap.keySet().stream().collect(Collectors.toList());
                CalOperationHelper.putTempDataToResponse(new HashMap<>(0), this.responseMap, false, msg, calPersonIdList,
                    FailureTypeEnum.PUSHTAX_FAIL.getCode());
            }
            return;
        } finally {
            // The same progress and release steps as sendTaxCalMessage, driven by the counters the
            // batch left behind.
            CalOperationHelper.updateTaxCalProgress(this.successCount, this.failCount, this.calRecordId, this.calTaskId);
            ISWCAppCache calProgressAppCache = SWCAppCache
                .get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));
            // The pushed count grows by the batch size taken before the push. For example, a batch
            // of 500 with 20 persons removed during matching still adds 500.
            boolean isFinish = FormulaCacheUtils.updatePushDataToTaxCount(calProgressAppCache, 0, batchSize,
                calRecordId);
            if (isFinish) {
                DynamicObject calTask = getCalTaskInfo(calTaskId);
                CalOperationHelper.invokeTaxReleaseOpResource(String.valueOf(calRecordId),
                    String.valueOf(calTask.getLong("country.id")), "calculate");
            }
            // Records a PUSHTAX operation for this record and batch, tagged with the request trace
            // id and the "taxCal" counts.
            CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), "taxCal",
                this.successCount, this.failCount);
            CalUtils.addCalOperation(this.calRecordId, this.calBatchId, OperationTypeEnum.PUSHTAX.getCode(), startDate,
                operationVO);
        }
    }

    private void pushTax(Map<Long, DynamicObject> calPersonMap, boolean resultCheck) throws Exception {
        // The termination check is repeated before each costly step. Returning early skips saving,
        // but batchPushTax's finally block still runs.
        if (CalUtils.isTerminationCal(this.calRecordId)) {
            return;
        }
        // Holds the country, pay date, item lists and mapping maps that packaging relies on.
        Map<String, Object> pushParamMap = getMethodParamFromCache(this.calTaskId, this.calRecordId);
        String country = (String)pushParamMap.get("country");
        String payDateStr = (String)pushParamMap.get("payDate");
        // payDate was stored as yyyy-MM-dd in getMethodParamFromDB, so it parses back with the
        // same pattern.
        Date payDate = SWCDateTimeUtils.parseDate(payDateStr, "yyyy-MM-dd");

        // errorDataMap maps each failed calperson id to its message. calPersonList collects every
        // person row that must be saved, whether it failed or succeeded.
        Map<Long, String> errorDataMap = new HashMap<>(16);
        DynamicObjectCollection calPersonList = new DynamicObjectCollection();
        // Persons whose salary file has no usable tax file are removed from calPersonMap here and
        // entered into errorDataMap and calPersonList.
        Map<Long, Map<String, Long>> salaryFileRelMap =
            getSalaryTaxFileRelMap(payDate, calPersonMap, Long.valueOf(country), errorDataMap, calPersonList);
        if (CalUtils.isTerminationCal(this.calRecordId)) {
            return;
        }
        // Packaging can remove more persons: those without source values or without a matching tax
        // item.
        Map<String, Object> pushTaxRequest =
            packagePushTaxRequest(pushParamMap, calPersonMap, salaryFileRelMap, errorDataMap, calPersonList);
        // An empty map means every person failed before the service call. Only their failures are
        // saved, and the service is not called.
        if (calPersonMap.size() == 0) {
            this.successCount = 0;
            this.failCount = errorDataMap.size();
            saveExceptionData(errorDataMap, calPersonList);
            return;
        }
        if (CalUtils.isTerminationCal(this.calRecordId)) {
            return;
        }

        Map<String, Object> response = null;
        CalUtils.printLog("pushTax request==>", pushTaxRequest);
        try {
            // CalUtils.printLog above records the full request before the call.
            response = invokeTaxCal(pushTaxRequest);
        } catch (Exception e) {
            logger.error("invokeTaxCal fail", e);
            String msg =
                ResManager.loadKDString("调用个税计算接口失败，请联系管理员。", "TaxDataPushService_0",
                    "swc-hscs-business", new Object[0]);
            // If the call throws, every person still in the map is marked TAXCAL_ERROR with a
            // common message. Earlier errors stay in errorDataMap, so failCount covers both
            // groups.
            dealPushTaxFailData(calPersonMap, errorDataMap, calPersonList, msg);
            this.successCount = 0;
            this.failCount = errorDataMap.size();
            saveExceptionData(errorDataMap, calPersonList);
            return;
        }
        if (CalUtils.isTerminationCal(this.calRecordId)) {
            return;
        }
        CalUtils.printLog("pushTax response==>", response);
        // A false success flag is handled like a thrown call, but uses the service's own message.
        if (!((Boolean)response.get("success"))) {
            logger.info("invokeTaxCal response fail");
            dealPushTaxFailData(calPersonMap, errorDataMap, calPersonList, (String)response.get("message"));
            this.successCount = 0;
            this.failCount = errorDataMap.size();
            saveExceptionData(errorDataMap, calPersonList);
            return;
        }
        // The count starts at the failures found before the call, and handleResponseData then adds
        // the service failures to it.
        this.failCount = errorDataMap.size();
        Map<Long, Map<String, String>> calPersonItemValMap = new HashMap<>(calPersonMap.size());
        // One currency id from the response applies to every person who got item values.
        String currencyStr = String.valueOf(response.get("currency"));
        Long oriCurrencyId = Long.parseLong(currencyStr);
        // Fills calPersonItemValMap only for persons with status 200–399, and returns their ids
        // for after-tax calculation.
        List<Long> calAfterTaxIdList = handleResponseData((List<Map<String, Object>>)response.get("data"), calPersonMap,
            errorDataMap, calPersonItemValMap, calPersonList);
        Map<Long, Long> taxCurrencyMap = new HashMap<>(16);
        calPersonItemValMap.keySet().stream().forEach(obj -> taxCurrencyMap.put(obj, oriCurrencyId));

        Map<Long, Map<String, Object>> tempResponseMap = new HashMap<>(16);
        // Builds the caltable updates from the returned tax item values. In synchronous mode it
        // also fills tempResponseMap.
        DynamicObject[] updateCalTableArray = CalOperationHelper.addCalTableEntryDataAndReturn(pushParamMap,
            calPersonItemValMap, calPersonMap, taxCurrencyMap, this.calTaskId, this.isSyncCal, tempResponseMap);
        // One caldetail row per entry of errorDataMap, including persons who failed during
        // matching and packaging, all with failure type CALTAX_FAIL.
        DynamicObject[] updateCalDetaiailArray = getUpdateCalDetailData(errorDataMap, calTaskId,
            calRecordId, FailureTypeEnum.CALTAX_FAIL.getCode());
        // Merges the error entries into the temporary synchronous response before it is copied
        // into responseMap.
        handleErrorData(tempResponseMap, errorDataMap, FailureTypeEnum.CALTAX_FAIL.getCode());
        DynamicObject[] updateCalPersonArray = new DynamicObject[calPersonList.size()];
        calPersonList.toArray(updateCalPersonArray);
        if (CalUtils.isTerminationCal(this.calRecordId)) {
            return;
        }
        // Global person ids of failed persons found in calPersonList. They are passed to
        // deleteSalaryCalMutexData inside the same transaction.
        List<Long> globalPersonIdList = getGlobalPersonIdList(errorDataMap, calPersonList);
        // A new transaction, independent of any caller's. The caldetail, caltable and calperson
        // updates and the mutex deletion commit together, or are rolled back and rethrown as
        // KDBizException.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
            if (updateCalDetaiailArray.length > 0) {
                helper.update(updateCalDetaiailArray);
            }
            if (updateCalTableArray.length > 0) {
                helper.setEntityName("hsas_caltable");
                helper.update(updateCalTableArray);
            }
            helper.setEntityName("hsas_calperson");
            // Always runs, so every person touched in this batch is saved, even when no result
            // item changed.
            helper.update(updateCalPersonArray);
            if (globalPersonIdList.size() > 0) {
                CalUtils.deleteSalaryCalMutexData(globalPersonIdList, this.calTaskId);
            }
            txHandle.commit();
        } catch (Exception e) {
            logger.error("save data fail,", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            txHandle.close();
        }
        // The synchronous response is filled only after a successful commit, so a failed save
        // never reports success.
        if (this.isSyncCal) {
            CalOperationHelper.putTempDataToResponse(tempResponseMap, this.responseMap, true, null, new ArrayList<>(0),
                null);
        }
        // After-tax calculation runs only for persons the service fully calculated, and only after
        // their results are saved.
        if (calAfterTaxIdList.size() > 0) {
            AfterTaxCalService afterTaxCalService = new AfterTaxCalService();
            afterTaxCalService.autoAfterTaxCal(this.calTaskId, this.calRecordId, this.calBatchId, calAfterTaxIdList,
                resultCheck, this.isSyncCal, this.responseMap);
        }
    }

    private List<Long> getGlobalPersonIdList(Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList) {
        // With no failures there is nothing to release, so an empty list is returned without
        // indexing the persons.
        if (errorDataMap.size() == 0) {
            return new ArrayList<>(0);
        }
        // Error ids with no collected person row are skipped in the loop below.
        Map<Long, DynamicObject> calPersonMap =
            calPersonList.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        List<Long> globalPersonIdList = new ArrayList<>(errorDataMap.size());
        DynamicObject calPerson = null;
        for (Map.Entry<Long, String> entry : errorDataMap.entrySet()) {
            calPerson = calPersonMap.get(entry.getKey());
            if (calPerson != null) {
                globalPersonIdList.add(calPerson.getLong("employee.globalperson.id"));
            }
        }
        return globalPersonIdList;
    }

    private void saveExceptionData(Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList) {
        if (CalUtils.isTerminationCal(this.calRecordId)) {
            return;
        }
        // Uses failure type PUSHTAX_FAIL, because here nothing reached the calculation service.
        DynamicObject[] updateCalDetaiailArray =
            getUpdateCalDetailData(errorDataMap, calTaskId, calRecordId, FailureTypeEnum.PUSHTAX_FAIL.getCode());
        DynamicObject[] updateCalPersonArray = new DynamicObject[calPersonList.size()];
        calPersonList.toArray(updateCalPersonArray);
        // The global person id of every collected person is passed to deleteSalaryCalMutexData,
        // not only those in errorDataMap.
        List<Long> globalPersonIdList = calPersonList.stream().map(obj -> obj.getLong("employee.globalperson.id"))
            .collect(Collectors.toList());
        // The caldetail and calperson updates and the mutex deletion run in a new transaction. Any
        // exception marks it for rollback and is rethrown as KDBizException.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
            if (updateCalDetaiailArray.length > 0) {
                helper.update(updateCalDetaiailArray);
            }
            helper.setEntityName("hsas_calperson");
            helper.update(updateCalPersonArray);
            CalUtils.deleteSalaryCalMutexData(globalPersonIdList, this.calTaskId);
        } catch (Exception e) {
            logger.error("saveExceptionData fail,", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            txHandle.close();
        }
        // Writes straight into the caller's responseMap, since no temporary map exists on this
        // path.
        handleErrorData(this.responseMap, errorDataMap, FailureTypeEnum.PUSHTAX_FAIL.getCode());
    }

    private void handleErrorData(Map<Long, Map<String, Object>> responseMap, Map<Long, String> errorDataMap,
        String failType) {
        // Asynchronous callers get no response map, so nothing is recorded.
        if (!this.isSyncCal) {
            return;
        }
        for (Map.Entry<Long, String> entry : errorDataMap.entrySet()) {
            Map<String, Object> tempMap = responseMap.get(entry.getKey());
            // A person with no entry yet gets a fresh failure entry with status ERROR_STATUS, the
            // failType, the message and the person id.
            if (tempMap == null) {
                tempMap = new HashMap<>(6);
                tempMap.put("success", false);
                tempMap.put("failType", failType);
                tempMap.put("status", ERROR_STATUS);
                tempMap.put("message", entry.getValue());
                tempMap.put("calPersonId", entry.getKey());
                responseMap.put(entry.getKey(), tempMap);
                continue;
            } else {
                tempMap.put("success", false);
                tempMap.put("failType", failType);
                tempMap.put("message", entry.getValue());
                if (tempMap.get("itemList") != null) {
                    tempMap.put("status", 100);
                } else {
                    tempMap.put("status", ERROR_STATUS);
                }
            }
        }
    }

    private DynamicObject[] getUpdateCalDetailData(Map<Long, String> errorDataMap, long calTaskId, long calRecordId,
        String failType) {
        // Loads caldetail rows for the failed persons of this task and record, keyed by calperson
        // id. Each error id is expected to have a row.
        Map<Long, DynamicObject> calDetailMap =
            CalOperationHelper.getCalDetailsDataMap(errorDataMap.keySet(), calTaskId, calRecordId);
        DynamicObject calDetail = null;
        // The array has exactly one slot per error, filled in the map's iteration order.
        DynamicObject[] updateCalDetaiailArray = new DynamicObject[errorDataMap.size()];
        int index = 0;
        for (Map.Entry<Long, String> entry : errorDataMap.entrySet()) {
            calDetail = calDetailMap.get(entry.getKey());
            calDetail.set("failtype", failType);
            // errorelement is set to "-" and calstatus to FAIL, along with the per-person message.
            calDetail.set("errorelement", "-");
            calDetail.set("failmsg", entry.getValue());
            calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
            updateCalDetaiailArray[index] = calDetail;
            index++;
        }
        return updateCalDetaiailArray;
    }

    public List<Long> handleResponseData(List<Map<String, Object>> data, Map<Long, DynamicObject> calPersonMap,
        Map<Long, String> errorDataMap, Map<Long, Map<String, String>> calPersonItemValMap,
        DynamicObjectCollection calPersonList) {
        DynamicObject calPerson = null;
        String calPersonId = null;
        List<Long> calAfterTaxIdList = new ArrayList<>(10);
        List<Map<String, Object>> itemList = null;
        Integer status = null;
        // dataKey is the calperson id sent as srcDataKey, and it is expected to be in
        // calPersonMap.
        for (Map<String, Object> dataMap : data) {
            calPersonId = (String)dataMap.get("dataKey");
            calPerson = calPersonMap.get(Long.valueOf(calPersonId));
            status = (Integer)dataMap.get("status");
            // For example, status 200 marks the person TAX_CALED and PULLED, stamps both times and
            // keeps the returned items. Status 150 only marks PUSHED with a push time. Status 400
            // or higher records the service message as TAXCAL_ERROR.
            if (status >= 200 && status < 400) {
                itemList = (List<Map<String, Object>>)dataMap.get("items");
                calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                calPerson.set("taxstatus", TaxStateEnum.PULLED.getCode());
                calPerson.set("pushtime", new Date());
                calPerson.set("pulltime", new Date());
                calPersonItemValMap.put(Long.valueOf(calPersonId), getTaxItemValue(itemList));
                calAfterTaxIdList.add(Long.valueOf(calPersonId));
                // Only this branch counts as a success. The 100–199 branch changes neither
                // counter.
                this.successCount++;
            } else if (status >= 100 && status < 200) {
                calPerson.set("taxstatus", TaxStateEnum.PUSHED.getCode());
                calPerson.set("pushtime", new Date());
            } else if (status >= ERROR_STATUS) {
                errorDataMap.put(Long.valueOf(calPersonId), (String)dataMap.get("message"));
                calPerson.set("calstatus", CalStateEnum.TAXCAL_ERROR.getCode());
                this.failCount++;
            }
            // Every returned person is queued for saving, including one whose status lies below
            // 100 and whose row is left unchanged.
            calPersonList.add(calPerson);
        }
        return calAfterTaxIdList;
    }

    private Map<String, String> getTaxItemValue(List<Map<String, Object>> taxItemList) {
        // A null or empty item list yields an empty value map.
        if (SWCListUtils.isEmpty(taxItemList)) {
            return new HashMap<>(0);
        }
        Map<String, String> taxItemValueMap = new HashMap<>(taxItemList.size());
        for (Map<String, Object> tempMap : taxItemList) {
            // The key is taxItem@@taxCategory, for example item 11 in category 22 gives "11@@22".
            // This is the format used for taxItemMapperSalaryMap. Values go through
            // String.valueOf, so a null value becomes "null".
            taxItemValueMap.put(tempMap.get("taxItem") + "@@" + tempMap.get("taxCategory"),
                String.valueOf(tempMap.get("itemValue")));
        }
        return taxItemValueMap;
    }

    private Map<String, Object> invokeTaxCal(Map<String, Object> pushTaxRequest) {
        // Calls the calculate method of IndividualTaxCalService in the sitcs microservice and
        // casts the result to a map.
        return (Map<String, Object>)SWCMServiceUtils.invokeSITService(TaxDataPushService.SIT_SERVICE_NAME,
            TaxDataPushService.TAX_CAL_SERVICE, "calculate", new Object[] {pushTaxRequest});
    }

    public Map<String, Object> getMethodParamFromCache(long calTaskId, long recordId) {
        // 优先从缓存获取推送参数，缓存中没有时从数据库查询并写入缓存
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));
        // The same key string serves as both the cache name and the entry key.
        String paramJson = (String)appCache.get(
            String.format(Locale.ROOT, "SWC_PUSH_%s", recordId), String.class);
        if (SWCStringUtils.isNotEmpty(paramJson)) {
            // A cached JSON string is turned back into a plain Map, so nested values are whatever
            // the deserializer produces.
            return (Map<String, Object>)SerializationUtils.fromJsonString(paramJson, Map.class);
        }
        return getMethodParamFromDB(calTaskId, recordId, appCache);
    }

    private Map<String, Object> getMethodParamFromDB(long calTaskId, long recordId, ISWCAppCache appCache) {
        DynamicObject calTask = getCalTaskInfo(calTaskId);
        Map<String, String> salaryItemInfoMap = new HashMap<>(16);
        // Splits the calculation rule's salary items into pre-tax source and after-tax result ids,
        // and also records their names by id.
        Map<String, List<Long>> itemMap =
            getSourceOrResultItemMap(calTask.getLong("calrulev.id"), salaryItemInfoMap);
        Map<String, Object> pushParamMap = new HashMap<>(16);
        // Adds the mapping maps keyed by salary item and tax payer type into pushParamMap.
        buildTaxProjSchemeData(calTask.getLong("taxitemschemev.id"), itemMap.get("preSalaryItemIdList"),
            itemMap.get("afterSalaryItemIdList"), pushParamMap);
        // All dates are stored as yyyy-MM-dd strings so the map survives the JSON round trip
        // through the cache.
        pushParamMap.put("payDate", SWCDateTimeUtils.format(calTask.getDate("paydate"), "yyyy-MM-dd"));
        pushParamMap.put("startDate", SWCDateTimeUtils.format(calTask.getDate("startdate"), "yyyy-MM-dd"));
        pushParamMap.put("endDate", SWCDateTimeUtils.format(calTask.getDate("enddate"), "yyyy-MM-dd"));
        pushParamMap.put("country", String.valueOf(calTask.getLong("country.id")));
        pushParamMap.put("calTaskName", calTask.getString("name"));
        pushParamMap.put("calTaskNumber", calTask.getString("number"));
        // Ids are stored as strings, for example the payroll group currency id and the exchange
        // rate table id.
        pushParamMap.put("currency", String.valueOf(calTask.getLong("payrollgroupv.currency.id")));
        pushParamMap.put("tarCurrencyName", calTask.getString("payrollgroupv.currency.name"));
        pushParamMap.put("exratetable", String.valueOf(calTask.getLong("payrollgroupv.exratetable.id")));
        pushParamMap.put("afterSalaryItemIdList", itemMap.get("afterSalaryItemIdList"));
        pushParamMap.put("preSalaryItemIdList", itemMap.get("preSalaryItemIdList"));
        pushParamMap.put("salaryItemInfoMap", salaryItemInfoMap);
        pushParamMap.put("exratedate", SWCDateTimeUtils.format(calTask.getDate("exratedate"), "yyyy-MM-dd"));
        // Later calls for the same record read this JSON instead of querying again.
        appCache.put(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId),
            SerializationUtils.toJsonString(pushParamMap));
        return pushParamMap;
    }

    private DynamicObject getCalTaskInfo(long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // queryOriginalOne reads only the listed fields of the payroll task, which every caller
        // relies on.
        return helper.queryOriginalOne(
            "number,name,startdate,enddate,calrulev.id,country.id,paydate,exratedate,payrollgroupv.currency.id,payrollgroupv.exratetable.id,taxitemschemev.id,payrollgroupv.currency.name",
            calTaskId);
    }

    private DynamicObjectCollection getCaltableResultData(List<Long> calTableIdList, List<Long> preSalaryItemIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // Restricts the query to this batch's result rows, to entries whose salary item is a
        // pre-tax source item, and to slprorationindex 0.
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("hsas_caltableentry.salaryitem.id", "in", preSalaryItemIdList);
        filter.and("hsas_caltableentry.slprorationindex", "=", 0);
        String fields =
            "id,calpersonid,hsas_caltableentry.salaryitem.id,hsas_caltableentry.salaryitem.datatype.id,hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,hsas_caltableentry.oriamountvalue,hsas_caltableentry.textvalue";

        // The result is flat: one row per matching entry, each carrying its parent caltable id.
        // That is why packagePushTaxRequest groups the rows by id.
        return helper.queryOriginalCollection(fields, new QFilter[] {filter});
    }

    public Map<String, Object> packagePushTaxRequest(Map<String, Object> pushParamMap,
        Map<Long, DynamicObject> calPersonMap, Map<Long, Map<String, Long>> salaryFileRelMap,
        Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList) {
        Map<String, Object> pushTaxRequest = new HashMap<>(16);
        // 如果关联的档案数据为空，说明个人薪资档案都没有关联上个税档案
        if (salaryFileRelMap.size() == 0) {
            // With no tax file relation at all, an empty map is returned with no data key.
            // getTaxSourceItemResultValue then adds the task fields itself.
            return pushTaxRequest;
        }
        String country = (String)pushParamMap.get("country");
        List<Long> preSalaryItemIdList = (List<Long>)pushParamMap.get("preSalaryItemIdList");
        // 查询本次计算关联的薪资核算结果
        List<Long> calTableIdList = calPersonMap.values().stream()
            .map(calPerson -> calPerson.getLong("calresultid")).collect(Collectors.toList());
        DynamicObjectCollection calTableCollection = getCaltableResultData(calTableIdList, preSalaryItemIdList);
        Map<Long, List<DynamicObject>> calTableDataMap = calTableCollection.stream()
            .collect(Collectors.groupingBy(calTable -> calTable.getLong("id")));
        Map<Long, String> tempErrorMap = new HashMap<>(16);
        String noDataMsg = ResManager.loadKDString("所有个税源项目均为空，无法推送数据，请联系管理员。",
            "TaxDataPushService_6", "swc-hscs-business", new Object[0]);
        List<Map<String, Object>> dataList = new ArrayList<>(calPersonMap.size());
        Long taxPayerTypeId = null;
        Map<String, Object> data = null;
        DynamicObject calPerson = null;
        List<DynamicObject> tempCalTableList = null;
        List<Map<String, Object>> itemList = null;
        Map<String, Long> taxFileInfoMap = null;
        Set<String> errorSalaryItemNameSet = null;
        StringBuilder errorMsg = null;
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            data = new HashMap<>(16);
            calPerson = entry.getValue();
            taxFileInfoMap = salaryFileRelMap.get(calPerson.getLong("salaryfile.id"));
            // Persons with no tax file entry are skipped without an error here. Matching already
            // logged most of them, and the rest simply receive no request data.
            if (taxFileInfoMap == null) {
                continue;
            }
            // Selects which mapping entries apply to this person's source and result items.
            taxPayerTypeId = taxFileInfoMap.get("taxpayertype");
            data.put("srcDataKey", String.valueOf(entry.getKey()));
            data.put("taxFile", String.valueOf(taxFileInfoMap.get("taxfile")));
            data.put("taxUnit", String.valueOf(taxFileInfoMap.get("taxunit")));
            // Both salaryFileNumber and salaryPersonNumber come from filenumber.
            data.put("salaryFileNumber", calPerson.getString("filenumber"));
            data.put("salaryPersonNumber", calPerson.getString("filenumber"));
            data.put("salaryPersonName", calPerson.getString("name"));
            tempCalTableList = calTableDataMap.get(calPerson.getLong("calresultid"));
            // A person with no source item rows gets noDataMsg and is left out of the request.
            if (tempCalTableList == null || tempCalTableList.size() == 0) {
                tempErrorMap.put(entry.getKey(), noDataMsg);
                continue;
            }
            errorSalaryItemNameSet = new HashSet<>(16);
            errorMsg = new StringBuilder();
            // errorMsg and errorSalaryItemNameSet are fresh for each person. The helper fills them
            // only when it returns an empty list.
            itemList = getItemDataMapList(tempCalTableList, pushParamMap, taxPayerTypeId, errorSalaryItemNameSet,
                errorMsg);
            // The failure message is the template with the unmatched salary item names joined by
            // commas, for example "A,B".
            if (SWCListUtils.isEmpty(itemList) && SWCStringUtils.isNotEmpty(errorMsg.toString())) {
                tempErrorMap.put(entry.getKey(),
                    MessageFormat.format(errorMsg.toString(), SWCListUtils.join(errorSalaryItemNameSet, ",")));
                continue;
            }
            data.put("items", itemList);
            dataList.add(data);
        }
        // Common task fields are added even when dataList is empty.
        addTaskPropValue(pushParamMap, pushTaxRequest, country);
        pushTaxRequest.put("dataBatchKey", UUID.randomUUID().toString());
        pushTaxRequest.put("data", dataList);
        // Removes these persons from calPersonMap and marks them PUSHTAX_ERROR, so the service
        // sees only persons with data.
        handleCheckNoPassData(tempErrorMap, calPersonMap, calPersonList);
        // 追加主数据异常数据
        errorDataMap.putAll(tempErrorMap);
        return pushTaxRequest;
    }

    private void addTaskPropValue(Map<String, Object> pushParamMap, Map<String, Object> pushTaxRequest,
        String country) {
        pushTaxRequest.put("srcType", "1");
        pushTaxRequest.put("calTaskNumber", pushParamMap.get("calTaskNumber"));
        pushTaxRequest.put("calTaskName", pushParamMap.get("calTaskName"));
        pushTaxRequest.put("belongStartDate", pushParamMap.get("startDate"));
        pushTaxRequest.put("belongEndDate", pushParamMap.get("endDate"));
        pushTaxRequest.put("payDate", pushParamMap.get("payDate"));
        pushTaxRequest.put("country", country);
        pushTaxRequest.put("currency", pushParamMap.get("currency"));
        pushTaxRequest.put("operator", RequestContext.get().getCurrUserId());
        pushTaxRequest.put("langCode", Lang.get().getLangTag());
        pushTaxRequest.put("operateKey", String.valueOf(calRecordId));
    }

    private void handleCheckNoPassData(Map<Long, String> tempErrorMap, Map<Long, DynamicObject> calPersonMap,
        DynamicObjectCollection calPersonList) {
        if (tempErrorMap.size() == 0) {
            return;
        }
        DynamicObject calPerson = null;
        for (Map.Entry<Long, String> entry : tempErrorMap.entrySet()) {
            // remove returns null for a person already removed, which stops the same row from
            // being queued twice.
            calPerson = calPersonMap.remove(entry.getKey());
            if (calPerson == null) {
                continue;
            }
            calPerson.set("calstatus", CalStateEnum.PUSHTAX_ERROR.getCode());
            calPersonList.add(calPerson);
        }
    }

    public Map<Long, Map<String, Long>> getSalaryTaxFileRelMap(Date payDate, Map<Long, DynamicObject> calPersonMap,
        Long countryId, Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList) {
        Map<Long, Map<String, Long>> salaryFileRelMap = new HashMap<>(16);
        // Collects the distinct salary file ids of the batch for the relation query.
        Set<Long> salaryFileIdSet = calPersonMap.values().stream()
            .map(calPerson -> calPerson.getLong("salaryfile.id")).collect(Collectors.toSet());
        DynamicObjectCollection list = CalOperationHelper.getSalaryTaxFileRelData(salaryFileIdSet);
        Map<Long, List<DynamicObject>> fileMap =
            list.stream().collect(Collectors.groupingBy(obj -> obj.getLong("salaryfile.id")));
        // Maps a salary file id back to its person. Two persons sharing a salary file would make
        // Collectors.toMap throw IllegalStateException.
        Map<Long, DynamicObject> salaryFileMap = calPersonMap.values().stream()
            .collect(Collectors.toMap(obj -> obj.getLong("salaryfile.id"), obj -> obj));
        Set<Long> hasRelFileIdSet =
            list.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toSet());
        // What remains are salary files with no relation row at all. These persons fail with
        // TaxDataPushService_3.
        salaryFileIdSet.removeAll(hasRelFileIdSet);
        if (salaryFileIdSet.size() > 0) {
            String msg = ResManager.loadKDString("薪资档案没有关联个税档案，请检查数据。", "TaxDataPushService_3",
                "swc-hscs-business", new Object[0]);
            dealQueryTaxFileFailData(calPersonMap, errorDataMap, calPersonList, salaryFileIdSet, msg, salaryFileMap);
        }
        // If no salary file has a relation, the remote call is skipped and an empty map is
        // returned.
        if (hasRelFileIdSet.size() == 0) {
            return salaryFileRelMap;
        }
        Map<String, Object> requestMap = new HashMap<>(16);
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        Map<String, Object> tempMap = null;
        DynamicObject tempCalPerson = null;
        // One request entry per salary file, holding the candidate tax file ids as a set and the
        // person id as srcDataKey.
        for (Map.Entry<Long, List<DynamicObject>> entry : fileMap.entrySet()) {
            tempMap = new HashMap<>(3);
            tempMap.put("salaryFile", entry.getKey());
            tempCalPerson = salaryFileMap.get(entry.getKey());
            tempMap.put("srcDataKey", String.valueOf(tempCalPerson.getLong("id")));
            tempMap.put("taxFiles", entry.getValue().stream().map(obj -> obj.getLong("taxfile"))
                .collect(Collectors.toSet()));
            dataList.add(tempMap);
        }
        // Asks the service to return taxpayertype and taxunit for each matched tax file.
        List<String> propList = new ArrayList<>(2);
        propList.add("taxpayertype");
        propList.add("taxunit");
        requestMap.put("props", propList);
        requestMap.put("operateKey", String.valueOf(this.calRecordId));
        requestMap.put("country", countryId);
        requestMap.put("srcType", "1");
        requestMap.put("payDate", payDate);
        requestMap.put("operator", RequestContext.get().getCurrUserId());
        requestMap.put("langCode", Lang.get().getLangTag());
        requestMap.put("data", dataList);
        CalUtils.printLog("matchTaxFiles request==>", requestMap);
        Map<String, Object> response = null;
        try {
            response = (Map<String, Object>)SWCMServiceUtils.invokeSITService(TaxDataPushService.SIT_SERVICE_NAME,
                TaxDataPushService.TAX_CAL_SERVICE, "matchCalTaxFiles", new Object[] {requestMap});
        } catch (Exception e) {
            // If the call throws, every salary file that had a relation fails with the same
            // message, and the map stays empty.
            logger.error("matchTaxFiles error,", e);
            String msg =
                ResManager.loadKDString("调用获取个税档案接口失败，请联系管理员。", "TaxDataPushService_2",
                    "swc-hscs-business", new Object[0]);
            dealQueryTaxFileFailData(calPersonMap, errorDataMap, calPersonList, hasRelFileIdSet, msg, salaryFileMap);
            return salaryFileRelMap;
        }
        logger.info("matchTaxFiles end");
        if (!((Boolean)response.get("success"))) {
            logger.info("matchCalTaxFiles response fail");
            dealQueryTaxFileFailData(calPersonMap, errorDataMap, calPersonList, hasRelFileIdSet,
                (String)response.get("message"), salaryFileMap);
            return salaryFileRelMap;
        }
        List<Map<String, Object>> resultDataList = (List<Map<String, Object>>)response.get("data");
        String msg = ResManager.loadKDString("薪资档案关联的个税档案在当前期间内没有有效的版本，请检查档案数据。",
            "TaxDataPushService_4", "swc-hscs-business", new Object[0]);
        // No result rows means no valid tax file version was found in the period, so every related
        // salary file fails.
        if (resultDataList == null || resultDataList.size() == 0) {
            dealQueryTaxFileFailData(calPersonMap, errorDataMap, calPersonList, hasRelFileIdSet, msg, salaryFileMap);
            return salaryFileRelMap;
        }
        String taxPayerTypeMsg = ResManager.loadKDString("薪资档案关联的个税档案在当前期间内没有找到纳税人类型信息，请检查个税档案。",
            "TaxDataPushService_7", "swc-hscs-business", new Object[0]);
        Boolean isSuccess = null;
        Map<String, Long> taxFileInfoMap = null;
        Long salaryFileId = null;
        DynamicObject calPerson = null;
        DynamicObject tempObj = null;
        DynamicObject taxUnit = null;
        for (Map<String, Object> dataMap : resultDataList) {
            isSuccess = (Boolean)dataMap.get("success");
            salaryFileId = (Long)dataMap.get("salaryFile");
            tempObj = (DynamicObject)dataMap.get("taxpayertype");
            // Success needs both the success flag and a taxpayertype object. Without a tax payer
            // type, the person cannot be mapped to tax items later.
            if (isSuccess != null && isSuccess && tempObj != null) {
                taxUnit = (DynamicObject)dataMap.get("taxunit");
                // Keeps one entry per salary file. A second successful result for the same file
                // overwrites taxfile, taxunit and taxpayertype.
                taxFileInfoMap = salaryFileRelMap.getOrDefault(salaryFileId, new HashMap<>(3));
                taxFileInfoMap.put("taxfile", (Long)dataMap.get("boid"));
                taxFileInfoMap.put("taxunit", taxUnit.getLong("id"));
                taxFileInfoMap.put("taxpayertype", tempObj.getLong("id"));
                salaryFileRelMap.put(salaryFileId, taxFileInfoMap);
                continue;
            }
            // A failed result removes the person from the batch. A missing tax payer type gets its
            // own message, and any other failure gets the no-valid-version message.
            calPerson = salaryFileMap.get(salaryFileId);
            calPersonMap.remove(calPerson.getLong("id"));
            calPerson.set("calstatus", CalStateEnum.PUSHTAX_ERROR.getCode());
            calPersonList.add(calPerson);
            if (tempObj == null) {
                errorDataMap.put(calPerson.getLong("id"), taxPayerTypeMsg);
            } else {
                errorDataMap.put(calPerson.getLong("id"), msg);
            }
        }
        return salaryFileRelMap;
    }

    private void dealQueryTaxFileFailData(Map<Long, DynamicObject> calPersonMap,
        Map<Long, String> errorDataMap, DynamicObjectCollection calPersonList, Set<Long> salaryFileIdSet, String msg,
        Map<Long, DynamicObject> salaryFileMap) {
        DynamicObject calPerson = null;
        // Salary file ids without a person in the batch are skipped.
        for (Long fileId : salaryFileIdSet) {
            calPerson = salaryFileMap.get(fileId);
            if (calPerson == null) {
                continue;
            }
            calPersonMap.remove(calPerson.getLong("id"));
            calPerson.set("calstatus", CalStateEnum.PUSHTAX_ERROR.getCode());
            calPersonList.add(calPerson);
            errorDataMap.put(calPerson.getLong("id"), msg);
        }
    }

    private void dealPushTaxFailData(Map<Long, DynamicObject> calPersonMap, Map<Long, String> errorDataMap,
        DynamicObjectCollection calPersonList, String msg) {
        DynamicObject calPerson = null;
        // Marks every person still in the batch TAXCAL_ERROR. Persons who failed earlier keep
        // their earlier message and status.
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            calPerson = entry.getValue();
            errorDataMap.put(calPerson.getLong("id"), msg);
            calPerson.set("calstatus", CalStateEnum.TAXCAL_ERROR.getCode());
            calPersonList.add(calPerson);
        }
    }

    private List<Map<String, Object>> getItemDataMapList(List<DynamicObject> calTableList,
        Map<String, Object> pushParamMap, Long taxPayerTypeId, Set<String> errorSalaryItemNameSet,
        StringBuilder errorMsg) {
        List<Map<String, Object>> itemList = new ArrayList<>(10);
        // Source mappings are keyed salaryItemId@taxPayerTypeId, for example item 101 and payer
        // type 7 give "101@7".
        Map<String, Map<String, String>> preSalaryTaxRelMap =
            (Map<String, Map<String, String>>)pushParamMap.get("preSalaryTaxRelMap");
        // Result mappings are grouped by tax payer type id as a string, then keyed by the
        // after-tax salary item id as a string.
        Map<String, Map<String, Map<String, String>>> afterSalaryTaxRelMap =
            (Map<String, Map<String, Map<String, String>>>)pushParamMap.get("afterSalaryTaxRelMap");
        Map<String, Object> itemMap = null;
        Map<String, String> tempMap = null;

        Map<String, String> salaryItemInfoMap =
            (Map<String, String>)pushParamMap.get("salaryItemInfoMap");
        List<Long> preSalaryItemIdList = (List<Long>)pushParamMap.get("preSalaryItemIdList");
        String msg =
            ResManager.loadKDString("薪酬项目无法匹配到对应纳税人类型和个税种类的个税项目，请检查个税项目映射方案。", "TaxDataPushService_5",
                "swc-hscs-business", new Object[0]);
        String noMatchMsg = ResManager.loadKDString("薪酬项目匹配到的纳税人类型和个税种类没有返回个税项目，请检查个税项目映射方案。",
            "TaxDataPushService_8", "swc-hscs-business", new Object[0]);
        Set<String> preCategorySet = new HashSet<>(16);
        // 获取源项目映射
        boolean isPreNoMatch = true;
        List<String> preErrorList = new ArrayList<>(10);
        List<String> afterErrorList = new ArrayList<>(10);
        String itemValue = null;
        Long salaryItemId = null;
        for (DynamicObject obj : calTableList) {
            salaryItemId = obj.getLong("hsas_caltableentry.salaryitem.id");
            // 只处理个税源项目
            if (!preSalaryItemIdList.contains(salaryItemId)) {
                continue;
            }
            tempMap = preSalaryTaxRelMap.get(salaryItemId + "@" + taxPayerTypeId);
            // A source item without a mapping for this payer type is remembered by name. It is
            // reported only if no source item produced a value.
            if (tempMap == null) {
                preErrorList.add(salaryItemInfoMap.get(String.valueOf(salaryItemId)));
                continue;
            }
            // Empty or null values are skipped silently and add no tax category.
            itemValue = getItemValue(obj);
            if (SWCStringUtils.isNotEmpty(itemValue)) {
                itemMap = new HashMap<>(5);
                itemMap.put("taxItem", tempMap.get("taxitem"));
                itemMap.put("taxCategory", tempMap.get("taxcategory"));
                // Direction "1" sends a source value. The result items below use "2" with a null
                // value.
                itemMap.put("dataDirect", "1");
                itemMap.put("itemValueEnc", null);
                itemMap.put("itemValue", itemValue);
                itemList.add(itemMap);
                isPreNoMatch = false;

                // Categories that actually received a value decide which result items are
                // requested.
                preCategorySet.add(tempMap.get("taxcategory"));
            }
        }
        // 匹配与源项目同一个税种类的结果项目
        boolean isAfterNoMatch = true;
        Map<String, Map<String, String>> tempAfterSalaryTaxRelMap =
            afterSalaryTaxRelMap.get(String.valueOf(taxPayerTypeId));
        if (tempAfterSalaryTaxRelMap != null) {
            for (Map.Entry<String, Map<String, String>> entry : tempAfterSalaryTaxRelMap.entrySet()) {
                // A result item is requested only when its tax category had a source value. For
                // example, with only category 22 filled, a result item in category 23 is listed as
                // unmatched.
                if (!preCategorySet.contains(entry.getValue().get("taxcategory"))) {
                    afterErrorList.add(salaryItemInfoMap.get(entry.getKey()));
                    continue;
                }
                itemMap = new HashMap<>(5);
                tempMap = entry.getValue();
                itemMap.put("taxItem", tempMap.get("taxitem"));
                itemMap.put("taxCategory", tempMap.get("taxcategory"));
                itemMap.put("dataDirect", "2");
                itemMap.put("itemValueEnc", null);
                itemMap.put("itemValue", null);
                itemList.add(itemMap);
                isAfterNoMatch = false;
            }
        } else {
            List<Long> afterSalaryItemIdList = (List<Long>)pushParamMap.get("afterSalaryItemIdList");
            afterSalaryItemIdList.stream().forEach(id -> {
                afterErrorList.add(salaryItemInfoMap.get(String.valueOf(id)));
            });
        }

        // No source value at all: the list is cleared and the mapping message TaxDataPushService_5
        // is returned with the unmatched source names.
        if (isPreNoMatch) {
            errorSalaryItemNameSet.addAll(preErrorList);
            errorMsg.append(msg);
            itemList.clear();
            return itemList;
        }
        // Source values exist but no result item shares a category with them. The list is cleared
        // and TaxDataPushService_8 is returned.
        if (isAfterNoMatch) {
            errorSalaryItemNameSet.addAll(afterErrorList);
            itemList.clear();
            errorMsg.append(noMatchMsg);
            return itemList;
        }
        return itemList;
    }

    private String getItemValue(DynamicObject obj) {
        long dataTypeId = obj.getLong("hsas_caltableentry.salaryitem.datatype.id");
        String itemValue = null;
        // The data type id picks the field read. 1020 reads oriamountvalue and 1010 reads
        // numvalue, both via toPlainString, so no exponent appears. 1030 reads textvalue and 1050
        // formats datevalue as yyyy-MM-dd. Any other id returns null, which the caller skips.
        if (dataTypeId == 1020L) {
            itemValue = obj.getBigDecimal("hsas_caltableentry.oriamountvalue").toPlainString();
        } else if (dataTypeId == 1010L) {
            itemValue = obj.getBigDecimal("hsas_caltableentry.numvalue").toPlainString();
        } else if (dataTypeId == 1030L) {
            itemValue = obj.getString("hsas_caltableentry.textvalue");
        } else if (dataTypeId == 1050L) {
            itemValue = SWCDateTimeUtils.format(obj.getDate("hsas_caltableentry.datevalue"), "yyyy-MM-dd");
        }
        return itemValue;
    }

    private Map<String, List<Long>> getSourceOrResultItemMap(long calRulevId, Map<String, String> salaryItemInfoMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        QFilter filter = new QFilter("id", "=", calRulevId);
        DynamicObjectCollection calRuleCollection =
            helper.queryOriginalCollection(
                "calruleitementry.salaryitem.taxtag,calruleitementry.salaryitem.id,calruleitementry.salaryitem.name",
                new QFilter[] {filter});
        List<Long> preSalaryItemIdList = new ArrayList<>(10);
        List<Long> afterSalaryItemIdList = new ArrayList<>(10);
        for (DynamicObject calRuleItem : calRuleCollection) {
            String taxTag = calRuleItem.getString("calruleitementry.salaryitem.taxtag");
            // Tag "1" marks a pre-tax source item and tag "2" an after-tax result item. Both
            // record the item's name, and any other tag is ignored.
            switch (taxTag) {
                case "1":
                    preSalaryItemIdList.add(Long.valueOf(calRuleItem.getLong("calruleitementry.salaryitem.id")));
                    salaryItemInfoMap.put(String.valueOf(calRuleItem.getLong("calruleitementry.salaryitem.id")),
                        calRuleItem.getString("calruleitementry.salaryitem.name"));
                    break;
                case "2":
                    afterSalaryItemIdList.add(Long.valueOf(calRuleItem.getLong("calruleitementry.salaryitem.id")));
                    salaryItemInfoMap.put(String.valueOf(calRuleItem.getLong("calruleitementry.salaryitem.id")),
                        calRuleItem.getString("calruleitementry.salaryitem.name"));
                    break;
                default:
            }
        }
        Map<String, List<Long>> itemMap = new HashMap<>(2);
        itemMap.put("preSalaryItemIdList", preSalaryItemIdList);
        itemMap.put("afterSalaryItemIdList", afterSalaryItemIdList);
        return itemMap;
    }

    private void buildTaxProjSchemeData(long taxProjSchemevId, List<Long> preSalaryItemIdList,
        List<Long> afterSalaryItemIdList, Map<String, Object> pushParamMap) {
        // 组装个税项目映射方案参数
        Map<String, Map<String, String>> preSalaryTaxRelMap = new HashMap<>(16);
        SWCDataServiceHelper taxHelper = new SWCDataServiceHelper("hsbs_taxprojscheme");
        // Loads the tax item mapping scheme version referenced by the task.
        DynamicObject taxProjSchData = taxHelper.queryOne(taxProjSchemevId);
        Map<String, String> taxItemMapperSalaryMap = new HashMap<>(16);
        // 结果薪酬项目的数据类型
        Map<String, String> salaryDataTypeMap = new HashMap<>(16);
        Map<String, String> tempMap = null;
        for (DynamicObject entry : taxProjSchData.getDynamicObjectCollection("salarymapentry")) {
            // Only mapping rows whose salary item belongs to this rule's source items are kept.
            if (preSalaryItemIdList.contains(entry.getLong("presalaryitem.id"))) {
                tempMap = new HashMap<>(2);
                tempMap.put("taxcategory", String.valueOf(entry.getLong("pretaxcategory.id")));
                tempMap.put("taxitem", String.valueOf(entry.getLong("pretaxitem.id")));
                preSalaryTaxRelMap.put(
                    entry.getLong("presalaryitem.id") + "@" + entry.getLong("pretaxcategory.taxpayertype.id"), tempMap);
            }
        }
        Map<String, Map<String, String>> tempAfterSalaryTaxMap = null;
        Map<String, Map<String, Map<String, String>>> afterSalaryTaxRelMap = new HashMap<>(16);
        // 用于设置后计算项目对应的薪酬项目的金额币别
        Map<String, String> itemOutputCurrencyMap = new HashMap<>(16);
        Long outputCurrencyId = null;
        for (DynamicObject entry : taxProjSchData.getDynamicObjectCollection("taxmapentry")) {
            if (!afterSalaryItemIdList.contains(entry.getLong("aftersalaryitem.id"))) {
                continue;
            }
            // Result mappings are grouped by the tax payer type of their tax category, creating
            // the group on first use.
            tempAfterSalaryTaxMap =
                afterSalaryTaxRelMap.get(String.valueOf(entry.getLong("aftertaxcategory.taxpayertype.id")));
            if (tempAfterSalaryTaxMap == null) {
                tempAfterSalaryTaxMap = new HashMap<>(16);
                afterSalaryTaxRelMap.put(String.valueOf(entry.getLong("aftertaxcategory.taxpayertype.id")),
                    tempAfterSalaryTaxMap);
            }
            tempMap = new HashMap<>(2);
            tempMap.put("taxcategory", String.valueOf(entry.getLong("aftertaxcategory.id")));
            tempMap.put("taxitem", String.valueOf(entry.getLong("aftertaxitem.id")));
            tempAfterSalaryTaxMap.put(String.valueOf(entry.getLong("aftersalaryitem.id")), tempMap);
            salaryDataTypeMap.put(String.valueOf(entry.getLong("aftersalaryitem.id")),
                String.valueOf(entry.getLong("aftersalaryitem.datatype.id")));
            // A reverse lookup from taxitem@@category to the after-tax salary item, in the same
            // key format that getTaxItemValue produces from the service response.
            taxItemMapperSalaryMap.put(
                entry.getLong("aftertaxitem.id") + "@@" + entry.getLong("aftertaxcategory.id"),
                String.valueOf(entry.getLong("aftersalaryitem.id")));
            outputCurrencyId = entry.getLong("aftersalaryitem.outputcurrency.id");
            // A zero output currency id is left out, so only items with a set currency appear in
            // the map.
            if (outputCurrencyId != 0) {
                itemOutputCurrencyMap.put(String.valueOf(entry.getLong("aftersalaryitem.id")),
                    String.valueOf(outputCurrencyId));
            }
        }
        // 放入参数Map中
        pushParamMap.put("preSalaryTaxRelMap", preSalaryTaxRelMap);
        pushParamMap.put("afterSalaryTaxRelMap", afterSalaryTaxRelMap);
        pushParamMap.put("taxItemMapperSalaryMap", taxItemMapperSalaryMap);
        pushParamMap.put("salaryDataTypeMap", salaryDataTypeMap);
        pushParamMap.put("itemOutputCurrencyMap", itemOutputCurrencyMap);
    }

    public Map<String, Object> getTaxSourceItemResultValue(List<Long> calPersonIdList) throws Exception {
        logger.info("getTaxSourceItemResultValue start");
        Map<String, Object> pushParamMap = getMethodParamFromCache(calTaskId, calRecordId);
        // Reloads the persons through queryOriginalCollection, without global person ids, since
        // nothing is saved in a transaction here.
        Map<Long, DynamicObject> calPersonMap = getCalPersonDataMap(calPersonIdList);
        String country = (String)pushParamMap.get("country");
        String payDateStr = (String)pushParamMap.get("payDate");
        Date payDate = SWCDateTimeUtils.parseDate(payDateStr, "yyyy-MM-dd");

        Map<Long, String> errorDataMap = new HashMap<>(16);
        DynamicObjectCollection calPersonList = new DynamicObjectCollection();
        Map<Long, Map<String, Long>> salaryFileRelMap =
            getSalaryTaxFileRelMap(payDate, calPersonMap, Long.valueOf(country), errorDataMap, calPersonList);
        Map<String, Object> result =
            packagePushTaxRequest(pushParamMap, calPersonMap, salaryFileRelMap, errorDataMap, calPersonList);
        // An empty result means no tax file relation was found, so the task fields are added to
        // keep the response shape.
        if (result.size() == 0) {
            addTaskPropValue(pushParamMap, result, country);
        }
        // The top-level flag is always true. Per-person success is carried by each data entry.
        result.put("success", Boolean.TRUE);
        result.put("message", null);
        List<Map<String, Object>> dataList = (List<Map<String, Object>>)result.get("data");
        if (dataList != null && dataList.size() != 0) {
            addSuccessFlag(dataList);
        } else {
            // Replaces a missing or empty data list so the error entries below have somewhere to
            // go.
            dataList = new ArrayList<>(calPersonIdList.size());
            result.put("data", dataList);
        }
        addErrorData(dataList, errorDataMap);
        List<Long> successIdList = null;
        // Persons not in errorDataMap count as successful, including any left out of the request
        // without an error.
        if (errorDataMap.size() == 0) {
            successIdList = calPersonIdList;
        } else {
            successIdList = calPersonIdList.stream().filter(obj -> !errorDataMap.containsKey(obj))
                .collect(Collectors.toList());
        }
        if (!SWCListUtils.isEmpty(successIdList)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            QFilter filter = new QFilter("id", "in", successIdList);
            // Only persons still UNPUSH are moved to PUSHED. Persons already pushed or pulled keep
            // their status.
            filter.and("taxstatus", "=", TaxStateEnum.UNPUSH.getCode());
            DynamicObject[] calPersonArr = helper.query("id,taxstatus", new QFilter[] {filter});
            for (DynamicObject obj : calPersonArr) {
                obj.set("taxstatus", TaxStateEnum.PUSHED.getCode());
            }
            helper.update(calPersonArr);
        }
        logger.info("getTaxSourceItemResultValue end");
        return result;
    }

    private void addErrorData(List<Map<String, Object>> dataList, Map<Long, String> errorDataMap) {
        if (errorDataMap.size() == 0) {
            return;
        }
        Map<String, Object> tempMap = null;
        for (Map.Entry<Long, String> entry : errorDataMap.entrySet()) {
            tempMap = new HashMap<>(16);
            tempMap.put("success", Boolean.FALSE);
            tempMap.put("message", entry.getValue());
            // srcDataKey is the calperson id as a string, matching the key used by the successful
            // entries.
            tempMap.put("srcDataKey", entry.getKey().toString());
            dataList.add(tempMap);
        }
    }

    private void addSuccessFlag(List<Map<String, Object>> dataList) {
        for (Map<String, Object> tempMap : dataList) {
            // Marks every packaged entry as successful with a null message, matching the shape of
            // the error entries.
            tempMap.put("success", Boolean.TRUE);
            tempMap.put("message", null);
        }
    }

    private Map<Long, DynamicObject> getCalPersonDataMap(List<Long> calPersonIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        // 查询本次计算的计算人员数据
        DynamicObjectCollection calPersonCollection = calPersonHelper.queryOriginalCollection(
            "id,calresultid,calstatus,empnumber,name,filenumber,taxstatus,salaryfile.id",
            new QFilter[] {filter});
        // Keyed by calperson id. Each id is expected once, which holds for a query on id.
        return calPersonCollection.stream()
            .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
    }

}
