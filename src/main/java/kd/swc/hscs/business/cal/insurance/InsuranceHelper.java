/*
 * Turns insurance data rows into salary item values for a calculation task. fetchInsuranceData
 * queries one payroll month of hsas_insurancedata for the task's people and groups the rows by
 * employee and insurance item. For each mapped item it filters the rows by withhold type and
 * reduces them by sum, latest or earliest period date. Every amount row passes through
 * tranCurrencyValue, which converts it into the payroll group's currency and caches rates for the
 * rest of the call. Results go into insuranceResultMap per calculation person, and the ids of the
 * rows used are returned; rollbackInsuranceData reopens the same month's rows for given people.
 */
package kd.swc.hscs.business.cal.insurance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.InsuranceItemMapping;
import kd.swc.hscs.common.vo.SalaryItemVO;

/**
 * 社保数据取数
 */
public class InsuranceHelper {

    /**
     * Records the missing exchange rate just before the business exception is thrown.
     */
    private static final Log logger = LogFactory.getLog(InsuranceHelper.class);

    /**
     * 取出当前行保险项目值
     */
    public static BigDecimal getInsuranceItemValue(DynamicObject dynamicObject, String storagetype) {
        BigDecimal numvalue;
        // Only the exact storage type "number" reads numvalue; "amount", null or any other value
        // reads amountvalue, so callers must pass the row's own entryentity.storagetype.
        if (SWCStringUtils.equals("number", storagetype)) {
            numvalue = dynamicObject.getBigDecimal("entryentity.numvalue");
        } else {
            numvalue = dynamicObject.getBigDecimal("entryentity.amountvalue");
        }
        return numvalue;
    }


    /**
     * 合计
     * @param dynamicObjects 劳动关系下的保险数据行数信息
     * @param task 核算任务
     * @param exrateCacheMap 汇率缓存
     */
    public static BigDecimal getSumValue(List<DynamicObject> dynamicObjects, DynamicObject task, Map<String, ExchangeRateInfo> exrateCacheMap) {
        // Adds each row's value after currency conversion and skips null values, so an empty list
        // or all-null rows give 0. Example: amounts 100 and 50 in the task currency plus a number
        // row of 3 give 153, since number rows are never converted.
        BigDecimal value = new BigDecimal("0");
        for (DynamicObject dynamicObject : dynamicObjects) {
            String storagetype = dynamicObject.getString("entryentity.storagetype");
            BigDecimal numvalue = getInsuranceItemValue(dynamicObject, storagetype);
            numvalue = tranCurrencyValue(task, exrateCacheMap, dynamicObject, storagetype, numvalue);
            if (numvalue != null) {
                value = value.add(numvalue);
            }
        }
        return value;
    }

    // 汇率转换
    private static BigDecimal tranCurrencyValue(DynamicObject task, Map<String, ExchangeRateInfo> exrateCacheMap, DynamicObject dynamicObject, String storagetype, BigDecimal numvalue) {
        // Only amount rows carry a currency; number rows and rows already in
        // payrollgroupv.currency are returned unchanged.
        if (SWCStringUtils.equals(storagetype, "amount")) {
            long oriCurrency = dynamicObject.getLong("entryentity.currency.id");
            long tarCurrency = task.getLong("payrollgroupv.currency.id");
            if (oriCurrency != tarCurrency) {
                // The key puts the target currency first, so a rate cached for one direction is
                // never reused for the reverse pair. The map lives for one fetchInsuranceData call
                // and is shared across all its people.
                String key = tarCurrency + "@" + oriCurrency;
                ExchangeRateInfo exchangeRateInfo = exrateCacheMap.get(key);
                if (exchangeRateInfo == null) {
                    // On a cache miss the rate is looked up from the task's payroll group rate
                    // table as of the task's exratedate.
                    exchangeRateInfo = ExchangeRateHelper.getExchangeRateInfo(oriCurrency, tarCurrency,
                            task.getLong("payrollgroupv.exratetable.id"),
                            task.getDate("exratedate"));
                }
                if (exchangeRateInfo == null) {
                    logger.error("exchangeRateInfo is null");
                    // A missing rate stops the whole fetch with an error naming both currencies.
                    throw new KDBizException(ResManager.loadKDString("币种“{0}”与核算币种“{1}”未维护汇率值，请检查汇率数据。",
                            "InsuranceHelper_0", "swc-hscs-business", dynamicObject.getString("entryentity.currency.name"),
                            task.getString("payrollgroupv.currency.name")));
                }
                if (exchangeRateInfo != null) {
                    exrateCacheMap.put(key, exchangeRateInfo);
                    // A true quote type divides by the rate, truncating at CalUtils.getMaxScale()
                    // places; otherwise the value is multiplied. Example: 100 at rate 0.5 gives
                    // 200 when divided and 50 when multiplied.
                    if (exchangeRateInfo.getQuoteType()) {
                        numvalue = numvalue.divide(exchangeRateInfo.getExchangeRate(), CalUtils.getMaxScale(),
                                BigDecimal.ROUND_DOWN);
                    } else {
                        numvalue = numvalue.multiply(exchangeRateInfo.getExchangeRate());
                    }
                }
            }
        }
        return numvalue;
    }

