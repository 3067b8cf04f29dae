/*
 * Pulls computed tax item values from the individual tax calculation service for payroll
 * calculation details. It stores them on calperson and caltable rows in a new transaction, then
 * marks the source data NEW, updates progress and starts the after-tax calculation. pullTaxData
 * splits ids into chunks of 1000. pullTaxCalData takes callback results, records failures and
 * sends the successes through the same batch path. The successCount and failCount fields are
 * shared state: the inner pull sets them, and the batch method's finally block reports them. They
 * are reset at the start of each batch and after in-line reporting.
 */
package kd.swc.hscs.business.cal.tax.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxDataBizStatusEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.service.AfterTaxCalService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.CalOperationVO;

public class TaxDataPullService {

    private static final Log logger = LogFactory.getLog(TaxDataPullService.class);

    private long calTaskId;

    private long calRecordId;

    private long calBatchId;

    /**
     * This counter is written by the private pullTaxData, and batchPullTaxData reads it in its
     * finally block to report progress; failCount works the same way.
     */
    private int successCount;

    private int failCount;

    public TaxDataPullService(long calTaskId, long calRecordId, long calBatchId){
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
        this.calBatchId = calBatchId;
    }

    /**
     * 获取税额数据
     * @param calPersonIdList 计算明细Id
     */
    public void pullTaxData(List<Long> calPersonIdList) {
        logger.info("pullTaxData begin,recordId = {},calBatchId= {}",calRecordId,calBatchId);
        // A terminated calculation record stops everything before any query is run.
        if(CalUtils.isTerminationCal(calRecordId)){
            return;
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id","in",calPersonIdList);
        // All persons are queried once up front, and each chunk then picks its own rows from this
        // array.
        DynamicObject[] calPersons = calPersonHelper.query("id,calresultid,calstatus,pushtime,pulltime,taxstatus,salaryfile.id,employee.globalperson.id",new QFilter[]{filter});
        Map<Long,DynamicObject> calPersonMap = null;
        // Chunks hold at most 1000 ids, e.g. 2500 ids give chunks of 1000, 1000 and 500.
        List<List<Long>> batchCalPersonIdList = SWCListUtils.split(calPersonIdList,1000);
        for(List<Long> tempList : batchCalPersonIdList){
            // Ids that the query did not return are missing from the map but stay in tempList, so
            // they are still sent to the tax service.
            calPersonMap = Arrays.stream(calPersons).filter(p -> tempList.contains(p.getLong("id"))).collect(Collectors.toMap(calperson->calperson.getLong("id"), calperson->calperson));
            batchPullTaxData(tempList,calPersonMap);
        }
        logger.info("pullTaxData end,recordId = {},calBatchId= {}",calRecordId,calBatchId);

    }

    /**
     * 批量获取个税数据
     * @param calPersonIdList  计算Id
     * @param calPersonMap  个税计算明细Map
     */
    private void batchPullTaxData(List<Long> calPersonIdList,Map<Long,DynamicObject> calPersonMap){
        // The counters are reset per chunk so one chunk's results never leak into the next chunk's
        // report.
        this.successCount = 0;
        this.failCount = 0;
        Date startDate = new Date();
        try{
            pullTaxData(calPersonMap,calPersonIdList);
        }catch(Exception e){
            //向个税获取数据失败
            logger.error("push tax error,",e);
            // Here the failure count is the number of persons found, not the number of ids
            // requested.
            this.successCount = 0;
            this.failCount = calPersonMap.size();
            String msg = ResManager.loadKDString("获取个税项目数据过程中处理失败，请联系管理员。","TaxDataPullService_1", "swc-hscs-business", new Object[0]);
            msg += e.getMessage();
            CalOperationHelper.handleFailData(calPersonMap,FailureTypeEnum.PULLTAX_FAIL.getCode(),msg, CalStateEnum.PULLTAX_ERROR.getCode(), this.calTaskId,this.calRecordId);
            return;
        }finally{
            // This finally block runs on every path, including the early return in the catch. A
            // fully successful inner pull has already reported and zeroed the counters, so here it
            // adds 0/0 instead of counting twice.
            CalOperationHelper.updateTaxCalProgress(successCount,
                    failCount, calRecordId, calTaskId);
            CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), "pullTax",
                    successCount, failCount);
            CalUtils.addCalOperation(calRecordId, calBatchId, OperationTypeEnum.PULLTAX.getCode(),
                    startDate, operationVO);
        }
    }

    private void pullTaxData(Map<Long,DynamicObject> calPersonMap,List<Long> calPersonIdList) throws Exception{
        //获取国家、发薪日期
        Map<String,Object> pullParamMap = getItemMappingParamsMap(calTaskId,calRecordId);
        String countryId = (String)pullParamMap.get("country");
        String payDateStr = (String)pullParamMap.get("payDate");
        // The cached payDate is expected in yyyy-MM-dd form.
        Date payDate = SWCDateTimeUtils.parseDate(payDateStr, "yyyy-MM-dd");
        Map<String,Object> pullRequest = new HashMap<>(6);
        pullRequest.put("srcType","1");
        pullRequest.put("country",countryId);
        pullRequest.put("payDate",payDate);
        // The language tag of the current request is sent along with the request.
        pullRequest.put("langCode", Lang.get().getLangTag());
        pullRequest.put("data",calPersonIdList);
        CalUtils.printLog("invokeGetDataValue request==>",pullRequest);
        Map<String, Object> response = null;
        // A failed remote call is handled here and the method returns normally, so the outer catch
        // does not handle the same failure a second time.
        try {
            response = invokeGetDataValue(pullRequest);
        } catch (Exception e) {
            logger.error("invokeGetDataValue fail,",e);
            this.successCount = 0;
            this.failCount = calPersonIdList.size();
            String msg = ResManager.loadKDString("调用个税获取推送值接口失败，请联系管理员。","TaxDataPullService_0", "swc-hscs-business", new Object[0]);
            //向个税获取数据失败
            CalOperationHelper.handleFailData(calPersonMap,FailureTypeEnum.PULLTAX_FAIL.getCode(), msg, CalStateEnum.PULLTAX_ERROR.getCode(), this.calTaskId,this.calRecordId);
            return;
        }
        // Termination is checked again after the remote call; returning here leaves both counters
        // at 0.
        if(CalUtils.isTerminationCal(calRecordId)){
            return;
        }
        logger.info("invokeGetDataValue end");
        // When the service reports failure, every requested id counts as failed, and the service's
        // own message is stored.
        if (!(Boolean) response.get("success")){
            logger.info("invokeTaxCal response fail");
            this.successCount = 0;
            this.failCount = calPersonIdList.size();
            //向个税获取数据失败
            CalOperationHelper.handleFailData(calPersonMap,FailureTypeEnum.PULLTAX_FAIL.getCode(),(String) response.get("message"), CalStateEnum.PULLTAX_ERROR.getCode(), this.calTaskId, this.calRecordId);
            return;
        }

        Map<Long,Map<String,String>> calPersonItemValMap = new HashMap<>(calPersonMap.size());
        Map<Long,Long> taxCurrencyMap = new HashMap<>(16);
        //解析结果数据
        handleResponseData((List<Map<String,Object>>)response.get("data"),calPersonMap,calPersonItemValMap,taxCurrencyMap);
        DynamicObject[] updateCalTableArray = CalOperationHelper.addCalTableEntryDataAndReturn(pullParamMap,calPersonItemValMap, calPersonMap,taxCurrencyMap, calTaskId, false,new HashMap<>());
        // This array holds the same calPerson objects that handleResponseData updated, so saving
        // them writes the new statuses.
        DynamicObject [] updateCalPersonArray = new DynamicObject[calPersonMap.size()];
        calPersonMap.values().toArray(updateCalPersonArray);

        if(CalUtils.isTerminationCal(calRecordId)){
            return;
        }
        // requiresNew gives the save its own transaction, so it commits or rolls back apart from
        // any caller transaction.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 保存数据
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            if (updateCalPersonArray.length > 0) {
                helper.update(updateCalPersonArray);
            }
            helper.setEntityName("hsas_caltable");
            if (updateCalTableArray.length > 0) {
                helper.update(updateCalTableArray);
            }
            this.successCount = calPersonIdList.size();
            // A termination seen inside the transaction rolls back both updates, so none of this
            // chunk's rows are saved.
            if(CalUtils.isTerminationCal(calRecordId)){
                txHandle.markRollback();
                this.successCount = 0;
                return;
            }

        } catch (Exception e) {
            // The save failure is rethrown as KDBizException. The catch in batchPullTaxData then
            // marks the whole chunk as failed.
            logger.error("save data fail,",e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            txHandle.close();
        }
        //更新个税源数据状态
        CalUtils.invokeTaxUpdateSrcDataStatus(calPersonIdList, countryId,payDate, TaxDataBizStatusEnum.NEW.getCode());
        // Progress is reported here, and the counters are then zeroed so the finally in
        // batchPullTaxData does not count the same persons again.
        CalOperationHelper.updateTaxCalProgress(successCount,
                failCount, calRecordId, calTaskId);
        this.successCount = 0;
        this.failCount = 0;

        try {
            boolean resultCheckValue = getResultCheck();
            AfterTaxCalService afterTaxCalService = new AfterTaxCalService();
            // The after-tax calculation starts for the same id list, using the result-check flag
            // resolved below.
            afterTaxCalService.autoAfterTaxCal(calTaskId, calRecordId, calBatchId, calPersonIdList, resultCheckValue,Boolean.FALSE, new HashMap<>(0));
        } catch (Exception e) {
            logger.error("after save process fail,",e);
        }
    }

    /**
     * 获取计算-是否验算
     * @return 是否验算，优先取缓存，缓存无值时查询计算记录
     */
    private boolean getResultCheck() {
        // The cache is scoped per record, e.g. record 42 gives "SWC_CAL_42"; Locale.ROOT keeps the
        // number formatting independent of locale.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", this.calRecordId));
        Boolean resultCheckValue = appCache.get("resultCheck",Boolean.class);
        if(resultCheckValue!=null){
            return resultCheckValue;
        }
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject calRecord = calRecordHelper.queryOriginalOne("id,isresultcheck", this.calRecordId);
        // A missing calculation record counts as "no result check", and that false value is cached
        // as well.
        if(calRecord==null){
            resultCheckValue = false;
        }else{
            resultCheckValue = calRecord.getBoolean("isresultcheck");
        }
        appCache.put("resultCheck", resultCheckValue);
        return resultCheckValue;
    }

    /**
     * 解析个税返回的结果数据
     * @param data 个税返回数据
     * @param calPersonMap 计算明细Map
     * @param calPersonItemValMap 计算明细对应的项目值
     * @param taxCurrencyMap 计算明细对应的币别
     */
    private void handleResponseData(List<Map<String,Object>> data,Map<Long,DynamicObject> calPersonMap,Map<Long, Map<String, String>> calPersonItemValMap, Map<Long,Long> taxCurrencyMap){
            DynamicObject calPerson = null;
            String calPersonId = null;
            List<Map<String,Object>> itemList = null;
            String currency = null;
            // Each entry's srcDataKey is parsed as a calculation person id and used to look up the
            // map. The currency string is parsed as a Long id.
            for (Map<String, Object> dataMap : data) {
                calPersonId = (String)dataMap.get("srcDataKey");
                calPerson = calPersonMap.get(Long.valueOf(calPersonId));
                currency = (String)dataMap.get("currency");
                itemList = (List<Map<String,Object>>)dataMap.get("items");
                //个税计算成功
                calPerson.set("calstatus", CalStateEnum.TAX_CALED.getCode());
                //个人所得税已拉取
                calPerson.set("taxstatus", TaxStateEnum.PULLED.getCode());
                calPerson.set("pulltime", new Date());
                // The item values and the currency are both keyed by calculation person id for the
                // caltable step that follows.
                calPersonItemValMap.put(Long.valueOf(calPersonId), getTaxItemValue(itemList));
                taxCurrencyMap.put(Long.valueOf(calPersonId),Long.valueOf(currency));
            }

    }

    /**
     *  将个税返回结果项目对应的数值，按 {项目ID+税种ID}作为key值生成Map.
     * @param taxItemList 个税返回的项目列表
     * @return 项目值Map
     */
    private Map<String,String> getTaxItemValue(List<Map<String,Object>> taxItemList){
        // A null or empty item list yields an empty map, so the person still gets an entry.
        if(SWCListUtils.isEmpty(taxItemList)){
            return new HashMap<>(0);
        }
        Map<String,String> taxItemValueMap = new HashMap<>(taxItemList.size());
        for(Map<String,Object> tempMap:taxItemList){
            // The key joins item and tax category with "@@", e.g. item 10 and category 20 give
            // "10@@20". String.valueOf turns a null value into "null".
            taxItemValueMap.put(tempMap.get("taxItemId") + "@@" + tempMap.get("taxCategoryId"),String.valueOf(tempMap.get("itemValue")));
        }
        return taxItemValueMap;
    }

    /**
     * 调用个税获取推送值接口
     * @param pullRequest 请求参数
     * @return 接口返回结果
     */
    private Map<String, Object> invokeGetDataValue(Map<String,Object> pullRequest){
        // This synchronous call goes to the sitcs IndividualTaxCalService getDataValue method.
        return (Map<String, Object>)SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "getDataValue", new Object[]{pullRequest});
    }

    /**
     * 获取个税项目中国家、发薪日期
     * @param calTaskId 计算任务Id
     * @param calRecordId 计算记录Id
     * @return 参数Map
     */
    private Map<String,Object> getItemMappingParamsMap(long calTaskId,long calRecordId){
        // A TaxDataPushService instance is built only to read the cached country and pay-date
        // parameters for this task and record.
        TaxDataPushService taxDataPushService = new TaxDataPushService(calTaskId,calRecordId,calBatchId,false,new HashMap<>(16));
        return taxDataPushService.getMethodParamFromCache(calTaskId, calRecordId);
    }

    /**
     * 根据个税计算结果拉取个税数据，计算失败的数据记录失败信息。
     * @param dataList 计算信息列表
     */
    public void pullTaxCalData(List<Map<String,Object>> dataList){
        logger.info("pullTaxCalData start, recordId = {},calBatchId = {}",calRecordId,calBatchId);
        List<Long> srcDataKeyList = dataList.stream().map(obj->Long.valueOf((String) obj.get("srcDataKey"))).collect(Collectors.toList());
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id","in",srcDataKeyList);
        // Only persons in PRECAL_CALED state are kept; the others are counted as repeats and
        // skipped.
        filter.and(new QFilter("calstatus", "=",CalStateEnum.PRECAL_CALED.getCode()));
        DynamicObject[] calPersons = calPersonHelper.query("id,calresultid,calstatus,pushtime,pulltime,taxstatus,salaryfile.id,employee.globalperson.id",new QFilter[]{filter});

        Map<Long,DynamicObject> calPersonMap = Arrays.asList(calPersons).stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        // The repeat count is total keys minus matched persons, e.g. 10 keys with 7 matched gives
        // 3.
        logger.info("total size is {}, repeat size is {} ,can cal size is {}",srcDataKeyList.size(),srcDataKeyList.size() -calPersonMap.size(),calPersonMap.size());
        //计算成功的人员Id
        List<Long> calPersonIdList = new ArrayList<>(dataList.size());
        //计算失败人员消息
        Map<Long,String> errorDataMap = new HashMap<>(16);
        //计算失败的人员明细
        Map<Long,DynamicObject> failCalPersonMap = new HashMap<>(16);
        //计算成功的人员明细
        Map<Long,DynamicObject> successCalPersonMap = new HashMap<>(16);
        DynamicObject calPerson = null;
        for(Map<String,Object> tempMap:dataList){
            String status = (String)tempMap.get("status");
            String srcDataKey = (String)tempMap.get("srcDataKey");
            // remove ensures each person is handled only once, even if dataList repeats a
            // srcDataKey.
            calPerson = calPersonMap.remove(Long.valueOf(srcDataKey));
            if(calPerson==null){
                continue;
            }
            // Statuses other than "3" and "0" are ignored, so those persons are neither failed nor
            // pulled.
            if("3".equals(status)){
                //计算成功
                calPersonIdList.add(Long.parseLong(srcDataKey));
                successCalPersonMap.put(calPerson.getLong("id"),calPerson);
            }else if("0".equals(status)){
                //计算失败
                errorDataMap.put(Long.valueOf(srcDataKey),(String)tempMap.get("message"));
                failCalPersonMap.put(calPerson.getLong("id"),calPerson);
            }
        }

        // Failures are saved with their own per-person messages, and progress records them with
        // zero successes.
        if(failCalPersonMap.size()>0){
            //更新计算失败数据
            CalOperationHelper.handleFailData(failCalPersonMap,FailureTypeEnum.CALTAX_FAIL.getCode(),null,CalStateEnum.TAXCAL_ERROR.getCode(),this.calTaskId,this.calRecordId,errorDataMap);
            CalOperationHelper.updateTaxCalProgress(0,
                    failCalPersonMap.size(), calRecordId, calTaskId);
        }
        // Successful persons go through batchPullTaxData without chunking, and that method asks
        // the tax service again for their item values.
        if(successCalPersonMap.size()>0){
            //新增计算明细，计算状态更新
            batchPullTaxData(calPersonIdList,successCalPersonMap);
        }
        logger.info("pullTaxCalData end, recordId = {},calBatchId = {}",calRecordId,calBatchId);

    }
}
