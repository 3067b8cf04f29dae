/*
 * Supports payroll calculation runs. It turns a calculation type into the person state recorded on
 * success or failure, and marks failed people and their detail rows in a separate transaction. It
 * writes values returned by the tax service into result-table entries, converting currencies on
 * the way, and advances tax progress, ending the run when the record is finished. It also loads
 * data-grade definitions into nested maps used for matching, and reverses accumulator values when
 * people are recalculated or their after-tax members are cleared. All methods are static and keep
 * no state of their own; callers pass in caches and response maps that the methods fill or change.
 */
package kd.swc.hscs.business.cal.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeGroupUtil;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.business.cal.utils.CalUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 计算相关操作
 */
public class CalOperationHelper {

    private static final Log logger = LogFactory.getLog(CalOperationHelper.class);

    /**
     * 根据计算类型获取成功的薪资状态
     *
     * @param calType        计算类型
     * @param openTaxCal     是否开启算税
     * @param isDirectTrdCal 是否直接后置税务计算
     * @return
     */
    public static String getSuccessCalStateByCalType(String calType, boolean openTaxCal, boolean isDirectTrdCal) {
        // Every path starts from ALL_CALED, and a null or empty type returns it at once.
        String calState = CalStateEnum.ALL_CALED.getCode();
        if (SWCStringUtils.isEmpty(calType)) {
            return String.valueOf(calState);
        }
        // Only "onlyPreTaxCal" and "preTaxCal" change the state; "cal" and any unknown type keep
        // ALL_CALED. For "preTaxCal", the state is PRECAL_CALED when tax calculation is open or
        // the post-tax step runs directly, and TAX_CALED otherwise. For example, calType
        // "preTaxCal" with both flags false gives the TAX_CALED code.
        switch (calType) {
            case "onlyPreTaxCal":
                calState = CalStateEnum.PARTIAL_CALED.getCode();
                break;
            case "preTaxCal":
                if (openTaxCal || isDirectTrdCal) {
                    calState = CalStateEnum.PRECAL_CALED.getCode();
                } else {
                    calState = CalStateEnum.TAX_CALED.getCode();
                }
                break;
            case "cal":
                calState = CalStateEnum.ALL_CALED.getCode();
                break;
            default:
                calState = CalStateEnum.ALL_CALED.getCode();
                break;
        }
        return String.valueOf(calState);
    }

    /**
     * 根据计算类型获取失败的薪资状态
     *
     * @param calType 计算类型
     * @return
     */
    public static String getFailCalStateByCalType(String calType) {
        // Only the exact type "afterTaxCal" maps to AFTERCAL_ERROR; null, empty and every other
        // type give PRECAL_ERROR.
        String calState = CalStateEnum.PRECAL_ERROR.getCode();
        if (SWCStringUtils.isEmpty(calType)) {
            return String.valueOf(calState);
        }
        if ("afterTaxCal".equals(calType)) {
            calState = CalStateEnum.AFTERCAL_ERROR.getCode();
        } else {
            calState = CalStateEnum.PRECAL_ERROR.getCode();
        }
        return String.valueOf(calState);
    }

    /**
     * 处理失败的人员
     *
     * @param calPersonMap 失败的人员map
     * @param failType     失败的类型
     * @param failMsg      失败的信息
     * @param calState     想要更新的计算状态
     * @param calTaskId    计算任务id
     * @param calRecordId  计算记录id
     */
    public static void handleFailData(Map<Long, DynamicObject> calPersonMap, String failType, String failMsg,
                                      String calState, long calTaskId, long calRecordId) {
        // Passes an empty error map, so when failMsg is empty the detail rows get no per-person
        // message.
        handleFailData(calPersonMap, failType, failMsg, calState, calTaskId, calRecordId, new HashMap<>(0));
    }

    /**
     * 处理失败的人员
     *
     * @param calPersonMap 失败的人员map
     * @param failType     失败的类型
     * @param failMsg      失败的信息
     * @param calState     想要更新的计算状态
     * @param calTaskId    计算任务id
     * @param calRecordId  计算记录id
     * @param errorDataMap 失败的数据，key:人员薪资档案id ,value:错误信息
     */
    public static void handleFailData(Map<Long, DynamicObject> calPersonMap, String failType, String failMsg,
                                      String calState, long calTaskId, long calRecordId, Map<Long, String> errorDataMap) {

        // A calculation that CalUtils reports as terminated is left untouched; neither detail nor
        // person rows change.
        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }

        // 处理不成功的数据 找到明细数据保存状态
        Map<Long, DynamicObject> calDetailMap = getCalDetailsDataMap(calPersonMap.keySet(), calTaskId, calRecordId);

        // Every detail row found for the failing people gets the fail type, "-" as error element,
        // a message and FAIL status. A person without a detail row still has the person row
        // updated below.
        DynamicObjectCollection updateCalDetailList = new DynamicObjectCollection();
        DynamicObject calDetail = null;
        for (Map.Entry<Long, DynamicObject> entry : calDetailMap.entrySet()) {
            calDetail = entry.getValue();
            calDetail.set("failtype", failType);
            calDetail.set("errorelement", "-");
            // 未指定统一的失败信息时，取各人员自己的错误信息
            String detailFailMsg = failMsg;
            // Lookup is by calpersonid, the key of calDetailMap, so errorDataMap must use the same
            // ids as calPersonMap.
            if (SWCStringUtils.isEmpty(detailFailMsg)) {
                detailFailMsg = errorDataMap.get(entry.getKey());
            }
            // Messages over 1000 characters are cut to their first 999 characters: a
            // 1500-character message is stored as 999 characters, while one of exactly 1000 is
            // kept whole.
            if (SWCStringUtils.isNotEmpty(detailFailMsg) && detailFailMsg.length() > 1000) {
                detailFailMsg = detailFailMsg.substring(0, 999);
            }
            calDetail.set("failmsg", detailFailMsg);
            calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
            updateCalDetailList.add(calDetail);
        }

        // Each person row takes the state passed in, and its global person id is gathered so the
        // mutex data for those people can be removed. The person objects must therefore carry
        // "employee.globalperson.id".
        List<Long> globalPersonIdList = new ArrayList<>(calPersonMap.size());
        DynamicObjectCollection updateCalPersonList = new DynamicObjectCollection();
        DynamicObject calPerson = null;
        for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
            calPerson = entry.getValue();
            calPerson.set("calstatus", calState);
            updateCalPersonList.add(calPerson);