    /**
     * 最新值
     * 按照期间日期取最新的一条
     * @param dynamicObjects 劳动关系下的保险数据行数信息
     * @param task 核算任务
     * @param exrateCacheMap 汇率缓存
     */
    public static BigDecimal getLatestValue(List<DynamicObject> dynamicObjects, DynamicObject task, Map<String, ExchangeRateInfo> exrateCacheMap) {
        // Keeps the converted value of the row with the strictly latest perioddate, so on a tie
        // the first such row in list order wins. Every row is still converted, so a missing rate
        // fails even for rows that are not kept.
        BigDecimal value = new BigDecimal("0");
        Date date = null;
        DynamicObject latestData = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String storagetype = dynamicObject.getString("entryentity.storagetype");
            Date perioddate = dynamicObject.getDate("perioddate");
            BigDecimal numvalue = getInsuranceItemValue(dynamicObject, storagetype);
            numvalue = tranCurrencyValue(task, exrateCacheMap, dynamicObject, storagetype, numvalue);
            if (date == null || perioddate.after(date)) {
                date = perioddate;
                value = numvalue;
                latestData = dynamicObject;
            }
        }
        DynamicObject finalLatestData = latestData;
        // Trims the caller's list down to the chosen row, so fetchInsuranceData records only that
        // row's id against the person. On an empty list nothing is chosen, 0 is returned and the
        // list stays empty.
        dynamicObjects.removeIf(o -> !o.equals(finalLatestData));
        return value;
    }

    /**
     * 最早值
     * 按照期间日期取最早的一条
     * @param dynamicObjects 劳动关系下的保险数据行数信息
     * @param task 核算任务
     * @param exrateCacheMap 汇率缓存
     */
    public static BigDecimal getEarliestValue(List<DynamicObject> dynamicObjects, DynamicObject task, Map<String, ExchangeRateInfo> exrateCacheMap) {
        // Mirrors getLatestValue using a strictly earlier perioddate. It keeps the same first-wins
        // tie rule, converts every row and trims the caller's list to the chosen row.
        BigDecimal value = new BigDecimal("0");
        Date date = null;
        DynamicObject earliestData = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String storagetype = dynamicObject.getString("entryentity.storagetype");
            Date perioddate = dynamicObject.getDate("perioddate");
            BigDecimal numvalue = getInsuranceItemValue(dynamicObject, storagetype);
            numvalue = tranCurrencyValue(task, exrateCacheMap, dynamicObject, storagetype, numvalue);
            if (date == null || perioddate.before(date)) {
                date = perioddate;
                value = numvalue;
                earliestData = dynamicObject;
            }
        }
        DynamicObject finalEarliestData = earliestData;
        dynamicObjects.removeIf(o -> !o.equals(finalEarliestData));
        return value;
    }


    /**
     * 查询社保数据表，计算保险项目取值
     * @param insuranceItemMap 存入链接后的保险项目数据
     * @param insuranceResultMap 社保返回结果值
     * @param uniqueCodeMap 存入本实体中的数据
     * @return 保险数据id与核算人员id的对应关系
     */
    public static Map<Long, Long> fetchInsuranceData(boolean retroCal,
                                                     DynamicObjectCollection calPersonList,
                                                     Map<String, InsuranceItemMapping> insuranceItemMap,
                                                     Map<Long, Map<String, Object>> insuranceResultMap,
                                                     Date payrolldate,
                                                     DynamicObject task,
                                                     Map<String, SalaryItemVO> uniqueCodeMap,
                                                     Map<Long, HashSet<Long>> fileItemMap) {
        // Rows are matched by employee id. Calculation person ids are used for the usestatus
        // filter, the result map and the returned row mapping.
        long taskId = task.getLong("id");
        // 查询条件
        Map<Long, Long> insuranceCalpersonMap = new HashMap(calPersonList.size());
        List<Long> personIds = calPersonList.stream().map(o -> o.getLong("employee.id")).collect(Collectors.toList());
        List<Long> calpersonIds = calPersonList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper insuranceDataServiceHelper = new SWCDataServiceHelper("hsas_insurancedata");
        // The window spans the payroll date's whole month, from its first day to the last day at
        // 23:59:59, and is matched on withholddate rather than perioddate.
        Date endDate = SWCDateTimeUtils.lastDayOfMonth(payrolldate);
        endDate = HandleProrationHelper.replaceDateTime(endDate, "23:59:59");
        QFilter filter1 = new QFilter("withholddate", "<=", endDate);
        filter1.and("withholddate", ">=", SWCDateTimeUtils.firstDayOfMonth(payrolldate));
        filter1.and("employee.id", "in", personIds);

        // 加上薪酬组为0取数逻辑
        filter1.and("payrollgroup", "in", new Long[]{0L, task.getLong("payrollgroup.id")});

        // Outside retro calculation, rows must have usestatus "0", or have usestatus "1" and
        // belong to one of these calculation persons; retro calculation ignores usestatus.
        if (!retroCal) {
            QFilter filter4 = new QFilter("usestatus", "=", "0");
            filter4.or(new QFilter("calperson", "in", calpersonIds).and("usestatus", "=", "1"));
            filter1.and(filter4);
        }
        // 查询
        DynamicObjectCollection insurancedata = insuranceDataServiceHelper.queryOriginalCollection(
                "id,perioddate,withholddate,withholdtype,employee.id,entryentity.insuranceitem,entryentity.numvalue,entryentity.amountvalue,entryentity.isnull,entryentity.currency.id,entryentity.currency.name,entryentity.storagetype", filter1.toArray());
        // 缓存按人分组
        Map<Long, Map<Long, List<DynamicObject>>> insuancedataMap = insurancedata.stream().collect(Collectors.groupingBy(dy -> dy.getLong("employee.id"),
                Collectors.groupingBy(o -> o.getLong("entryentity.insuranceitem"))));
        // Rows come back one per entry with that entry's fields flattened, grouped above by
        // employee and then by entryentity.insuranceitem. This rate cache is created once, so each
        // person reuses rates already found for earlier ones.
        Map<String, ExchangeRateInfo> exrateCacheMap = new HashMap<>(16);
        // 依次计算
        for (DynamicObject calperson : calPersonList) {
            long personId = calperson.getLong("employee.id");
            long calpersonId = calperson.getLong("id");
            long fileId = calperson.getLong("salaryfile.id");
            // 按照人员拿到缓存的保险数据，调用计算
            Map<Long, List<DynamicObject>> insuranItemDataMap = insuancedataMap.get(personId);
            // 结果缓存
            Map<String, Object> dataMap = insuranceResultMap.getOrDefault(calpersonId, new HashMap<>(16));
            // 档案允许的薪酬项目
            HashSet<Long> allowItems = fileItemMap.get(fileId);
            // dataMap is taken from insuranceResultMap when present, so values from earlier calls
            // for the same person are kept and only entries with the same code are replaced. A
            // mapping is computed only when the person's salary file allows its salary item and
            // the person has rows for its insurance item; otherwise no entry is written for that
            // code.
            for (Map.Entry<String, InsuranceItemMapping> entry : insuranceItemMap.entrySet()) {
                String unicode = entry.getKey();
                InsuranceItemMapping mapping = entry.getValue();
                List<DynamicObject> dynamicObjects = null;
                if (allowItems != null && allowItems.contains(mapping.getSalaryItemId())) {
                    if (insuranItemDataMap != null) dynamicObjects = insuranItemDataMap.get(mapping.getInsuranceItemId());
                }
                if (dynamicObjects == null) continue;
                String method = mapping.getMethod();
                // 取出缓存的数据，调用计算
                String withholdtype = mapping.getWithholdtype();
                // 按照扣款类型筛选，all表示不筛选，全部参与计算
                List<DynamicObject> filterDatas = new ArrayList<>(dynamicObjects);
                // Filtering works on a copy, so the trimming done by latest or earliest never
                // touches the grouped cache that other mappings share.
                if (!SWCStringUtils.equals(withholdtype, "all")) {
                    filterDatas = filterDatas.stream().filter(o -> SWCStringUtils.equals(o.getString("withholdtype"), withholdtype)).collect(Collectors.toList());
                }
                // 没有匹配上查询条件
                if (filterDatas.size() <= 0) continue;
                BigDecimal value = new BigDecimal("0");
                // An unrecognised method leaves the value at 0, which is still stored, and its
                // rows are still recorded as used.
                switch (method) {
                    case "sum":
                        value = getSumValue(filterDatas, task, exrateCacheMap);
                        break;
                    case "latest":
                        value = getLatestValue(filterDatas, task, exrateCacheMap);
                        break;
                    case "earliest":
                        value = getEarliestValue(filterDatas, task, exrateCacheMap);
                        break;
                    default:
                        break;
                }
                // For sum every filtered row is recorded; for latest or earliest only the chosen
                // row is. A row id seen again maps to the last person processed.
                for (DynamicObject dynamicObject : filterDatas) {
                    insuranceCalpersonMap.put(dynamicObject.getLong("id"), calpersonId);
                }
                SalaryItemVO item = uniqueCodeMap.get(unicode);
                if (item != null && value != null) {
                    // Rounds to the salary item's scale with the rounding mode from its dataround
                    // setting; codes missing from uniqueCodeMap keep the unrounded value.
                    value = value.setScale(item.getScale(), ItemDataUtils.getRoundingMode(item.getDataroundId()));
                }
                dataMap.put(unicode, value);
            }
            insuranceResultMap.put(calpersonId, dataMap);
        }
        return insuranceCalpersonMap;
    }

    /**
     * Releases this month's rows claimed by the given calculation persons by setting usestatus
     * back to "0" and clearing caltask and salaryfile. That lets the non-retro filter of
     * fetchInsuranceData offer them to any person again. The month window is the same first-day to
     * last-day-23:59:59 span on withholddate.
     */
    public static void rollbackInsuranceData(List<Long> calPersonIds, Date payrolldate) {
        SWCDataServiceHelper insuranceDataHelper = new SWCDataServiceHelper("hsas_insurancedata");

        Date endDate = SWCDateTimeUtils.lastDayOfMonth(payrolldate);
        endDate = HandleProrationHelper.replaceDateTime(endDate, "23:59:59");
        QFilter filter1 = new QFilter("withholddate", "<=", endDate);
        filter1.and("withholddate", ">=", SWCDateTimeUtils.firstDayOfMonth(payrolldate));
        QFilter qFilter = new QFilter("calperson", "in", calPersonIds);
        qFilter.and(filter1);
        DynamicObject[] insuranceDatas = insuranceDataHelper.query("id,calperson,salaryfile,caltask,usestatus,withholddate",
                qFilter.toArray(), "id asc");
        for (DynamicObject insuranceData : insuranceDatas) {
            insuranceData.set("usestatus", "0");
            insuranceData.set("caltask", null);
            insuranceData.set("salaryfile", null);
        }
        // All changed rows are written in one save; with no matches an empty array is passed.
        insuranceDataHelper.save(insuranceDatas);
    }
}