            // 取出全局人员id
            globalPersonIdList.add(calPerson.getLong("employee.globalperson.id"));

        }

        // The detail update, the person update and the mutex removal run in a new transaction of
        // their own, so they commit or roll back together, apart from the caller's transaction. An
        // exception is logged and rolled back but not rethrown, so the caller gets no sign of the
        // failure.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
            DynamicObject[] calDetailArray = new DynamicObject[updateCalDetailList.size()];
            updateCalDetailList.toArray(calDetailArray);
            helper.update(calDetailArray);

            // The same helper is reused by switching its entity, so the person update goes to
            // hsas_calperson.
            helper.setEntityName("hsas_calperson");
            DynamicObject[] calPersonArray = new DynamicObject[updateCalPersonList.size()];
            updateCalPersonList.toArray(calPersonArray);
            helper.update(calPersonArray);

            // 删除互斥数据
            CalUtils.deleteSalaryCalMutexData(globalPersonIdList, calTaskId);
        } catch (Exception ex) {
            logger.error("handleFailData error", ex);
            txHandle.markRollback();
        } finally {
            // Closing in finally ends the new transaction on both the commit and the rollback
            // path.
            txHandle.close();
        }
    }


    /**
     * Limits the detail rows to the given task and record and to the given people, and loads only
     * the fields handleFailData changes. The map is keyed by calpersonid; if a person has several
     * rows, the last one returned replaces the earlier ones.
     */
    public static Map<Long, DynamicObject> getCalDetailsDataMap(Set<Long> calPersonIdSet, long calTaskId, long calRecordId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
        qFilter.and("record.id", "=", calRecordId);
        qFilter.and("calpersonid", "in", calPersonIdSet);

        DynamicObject[] calDetails = helper.query("id,calpersonid,calstatus,failtype,failmsg," +
                "errorelement", new QFilter[]{qFilter});
        Map<Long, DynamicObject> calDetailMap = new HashMap<>(16);
        for (DynamicObject obj : calDetails) {
            calDetailMap.put(obj.getLong("calpersonid"), obj);
        }
        return calDetailMap;
    }


    /**
     * 调用税务接口中间件释放算法文件等资源
     *
     * @param operateKey
     * @param countryId
     * @param operateType
     */
    public static void invokeTaxReleaseOpResource(String operateKey, String countryId, String operateType) {
        // The request carries the operate key, the country and the operate type, with srcType
        // fixed to "1". updateTaxCalProgress passes the record id as the key and "calculate" as
        // the type.
        Map<String, Object> request = new HashMap<>(4);
        request.put("operateKey", operateKey);
        request.put("country", countryId);
        request.put("srcType", "1");
        request.put("operateType", operateType);
        try {
            SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "releaseOpResource",
                    new Object[]{request});
        } catch (Exception e) {
            // A failed remote call is only logged, so the surrounding calculation flow goes on as
            // if the release had succeeded.
            logger.error("invokeTaxReleaseOpResource error", e);
        }
    }


    /**
     * 整理算税后的数据以用于更新计算结果表
     *
     * @param pushParamMap    算税任务参数
     * @param calPersonItemValMap 人员薪资档案id：当前计算步骤中的应发项目值
     * @param calPersonMap    人员薪资档案id：计算人员数据
     * @param taxCurrencyMap  人员薪资档案id：该人员的算税币种
     * @param calTaskId       薪酬计算任务id
     * @param isSyncCal       是否同步计算
     * @param responseMap     接口返回值
     * @return
     */
    public static DynamicObject[] addCalTableEntryDataAndReturn(Map<String, Object> pushParamMap, Map<Long,
            Map<String, String>> calPersonItemValMap, Map<Long, DynamicObject> calPersonMap, Map<Long, Long> taxCurrencyMap,
                                                                Long calTaskId, boolean isSyncCal, Map<Long, Map<String, Object>> responseMap) throws ParseException {
        // With no item values nothing is queried and an empty array is returned. Otherwise the
        // method only builds entries in memory and returns the result rows for the caller to save.
        if (calPersonItemValMap.size() == 0) {
            return new DynamicObject[0];
        }

        // 取计算结果数据
        List<Long> calTableIdList = calPersonMap.values().stream().map(obj -> obj.getLong("calresultid")).collect(Collectors.toList());
        Map<Long, DynamicObject> calTableMap = getCalTableData(calTableIdList, calTaskId);

        // pushParamMap must hold three maps: tax item code to salary item id, salary item id to
        // data type id, and salary item id to output currency id. It must also hold ids as numeric
        // strings and dates as yyyy-MM-dd strings. A malformed id or date makes the parse below
        // throw before any entry is built.
        Map<String, String> taxItemMapperSalaryMap = (Map<String, String>) pushParamMap.get("taxItemMapperSalaryMap");
        Map<String, String> salaryDataTypeMap = (Map<String, String>) pushParamMap.get("salaryDataTypeMap");
        // One rate cache serves every person and item in this call, so each currency pair is
        // looked up only once.
        Map<String, ExchangeRateInfo> exrateCacheMap = new HashMap<>(16);
        // 目标币种id
        String currencyStr = (String) pushParamMap.get("currency");
        String tarCurrencyName = (String) pushParamMap.get("tarCurrencyName");
        Long tarCurrencyId = Long.parseLong(currencyStr);
        // 汇率表
        String exratetableStr = (String) pushParamMap.get("exratetable");
        Long exratetable = Long.parseLong(exratetableStr);
        String exratedateStr = (String) pushParamMap.get("exratedate");
        // 各个项目的输出币种
        Map<String, String> itemOutputCurrencyMap = (Map<String, String>) pushParamMap.get("itemOutputCurrencyMap");
        Date exratedate = SWCDateTimeUtils.parseDate(exratedateStr, "yyyy-MM-dd");
        String startDateStr = (String) pushParamMap.get("startDate");
        String endDateStr = (String) pushParamMap.get("endDate");
        Date startDate = SWCDateTimeUtils.parseDate(startDateStr, "yyyy-MM-dd");
        Date endDate = SWCDateTimeUtils.parseDate(endDateStr, "yyyy-MM-dd");


        DynamicObject calTable = null;
        DynamicObjectCollection entryList = null;
        DynamicObject entryObj = null;
        Map<String, Object> tempMap = null;
        List<Map<String, Object>> itemList = null;
        Map<String, Object> itemMap = null;
        String outputCurrencyId = null;
        int seq = 1;
        // Each pass handles one person: new entries are appended to the person's result row, and a
        // response map is built with success true.
        for (Map.Entry<Long, Map<String, String>> entry : calPersonItemValMap.entrySet()) {
            calTable = calTableMap.get(entry.getKey());
            entryList = calTable.getDynamicObjectCollection("hsas_caltableentry");
            if (entryList == null) {
                entryList = new DynamicObjectCollection();
            }
            tempMap = new HashMap<>(16);
            tempMap.put("calPersonId", entry.getKey());
            itemList = new ArrayList<>(10);
            tempMap.put("itemList", itemList);
            tempMap.put("success", true);

            // Numbering continues after the entries already on the row: a row with 3 entries gets
            // new entries numbered 4, 5 and so on.
            seq = entryList.size() + 1;

            for (Map.Entry<String, String> itemEntry : entry.getValue().entrySet()) {
                String taxItemValue = itemEntry.getValue();
                // Empty values produce neither an entry nor a response item, and the numbering
                // does not advance for them.
                if (SWCStringUtils.isEmpty(taxItemValue)) {
                    continue;
                }
                itemMap = new HashMap<>(16);
                String salaryItemId = taxItemMapperSalaryMap.get(itemEntry.getKey());
                outputCurrencyId = itemOutputCurrencyMap.get(salaryItemId);

                // Each new entry carries the salary item, proration index 0, and the period start
                // and end taken from the task parameters.
                entryObj = entryList.addNew();
                entryObj.set("seq", seq);
                entryObj.set("salaryitem", Long.parseLong(salaryItemId));
                entryObj.set("slprorationindex", 0);
                entryObj.set("slstartdate", startDate);
                entryObj.set("slenddate", endDate);

                // The data type comes from the salary item, not from the tax item, so the tax item
                // must map to a salary item present in salaryDataTypeMap.
                Long dataTypeId = Long.valueOf(salaryDataTypeMap.get(salaryItemId));

                itemMap.put("dataType", dataTypeId);
                itemMap.put("salaryItemId", Long.parseLong(salaryItemId));
                itemMap.put("startDate", startDate);
                itemMap.put("endDate", endDate);

                if (dataTypeId == 1020L) {// 金额

                    // With no output currency, the tax currency amount is converted straight to
                    // the target currency. The calculated and original amounts are then equal, so
                    // the rate is stored as 1 with type "0" and the target currency is the output
                    // currency.
                    if (outputCurrencyId == null) {// 没有录入输出币种，则以默认币种输出
                        outputCurrencyId = currencyStr;

                        // 算税币种到目标币种汇率转换
                        taxItemValue = dealExrateItemValue(taxCurrencyMap.get(entry.getKey()), tarCurrencyId,
                                exratetable, exratedate, taxItemValue, exrateCacheMap, tarCurrencyName, null);
                        entryObj.set("calamountvalue", new BigDecimal(taxItemValue));
                        entryObj.set("oriamountvalue", new BigDecimal(taxItemValue));
                        entryObj.set("exratevalue", BigDecimal.ONE);
                        entryObj.set("exratetype", "0");
                        entryObj.set("outputcurrency", tarCurrencyId);

                    } else {

                        // 算税币种到输出币种汇率转换
                        taxItemValue = dealExrateItemValue(taxCurrencyMap.get(entry.getKey()),
                                Long.parseLong(outputCurrencyId), exratetable, exratedate, taxItemValue, exrateCacheMap,
                                null, null);
                        entryObj.set("calamountvalue", new BigDecimal(taxItemValue));
                        // 输出币种id
                        entryObj.set("outputcurrency", Long.parseLong(outputCurrencyId));

                        //输出币种到薪资核算币种汇率转换
                        dealExrateItemValue(Long.parseLong(outputCurrencyId), tarCurrencyId, exratetable, exratedate,
                                taxItemValue, exrateCacheMap, tarCurrencyName, entryObj);
                    }
                    // The response item reports the amount in the output currency together with
                    // that currency's id.
                    itemMap.put("itemValue", new BigDecimal(taxItemValue));
                    itemMap.put("currency", Long.parseLong(outputCurrencyId));
                } else if (dataTypeId == 1010L) {// 数字
                    // Number values are stored as BigDecimal in numvalue, text values as given in
                    // textvalue.
                    entryObj.set("numvalue", new BigDecimal(taxItemValue));
                    itemMap.put("itemValue", new BigDecimal(taxItemValue));
                } else if (dataTypeId == 1030L) {// 文本
                    entryObj.set("textvalue", taxItemValue);
                    itemMap.put("itemValue", taxItemValue);
                } else if (dataTypeId == 1050L) {// 日期
                    // A value that cannot be parsed as a date aborts the whole method with a
                    // KDBizException. Any data type other than the four handled ones leaves the
                    // entry without a value, but its response item is still added.
                    try {
                        Date date = SWCDateTimeUtils.parseDate(taxItemValue);
                        entryObj.set("datevalue", date);
                        itemMap.put("itemValue", date);
                    } catch (Exception e) {
                        logger.error(e);
                        throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                    }
                }

                itemList.add(itemMap);

                seq++;
            }

            // The collection is set back on the row because a newly created collection would not
            // otherwise be attached to it.
            calTable.set("hsas_caltableentry", entryList);

            // Only synchronous calculations return per-person results, keyed by calperson id.
            if (isSyncCal) {
                responseMap.put(entry.getKey(), tempMap);
            }
        }
        // 开始更新
        DynamicObject[] updateCalTableArray = new DynamicObject[calTableMap.size()];
        calTableMap.values().toArray(updateCalTableArray);
        return updateCalTableArray;
    }

    /**
     * 获取计算结果
     *
     * @param calTableIdList 计算结果id集合
     * @param calTaskId      计算任务id
     * @return Map<Long, DynamicObject> key：calpersonid的值,value:人员计算结果数据
     */
    private static Map<Long, DynamicObject> getCalTableData(List<Long> calTableIdList, Long calTaskId) {
        // Loads the header and every entry field that addCalTableEntryDataAndReturn may set, so
        // the entries can be saved without losing values. Filtering on the task as well excludes
        // result ids that belong to other tasks.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        String fields = "id,calpersonid,hsas_caltableentry.seq,hsas_caltableentry.salaryitem,hsas_caltableentry.calamountvalue," +
                "hsas_caltableentry.numvalue,hsas_caltableentry.textvalue,hsas_caltableentry.datevalue," +
                "hsas_caltableentry.slstartdate,hsas_caltableentry.slenddate," +
                "hsas_caltableentry.slprorationindex,hsas_caltableentry.oriamountvalue," +
                "hsas_caltableentry.exratevalue,hsas_caltableentry.exratetype,hsas_caltableentry.outputcurrency";
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("caltask", "=", calTaskId);
        DynamicObject[] calTableArray = helper.query(fields, new QFilter[]{filter});
        // Collectors.toMap throws IllegalStateException if two result rows share the same
        // calpersonid.
        return Arrays.asList(calTableArray).stream().collect(Collectors.toMap(obj -> obj.getLong("calpersonid"), obj -> obj));
    }

    /**
     * 汇率处理
     *
     * @param oriCurrencyId 原始币种
     * @param tarCurrencyId 目标币种
     * @param exratetable   汇率表id
     * @param exrateDate    汇率日期
     * @param taxItemValue  项目金额
     * @param exrateCacheMap   汇率缓存map
     * @param tarCurrencyName 目标币种名称
     * @param entryObj      计算结果
     * @return 目标币种的项目金额
     */
    public static String dealExrateItemValue(Long oriCurrencyId, Long tarCurrencyId, Long exratetable, Date exrateDate,
                                             String taxItemValue, Map<String, ExchangeRateInfo> exrateCacheMap, String tarCurrencyName, DynamicObject entryObj) {
        // 原始币种与目标币种相同
        if (tarCurrencyId.equals(oriCurrencyId)) {
            // When the currencies match, the amount is returned unchanged and unrounded, and the
            // entry records rate 1 with quote type "0".
            if (entryObj != null) {
                entryObj.set("oriamountvalue", new BigDecimal(taxItemValue));
                entryObj.set("exratevalue", BigDecimal.ONE);
                entryObj.set("exratetype", "0");
            }
            return taxItemValue;
        }

        // The cache key is "target@source", and the rate is looked up in the source-to-target
        // direction.
        String key = tarCurrencyId + "@" + oriCurrencyId;
        ExchangeRateInfo rateInfo = (ExchangeRateInfo) exrateCacheMap.get(key);
        if (rateInfo == null) {
            rateInfo = ExchangeRateHelper.getExchangeRateInfo(oriCurrencyId, tarCurrencyId, exratetable, exrateDate);
        }
        // With no rate, the method throws a business error naming both currencies. The target name
        // is used as given or looked up by id, and nothing is put into the cache.
        if (rateInfo == null) {
            String oriCurrencyName = CalUtils.getCurrencyNameById(oriCurrencyId);
            if(SWCStringUtils.isEmpty(tarCurrencyName)){
                tarCurrencyName = CalUtils.getCurrencyNameById(tarCurrencyId);
            }
            throw new KDBizException(
                    ResManager.loadKDString("币种“{0}”与币种“{1}”未维护汇率值，请检查汇率数据。",
                            "CalOperationHelper_0", "swc-hscs-business", oriCurrencyName, tarCurrencyName));
        }

        BigDecimal result = new BigDecimal(taxItemValue);
        BigDecimal value = null;
        exrateCacheMap.put(key, rateInfo);
        // A true quote type divides by the rate, truncated (RoundingMode.DOWN) at
        // CalUtils.getMaxScale digits; a false one multiplies and does not round. For example, 100
        // multiplied by a rate of 0.14 gives 14.00, and 100 divided by 8 gives 12.5.
        if (rateInfo.getQuoteType()) {
            value = result.divide(rateInfo.getExchangeRate(), CalUtils.getMaxScale(), RoundingMode.DOWN);
        } else {
            value = result.multiply(rateInfo.getExchangeRate());
        }
        if (entryObj != null) {
            entryObj.set("oriamountvalue", value);
            entryObj.set("exratevalue", rateInfo.getExchangeRate());
            // The entry records the original amount, the rate, and "1" for the dividing quote or
            // "0" for the multiplying one.
            entryObj.set("exratetype", rateInfo.getQuoteType() ? "1" : "0");
        }

        // Plain notation keeps the result free of an exponent, so callers can parse it straight
        // back with new BigDecimal.
        return value.toPlainString();
    }

    /**
     * 更新税务计算进度
     *
     * @param successCount 成功数量
     * @param failCount    失败数量
     * @param calRecordId  计算记录
     * @param calTaskId    计算任务
     */
    public static void updateTaxCalProgress(int successCount, int failCount, long calRecordId, long calTaskId) {
        // Counts of zero and terminated records return early, so the progress cache and record are
        // left as they were.
        if (successCount == 0 && failCount == 0) {
            return;
        }

        if (CalUtils.isTerminationCal(calRecordId)) {
            return;
        }

        // The progress cache is keyed per calculation record: record 1001 uses
        // "CACHE_SWC_CAL_PROGRESS_KEY_1001".
        ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", calRecordId));

        CalUtils.updateCalProgress(successCount, failCount, calProgressAppCache, "taxCal", calRecordId);

        boolean isCalFinish = false;
        // Only failures are added to the record here, with a success count of 0. The return value
        // decides completion, so this method can detect the end of a run only when failCount is
        // above zero.
        if (failCount > 0) {
            isCalFinish = CalUtils.updateCalRecord(0, failCount, calRecordId);
        }

        if (isCalFinish) {
            // On completion the steps run in order: release the calculate operation on the payroll
            // task, refresh the task status, drop the calculation caches, and then release the tax
            // service resources for the task's country.
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CAL.getOperationKey());
            // 更新核算任务的状态
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);

            // 删除计算涉及的缓存
            CalUtils.releaseCalCacheData(calRecordId);

            // 获取计算任务相关信息
            DynamicObject calTaskObj = HandleParamsBeforeCalService.getCalTaskInfo(calTaskId);
            // 个税计算结束时，调用税务接口中间件释放算法文件等资源
            CalOperationHelper.invokeTaxReleaseOpResource(String.valueOf(calRecordId), String.valueOf(calTaskObj.getLong("country.id")), "calculate");
        }

    }


    /**
     * 将公式引用的项目编码加入列表（去重）
     *
     * @param dependOnItems
     * @param itemUniqueCodeList
     */
    public static void addItemCodeToList(String dependOnItems, List<String> itemUniqueCodeList) {
        // Splits on commas and appends each code not already in the list, keeping first-seen
        // order: "A,B,A" added to [B] gives [B, A]. Codes are not trimmed, so " B" and "B" count
        // as different codes.
        if (SWCStringUtils.isEmpty(dependOnItems)) {
            return;
        }

        // 分割
        String[] array = dependOnItems.split(",");
        for (String uniqueCode : array) {
            if (!itemUniqueCodeList.contains(uniqueCode)) {
                itemUniqueCodeList.add(uniqueCode);
            }
        }
    }

    /**
     * Functions are selected by unique code but keyed by number in the result, and map to their
     * expression. If two rows share a number, the later one wins; with no match the map is empty.
     */
    public static Map<String, String> getFuncMap(List<String> uniqueCodeList) {
        Map<String, String> fcMap = new HashMap<>(16);
        SWCDataServiceHelper fcHelper = new SWCDataServiceHelper("hsbs_funcdefine");
        QFilter qFilter = new QFilter("uniquecode", "in", uniqueCodeList);
        DynamicObjectCollection fcData = fcHelper.queryOriginalCollection("number,name,funcexp", new QFilter[]{qFilter});
        if (null == fcData || fcData.size() == 0) {
            return fcMap;
        }
        for (DynamicObject fc : fcData) {
            fcMap.put(fc.getString("number"), fc.getString("funcexp"));
        }
        return fcMap;
    }

    /**
     * Reads one row per condition entry, ordered by entry seq, and builds one map per grade unique
     * code. Each map holds the grade's header fields, a condition list and, for amount or decimal
     * conditions, a currencyMap from "condition-<type desc>-<condition id>" to a scale. The scale
     * comes from currency precision for amounts and from accuracy for decimals; other types get 0.
     */
    private static void dealDataGradeConditon(Map<String, Object> dmMap, QFilter qFilter, SWCDataServiceHelper dmHelper) {
        String orderBy = "conditionentryidentify.seq asc";

        DynamicObjectCollection conditionData = dmHelper
                .queryOriginalCollection(
                        "id,number,name,uniquecode,matchmethod,beyondpolicy,dataround.number,failpolice,"
                                + "conditionentryidentify.conditionitemname,conditionentryidentify.conditionid,"
                                + "conditionentryidentify.conditioncurrency.id,conditionentryidentify.conditioncurrency.name,"
                                + "conditionentryidentify.conditioncurrency.amtprecision,"
                                + "conditionentryidentify.conditionvaltype.number,conditionentryidentify.conditionaccuracy",
                        new QFilter[]{qFilter}, orderBy);

        // Without condition rows dmMap stays empty, and the result and data steps then skip every
        // grade because they only fill grades already present.
        if (conditionData == null || conditionData.size() == 0) {
            return;
        }
        for (DynamicObject obj : conditionData) {
            String uniquecode = obj.getString("uniquecode");
            Map<String, Object> dataMap = (Map<String, Object>) dmMap.get(uniquecode);
            String dataType = obj.getString("conditionentryidentify.conditionvaltype.number");
            int scale = 0;
            if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.AMOUNT.getCode())) {
                // 币种精度
                scale = obj.getInt("conditionentryidentify.conditioncurrency.amtprecision");
            } else if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.DECIMAL.getCode())) {
                // 小数精度
                scale = obj.getInt("conditionentryidentify.conditionaccuracy");
            }
            // First row of a grade: the header fields are copied once and the condition list and
            // currency scale map are started.
            if (dataMap == null || dataMap.size() == 0) {
                dataMap = new HashMap<>(16);
                dataMap.put("id", obj.getLong("id"));
                dataMap.put("number", obj.getString("number"));
                dataMap.put("name", obj.getString("name"));
                dataMap.put("uniquecode", obj.getString("uniquecode"));
                dataMap.put("matchmethod", obj.getString("matchmethod"));
                dataMap.put("beyondpolicy", obj.getString("beyondpolicy"));
                dataMap.put("dataround", obj.getString("dataround.number"));
                dataMap.put("failpolice", obj.getString("failpolice"));

                List<Map<String, Object>> conditionList = new ArrayList<>(10);
                Map<String, Object> conditionMap = new HashMap<>(10);
                Long conditionId = obj.getLong("conditionentryidentify.conditionid");
                conditionMap.put("conditionId", conditionId);
                conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
                String valueType = obj.getString("conditionentryidentify.conditionvaltype.number");
                conditionMap.put("conditionValType", valueType);
                conditionMap.put("conditionCurrencyId",
                        String.valueOf(obj.getLong("conditionentryidentify.conditioncurrency.id")));
                conditionMap.put("conditionCurrencyName",
                        obj.getString("conditionentryidentify.conditioncurrency.name"));
                conditionMap.put("conditionCurrencyAmtp", scale);
                conditionList.add(conditionMap);
                dataMap.put("conditionList", conditionList);

                if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getCode()) || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getCode())) {
                    Map<String, Integer> currencyMap = (Map<String, Integer>) dataMap.get("currencyMap");
                    if (currencyMap == null) {
                        currencyMap = new HashMap<>(16);
                    }
                    // For example, an amount condition with id 55 and currency precision 2 adds
                    // the key "condition-" + AMOUNT desc + "-55" with value 2. setValStr later
                    // looks cells up by the same key.
                    currencyMap.put("condition-" + getValueTypeDesc(valueType) + '-' + conditionId, scale);
                    dataMap.put("currencyMap", currencyMap);
                }

                dmMap.put(uniquecode, dataMap);
                continue;
            }
            List<Map<String, Object>> conditionList = (List<Map<String, Object>>) dataMap.get("conditionList");
            if (conditionList == null || conditionList.size() == 0) {
                conditionList = new ArrayList<>(10);
                Map<String, Object> conditionMap = new HashMap<>(10);
                Long conditionId = obj.getLong("conditionentryidentify.conditionid");
                conditionMap.put("conditionId", conditionId);
                conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
                String valueType = obj.getString("conditionentryidentify.conditionvaltype.number");
                conditionMap.put("conditionValType", valueType);
                conditionMap.put("conditionCurrencyId",
                        String.valueOf(obj.getLong("conditionentryidentify.conditioncurrency.id")));
                conditionMap.put("conditionCurrencyName",
                        obj.getString("conditionentryidentify.conditioncurrency.name"));
                conditionMap.put("conditionCurrencyAmtp", scale);
                conditionList.add(conditionMap);
                dataMap.put("conditionList", conditionList);
                if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getCode()) || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getCode())) {
                    Map<String, Integer> currencyMap = (Map<String, Integer>) dataMap.get("currencyMap");
                    if (currencyMap == null) {
                        currencyMap = new HashMap<>(16);
                    }
                    currencyMap.put("condition-" + getValueTypeDesc(valueType) + '-' + conditionId, scale);
                    dataMap.put("currencyMap", currencyMap);
                }
                continue;
            }

            // Later rows of the same grade only append their condition and scale, so the list
            // keeps seq order.
            Map<String, Object> conditionMap = new HashMap<>(16);
            Long conditionId = obj.getLong("conditionentryidentify.conditionid");
            conditionMap.put("conditionId", conditionId);
            conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
            String valueType = obj.getString("conditionentryidentify.conditionvaltype.number");
            conditionMap.put("conditionValType", valueType);
            conditionMap.put("conditionCurrencyId",
                    String.valueOf(obj.getLong("conditionentryidentify.conditioncurrency.id")));
            conditionMap.put("conditionCurrencyName",
                    obj.getString("conditionentryidentify.conditioncurrency.name"));
            conditionMap.put("conditionCurrencyAmtp", scale);
            conditionList.add(conditionMap);

            if (SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.AMOUNT.getCode()) || SWCStringUtils.equals(valueType, DataGradeValueTypeEnum.DECIMAL.getCode())) {
                Map<String, Integer> currencyMap = (Map<String, Integer>) dataMap.get("currencyMap");
                if (currencyMap == null) {
                    currencyMap = new HashMap<>(16);
                }
                currencyMap.put("condition-" + getValueTypeDesc(valueType) + '-' + conditionId, scale);
                dataMap.put("currencyMap", currencyMap);
            }
        }
    }

    /**
     * Maps a value-type number to its description, which forms the middle segment of grid field
     * ids. An unknown number gives null, and the key then contains the text "null".
     */
    private static String getValueTypeDesc(String number) {
        if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DECIMAL.getCode())) {
            return DataGradeValueTypeEnum.DECIMAL.getDesc();
        } else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.AMOUNT.getCode())) {
            return DataGradeValueTypeEnum.AMOUNT.getDesc();
        } else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.TEXT.getCode())) {
            return DataGradeValueTypeEnum.TEXT.getDesc();
        } else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.INTEGER.getCode())) {
            return DataGradeValueTypeEnum.INTEGER.getDesc();
        } else if (SWCStringUtils.equals(number, DataGradeValueTypeEnum.DATE.getCode())) {
            return DataGradeValueTypeEnum.DATE.getDesc();
        }
        return null;
    }

    /**
     * Appends one result descriptor per result entry, in seq order, to grades that already exist
     * from the condition step. Values are kept as strings, except length and currency precision,
     * which are read as ints.
     */
    private static void dealDataGradeResult(Map<String, Object> dmMap, QFilter qFilter, SWCDataServiceHelper dmHelper) {
        String orderBy = "resultentryidentify.seq asc";
        DynamicObjectCollection resultData = dmHelper.queryOriginalCollection(
                "uniquecode,resultentryidentify.resultitemname,"
                        + "resultentryidentify.resultvaltype.number,resultentryidentify.resultvaltype.id,resultentryidentify.resultaccuracy,"
                        + "resultentryidentify.resultlength,resultentryidentify.resultcurrency.amtprecision,"
                        + "resultentryidentify.resultcurrency.id,resultentryidentify.resultcurrency.name,"
                        + "resultentryidentify.resultid,resultentryidentify.resultdefaultval", new QFilter[]{qFilter},
                orderBy);
        for (DynamicObject obj : resultData) {
            String uniquecode = obj.getString("uniquecode");
            Map<String, Object> dataMap = (Map<String, Object>) dmMap.get(uniquecode);
            // Result rows of a grade that had no condition rows are skipped.
            if (dataMap == null || dataMap.size() == 0) {
                continue;
            }
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) dataMap.get("resultList");
            if (resultList == null || resultList.size() == 0) {
                resultList = new ArrayList<>(10);
                Map<String, Object> resultMap = new HashMap<>(10);
                resultMap.put("resultName", obj.getString("resultentryidentify.resultitemname"));
                resultMap.put("resultValTypeNumber", obj.getString("resultentryidentify.resultvaltype.number"));
                resultMap.put("resultValTypeId", obj.getString("resultentryidentify.resultvaltype.id"));
                resultMap.put("resultAccuracy", obj.getString("resultentryidentify.resultaccuracy"));
                resultMap.put("resultLength", obj.getInt("resultentryidentify.resultlength"));
                resultMap.put("resultCurrencyAmtp", obj.getInt("resultentryidentify.resultcurrency.amtprecision"));
                resultMap.put("resultCurrencyId", obj.getString("resultentryidentify.resultcurrency.id"));
                resultMap.put("resultCurrencyName", obj.getString("resultentryidentify.resultcurrency.name"));
                resultMap.put("resultId", obj.getString("resultentryidentify.resultid"));
                resultMap.put("resultVal", obj.getString("resultentryidentify.resultdefaultval"));
                resultList.add(resultMap);
                dataMap.put("resultList", resultList);
                continue;
            }
            Map<String, Object> resultMap = new HashMap<>(16);
            resultMap.put("resultName", obj.getString("resultentryidentify.resultitemname"));
            resultMap.put("resultValTypeNumber", obj.getString("resultentryidentify.resultvaltype.number"));
            resultMap.put("resultValTypeId", obj.getString("resultentryidentify.resultvaltype.id"));
            resultMap.put("resultAccuracy", obj.getString("resultentryidentify.resultaccuracy"));
            resultMap.put("resultLength", obj.getInt("resultentryidentify.resultlength"));
            resultMap.put("resultCurrencyAmtp", obj.getInt("resultentryidentify.resultcurrency.amtprecision"));
            resultMap.put("resultCurrencyId", obj.getString("resultentryidentify.resultcurrency.id"));
            resultMap.put("resultCurrencyName", obj.getString("resultentryidentify.resultcurrency.name"));
            resultMap.put("resultId", obj.getString("resultentryidentify.resultid"));
            resultMap.put("resultVal", obj.getString("resultentryidentify.resultdefaultval"));
            resultList.add(resultMap);

        }
    }

    /**
     * Reads the grid cells, ordered by row number and then entry seq, into a per-grade gradeList
     * of {rownum, fieldid, value}. The scale map built by the condition step is used to normalise
     * each value.
     */
    private static void dealDataGradeData(Map<String, Object> dmMap, QFilter qFilter, SWCDataServiceHelper dmHelper) {

        String orderBy = "dataentry.rownum,dataentry.seq asc";
        DynamicObjectCollection gradeData = dmHelper.queryOriginalCollection(
                "uniquecode,dataentry.rownum,dataentry.fieldid,dataentry.value", new QFilter[]{qFilter}, orderBy);
        Set<String> dmCodeSet = new HashSet<String>(16);
        for (DynamicObject obj : gradeData) {
            String uniquecode = obj.getString("uniquecode");
            dmCodeSet.add(uniquecode);
            Map<String, Object> dataMap = (Map<String, Object>) dmMap.get(uniquecode);
            if (dataMap == null || dataMap.size() == 0) {
                continue;
            }
            Map<String, Integer> currencyMap = (Map<String, Integer>) dataMap.get("currencyMap");
            List<Map<String, Object>> gradeList = (List<Map<String, Object>>) dataMap.get("gradeList");
            if (gradeList == null || gradeList.size() == 0) {
                gradeList = new ArrayList<>(10);
                Map<String, Object> gradeMap = new HashMap<>(10);
                gradeMap.put("rownum", obj.getInt("dataentry.rownum"));
                String fieldId = obj.getString("dataentry.fieldid");
                gradeMap.put("fieldid", fieldId);
                String value = obj.getString("dataentry.value");
                gradeMap.put("value", setValStr(value, fieldId, currencyMap));
                gradeList.add(gradeMap);
                dataMap.put("gradeList", gradeList);
                continue;
            }
            Map<String, Object> gradeMap = new HashMap<>(10);
            gradeMap.put("rownum", obj.getInt("dataentry.rownum"));
            String fieldId = obj.getString("dataentry.fieldid");
            gradeMap.put("fieldid", fieldId);
            String value = obj.getString("dataentry.value");
            gradeMap.put("value", setValStr(value, fieldId, currencyMap));
            gradeList.add(gradeMap);
        }
        // The second pass runs only for grades that had grid cells. It groups cells into rows and
        // builds the matching structures.
        for (String dmCode : dmCodeSet) {
            Map<String, Object> dataMap = (Map<String, Object>) dmMap.get(dmCode);
            if (dataMap == null || dataMap.size() == 0) {
                continue;
            }
            List<Map<String, Object>> gradeSourceList = (List<Map<String, Object>>) dataMap.get("gradeList");
            List<List<Map<String, Object>>> gradeList = DataGradeGroupUtil.groupCollection(gradeSourceList);
            Map<String, Map<String, Object>> matchSourceMap = new HashMap<>(gradeList.size());

            // Each row becomes one match entry: its condition values joined by "#" map to its
            // result values. For example, condition values "5000" and "A" give the key "5000#A".
            // When two rows produce the same key, the later row wins.
            for (List<Map<String, Object>> row : gradeList) {
                List<String> conditionValues = new ArrayList<>(10);
                Map<String, Object> resultMap = new HashMap<>(16);
                assembleSingleConditionResult(row, conditionValues, resultMap);
                matchSourceMap.put(String.join("#", conditionValues), resultMap);
            }
            dataMap.put("matchSourceMap", matchSourceMap);

            Map<String, List<Map<String, Object>>> gradeDataMap = new HashMap<>(16);
            List<String> conditionIds = new ArrayList<String>(10);
            List<String> resultIds = new ArrayList<String>(10);
            // Condition and result field ids are taken from the first row only, so every row is
            // expected to have the same columns.
            List<Map<String, Object>> firstGradeList = gradeList.get(0);
            for (Map<String, Object> firstGradeMap : firstGradeList) {
                String fieldId = (String) firstGradeMap.get("fieldid");
                if (SWCStringUtils.isNotEmpty(fieldId)) {
                    if (fieldId.startsWith("condition-")) {
                        conditionIds.add(fieldId);
                    } else if (fieldId.startsWith("result-")) {
                        resultIds.add(fieldId);
                    }
                }
            }
            buildDataGradeEntry(gradeSourceList, gradeDataMap, conditionIds);
            dataMap.put("gradeDataMap", gradeDataMap);
            dataMap.put("resultIds", resultIds);
        }
    }

    /**
     * With no scale map the value is returned untrimmed. Otherwise it is trimmed, and type is
     * judged by whether the field id contains the type description. Decimal or amount cells with a
     * scale are rounded HALF_UP, so "12.345" with scale 2 becomes "12.35". Date cells are
     * rewritten as yyyy-MM-dd, and an unparsable date throws.
     */
    private static String setValStr(String value, String fieldId, Map<String, Integer> accurencyMap) {
        if (accurencyMap == null || accurencyMap.size() == 0) {
            return value;
        }
        value = value.trim();
        if (fieldId.contains(DataGradeValueTypeEnum.DECIMAL.getDesc()) || fieldId.contains(DataGradeValueTypeEnum.AMOUNT.getDesc())) {
            Integer currency = accurencyMap.get(fieldId);
            if (currency == null) {
                return value;
            }
            BigDecimal decimalVal = new BigDecimal(value);
            return decimalVal.setScale(currency, RoundingMode.HALF_UP).toPlainString();
        } else if (fieldId.contains(DataGradeValueTypeEnum.DATE.getDesc())) {
            try {
                return SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(value), "yyyy-MM-dd");
            } catch (ParseException e) {
                logger.error("setValStr_error", e);
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        } else {
            return value;
        }
    }

    /**
     * Splits the conditions into text and non-text ones. Text conditions group the rows and
     * non-text ones sort each group, so a range lookup can walk one group in ascending order.
     */
    private static void buildDataGradeEntry(List<Map<String, Object>> gradeDatas, Map<String, List<Map<String, Object>>> gradeDataMap, List<String> conditionIds) {
        List<Map<String, Object>> gradeDataList = new ArrayList<>(gradeDatas.size());
        // 另外处理文本类型的条件,后续比较大小需要
        List<String> conditionIdStrList = new ArrayList<>(16);
        List<String> conditionIdOtherList = new ArrayList<>(16);
        for (String conditionId : conditionIds) {
            if (conditionId.contains(DataGradeValueTypeEnum.TEXT.getDesc())) {
                conditionIdStrList.add(conditionId);
            } else {
                conditionIdOtherList.add(conditionId);
            }
        }

        int preRowNum = 0;
        Map<String, Object> rowMap = new HashMap<>(16);
        // Consecutive cells with the same row number are merged into one row map, so the input
        // must be ordered by row number. A change of number starts a new map and adds it to the
        // list. Dates become Date, decimals and amounts become BigDecimal, and other values stay
        // as they are.
        for (Map<String, Object> gradeMap : gradeDatas) {
            int rowNum = (Integer) gradeMap.get("rownum");
            // 将多条行数据合成一行
            if (preRowNum == rowNum) {
                String fieldId = (String) gradeMap.get("fieldid");
                Object value = gradeMap.get("value");
                if (value instanceof String) {
                    if (fieldId.contains(DataGradeValueTypeEnum.DATE.getDesc())) {
                        try {
                            rowMap.put(fieldId, SWCDateTimeUtils.parseDate((String) value));
                        } catch (ParseException e) {
                            logger.info("CalOperationHelper parser Date error!");
                            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                        }
                    } else if (fieldId.contains(DataGradeValueTypeEnum.DECIMAL.getDesc()) || fieldId.contains(DataGradeValueTypeEnum.AMOUNT.getDesc())) {
                        rowMap.put(fieldId, new BigDecimal((String) value));
                    } else {
                        rowMap.put(fieldId, value);
                    }

                } else {
                    rowMap.put(fieldId, value);
                }
                continue;
            } else {
                preRowNum = rowNum;
                rowMap = new HashMap<>(16);
                String fieldId = (String) gradeMap.get("fieldid");
                Object value = gradeMap.get("value");
                if (value instanceof String) {
                    if (fieldId.contains(DataGradeValueTypeEnum.DATE.getDesc())) {
                        try {
                            rowMap.put(fieldId, SWCDateTimeUtils.parseDate((String) value));
                        } catch (ParseException e) {
                            logger.info("CalOperationHelper parser Date error!");
                            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                        }
                    } else if (fieldId.contains(DataGradeValueTypeEnum.DECIMAL.getDesc()) || fieldId.contains(DataGradeValueTypeEnum.AMOUNT.getDesc())) {
                        rowMap.put(fieldId, new BigDecimal((String) value));
                    } else {
                        rowMap.put(fieldId, value);
                    }
                } else {
                    rowMap.put(fieldId, value);
                }
                gradeDataList.add(rowMap);
            }
        }
        // 按照文本的条件进行分组
        for (Map<String, Object> dataMap : gradeDataList) {
            // The group key is "###" followed by "#" and the value of each text condition: values
            // "A" and "B" give "####A#B". With no text conditions every row falls into the single
            // group "###".
            StringBuilder rowKey = new StringBuilder("###");
            for (String conditionIdStr : conditionIdStrList) {
                rowKey.append('#').append(dataMap.get(conditionIdStr));
            }
            List<Map<String, Object>> dataList = gradeDataMap.get(rowKey.toString());
            if (dataList == null) {
                dataList = new ArrayList<>(10);
            }
            dataList.add(dataMap);
            gradeDataMap.put(rowKey.toString(), dataList);
        }

        // 按照非文本条件进行升序排列
        for (Map.Entry<String, List<Map<String, Object>>> entry : gradeDataMap.entrySet()) {
            // Each group is sorted ascending on the non-text conditions, in first-row column
            // order.
            sortList(entry.getValue(), conditionIdOtherList, "asc");
        }
    }

    /**
     * 按指定字段列表列对列表进行排序
     *
     * @param dataList 排序数据列表
     * @param arrColList 排序字段列表
     * @param order 排序方式 升序（"asc"，不区分大小写）或降序（其他值）
     */
    public static List<Map<String, Object>> sortList(List<Map<String, Object>> dataList, final List<String> arrColList, final String order) {
        // Columns are compared in list order, and the first unequal one decides. Text columns are
        // skipped. A pair where either value is not Comparable, including null, counts as equal on
        // that column. "asc" in any case gives ascending order; any other value reverses it.
        Comparator<Map<String, Object>> comparator = (o1, o2) -> {
            for (String arrCol : arrColList) {
                if (arrCol.contains(DataGradeValueTypeEnum.TEXT.getDesc())) {
                    continue;
                }
                Object value1 = o1.get(arrCol);
                Object value2 = o2.get(arrCol);

                if (value1 instanceof Comparable && value2 instanceof Comparable) {
                    @SuppressWarnings({"unchecked"})
                    Comparable<Object> comparable1 = (Comparable<Object>) value1;
                    @SuppressWarnings({"unchecked"})
                    Comparable<Object> comparable2 = (Comparable<Object>) value2;

                    int compareResult = comparable1.compareTo(comparable2);
                    if (compareResult != 0) {
                        return order.equalsIgnoreCase("asc") ? compareResult : -compareResult;
                    }
                }
            }
            return 0;
        };
        // The list is sorted in place, and Collections.sort is stable, so rows equal on every
        // column keep their order. The same list instance is returned.
        Collections.sort(dataList, comparator);
        return dataList;
    }

    /**
     * A field id is split on "-" into a kind ("condition" or "result") and a type description.
     * Condition values are appended in cell order, which fixes the order of parts in the match
     * key.
     */
    private static void assembleSingleConditionResult(List<Map<String, Object>> rows, List<String> conditionValues,
                                                      Map<String, Object> resultMap) {
        for (Map<String, Object> entry : rows) {
            String fieldId = (String) entry.get("fieldid");
            Object value = entry.get("value");
            String[] split = fieldId.split("-");
            if (SWCStringUtils.equals("condition", split[0])) {
                conditionValues.add(assembleSingleConditionValue(split, value));
            }
            if (SWCStringUtils.equals("result", split[0])) {
                resultMap.put(fieldId, assembleSingleResultValue(split, value));
            }
        }
    }

    /**
     * @param split fieldId分解信息
     * @param value 值
     * @return 匹配值
     */
    private static String assembleSingleConditionValue(String[] split, Object value) {
        // Amount and decimal values drop trailing zeros, so "100.00" and "100" both become "100"
        // and match regardless of scale. Dates become yyyy-MM-dd, and anything else its string
        // form; a null value becomes "null". Any conversion error is wrapped in a KDBizException.
        String dataType = split[1];
        try {
            if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                    || SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                return new BigDecimal(value + "").stripTrailingZeros().toPlainString();
            } else if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.DATE.getDesc())) {
                return SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(value + ""), "yyyy-MM-dd");
            }
            return value + "";
        } catch (Exception exception) {
            logger.error("assembleSingleConditionValue_error", exception);
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
    }

    /**
     * @param split fieldId分解信息
     * @param value 值
     * @return 结果值
     */
    private static Object assembleSingleResultValue(String[] split, Object value) {
        // Result values keep a typed form for the caller: BigDecimal for amounts and decimals,
        // Date for dates, and a string otherwise.
        String dataType = split[1];
        try {
            if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.AMOUNT.getDesc())
                    || SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.DECIMAL.getDesc())) {
                return new BigDecimal(value + "");
            } else if (SWCStringUtils.equals(dataType, DataGradeValueTypeEnum.DATE.getDesc())) {
                return SWCDateTimeUtils.parseDate(value + "");
            }
            return value + "";
        } catch (Exception exception) {
            logger.error("assembleSingleResultValue_error", exception);
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
    }

    /**
     * The three steps must run in this order. Conditions create the grade maps and the scale map;
     * results and grid data only fill maps that already exist, and the grid data needs the scales.
     * The returned map goes from unique code to a grade map holding header fields, conditionList,
     * resultList, gradeList, matchSourceMap, gradeDataMap and resultIds.
     */
    public static Map<String, Object> getDataGradeMap(List<Long> dataGradeVidList) {
        SWCDataServiceHelper dmHelper = new SWCDataServiceHelper("hsas_datagrade");
        Map<String, Object> dmMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("id", "in", dataGradeVidList);
        dealDataGradeConditon(dmMap, qFilter, dmHelper);
        dealDataGradeResult(dmMap, qFilter, dmHelper);
        dealDataGradeData(dmMap, qFilter, dmHelper);

        return dmMap;
    }

    /**
     * 重算或取消修改，删除（更新）累计数据
     *
     * @param calPersonIdList 薪资档案id
     * @param exRateDate      算税汇率表日期
     * @param exRateTableId   算税汇率表
     * @param calTaskId       计算任务id
     * @param retroCal        是否重算
     */
    public static void deleteAccData(List<Long> calPersonIdList, Date exRateDate, Long exRateTableId, Long calTaskId, boolean retroCal) {
        // Nothing is done for an empty list. For a recalculation (retroCal) only the detail rows
        // of these people in this task are deleted, and the accumulator results keep their values.
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }
        if (retroCal) {
            // 重算删除即可
            deleteAccDetailData(calTaskId, calPersonIdList);
            return;
        }

        // 查询累计明细数据
        Map<Long, DynamicObject> accDetailMap = getAccDetailMap(calPersonIdList, calTaskId);

        // 查询累计数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        // Results are loaded through the accumulator details of these people in this task, with
        // the type, precision and rounding of their accumulator.
        String fields = "id,currency,resultvalue,modifier,modifytime,acc.datatype.id,acc.dataprecision.id,acc.dataround.id";
        QFilter qFilter = new QFilter("id", "in", accDetailMap.keySet());

        DynamicObject[] accResult = helper.query(fields, new QFilter[]{qFilter});

        // 汇率缓存
        Map<String, ExchangeRateInfo> exRateCacheMap = new HashMap<>(16);

        List<Long> delAccResultIdList = new ArrayList<>(10);
        List<DynamicObject> updateAccResultObjList = new ArrayList<>(accResult.length);
        BigDecimal resultValue;
        int scale = 0;
        for (DynamicObject acc : accResult) {
            DynamicObject tempAccDetail = accDetailMap.get(acc.getLong("id"));

            // A detail marked "1" is already persisted, so its value is not taken back. The result
            // is still deleted when its value is zero and the detail's index is 1, meaning the
            // initial value came from effective initialization.
            if (tempAccDetail != null) {
                // 已落库
                if (SWCStringUtils.equals(tempAccDetail.getString("updatestatus"), "1")) {

                    // 如果累计值为0并且初始值是生效初始化的值，那么需要删除累计数据
                    if (BigDecimal.ZERO.compareTo(acc.getBigDecimal("resultvalue")) == 0 &&
                            tempAccDetail.getInt("index") == 1) {
                        delAccResultIdList.add(acc.getLong("id"));
                    }

                    continue;
                }

                // A detail with current value zero has nothing to take back. The same delete rule
                // for a zero result with index 1 applies.
                if (BigDecimal.ZERO.compareTo(tempAccDetail.getBigDecimal("currentvalue")) == 0) {
                    // 如果累计值为0并且初始值是生效初始化的值，那么需要删除累计数据
                    if (BigDecimal.ZERO.compareTo(acc.getBigDecimal("resultvalue")) == 0 &&
                            tempAccDetail.getInt("index") == 1) {
                        delAccResultIdList.add(acc.getLong("id"));
                    }
                    continue;
                }

                // 用明细当前值与原累计值进行差值的计算
                if (acc.getLong("currency.id") != tempAccDetail.getLong("currency.id") && acc.getLong("acc.datatype.id") != 1010L) {
                    // When the currencies differ and the accumulator type is not 1010, the detail
                    // value is converted to the result currency before it is subtracted.
                    resultValue = dealExRateData(exRateDate, exRateTableId, acc, tempAccDetail, exRateCacheMap);
                } else {
                    // Otherwise the subtraction is direct and uses the accumulator's own precision
                    // and rounding: 500.00 minus 120.00 at scale 2 gives 380.00.
                    resultValue = acc.getBigDecimal("resultvalue").subtract(tempAccDetail.getBigDecimal("currentvalue"));
                    scale = ItemDataUtils.getScal(acc.getLong("acc.dataprecision.id"));
                    resultValue = resultValue.setScale(scale, ItemDataUtils.getRoundingMode(acc.getLong("acc.dataround.id")));
                }

                // 如果累计值为0并且初始值是生效初始化的值，那么需要删除累计数据
                if (BigDecimal.ZERO.compareTo(resultValue) == 0 && tempAccDetail.getInt("index") == 1) {
                    delAccResultIdList.add(acc.getLong("id"));
                    continue;
                }

                acc.set("resultvalue", resultValue);
                acc.set("modifytime", new Date());
                acc.set("modifier", RequestContext.get().getCurrUserId());
                updateAccResultObjList.add(acc);
            }
        }

        if (!SWCListUtils.isEmpty(updateAccResultObjList)) {
            DynamicObject[] updateAccResultArr = new DynamicObject[updateAccResultObjList.size()];
            updateAccResultObjList.toArray(updateAccResultArr);
            helper.update(updateAccResultArr);
        }

        // 删除累计明细
        deleteAccDetailData(calTaskId, calPersonIdList);

        delAccResultIdList = checkAccResultHasDetail(delAccResultIdList);

        if (!SWCListUtils.isEmpty(delAccResultIdList)) {
            helper.delete(delAccResultIdList.toArray());
        }

    }

    /**
     * 税后累计清除成员(重算或取消修改，删除（更新）累计数据)
     *
     * @param calPersonIdList 薪资档案id
     * @param calTask      计算任务
     * @param itemCalResultMap key-薪资档案id value-本次计算结果
     */
    public static void deleteAfterTaxAccData(List<Long> calPersonIdList, DynamicObject calTask, Map<Long, Map<String, BigDecimal>> itemCalResultMap) {

        // Reverses the accumulator values of this task's details for these people. It then
        // removes, from each detail's member lists, the members present in itemCalResultMap and
        // adjusts the detail's current value by the percentage-weighted amounts.
        Date exRateDate = calTask.getDate("exratedate");
        Long exRateTableId = calTask.getLong("payrollgroupv.exratetable.id");
        Long calTaskId = calTask.getLong("id");

        // 查询累计明细数据
        SWCDataServiceHelper accDetailHelper = new SWCDataServiceHelper("hsas_accdetails");
        String fields = "id,accresult,calpersonid,currentvalue,updatestatus,currency,currency,memberinfo,memberpercent";
        QFilter qFilter = new QFilter("calpersonid", "in", calPersonIdList);
        qFilter.and("caltask", "=", calTaskId);

        // Full objects are loaded because the details and results are saved back. The detail map
        // keeps the first detail for each accumulator result.
        DynamicObject[] accDetailData = accDetailHelper.load(fields, new QFilter[]{qFilter});
        Map<Long, DynamicObject> accDetailMap = Arrays.asList(accDetailData).stream()
                .collect(Collectors.toMap(data -> data.getLong("accresult.id"), data -> data, (v1, v2) -> v1));
        // 查询累计数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        fields = "id,currency,resultvalue,modifier,modifytime,acc";
        QFilter filter1 = new QFilter("id", "in", accDetailMap.keySet());

        DynamicObject[] accResult = helper.load(fields, new QFilter[]{filter1});

        // 汇率缓存
        Map<String, ExchangeRateInfo> exRateCacheMap = new HashMap<>(16);
        BigDecimal resultValue;

        List<DynamicObject> updateAccResultObjList = new ArrayList<>(accResult.length);
        Set<Long> accIdSet = new HashSet<>(accResult.length);
        int scale = 0;
        // Accumulator ids are gathered so the member operators can be looked up afterwards.
        for (DynamicObject acc : accResult) {
            accIdSet.add(acc.getLong("acc.id"));
            DynamicObject tempAccDetail = accDetailMap.get(acc.getLong("id"));

            if (tempAccDetail == null) {
                continue;
            }
            // Persisted details and details with a zero value leave their result unchanged. The
            // reversal otherwise follows deleteAccData, but nothing is ever deleted here.
            if (SWCStringUtils.equals(tempAccDetail.getString("updatestatus"), "1")
                    || BigDecimal.ZERO.compareTo(tempAccDetail.getBigDecimal("currentvalue")) == 0) {
                continue;
            }

            // 用明细当前值与原累计值进行差值的计算
            if (acc.getLong("currency.id") != tempAccDetail.getLong("currency.id") && acc.getLong("acc.datatype.id") != 1010L) {
                resultValue = dealExRateData(exRateDate, exRateTableId, acc, tempAccDetail, exRateCacheMap);
            } else {
                resultValue = acc.getBigDecimal("resultvalue").subtract(tempAccDetail.getBigDecimal("currentvalue"));
                scale = ItemDataUtils.getScal(acc.getLong("acc.dataprecision.id"));
                resultValue = resultValue.setScale(scale, ItemDataUtils.getRoundingMode(acc.getLong("acc.dataround.id")));
            }

            acc.set("resultvalue", resultValue);
            acc.set("modifytime", new Date());
            acc.set("modifier", RequestContext.get().getCurrUserId());
            updateAccResultObjList.add(acc);


        }
        // The results use the detail values as they stood before the member changes below.
        Map<Long, Map<String, String>> accInfoMap = getAccDataMap(accIdSet);
        Map<String, BigDecimal> itemValMap = null;
        Map<String, String> memberInfoMap = null;
        Map<String, String> memberPercentMap = null;
        Map<String, String> tempMap = null;
        String memberinfo;
        String memberpercent;
        BigDecimal currentvalue;
        String operator;
        // Every detail is marked "1", including those skipped for having no calculation values or
        // no member data.
        for (DynamicObject obj : accDetailData) {
            itemValMap = itemCalResultMap.get(obj.getLong("calpersonid"));
            memberinfo = obj.getString("memberinfo");
            memberpercent = obj.getString("memberpercent");
            tempMap = accInfoMap.get(obj.getLong("accresult.acc.id"));
            obj.set("updatestatus", "1");
            // 如果不需要处理则跳过
            if (itemValMap == null || SWCStringUtils.isEmpty(memberinfo) || SWCStringUtils.isEmpty(memberpercent)) {
                continue;
            }
            currentvalue = obj.getBigDecimal("currentvalue");
            memberInfoMap = SerializationUtils.fromJsonString(memberinfo, Map.class);
            memberPercentMap = SerializationUtils.fromJsonString(memberpercent, Map.class);

            // 在累计明细的成员中找到本次计算的项目，再算出变化值
            Iterator<Map.Entry<String, String>> memberIterator = memberInfoMap.entrySet().iterator();
            while (memberIterator.hasNext()) {
                Map.Entry<String, String> entry =  memberIterator.next();
                // 成员标记为"0"的跳过
                if ("0".equals(entry.getValue())) {
                    // Members flagged "0" stay in both lists. Members with no calculated value or
                    // no stored percentage are dropped from the member list.
                    continue;
                }
                BigDecimal memberValue = itemValMap.get(entry.getKey());
                if (memberValue == null) {
                    // 移除直接变化成员
                    memberIterator.remove();
                    continue;
                }
                // 移除变化成员，取出经过系数处理后值
                String memberPercent = memberPercentMap.remove(entry.getKey());
                if (memberPercent == null) {
                    // 移除直接变化成员
                    memberIterator.remove();
                    continue;
                }

                // 根据换算比例，计算需要变化的值
                BigDecimal tempVal = memberValue.multiply(new BigDecimal(memberPercent)).multiply(new BigDecimal("0.01"));

                // 根据累计数运算符判断累计的加减
                operator = tempMap.get(entry.getKey());
                if (SWCStringUtils.equals(operator, "1")) {
                    currentvalue = currentvalue.subtract(tempVal);
                } else {
                    currentvalue = currentvalue.add(tempVal);
                }
                memberIterator.remove();
            }

            // The adjusted value and the shrunken member and percentage maps are written back as
            // JSON. All details are saved in one update.
            obj.set("currentvalue", currentvalue);
            obj.set("memberpercent", SerializationUtils.toJsonString(memberPercentMap));
            obj.set("memberinfo", SerializationUtils.toJsonString(memberInfoMap));
        }

        accDetailHelper.update(accDetailData);

        if (!updateAccResultObjList.isEmpty()) {
            helper.update(updateAccResultObjList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Maps each accumulator id to its members, keyed by the salary item's unique code or, when
     * that is null, the business item's unique code, with the member's operator as value. Each
     * member entry contributes one row.
     */
    private static Map<Long, Map<String, String>> getAccDataMap(Set<Long> accIdSet) {
        QFilter relFilter = new QFilter("id", "in", accIdSet);
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_accumulator");
        String fields = "id,accmemberentry.salaryitem.uniquecode,accmemberentry.bizitem.uniquecode,accmemberentry.operator";
        DynamicObjectCollection data = relHelper.queryOriginalCollection(fields, new QFilter[]{relFilter});
        Map<Long, Map<String, String>> accInfoMap = new HashMap<>(data.size());
        Map<String, String> tempMap = null;
        for (DynamicObject obj : data) {
            tempMap = accInfoMap.get(obj.getLong("id"));
            if (tempMap == null) {
                tempMap = new HashMap<>(16);
                accInfoMap.put(obj.getLong("id"), tempMap);
            }
            String tempKey = obj.getString("accmemberentry.salaryitem.uniquecode") == null ? obj.getString("accmemberentry.bizitem.uniquecode") : obj.getString("accmemberentry.salaryitem.uniquecode");
            tempMap.put(tempKey, obj.getString("accmemberentry.operator"));
        }
        return accInfoMap;
    }

    /**
     * 验证累计数据是否有明细
     *
     * @param delAccResultIdList
     * @return
     */
    private static List<Long> checkAccResultHasDetail(List<Long> delAccResultIdList) {
        // Returns the ids unchanged when there are none or when no detail references them.
        // Otherwise it keeps only ids without a detail: [1,2,3] with a detail for 2 gives [1,3].
        if (delAccResultIdList.isEmpty()) {
            return delAccResultIdList;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter qFilter = new QFilter("accresult.id", "in", delAccResultIdList);
        DynamicObjectCollection dataList = helper.queryOriginalCollection("id,accresult.id", new QFilter[]{qFilter});
        if (dataList.isEmpty()) {
            return delAccResultIdList;
        }

        // 过滤掉仍有明细的累计数据
        Set<Long> existIdSet = dataList.stream().map(data -> data.getLong("accresult.id")).collect(Collectors.toSet());
        return delAccResultIdList.stream().filter(id -> !existIdSet.contains(id)).collect(Collectors.toList());
    }

    @NotNull
    public static BigDecimal dealExRateData(Date exRateDate, Long exRateTableId, DynamicObject acc, DynamicObject tempAccDetail, Map<String, ExchangeRateInfo> exRateCacheMap) {
        BigDecimal updateValue;
        BigDecimal resultValue;
        // The key is "result currency@detail currency", the same target@source form as
        // dealExrateItemValue, and the cache is shared across one reversal loop. The rate is
        // looked up from the detail currency to the result currency.
        String key = acc.getLong("currency.id") + "@" + tempAccDetail.getLong("currency.id");
        ExchangeRateInfo rateInfo = exRateCacheMap.get(key);
        if (rateInfo == null) {
            rateInfo = ExchangeRateHelper.getExchangeRateInfo(tempAccDetail.getLong("currency.id")
                    , acc.getLong("currency.id")
                    , exRateTableId
                    , exRateDate);
        }
        if (rateInfo == null) {
            throw new KDBizException(
                    ResManager.loadKDString("币种“{0}”与币种“{1}”未维护汇率值，请检查汇率数据。",
                            "CalOperationHelper_0", "swc-hscs-business", tempAccDetail.getString("currency.name"), acc.getString("currency.name")));
        }
        exRateCacheMap.put(key, rateInfo);

        // A true quote type divides, truncated at CalUtils.getMaxScale; a false one multiplies.
        // The converted amount is subtracted from the result: 1000 minus 100 at a multiplying rate
        // of 7 gives 300. The scale comes from the result currency's amount precision, and the
        // rounding from the accumulator.
        if (rateInfo.getQuoteType()) {
            updateValue = tempAccDetail.getBigDecimal("currentvalue").divide(rateInfo.getExchangeRate(), CalUtils.getMaxScale(), RoundingMode.DOWN);
        } else {
            updateValue = tempAccDetail.getBigDecimal("currentvalue").multiply(rateInfo.getExchangeRate());
        }
        resultValue = acc.getBigDecimal("resultvalue").subtract(updateValue);
        // 精度取累计结果币种的精度
        int scale = acc.getInt("currency.amtprecision");
        resultValue = resultValue.setScale(scale, ItemDataUtils.getRoundingMode(acc.getLong("acc.dataround.id")));
        return resultValue;
    }

    /**
     * Deletes every detail of the task for the given people with one filter, without loading the
     * rows.
     */
    private static void deleteAccDetailData(long calTaskId, List<Long> calPersonIdList) {
        // 删除累计明细
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter delQFilter = new QFilter("calpersonid", "in", calPersonIdList);
        delQFilter.and("caltask", "=", calTaskId);
        helper.deleteByFilter(new QFilter[]{delQFilter});
    }

    /**
     * 根据人员薪资档案id和计算任务id，查询累计明细数据
     *
     * @param calPersonIdList 人员薪资档案id
     * @param calTaskId       计算任务id
     * @return Map<Long, DynamicObject> 累计明细数据
     */
    private static Map<Long, DynamicObject> getAccDetailMap(List<Long> calPersonIdList, Long calTaskId) {
        // Keyed by accumulator result id; when several details share a result, only the first is
        // kept, so each result is reversed at most once.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        String fields = "id,accresult.id,calpersonid,initvalue,currentvalue,updatestatus,currency.id,currency.name,index";
        QFilter qFilter = new QFilter("calpersonid", "in", calPersonIdList);
        qFilter.and("caltask", "=", calTaskId);

        DynamicObjectCollection accDetailData = helper.queryOriginalCollection(fields, new QFilter[]{qFilter});
        return accDetailData.stream()
                .collect(Collectors.toMap(data -> data.getLong("accresult.id"), data -> data, (v1, v2) -> v1));
    }

    /**
     * Returns the salary file id and tax file of relations with status "C" for the given salary
     * files; the log lines mark the start and end of the query.
     */
    public static DynamicObjectCollection getSalaryTaxFileRelData(Set<Long> salaryFileIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarytaxfilerel");

        QFilter qFilter = new QFilter("salaryfile.id", "in", salaryFileIdSet);
        qFilter.and("status", "=", "C");

        logger.info("query salarytaxfilerel begin");
        DynamicObjectCollection list = helper.queryOriginalCollection("salaryfile.id,taxfile", new QFilter[]{qFilter});
        logger.info("query salarytaxfilerel end");
        return list;
    }

    /**
     * 将临时数据放到返回值对象中
     */
    public static void putTempDataToResponse(Map<Long, Map<String, Object>> tempResponseMap,
                                             Map<Long, Map<String, Object>> responseMap,
                                             boolean isSuccess,
                                             String msg,
                                             List<Long> calPersonIdList,
                                             String failType) {
        Map<String, Object> tempMap = null;
        // The failure branch ignores tempResponseMap. Every listed person is marked failed with
        // the message and fail type. An entry created here gets status 400 and a null item list;
        // an entry that already has items gets status 100.
        if (!isSuccess) {
            // 全部失败
            for (Long calPersonId : calPersonIdList) {
                tempMap = responseMap.get(calPersonId);
                if (tempMap == null) {
                    tempMap = new HashMap<>(6);
                    tempMap.put("calPersonId", calPersonId);
                    tempMap.put("itemList", null);
                    tempMap.put("status", 400);
                    responseMap.put(calPersonId, tempMap);
                }
                tempMap.put("failType", failType);
                tempMap.put("success", false);
                tempMap.put("message", msg);
                if (tempMap.get("itemList") != null) {
                    tempMap.put("status", 100);
                }
            }
        } else {
            // The success branch merges per person. New people get the temporary map itself, not a
            // copy. Existing people either have the new items appended or, if the temporary result
            // failed, are marked failed with its message and status 100.
            for (Map.Entry<Long, Map<String, Object>> entry : tempResponseMap.entrySet()) {
                tempMap = responseMap.get(entry.getKey());
                if (tempMap == null) {
                    // 直接放到返回里
                    responseMap.put(entry.getKey(), entry.getValue());
                } else {
                    if ((boolean) entry.getValue().get("success")) {
                        List<Map<String, Object>> itemList = (List<Map<String, Object>>) tempMap.get("itemList");
                        if (itemList == null) {
                            itemList = new ArrayList<>();
                        }
                        itemList.addAll((List<Map<String, Object>>) entry.getValue().get("itemList"));
                        tempMap.put("itemList", itemList);
                    } else {
                        tempMap.put("success", false);
                        tempMap.put("message", entry.getValue().get("message"));
                        tempMap.put("status", 100);
                    }
                }
            }
        }
    }

}
