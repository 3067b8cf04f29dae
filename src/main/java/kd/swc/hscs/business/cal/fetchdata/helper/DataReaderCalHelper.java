/*
 * Supplies payroll calculation with fetch-item values from three sources: earlier payroll results,
 * configured query entities and custom fetch plugins. The history path matches each current calc
 * person to earlier calc-person rows and keeps, per period, the rows that count. It then reads
 * entry values from hsas_caltable by item type and reduces each item by a latest, earliest or sum
 * strategy. The query path turns filter entries into QFilters, shared or per person, combined by
 * AND, OR or a custom expression. It queries the source entity in batches and maps rows back to
 * persons. Every public method writes into caller-owned maps keyed by calc person id.
 */
package kd.swc.hscs.business.cal.fetchdata.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.sdk.swc.hscs.common.api.ICustomFetchDataService;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.ConditionFieldTypeEnum;
import kd.swc.hsbp.common.enums.ConditionLogicTypeEnum;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.PersonParamsEnum;
import kd.swc.hsbp.common.enums.RuleOperatorEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;
import kd.swc.hscs.common.vo.fetch.CalResultMatchItemInfo;
import kd.swc.hscs.common.vo.fetch.FetchConfigFilterInfo;
import kd.swc.hscs.common.vo.fetch.FetchFieldInfo;
import kd.swc.hscs.common.vo.fetch.FetchSortedInfo;
import kd.swc.hscs.common.vo.fetch.FilterEntryInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 取数提供给算薪的方法
 */
public class DataReaderCalHelper {

    private final static Log logger = LogFactory.getLog(DataReaderCalHelper.class);

    /**
     * Proration index that every hsas_caltable entry query below filters on, so only entry rows
     * whose proration index is 0 are ever read.
     */
    private final static int SUM_PRORATIONINDEX = 0;

    /**
     * Lookup from a configured condition code to the operator text passed to QFilter. It is filled
     * once in the static block and only read afterwards, by assembleSingleFilter.
     */
    private static Map<String, String> conditionMatchMap = new HashMap<>(16);

    static {
        // The short codes 0 to 4 map to plain comparisons. Later puts overwrite earlier ones, so
        // an enum value equal to one of these codes would take the enum's operator.
        conditionMatchMap.put("0", "=");
        conditionMatchMap.put("1", ">");
        conditionMatchMap.put("2", ">=");
        conditionMatchMap.put("3", "<");
        conditionMatchMap.put("4", "<=");

        conditionMatchMap.put(RuleOperatorEnum.EQUAL.getValue(), "=");
        conditionMatchMap.put(RuleOperatorEnum.NOT_EQUAL.getValue(), "!=");
        conditionMatchMap.put(RuleOperatorEnum.GREATER_THAN.getValue(), ">");
        conditionMatchMap.put(RuleOperatorEnum.GREATER_OR_EQUAL.getValue(), ">=");
        conditionMatchMap.put(RuleOperatorEnum.LESS_THAN.getValue(), "<");
        conditionMatchMap.put(RuleOperatorEnum.LESS_OR_EQUAL.getValue(), "<=");

        // IN and NOT_IN expect a collection or array value. assembleFixedValue produces one by
        // splitting the configured text on semicolons.
        conditionMatchMap.put(RuleOperatorEnum.IN.getValue(), "in");
        conditionMatchMap.put(RuleOperatorEnum.NOT_IN.getValue(), "not in");

        // The per-entry filter builders pair the null checks with a null value.
        // assembleSingleFilter widens IS_NULL so that it also matches 0 or a single space.
        conditionMatchMap.put(RuleOperatorEnum.IS_NULL.getValue(), "is null");
        conditionMatchMap.put(RuleOperatorEnum.IS_NOT_NULL.getValue(), "is not null");

    }

    /**
     * 根据条件，查询历史取数配置
     *
     * @param fetchItemCodeSet        取数项的unique code
     * @param taskFetchItemDataMap    核算任务参数集合
     * @param calTaskId               核算任务id
     * @param fetchConfigInfo         取数配置信息
     * @param calTaskMap              核算任务对象
     * @param exrateCacheMap          汇率map
     * @param allFetchItemDataMap     所有取数主数据，用于在calingResult页面展示所有取数数据
     * @param calPersonIdList         所有人员id
     * @param periodProrationRowMap   期间取数明细行集合
     * @param itemProrationRowMap     期间区分集合
     */
    public void selectHisResultFetchData(Set<String> fetchItemCodeSet,
                                         Map<String, Object> taskFetchItemDataMap,
                                         Long calTaskId, CalFetchConfigInfo fetchConfigInfo,
                                         Map<String, Object> calTaskMap,
                                         Map<String, ExchangeRateInfo> exrateCacheMap,
                                         Map<Long, Map<String, Object>> allFetchItemDataMap,
                                         List<Long> calPersonIdList,
                                         Map<Long, Map<String, Object>> periodProrationRowMap,
                                         Map<Long, Map<String, Map<String, Object>>> itemProrationRowMap) {

        // 按配置的层级取匹配字段
        FetchConfigFilterInfo filterInfo = fetchConfigInfo.getFilterInfo();
        // The select level decides which calc-person field links current persons to their earlier
        // rows: file, employee, employee number or, for any other value, the calc-person id
        // itself.
        String selectLevel = filterInfo.getSelectLevel();

        String selectLevelValue = this.assembleSelectFieldByLevel(selectLevel);

        long start = System.currentTimeMillis();

        // 组装日期范围过滤条件
        Map<String, Date> dateFilterMap = new HashMap<>(2);
        try {
            // Fills startDate and endDate from the task's period type, going prePeriodCount
            // periods back. When the period type or its entries are missing, the map stays empty
            // and both dates below come out null.
            assembleDateMap(dateFilterMap, filterInfo.getPrePeriodCount(), calTaskMap);
        } catch (ParseException exception) {
            logger.error("assembleDateMap_error", exception);
            // A parse failure of the task start date is logged and rethrown as KDException with
            // the localized message, which aborts the whole history fetch.
            throw new KDException(exception, BosErrorCode.parse,
                ResManager.loadKDString("日期转换失败：{0}，请联系管理员。", "DataReaderCalHelper_1",
                    "swc-hscs-business", exception.getMessage()));
        }

        // 组装取数日期范围
        Map<String, Date> dateMap = this.assembleDateFilterMap(dateFilterMap, filterInfo, calTaskMap,
            taskFetchItemDataMap);
        // assembleDateFilterMap returns the same map object it was given. For date match method 2
        // it has just replaced both dates with the values of the configured start and end fetch
        // items; otherwise the period-based range stays.
        Date startItemValue = dateMap.get("startDate");
        Date endItemValue = dateMap.get("endDate");
        String dateMatchMethod = filterInfo.getDateMatchMethod();
        // Resolves the date match code to a caltask date field (start, end, pay or exchange-rate
        // date). This field is used only when the match method is 2, both for filtering and for
        // ordering.
        String calPersonDateMatchKey = this.assembleDateMatchKeyByType(filterInfo.getDateMatch());
        // containRetroResult decides whether rows from retro tasks are queried at all.
        // containRetroValue decides whether retro difference amounts stay in the values or are
        // subtracted.
        Boolean isContainRetroResult = filterInfo.getContainRetroResult();
        Boolean isContainRetroValue = filterInfo.getContainRetroValue();

        // 获取档案id或者人员id
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // One query loads every current calc person with all candidate match fields, so
        // selectLevelValue can be read from each row whichever level is configured.
        DynamicObject[] calPersons = helper.queryOriginalArray("id,salaryfile.id,employee.id,calresultid,empnumber",
            new QFilter[] {new QFilter("id", "in", calPersonIdList)});
        // With no current persons there is nothing to match, so the caller's maps are left
        // untouched.
        if (calPersons == null || calPersons.length == 0) {
            return;
        }
        long end = System.currentTimeMillis();
        logger.info("查询档案或人员id,calPersons.size:{},耗时:{} ms", calPersons.length, end - start);
        // Match values are read as strings, even ids, so the employee-number level and the id
        // levels share one code path. Several current persons can share a match value, for example
        // two calc persons of the same file.
        List<String> matchIdList =
            Arrays.stream(calPersons).map(calPerson -> calPerson.getString(selectLevelValue)).collect(Collectors.toList());
        // Groups current person ids by match value. A history row found for a value is later given
        // to every person in its group; for example, value F mapped to persons 11 and 12 gives
        // both the same history.
        Map<String, List<Long>> personIdMatchIdMap = Arrays.stream(calPersons)
            .collect(Collectors.groupingBy(key -> key.getString(selectLevelValue),
                Collectors.mapping(value -> value.getLong("id"), Collectors.toList())));
        if (matchIdList == null || matchIdList.size() == 0) {
            return;
        }
        // 查询名单结果数据
        String selectFields =
            selectLevelValue + ",calresultid,caltask.id,caltask.isretrotask,caltask.tasktype,caltask.period.id,"
                + "caltask.payrollgroupv.currency.id";
        // Excludes the current task and requires a result id above 0. It also limits rows by match
        // value, date range, payroll scene and retro flag as configured.
        QFilter personFilter =
            this.assemblePersonFilter(calTaskId, isContainRetroResult, selectLevel, matchIdList, fetchConfigInfo.getFilterInfo(),
                calTaskMap, startItemValue, endItemValue, dateMatchMethod, calPersonDateMatchKey);

        // 根据档案或人员所在期间排序
        String orderByFieldStr = assembleOrderByFieldStr(dateMatchMethod, calPersonDateMatchKey);
        logger.info("查询名单结果数据条件:{}", personFilter.toString());

        // 查询前数据
        List<Map<String, String>> calTableDataList = new ArrayList<>(10);
        // Maps result id to payroll-group currency. executeQueryData fills it, and
        // assembleSingleItemValue reads it through the caltable id kept in each entry map.
        Map<Long, Long> calTableTaskCurrencyMap = new HashMap<>(16);
        // Ids of the retro tasks met among the rows. assemblePersonResultIds looks up their
        // version numbers to pick one retro row per period.
        List<Long> retroTaskList = new ArrayList<>(10);
        // Fills calTableDataList with one string map per history row and, as side outputs, the
        // currency map and the retro task list; every later step works only on these.
        executeQueryData(retroTaskList, selectLevelValue, selectFields, personFilter, orderByFieldStr, calTableDataList,
            calTableTaskCurrencyMap);

        // Without history rows nothing is written for any person.
        if (SWCListUtils.isEmpty(calTableDataList)) {
            return;
        }

        // 组装人员对应的期间结果id集合
        Map<Long, List<List<Long>>> personResultMap = new HashMap<>(16);
        List<Long> calTableIdList = new ArrayList<>(calTableDataList.size());
        // Produces, per current person, a list of result-id lists ordered from the newest period
        // to the oldest. It also produces a flat list of every kept result id, used to query the
        // entry tables.
        assemblePersonResultIds(retroTaskList, personIdMatchIdMap, calTableDataList, personResultMap, calTableIdList);

        logger.info(MessageFormat
            .format("历史薪酬结果取数配置{0}查询完成，查得核算名单数据{1}条，耗时:{2} ms", fetchConfigInfo.getFetchNumber(),
                personResultMap.size(), (System.currentTimeMillis() - end)));
        end = System.currentTimeMillis();

        // 组装要查询数据的所有类型 和 项目id 的映射关系
        Map<String, List<Long>> sourceItemCodeTypeMap = new HashMap<>(16);
        // Three views of the matched items, built in one pass: item ids grouped by item type for
        // the entry queries, item id to fetch item code, and item id to item type.
        Map<Long, String> fetchSourceItemMap = new HashMap<>(16);
        Map<Long, String> itemTypeMap = new HashMap<>(16);
        assembleSourceItemCodeMap(fetchConfigInfo.getResultMatchItemInfo(), sourceItemCodeTypeMap, fetchSourceItemMap,
            itemTypeMap);

        // 查询结果数据
        Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap = new HashMap<>(16);
        // 所有取数项结果处理策略map
        Map<String, String> handleStrategyMap = fetchConfigInfo.getResultMatchItemInfo().stream()
            .collect(Collectors.toMap(CalResultMatchItemInfo::getMatchFetchItemCode, CalResultMatchItemInfo::getHandleStrategy));
        // Both maps are keyed by fetch item code. Collectors.toMap throws IllegalStateException if
        // two match items share a code.
        Map<String, CalResultMatchItemInfo> fetchItemInfoMap =
            fetchConfigInfo.getResultMatchItemInfo().stream().collect(Collectors.toMap(CalResultMatchItemInfo::getMatchFetchItemCode,
                Function.identity()));
        // One entry-table query runs per item type, each covering all result ids, so the number of
        // queries depends on item types and not on persons.
        for (Map.Entry<String, List<Long>> entry : sourceItemCodeTypeMap.entrySet()) {
            executeQueryCalTableResultData(entry.getKey(), entry.getValue(), calTableIdList, resultDataMap);
        }

        logger.info("查询结果数据结束，耗时:{} ms", (System.currentTimeMillis() - end));
        end = System.currentTimeMillis();

        // 封装历史取数数据
        this.packagePersonHisFetchItemData(isContainRetroValue, fetchItemInfoMap, fetchItemCodeSet, calTaskMap, exrateCacheMap,
            allFetchItemDataMap, periodProrationRowMap, calTableTaskCurrencyMap, personResultMap, fetchSourceItemMap, itemTypeMap,
            resultDataMap, handleStrategyMap);

        logger.info("封装结果数据结束，耗时:{} ms", (System.currentTimeMillis() - end));
    }

    /**
     * Reads the history calc-person rows in the given order and flattens each into a map of
     * strings: match value, result id, currency id, task id, period id, task type and retro flag.
     * Numbers become text through concatenation, so later code parses them back with Long.valueOf.
     * The retro flag stays text, which handlePersonPeriodCalDataGroup compares with true.
     */
    private void executeQueryData(List<Long> retroTaskList, String selectLevelValue, String fields, QFilter personFilter,
                                  String orderByFieldStr, List<Map<String, String>> calTableDataList,
                                  Map<Long, Long> calTableTaskCurrencyMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection personObjs =
            helper.queryOriginalCollection(fields, personFilter.toArray(), orderByFieldStr);

        if (SWCListUtils.isEmpty(personObjs)) {
            return;
        }
        for (DynamicObject personObj : personObjs) {
            Map<String, String> calTableMap = new HashMap<>(3);
            Long resultId = personObj.getLong("calresultid");
            Long currencyId = personObj.getLong("caltask.payrollgroupv.currency.id");
            Long taskId = personObj.getLong("caltask.id");
            // The match value is stored under id as a string so that it can be looked up directly
            // in personIdMatchIdMap.
            calTableMap.put("id", personObj.getString(selectLevelValue));
            calTableMap.put("resultid", resultId + "");
            calTableMap.put("currencyid", currencyId + "");
            calTableMap.put("taskid", taskId + "");
            calTableMap.put("periodid", personObj.getString("caltask.period.id"));
            calTableMap.put("tasktype", personObj.getString("caltask.tasktype"));
            calTableMap.put("isretrotask", personObj.getString("caltask.isretrotask"));
            Boolean retroTask = personObj.getBoolean("caltask.isretrotask");
            // Only rows from retro tasks contribute task ids, so the version lookup is limited to
            // those tasks. A task id is added once per row and may repeat.
            if (retroTask) {
                retroTaskList.add(taskId);
            }
            // Keyed by result id, which is the hsas_caltable id queried later, so each entry row
            // can find the currency of the task that produced it.
            calTableTaskCurrencyMap.put(resultId, currencyId);
            calTableDataList.add(calTableMap);
        }
    }

    /**
     * Builds the sort clause for the history query. Method 1 orders by task end date and method 2
     * by the configured date field, both newest first; any other method gives an empty clause and
     * no ordering.
     */
    private String assembleOrderByFieldStr(String dateMatchMethod, String calPersonDateMatchKey) {
        String orderByFieldStr = "";
        if (SWCStringUtils.equals("1", dateMatchMethod)) {
            orderByFieldStr = " caltask.enddate desc ";
        } else if (SWCStringUtils.equals("2", dateMatchMethod)) {
            orderByFieldStr = calPersonDateMatchKey + " desc ";
        }
        return orderByFieldStr;
    }

    /**
     * Builds the filter on hsas_calperson for earlier results. Level 4 matches employee numbers as
     * text. Levels 1 and 2 parse the match values to Long and match the file or employee id. Any
     * other level adds no person condition. The date part follows the match method, and the scene
     * limit and retro flag add further conditions.
     */
    private QFilter assemblePersonFilter(Long calTaskId, Boolean isContainRetroResult, String selectLevel,
                                         List<String> matchIdList, FetchConfigFilterInfo filterInfo,
                                         Map<String, Object> calTaskMap, Date startItemValue, Date endItemValue,
                                         String dateMatchMethod, String calPersonDateMatchKey) {
        // 组装过滤条件
        QFilter filter = new QFilter("caltask.id", "!=", calTaskId);
        // A result id of 0 means the calc person has no stored result, so such rows are left out.
        filter.and("calresultid", ">", 0L);
        // 工号维度
        if (SWCStringUtils.equals(selectLevel, "4")) {
            filter.and("empnumber", "in", matchIdList);
        } else {
            // Long.valueOf throws NumberFormatException on non-numeric text, so this branch relies
            // on the match values being ids.
            List<Long> matchIds = matchIdList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
            String filterField = "";
            if (SWCStringUtils.equals(selectLevel, "2")) {
                // 人员维度
                filterField = "employee.id";

            } else if (SWCStringUtils.equals(selectLevel, "1")) {
                // 档案维度
                filterField = "salaryfile.id";
            }
            if (SWCStringUtils.isNotEmpty(filterField)) {
                filter.and(filterField, "in", matchIds);
            }
        }
        // Method 1 keeps tasks whose period overlaps the range: period end on or after the range
        // start, and period start on or before the range end. Method 2 keeps tasks whose
        // configured date lies inside the range, both bounds included.
        if (SWCStringUtils.equals("1", dateMatchMethod)) {
            // 根据核算期间匹配数据
            filter.and("caltask.enddate", ">=", startItemValue);
            filter.and("caltask.startdate", "<=", endItemValue);
        } else if (SWCStringUtils.equals("2", dateMatchMethod)) {
            // 按配置的任务日期字段匹配数据
            filter.and(calPersonDateMatchKey, ">=", startItemValue);
            filter.and(calPersonDateMatchKey, "<=", endItemValue);
        }
        // 薪酬方案限制
        String sceneLimit = filterInfo.getSceneLimit();
        // Scene limit 1 keeps only tasks of the current payroll scene, taken from calTaskMap.
        // Scene limit 2 keeps the configured scenes, and an empty configured list removes the
        // restriction.
        if (SWCStringUtils.equals("1", sceneLimit)) {
            // 只取当前薪酬方案
            Long currCalScene = (Long)calTaskMap.get("payrollsceneId");
            filter.and("caltask.payrollscene.id", "=", currCalScene);
        } else if (SWCStringUtils.equals("2", sceneLimit)) {
            // 指定薪酬方案
            List<Long> calScene = filterInfo.getCalScene();
            if (!SWCListUtils.isEmpty(calScene)) {
                filter.and("caltask.payrollscene.id", "in", calScene);
            }
        }

        // 不包含重算任务结果时过滤掉重算任务
        if (isContainRetroResult != null && !isContainRetroResult) {
            // A null flag is treated as including retro results; only an explicit false filters
            // retro tasks out.
            filter.and("caltask.isretrotask", "=", "0");
        }
        return filter;
    }

    /**
     * Maps the select level to the calc-person field read as match value. It must agree with
     * assemblePersonFilter, which uses the same codes 1, 2 and 4 for its conditions.
     */
    private String assembleSelectFieldByLevel(String selectLevel) {
        if (SWCStringUtils.equals("1", selectLevel)) {
            return "salaryfile.id";
        } else if (SWCStringUtils.equals("2", selectLevel)) {
            return "employee.id";
        } else if (SWCStringUtils.equals("4", selectLevel)) {
            return "empnumber";
        }
        return "id";
    }

    /**
     * Groups history rows by current person and period, keeps the rows that count for each period,
     * then orders periods newest first. Example: rows of periods P1 and P2 for match value F,
     * shared by persons 11 and 12, give each person [[results of the later period], [results of
     * the earlier period]]. calTableIdList receives every kept result id once per person, so
     * shared ids can appear more than once.
     */
    private void assemblePersonResultIds(List<Long> retroTaskList, Map<String, List<Long>> personIdMatchIdMap,
                                         List<Map<String, String>> calTableDataList,
                                         Map<Long, List<List<Long>>> personResultMap, List<Long> calTableIdList) {
        // 分组
        Map<Long, Map<Long, List<Map<String, String>>>> personPeriodCalDataMapTemp = new HashMap<>(16);
        Map<Long, Map<Long, List<Map<String, String>>>> personPeriodCalDataMap = new HashMap<>(16);
        Map<Long, Integer> retroTaskVersionMap = assembleRetroTaskVersionMap(retroTaskList);
        Set<Long> periodSet = new HashSet<>(16);
        for (Map<String, String> map : calTableDataList) {
            String matchId = map.get("id");
            List<Long> personIdList = personIdMatchIdMap.get(matchId);
            Long periodId = Long.valueOf(map.get("periodid"));
            // History rows whose match value belongs to no current person are dropped before their
            // period is recorded, so only needed periods are looked up.
            if (personIdList == null || personIdList.isEmpty()) {
                continue;
            }
            periodSet.add(periodId);
            for (Long personId : personIdList) {
                // Both nested maps are created on demand, so a person appears here only if at
                // least one history row matched.
                Map<Long, List<Map<String, String>>> periodCalDataMap =
                    personPeriodCalDataMapTemp.computeIfAbsent(personId, single -> new HashMap<>(0));
                List<Map<String, String>> calDataList = periodCalDataMap.computeIfAbsent(periodId, single -> new ArrayList<>(0));
                calDataList.add(map);
            }
        }
        // 分组后处理retro任务
        this.handlePersonPeriodCalDataGroup(personPeriodCalDataMapTemp, personPeriodCalDataMap, retroTaskVersionMap);
        // 期间从大到小排序
        List<Long> sortedPeriodList = sortPeriodId(periodSet);
        // 生成人员id-期间核算任务结果id集合的二维集合
        for (Map.Entry<Long, Map<Long, List<Map<String, String>>>> entry : personPeriodCalDataMap.entrySet()) {
            Long personId = entry.getKey();
            Map<Long, List<Map<String, String>>> periodCalData = entry.getValue();
            List<List<Long>> periodDataList = personResultMap.computeIfAbsent(personId, single -> new ArrayList<>(0));
            // Periods are walked in sortPeriodId order, latest start date first, and periods
            // without data are skipped. Index 0 is therefore the newest period with data and the
            // last index the oldest; the latest and earliest strategies in assembleResultDataMap
            // rely on this.
            for (Long periodId : sortedPeriodList) {
                List<Map<String, String>> calDataList = periodCalData.get(periodId);
                if (SWCListUtils.isEmpty(calDataList)) {
                    continue;
                }
                List<Long> resultIdList = new ArrayList<>(10);
                for (Map<String, String> data : calDataList) {
                    Long resultId = Long.valueOf(data.get("resultid"));
                    calTableIdList.add(resultId);
                    resultIdList.add(resultId);
                }
                periodDataList.add(resultIdList);
            }
        }
    }

    /**
     * Looks up the start dates of the given periods and returns their ids, latest start date
     * first. Ids absent from hsbs_calperiod are not returned, so their results are never used.
     */
    private List<Long> sortPeriodId(Set<Long> periodSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
        QFilter filter = new QFilter("id", "in", periodSet);
        DynamicObjectCollection periodObjs =
            helper.queryOriginalCollection("id,startdate", filter.toArray(), "startdate desc");
        List<Long> periodList = new ArrayList<>(10);
        for (DynamicObject periodObj : periodObjs) {
            periodList.add(Long.valueOf(periodObj.getLong("id")));
        }
        return periodList;
    }

    /**
     * Decides which rows count for each person and period. With no retro rows, all rows stay.
     * Otherwise the rows with task type 1 stay, plus only the retro row with the highest version.
     * Example: retro rows of versions 1 and 2 plus one type 1 row keep the type 1 row and the
     * version 2 row.
     */
    private void handlePersonPeriodCalDataGroup(Map<Long, Map<Long, List<Map<String, String>>>> personPeriodCalDataMapTemp,
                                                Map<Long, Map<Long, List<Map<String, String>>>> personPeriodCalDataMap,
                                                Map<Long, Integer> retroTaskVersionMap) {
        for (Map.Entry<Long, Map<Long, List<Map<String, String>>>> entry : personPeriodCalDataMapTemp.entrySet()) {
            Long personId = entry.getKey();
            Map<Long, List<Map<String, String>>> periodCalDataMap = entry.getValue();
            // 处理重算任务
            Map<Long, List<Map<String, String>>> validPeriodCalData =
                personPeriodCalDataMap.computeIfAbsent(personId, single -> new HashMap<>(0));
            for (Map.Entry<Long, List<Map<String, String>>> periodCalDataEntry : periodCalDataMap.entrySet()) {
                Long periodId = periodCalDataEntry.getKey();
                // The target list is created before the empty check, so a period with no rows
                // still ends up with an empty list, which assemblePersonResultIds then skips.
                List<Map<String, String>> validCalDataList = validPeriodCalData.computeIfAbsent(periodId, single -> new ArrayList<>(0));
                List<Map<String, String>> calDataList = periodCalDataEntry.getValue();
                if (SWCListUtils.isEmpty(calDataList)) {
                    continue;
                }
                List<Map<String, String>> retroCalDataList =
                    calDataList.stream().filter(single -> SWCStringUtils.equals("true", single.get("isretrotask")))
                        .collect(Collectors.toList());
                List<Map<String, String>> addCalDataList =
                    calDataList.stream().filter(single -> SWCStringUtils.equals("1", single.get("tasktype")))
                        .collect(Collectors.toList());

                if (!SWCListUtils.isEmpty(retroCalDataList)) {
                    if (!SWCListUtils.isEmpty(addCalDataList)) {
                        validCalDataList.addAll(addCalDataList);
                    }
                    for (Map<String, String> tempData : retroCalDataList) {
                        Integer versionNo = retroTaskVersionMap.get(Long.valueOf(tempData.get("taskid")));
                        // The version is written into the shared row map as text. A retro task
                        // without a version row counts as version 0.
                        tempData.put("verno", versionNo != null ? versionNo + "" : "0");
                    }
                    // Sorts descending by the numeric version, then keeps only the first row.
                    retroCalDataList.sort((v1, v2) -> Integer.valueOf(v2.get("verno")).compareTo(Integer.valueOf(v1.get("verno"))));
                    validCalDataList.add(retroCalDataList.get(0));
                } else {
                    validCalDataList.addAll(calDataList);
                }
            }
        }
    }
    
    /**
     * Loads version numbers for the retro tasks; an empty input or no reference rows gives an
     * empty map. Collectors.toMap throws IllegalStateException if one retro task has several
     * reference rows.
     */
    private static Map<Long, Integer> assembleRetroTaskVersionMap(List<Long> retroTaskList) {
        
        if (SWCListUtils.isEmpty(retroTaskList)) {
            return new HashMap<>(0);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retrotaskref");
        QFilter filter = new QFilter("retrotask", "in", retroTaskList);
        DynamicObjectCollection retroTaskRefObjs = helper.queryOriginalCollection("retrotask.id,versionno", filter.toArray());
        if (SWCListUtils.isEmpty(retroTaskRefObjs)) {
            return new HashMap<>(0);
        }
        
        return retroTaskRefObjs.stream().collect(Collectors.toMap(v1 -> v1.getLong("retrotask.id"), v2 -> v2.getInt("versionno")));
        

    }

    /**
     * Turns raw entry values into per-person results. For each person with history it reduces
     * every matched item through assembleResultDataMap. It writes the raw reduced values to
     * allFetchItemDataMap and the needed ones, rounded or formatted, to periodProrationRowMap.
     * Data types and output currencies are queried once before the loop and shared by all persons.
     */
    private void packagePersonHisFetchItemData(Boolean isContainRetroValue,
                                               Map<String, CalResultMatchItemInfo> fetchItemInfoMap,
                                               Set<String> fetchItemCodeSet, Map<String, Object> calTaskMap,
                                               Map<String, ExchangeRateInfo> exrateCacheMap,
                                               Map<Long, Map<String, Object>> allFetchItemDataMap,
                                               Map<Long, Map<String, Object>> periodProrationRowMap,
                                               Map<Long, Long> calTableTaskCurrencyMap,
                                               Map<Long, List<List<Long>>> personResultMap,
                                               Map<Long, String> fetchSourceItemMap, Map<Long, String> itemTypeMap,
                                               Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap,
                                               Map<String, String> handleStrategyMap) {
        // 查询取数项数据类型
        Map<String, Long> itemDataTypeMap = queryFetchItemDataType(fetchItemCodeSet);
        // 查询薪酬项输出币别类型 和 输出币别id
        Map<Long, Pair<String, Long>> salaryItemOutCurrencyMap =
            querySalaryItemOutCurrency(fetchItemInfoMap.values(), Long.parseLong(calTaskMap.get("calCurrencyId") + ""));

        for (Map.Entry<Long, List<List<Long>>> entry : personResultMap.entrySet()) {
            Long personId = entry.getKey();
            List<List<Long>> periodResultIdList = entry.getValue();
            // Persons whose period lists are empty keep their maps untouched, since the maps are
            // created only after this check.
            if (SWCListUtils.isEmpty(periodResultIdList)) {
                continue;
            }
            Map<String, Object> allFetchDataMap =
                allFetchItemDataMap.computeIfAbsent(personId, value -> new HashMap<>(16));
            // periodProrationRowMap receives only the codes in fetchItemCodeSet, while
            // allFetchItemDataMap below receives every reduced code. The display map can therefore
            // hold more items than the calculation map.
            Map<String, Object> fetchDataMap = periodProrationRowMap.computeIfAbsent(personId, value -> new HashMap<>(16));
            try {
                Map<String, Object> resultFetchDataMap = assembleResultDataMap(isContainRetroValue, calTableTaskCurrencyMap,
                    calTaskMap, itemTypeMap, fetchSourceItemMap, handleStrategyMap, resultDataMap, periodResultIdList,
                    exrateCacheMap, itemDataTypeMap, salaryItemOutCurrencyMap);
                this.assembleSingleHisResultValue(fetchItemInfoMap, fetchItemCodeSet, resultFetchDataMap, itemDataTypeMap,
                    fetchDataMap);
                // putAll runs after the rounding step and takes the unrounded values, so the two
                // maps can differ for numbers.
                allFetchDataMap.putAll(resultFetchDataMap);
            } catch (Exception exception) {
                logger.error("封装数据失败", exception);
                // A failure for one person is logged and rethrown, which stops the remaining
                // persons.
                throw exception;
            }
        }
    }

    /**
     * Copies the needed reduced values into the calculation map with type handling. Configured
     * numeric items are rounded to their precision, for example 12.345 with precision 2 and
     * HALF_UP becomes 12.35. A Date for an item whose data type is string becomes yyyy-MM-dd text.
     * Everything else, null included, is copied as is.
     */
    private static void assembleSingleHisResultValue(Map<String, CalResultMatchItemInfo> fetchItemInfoMap,
                                                     Set<String> fetchItemCodeSet,
                                                     Map<String, Object> resultFetchDataMap,
                                                     Map<String, Long> itemDataTypeMap,
                                                     Map<String, Object> fetchDataMap) {
        if (resultFetchDataMap.size() > 0) {
            for (Map.Entry<String, Object> dataEntry : resultFetchDataMap.entrySet()) {
                String itemCode = dataEntry.getKey();
                // Codes outside fetchItemCodeSet are not needed by the calculation and are skipped
                // here.
                if (!fetchItemCodeSet.contains(itemCode)) {
                    continue;
                }
                CalResultMatchItemInfo itemInfo = fetchItemInfoMap.get(itemCode);
                String dataType = itemInfo.getDataType();
                Object value = dataEntry.getValue();
                Long itemDataType = itemDataTypeMap.get(itemCode);
                // 数字类型按配置精度处理
                if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), dataType) && value != null) {
                    int precision = itemInfo.getPrecision();
                    RoundingMode dataRound = itemInfo.getDataRound();
                    // Going through toString makes the rounding work the same whether the value is
                    // a BigDecimal, an Integer or a Long.
                    fetchDataMap.put(itemCode, new BigDecimal(value.toString()).setScale(precision, dataRound));
                } else if (value instanceof Date && DataTypeEnum.STRING.getDbId() == itemDataType.longValue()) {
                    fetchDataMap.put(itemCode, SWCDateTimeUtils.format((Date)value, "yyyy-MM-dd"));
                } else {
                    fetchDataMap.put(itemCode, value);
                }
            }
        }
    }

    /**
     * Builds, for salary items (item type 1) only, a pair of the configured currency type and the
     * output currency. toMap throws if two configs name the same item id.
     */
    private Map<Long, Pair<String, Long>> querySalaryItemOutCurrency(Collection<CalResultMatchItemInfo> fetchItemInfoMap,
                                                                     Long calCurrencyId) {
        Map<Long, String> salaryItemCurrencyTypeMap = fetchItemInfoMap.stream()
            .filter(single -> SWCStringUtils.equals("1", single.getItemType()))
            .collect(Collectors.toMap(v1 -> Long.valueOf(v1.getItemId()), CalResultMatchItemInfo::getCurrencyType));
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter filter = new QFilter("id", "in", salaryItemCurrencyTypeMap.keySet());
        DynamicObjectCollection itemObjs =
            salaryItemHelper.queryOriginalCollection("id,outputcurrency", new QFilter[] {filter});
        Map<Long, Long> itemCurrencyMap =
            itemObjs.stream().collect(Collectors.toMap(v1 -> v1.getLong("id"), v2 -> v2.getLong("outputcurrency")));
        Map<Long, Pair<String, Long>> itemOutCurrencyMap = new HashMap<>(16);
        for (Map.Entry<Long, String> entry : salaryItemCurrencyTypeMap.entrySet()) {
            Long itemId = entry.getKey();
            String currencyType = entry.getValue();
            // 如果薪酬项输出币别为空 则取核算组的核算币别
            Long itemOutCurrency = itemCurrencyMap.get(itemId) != null && itemCurrencyMap.get(itemId) != 0 ? itemCurrencyMap.get(itemId)
                : calCurrencyId;
            itemOutCurrencyMap.put(itemId, new Pair(currencyType, itemOutCurrency));
        }
        return itemOutCurrencyMap;
    }

    /**
     * Reduces one person's history to one value per matched item. Items without a known data type,
     * or without loaded results of their type, are skipped. Strategy 1 takes the newest period, 2
     * the oldest, and anything else sums across all periods. Example: periods [[r3], [r2], [r1]]
     * give r3 for strategy 1, r1 for strategy 2, and r3 + r2 + r1 for the sum.
     */
    private Map<String, Object> assembleResultDataMap(Boolean isContainRetroValue,
                                                      Map<Long, Long> calTableTaskCurrencyMap,
                                                      Map<String, Object> calTaskMap, Map<Long, String> itemTypeMap,
                                                      Map<Long, String> fetchSourceItemMap,
                                                      Map<String, String> handleStrategyMap,
                                                      Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap,
                                                      List<List<Long>> resultIdList,
                                                      Map<String, ExchangeRateInfo> exrateCacheMap,
                                                      Map<String, Long> itemDataTypeMap,
                                                      Map<Long, Pair<String, Long>> salaryItemOutCurrencyMap) {
        Map<String, Object> resutDataMap = new HashMap<>(16);
        for (Map.Entry<Long, String> itemEntry : fetchSourceItemMap.entrySet()) {
            Long itemId = itemEntry.getKey();
            // Null for non-salary items. Only the salary-item branches of assembleSingleItemValue
            // read it.
            Pair<String, Long> itemCurrency = salaryItemOutCurrencyMap.get(itemId);
            String itemCode = itemEntry.getValue();
            String itemType = itemTypeMap.get(itemId);
            Long dataTypeId = itemDataTypeMap.get(itemCode);
            if (dataTypeId == null) {
                continue;
            }
            // 取数结果处理策略
            String strategy = handleStrategyMap.get(itemCode);
            Map<Long, Map<Long, Map<String, Object>>> resultMap = resultDataMap.get(itemType);
            if (resultMap == null || resultMap.size() == 0) {
                continue;
            }
            if (SWCStringUtils.equals(strategy, "1")) {
                // 取最新期间的结果
                List<Long> lastResultIdList = resultIdList.get(0);
                if (SWCListUtils.isEmpty(lastResultIdList)) {
                    continue;
                }
                this.fetchLastOrFirstResult(isContainRetroValue, calTableTaskCurrencyMap, calTaskMap, exrateCacheMap, resutDataMap,
                    itemId, itemCode, itemType, resultMap, lastResultIdList, dataTypeId, itemCurrency);
            } else if (SWCStringUtils.equals(strategy, "2")) {
                // 取最早期间的结果
                List<Long> firstResultIdList = resultIdList.get(resultIdList.size() - 1);
                if (SWCListUtils.isEmpty(firstResultIdList)) {
                    continue;
                }
                this.fetchLastOrFirstResult(isContainRetroValue, calTableTaskCurrencyMap, calTaskMap, exrateCacheMap, resutDataMap,
                    itemId, itemCode, itemType, resultMap, firstResultIdList, dataTypeId, itemCurrency);
            } else {
                // 对规定时长内的历史结果求和
                this.fetchSumResult(isContainRetroValue, calTableTaskCurrencyMap, calTaskMap, resultIdList, exrateCacheMap,
                    resutDataMap, itemId, itemCode, itemType, resultMap, dataTypeId, itemCurrency);
            }
        }
        return resutDataMap;
    }

    /**
     * Sums the item over every result id of every period that holds it, each value taken through
     * assembleSingleItemValue. The values must come back as BigDecimal, so this path suits the
     * numeric data types.
     */
    private void fetchSumResult(Boolean isContainRetroValue, Map<Long, Long> calTableTaskCurrencyMap,
                                Map<String, Object> calTaskMap, List<List<Long>> resultIdList,
                                Map<String, ExchangeRateInfo> exrateCacheMap, Map<String, Object> resutDataMap,
                                Long itemId, String itemCode, String itemType,
                                Map<Long, Map<Long, Map<String, Object>>> resultMap, Long dataTypeId,
                                Pair<String, Long> outCurrency) {
        List<Long> tempResultIdList = new ArrayList<>(10);
        for (List<Long> resultIds : resultIdList) {
            for (Long resultId : resultIds) {
                Map<Long, Map<String, Object>> tempResultMap = resultMap.get(resultId);
                if (tempResultMap != null && tempResultMap.get(itemId) != null) {
                    tempResultIdList.add(resultId);
                }
            }
        }
        // If no result holds the item, no entry is written, so the code is absent rather than 0.
        if (SWCListUtils.isEmpty(tempResultIdList)) {
            return;
        }
        // 逐个计算求和
        BigDecimal totalValue = BigDecimal.ZERO;
        for (Long tempResultId : tempResultIdList) {
            Map<Long, Map<String, Object>> singleData = resultMap.get(tempResultId);
            if (singleData == null) {
                continue;
            }
            Map<String, Object> dataMapT = singleData.get(itemId);
            if (dataMapT == null) {
                continue;
            }
            // Currency handling and retro difference removal happen per result inside
            // assembleSingleItemValue, before the value is added.
            totalValue = totalValue.add(
                (BigDecimal)this.assembleSingleItemValue(itemType, isContainRetroValue, calTableTaskCurrencyMap, dataMapT,
                    outCurrency));
        }
        resutDataMap.put(itemCode, totalValue);
    }

    /**
     * Reduces one period's result ids. A period can hold several results, for example a retro
     * result and a type 1 result. Data types 1010 and 1020 add all of them, so 300 and 50 give
     * 350; other types take the value of the first result in the list.
     */
    private void fetchLastOrFirstResult(Boolean isContainRetroValue, Map<Long, Long> calTableTaskCurrencyMap,
                                        Map<String, Object> calTaskMap,
                                        Map<String, ExchangeRateInfo> exrateCacheMap,
                                        Map<String, Object> resutDataMap, Long itemId, String itemCode,
                                        String itemType, Map<Long, Map<Long, Map<String, Object>>> resultMap,
                                        List<Long> resultIdList, Long dataTypeId, Pair<String, Long> outCurrency) {
        List<Map<Long, Map<String, Object>>> lastResultMapList = new ArrayList<>(10);
        // Data type ids whose values are added up across the results of one period.
        List<Long> numericList = Arrays.asList(1010L, 1020L);
        for (Long resultId : resultIdList) {
            Map<Long, Map<String, Object>> singleResultMap = resultMap.get(resultId);
            if (singleResultMap != null && singleResultMap.get(itemId) != null) {
                lastResultMapList.add(singleResultMap);
            }
        }
        if (SWCListUtils.isEmpty(lastResultMapList)) {
            return;
        }
        // 数字类型的数据，需要累加
        Map<String, Object> tempItemMap = lastResultMapList.get(0).get(itemId);
        Object itemValue;
        if (numericList.contains(dataTypeId)) {
            BigDecimal itemValueNum = BigDecimal.ZERO;
            for (Map<Long, Map<String, Object>> result : lastResultMapList) {
                Map<String, Object> dataMap = result.get(itemId);
                BigDecimal singleValue = (BigDecimal)this
                    .assembleSingleItemValue(itemType, isContainRetroValue, calTableTaskCurrencyMap, dataMap, outCurrency);
                itemValueNum = itemValueNum.add(singleValue);
            }
            itemValue = itemValueNum;
        } else {
            itemValue =
                this.assembleSingleItemValue(itemType, isContainRetroValue, calTableTaskCurrencyMap, tempItemMap, outCurrency);
        }
        resutDataMap.put(itemCode, itemValue);
    }

    /**
     * Reads one entry map by its data type id. 1010 takes numvalue and 1020 takes amounts under
     * currency rules. 1030 returns textvalue as text, so a missing text becomes the string null.
     * 1050 parses datevalue with yyyy-MM-dd, and any other id gives 0.
     */
    private Object assembleSingleItemValue(String itemType, Boolean isContainRetroValue,
                                           Map<Long, Long> calTableTaskCurrencyMap, Map<String, Object> singleDataMap,
                                           Pair<String, Long> outCurrency) {
        Long dataTypeId = Long.valueOf(singleDataMap.get("datatype").toString());
        // The currency is looked up by the hsas_caltable id stored in the entry map. A missing
        // currency makes a 1020 value 0.
        Long currencyId = calTableTaskCurrencyMap.get(singleDataMap.get("id"));
        if (dataTypeId == 1010L) {
            BigDecimal value = new BigDecimal(singleDataMap.get("numvalue") + "");
            // 历史结果取重算值去掉补差金额
            if (SWCStringUtils.equals("1", itemType) && !isContainRetroValue) {
                String diffValueStr = singleDataMap.get("diffvalue") + "";
                if (SWCStringUtils.isNotEmpty(diffValueStr)) {
                    BigDecimal diffValue = new BigDecimal(diffValueStr);
                    value = value.subtract(diffValue);
                }
            }
            return value;
        } else if (dataTypeId == 1020L) {
            try {
                if (currencyId == null) {
                    return BigDecimal.ZERO;
                }
                String diffValueStr = singleDataMap.get("diffvalue") + "";
                // String concatenation turns a missing value into the text null. That is why each
                // amount is checked against both empty and null, and then counts as 0.
                BigDecimal diffValue = SWCStringUtils.isEmpty(diffValueStr) || SWCStringUtils.equals("null", diffValueStr) ? BigDecimal.ZERO
                    : new BigDecimal(diffValueStr);
                String oriAmount = singleDataMap.get("amountvalue") + "";
                String outAmount = singleDataMap.get("outcurrencyvalue") + "";
                BigDecimal calAmountValue = SWCStringUtils.isEmpty(outAmount) || SWCStringUtils.equals("null", outAmount)
                    ? BigDecimal.ZERO : new BigDecimal(outAmount);
                BigDecimal oriAmountValue = SWCStringUtils.isEmpty(oriAmount) || SWCStringUtils.equals("null", oriAmount)
                    ? BigDecimal.ZERO : new BigDecimal(oriAmount);
                // 非薪酬项不考虑币别
                if (!SWCStringUtils.equals("1", itemType)) {
                    // Items other than salary items return amountvalue, which only the
                    // business-item loader fills. Support and fetch items have none, so their
                    // amount is 0.
                    return oriAmountValue;
                }
                // 币别类型为2时取计算金额
                if (SWCStringUtils.equals("2", outCurrency.getKey())) {
                    // Currency type 2 uses the calculated amount. For example, outcurrencyvalue
                    // 1000 with diffvalue 50 and retro excluded gives 950.
                    if (!isContainRetroValue) {
                        calAmountValue = calAmountValue.subtract(diffValue);
                    }
                    return calAmountValue;
                }
                // 结果无输出币别时取计算金额
                Long retOutCurrency = (Long)singleDataMap.get("retoutcurrency");
                // When the result entry has no output currency, the calculated amount replaces the
                // original amount before the difference is taken off.
                if (retOutCurrency == null || retOutCurrency == 0) {
                    oriAmountValue = calAmountValue;
                }
                if (!isContainRetroValue) {
                    oriAmountValue = oriAmountValue.subtract(diffValue);
                }
                return oriAmountValue;
            } catch (Exception e) {
                // Any failure in this branch, including a malformed number, is reported with the
                // exchange-rate message.
                throw new KDException(e, BosErrorCode.parse, ResManager.loadKDString("汇率转换失败:{0}，请联系管理员。",
                    "DataReaderCalHelper_0", "swc-hscs-business", e.getMessage()));
            }
        } else if (dataTypeId == 1030L) {
            String textValue = singleDataMap.get("textvalue") + "";
            return textValue;
        } else if (dataTypeId == 1050L) {
            String dateValueStr = singleDataMap.get("datevalue") + "";
            Date dateValue = null;
            try {
                dateValue = SWCDateTimeUtils.parseDate(dateValueStr, "yyyy-MM-dd");
                return dateValue;
            } catch (ParseException exception) {
                logger.error("date parse error", exception);
                throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
            }
        }
        // Unknown data type ids count as 0, so sums built from them stay BigDecimal.
        return BigDecimal.ZERO;
    }

    /**
     * Dispatches by item type: 1 salary entries, 4 hsas_calbcentry fetch entries, 2 support
     * entries and 3 business entries. Other types and empty id lists are ignored. Each loader
     * fills resultDataMap[itemType][caltable id][item id] with one value map.
     */
    private void executeQueryCalTableResultData(String itemType, List<Long> itemIdList, List<Long> calTableIdList,
                                                Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap) {
        if (SWCListUtils.isEmpty(itemIdList)) {
            return;
        }
        switch (itemType) {
            case "1":
                handleSLItemData(itemType, itemIdList, calTableIdList, resultDataMap);
                break;
            case "4":
                handleFTItemData(itemType, itemIdList, calTableIdList, resultDataMap);
                break;
            case "2":
                handleSPItemData(itemType, itemIdList, calTableIdList, resultDataMap);
                break;
            case "3":
                handleBSItemData(itemType, itemIdList, calTableIdList, resultDataMap);
                break;
            default:
                break;
        }
    }

    /**
     * Loads business-item entries at proration index 0 for the given results. The calculated
     * amount goes under amountvalue, which assembleSingleItemValue returns for non-salary items.
     * If an item repeats within one result, the last row wins.
     */
    private void handleBSItemData(String itemType, List<Long> itemIdList, List<Long> calTableIdList,
                                  Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("hsas_calbsentry.bizitem.id", "in", itemIdList);
        filter.and("hsas_calbsentry.bsprorationindex", "=", SUM_PRORATIONINDEX);
        String fields =
            "id,hsas_calbsentry.bizitem.id,hsas_calbsentry.bstextvalue,hsas_calbsentry.bsnumvalue,"
                + "hsas_calbsentry.bscalamountvalue,hsas_calbsentry.bsdatevalue,hsas_calbsentry.bizitem.datatype.id";
        DynamicObjectCollection bsEntryList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        Map<Long, Map<Long, Map<String, Object>>> dataMap = resultDataMap.computeIfAbsent(itemType, value -> new HashMap<>(16));
        Map<Long, Map<String, Object>> itemData = null;
        Map<String, Object> tempMap = null;
        for (DynamicObject entry : bsEntryList) {
            itemData = dataMap.computeIfAbsent(entry.getLong("id"), valueMap -> new HashMap<>(16));
            tempMap = new HashMap<>(16);
            tempMap.put("id", entry.getLong("id"));
            tempMap.put("itemid", entry.getLong("hsas_calbsentry.bizitem.id"));
            tempMap.put("textvalue", entry.getString("hsas_calbsentry.bstextvalue"));
            tempMap.put("numvalue", entry.getBigDecimal("hsas_calbsentry.bsnumvalue"));
            tempMap.put("amountvalue", entry.getString("hsas_calbsentry.bscalamountvalue"));
            tempMap.put("datevalue", entry.getDate("hsas_calbsentry.bsdatevalue"));
            tempMap.put("datatype", entry.getLong("hsas_calbsentry.bizitem.datatype.id"));
            itemData.put(entry.getLong("hsas_calbsentry.bizitem.id"), tempMap);
        }
    }

    /**
     * Same shape for support-item entries. No amount, currency or difference keys are filled, so a
     * 1020 item of this type reads as 0.
     */
    private void handleSPItemData(String itemType, List<Long> itemIdList, List<Long> calTableIdList,
                                  Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("hsas_calspentry.supportitem.id", "in", itemIdList);
        filter.and("hsas_calspentry.spprorationindex", "=", SUM_PRORATIONINDEX);
        String fields =
            "id,hsas_calspentry.supportitem.id,hsas_calspentry.sptextvalue,hsas_calspentry.spnumvalue,"
                + "hsas_calspentry.spdatevalue,hsas_calspentry.supportitem.datatype.id";
        DynamicObjectCollection spEntryList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        Map<Long, Map<Long, Map<String, Object>>> dataMap = resultDataMap.computeIfAbsent(itemType, value -> new HashMap<>(16));
        Map<Long, Map<String, Object>> itemData = null;
        Map<String, Object> tempMap = null;
        for (DynamicObject entry : spEntryList) {
            itemData = dataMap.computeIfAbsent(entry.getLong("id"), valueMap -> new HashMap<>(16));
            tempMap = new HashMap<>(16);
            tempMap.put("id", entry.getLong("id"));
            tempMap.put("itemid", entry.getLong("hsas_calspentry.supportitem.id"));
            tempMap.put("textvalue", entry.getString("hsas_calspentry.sptextvalue"));
            tempMap.put("numvalue", entry.getBigDecimal("hsas_calspentry.spnumvalue"));
            tempMap.put("datevalue", entry.getDate("hsas_calspentry.spdatevalue"));
            tempMap.put("datatype", entry.getLong("hsas_calspentry.supportitem.datatype.id"));
            itemData.put(entry.getLong("hsas_calspentry.supportitem.id"), tempMap);
        }
    }

    /**
     * Same shape for fetch-item entries of hsas_calbcentry, again without amount or difference
     * keys.
     */
    private void handleFTItemData(String itemType, List<Long> itemIdList, List<Long> calTableIdList,
                                  Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("hsas_calbcentry.fetchitem.id", "in", itemIdList);
        filter.and("hsas_calbcentry.ftprorationindex", "=", SUM_PRORATIONINDEX);
        String fields =
            "id,hsas_calbcentry.fetchitem.id,hsas_calbcentry.bctextvalue,hsas_calbcentry.bcnumvalue,"
                + "hsas_calbcentry.bcdatevalue,hsas_calbcentry.fetchitem.datatype.id";
        DynamicObjectCollection ftEntryList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        Map<Long, Map<Long, Map<String, Object>>> dataMap = resultDataMap.computeIfAbsent(itemType, value -> new HashMap<>(16));
        Map<Long, Map<String, Object>> itemData = null;
        Map<String, Object> tempMap = null;
        for (DynamicObject entry : ftEntryList) {
            itemData = dataMap.computeIfAbsent(entry.getLong("id"), valueMap -> new HashMap<>(16));
            tempMap = new HashMap<>(16);
            tempMap.put("id", entry.getLong("id"));
            tempMap.put("itemid", entry.getLong("hsas_calbcentry.fetchitem.id"));
            tempMap.put("textvalue", entry.getString("hsas_calbcentry.bctextvalue"));
            tempMap.put("numvalue", entry.getBigDecimal("hsas_calbcentry.bcnumvalue"));
            tempMap.put("datevalue", entry.getDate("hsas_calbcentry.bcdatevalue"));
            tempMap.put("datatype", entry.getLong("hsas_calbcentry.fetchitem.datatype.id"));
            itemData.put(entry.getLong("hsas_calbcentry.fetchitem.id"), tempMap);
        }
    }

    /**
     * Loads salary-item entries with every key the currency rules need: oriamountvalue as
     * amountvalue, calamountvalue as outcurrencyvalue, diffvalue, and the entry's output currency
     * as retoutcurrency.
     */
    private void handleSLItemData(String itemType, List<Long> itemIdList, List<Long> calTableIdList,
                                  Map<String, Map<Long, Map<Long, Map<String, Object>>>> resultDataMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("hsas_caltableentry.salaryitem.id", "in", itemIdList);
        filter.and("hsas_caltableentry.slprorationindex", "=", SUM_PRORATIONINDEX);
        String fields =
            "id,hsas_caltableentry.salaryitem.id,hsas_caltableentry.textvalue,hsas_caltableentry.numvalue,"
                + "hsas_caltableentry.calamountvalue,hsas_caltableentry.oriamountvalue,hsas_caltableentry.datevalue,"
                + "hsas_caltableentry.salaryitem.datatype.id,hsas_caltableentry.diffvalue,"
                + "hsas_caltableentry.outputcurrency.id";
        DynamicObjectCollection slEntryList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        Map<Long, Map<Long, Map<String, Object>>> dataMap = resultDataMap.computeIfAbsent(itemType, value -> new HashMap<>(16));
        Map<Long, Map<String, Object>> itemData = null;
        Map<String, Object> tempMap = null;
        // 封装所有人员所有薪酬项的结果值
        for (DynamicObject entry : slEntryList) {
            itemData = dataMap.computeIfAbsent(entry.getLong("id"), valueMap -> new HashMap<>(16));
            tempMap = new HashMap<>(16);
            tempMap.put("id", entry.getLong("id"));
            tempMap.put("itemid", entry.getLong("hsas_caltableentry.salaryitem.id"));
            tempMap.put("textvalue", entry.getString("hsas_caltableentry.textvalue"));
            tempMap.put("numvalue", entry.getBigDecimal("hsas_caltableentry.numvalue"));
            tempMap.put("amountvalue", entry.getString("hsas_caltableentry.oriamountvalue"));
            tempMap.put("outcurrencyvalue", entry.getString("hsas_caltableentry.calamountvalue"));
            tempMap.put("datevalue", entry.getDate("hsas_caltableentry.datevalue"));
            tempMap.put("diffvalue", entry.getBigDecimal("hsas_caltableentry.diffvalue"));
            tempMap.put("datatype", entry.getLong("hsas_caltableentry.salaryitem.datatype.id"));
            tempMap.put("retoutcurrency", entry.getLong("hsas_caltableentry.outputcurrency.id"));
            itemData.put(entry.getLong("hsas_caltableentry.salaryitem.id"), tempMap);
        }
    }

    /**
     * Builds the three lookups in one pass; itemId must be numeric text for Long.valueOf. If two
     * configs share an item id, the later one's code and type win in the id-keyed maps, while the
     * id appears twice in its type list.
     */
    private void assembleSourceItemCodeMap(List<CalResultMatchItemInfo> resultMatchItemInfo,
                                           Map<String, List<Long>> sourceItemCodeMap,
                                           Map<Long, String> fetchSourceItemMap,
                                           Map<Long, String> itemTypeMap) {
        for (CalResultMatchItemInfo info : resultMatchItemInfo) {
            Long itemId = Long.valueOf(info.getItemId());
            String itemType = info.getItemType();
            List<Long> itemIdList = sourceItemCodeMap.getOrDefault(itemType, new ArrayList<>(10));
            itemIdList.add(itemId);
            sourceItemCodeMap.put(itemType, itemIdList);
            fetchSourceItemMap.put(itemId, info.getMatchFetchItemCode());
            itemTypeMap.put(itemId, itemType);
        }
    }

    /**
     * For match method 2 the range comes from two fetch items already evaluated for the task.
     * Their values are cast to Date, so a non-Date value throws ClassCastException and a missing
     * code gives a null bound. For other methods the period range computed earlier stays.
     */
    private Map<String, Date> assembleDateFilterMap(Map<String, Date> dateFilterMap,
                                                    FetchConfigFilterInfo filterInfo,
                                                    Map<String, Object> calTaskMap,
                                                    Map<String, Object> fetchedItemDataMap) {
        String dateMatchMethod = filterInfo.getDateMatchMethod();
        // 按日期范围匹配
        if (SWCStringUtils.equals("2", dateMatchMethod)) {
            String startItemUniqueCode = filterInfo.getStartFetchItemCode();
            String endItemUniqueCode = filterInfo.getEndFetchItemCode();
            Date startDate = (Date)fetchedItemDataMap.get(startItemUniqueCode);
            Date endDate = (Date)fetchedItemDataMap.get(endItemUniqueCode);
            dateFilterMap.put("startDate", startDate);
            dateFilterMap.put("endDate", endDate);
        }
        return dateFilterMap;
    }

    /**
     * Computes the period range before the current task. Periods are numbered 1 to n, newest start
     * first, and index is the current period's number. The start comes from period index +
     * prePeriodCount and the end from index + 1. Example: current period 2 and prePeriodCount 3
     * give the start of period 5 and the end of period 3, the three periods before the current
     * one.
     */
    private void assembleDateMap(Map<String, Date> dateFilterMap, int prePeriodCount, Map<String, Object> calTaskMap)
        throws ParseException {
        Long periodtype = (Long)calTaskMap.get("periodtype");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiodtype");
        QFilter filter = new QFilter("id", "=", periodtype);
        DynamicObject object = helper.queryOne("id,entryentity,entrytity.startdate,entrytity.enddate", new QFilter[] {filter});
        // The task start date must be text in yyyy-MM-dd form here. It must also equal one period
        // start date exactly, because index is read from dateMap2.
        Date tmpStartDate = SWCDateTimeUtils.parseDate(calTaskMap.get("startdate").toString(), "yyyy-MM-dd");
        if (object == null) {
            return;
        }
        DynamicObjectCollection collection = object.getDynamicObjectCollection("entryentity");
        if (collection == null || collection.size() == 0) {
            return;
        }

        Map<Integer, Map<String, Date>> dateMap1 = new HashMap<>(16);
        Map<Date, Integer> dateMap2 = new HashMap<>(16);
        assembleDateCollectionMap(collection, dateMap1, dateMap2);

        int index = dateMap2.get(tmpStartDate).intValue();
        Map<String, Date> startMap = dateMap1.get(index + prePeriodCount);
        // dateMap1 is numbered from 1 without gaps, so its size is the number of the oldest
        // period; numbers beyond it fall back to that period.
        Map<String, Date> firstDateMap = dateMap1.get(dateMap1.size());
        Date firstStartDate = firstDateMap.get("startdate");
        if (startMap == null || startMap.size() == 0) {
            // When the current period is itself the oldest there is no earlier period, so the
            // bound map stays empty and the date becomes null.
            if (tmpStartDate.compareTo(firstStartDate) == 0) {
                startMap = new HashMap<>(0);
            } else {
                startMap = firstDateMap;
            }
        }
        Map<String, Date> endMap = dateMap1.get(index + 1);
        if (endMap == null || endMap.size() == 0) {
            if (tmpStartDate.compareTo(firstStartDate) == 0) {
                endMap = new HashMap<>(0);
            } else {
                endMap = firstDateMap;
            }
        }

        dateFilterMap.put("startDate", startMap.get("startdate"));
        dateFilterMap.put("endDate", endMap.get("enddate"));
    }

    /**
     * Numbers the period entries by start date, newest first, starting from 1. dateMap1 maps the
     * number to start and end date, and dateMap2 maps the start date to the number. The entry row
     * ids are used as calperiod ids.
     */
    private void assembleDateCollectionMap(DynamicObjectCollection collection, Map<Integer, Map<String, Date>> dateMap1,
                                           Map<Date, Integer> dateMap2)
        throws ParseException {
        List<Long> ids = collection.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection dynamicObjects =
            helper.queryOriginalCollection("id,startdate,enddate", new QFilter[] {filter}, "startdate desc");
        for (int i = 0; i < dynamicObjects.size(); i++) {
            Date startDate = dynamicObjects.get(i).getDate("startdate");
            Date endDate = dynamicObjects.get(i).getDate("enddate");
            // Start dates are normalized to yyyy-MM-dd so that the lookup with the parsed task
            // start date matches despite time parts.
            dateMap2.put(SWCDateTimeUtils.formatDateToDate(startDate, "yyyy-MM-dd"), i + 1);
            Map<String, Date> singleMap = new HashMap<>(2);
            singleMap.put("startdate", startDate);
            singleMap.put("enddate", endDate);
            dateMap1.put(i + 1, singleMap);

        }
    }

    /**
     * Maps date match codes 0 to 3 to the task's start, end, pay and exchange-rate dates; other
     * codes give an empty field name. A null code throws NullPointerException in the switch.
     */
    private String assembleDateMatchKeyByType(String dateMatch) {
        String field = "";
        switch (dateMatch) {
            case "0":
                field = "caltask.startdate";
                break;
            case "1":
                field = "caltask.enddate";
                break;
            case "2":
                field = "caltask.paydate";
                break;
            case "3":
                field = "caltask.exratedate";
                break;
            default:
                break;
        }
        return field;
    }

    /**
     * 根据条件，动态查询取数配置
     *
     * @param fetchedDataMap                取数明细
     * @param fetchItemCodeSet              各时间段所有取数项的unique code
     * @param uniqueCode                    当前取数项的unique code
     * @param fetchConfig                   当前取数配置
     * @param params                        最终传给公式的结果值
     * @param spItemMap                     当前任务的补发因子
     * @param calPersonId                   核算人员id
     * @param calTaskId                     核算任务id
     * @param dataReaderDataMap             取数的所有结果数据
     * @param dateRange                     时间范围
     * @param sectionParamMap               期间区段集合
     * @param isSection                     配置是否区别期间、期间区段
     * @param periodDateRange               期间范围
     * @throws ParseException 解析异常
     */
    public static void invokeDataFetch(Map<String, Object> fetchedDataMap, Set<String> fetchItemCodeSet, String uniqueCode,
                                       CalFetchConfigInfo fetchConfig, Map<String, Object> params, Map<String, Object> spItemMap,
                                       Long calPersonId, Long calTaskId, Map<String, Object> dataReaderDataMap, String dateRange,
                                       Map<String, Map<String, Object>> sectionParamMap, boolean isSection, String periodDateRange)
        throws ParseException {
        // Only configs marked for calculation fetch are handled; others return without touching
        // any map.
        if (fetchConfig == null || !fetchConfig.getCalculationfetch()) {
            logger.info("fetchConfig is null or is not calculationFetch");
            return;
        }
        // Only select type 0 is handled here; any other select type leaves params and
        // sectionParamMap as they are.
        if (SWCStringUtils.equals(fetchConfig.getSelectType(), "0")) {
            Map<Long, Map<String, Object>> periodProrationRowMap = new HashMap<>(1);
            Map<Long, Map<String, Map<String, Object>>> itemProrationRowMap = new HashMap<>(1);
            Map<Long, Map<String, Object>> allFetchItemDataMap = new HashMap<>(1);
            List<Long> calPersonIdList = new ArrayList<>(1);
            calPersonIdList.add(calPersonId);
            // The caller's fetchedDataMap is registered as this person's display map, so
            // selectFetchConfigData adds its values directly into it.
            allFetchItemDataMap.put(calPersonId, fetchedDataMap);
            Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap = new HashMap<>(1);
            String currentDateRange = dateRange;
            // 区别期间区段的取数配置，需要携带起止时间取数
            if (isSection) {
                // In section mode the item's own code is mapped to the single date range, which
                // matchItemSectionItemValue reads per item.
                Map<String, List<String>> ftProrateMap = new HashMap<>(1);
                ftProrateMap.put(uniqueCode, Collections.singletonList(dateRange));
                ftItemProrateRangeQueryMap.put(calPersonId, ftProrateMap);
                // A config without proration is queried over the whole period range instead of the
                // section range.
                if (!fetchConfig.isProration()) {
                    currentDateRange = periodDateRange;
                }
            }
            logger.info("invokeDataFetch_fetchedDataMap:{}", fetchedDataMap.toString());
            DataReaderCalHelper dataReaderCalHelper = new DataReaderCalHelper();
            // The task map is passed as the task-dimension map. isCaling is true, which makes
            // person-dimension configs use every queried row instead of grouping rows by main
            // value.
            dataReaderCalHelper.selectFetchConfigData(fetchItemCodeSet, fetchConfig, calPersonIdList, calTaskId,
                allFetchItemDataMap, spItemMap, dataReaderDataMap, periodProrationRowMap, itemProrationRowMap, true, currentDateRange,
                ftItemProrateRangeQueryMap);
            // 如果取数配置区别期间
            if (isSection) {
                Map<String, Object> dateRangeMap = null;
                // Prorated configs read the section value keyed by the same range text; others
                // read the person's plain result.
                if (fetchConfig.isProration()) {
                    Map<String, Map<String, Object>> itemProrationMap = itemProrationRowMap.get(calPersonId);
                    if (itemProrationMap == null) {
                        return;
                    }
                    dateRangeMap = itemProrationMap.get(dateRange);
                } else {
                    dateRangeMap = allFetchItemDataMap.get(calPersonId);
                }
                if (dateRangeMap == null || dateRangeMap.get(uniqueCode) == null) {
                    return;
                }
                // 将区段日期取数值放到map里
                Map<String, Object> tempMap = sectionParamMap.getOrDefault(dateRange, new HashMap<>(16));
                tempMap.put(uniqueCode, dateRangeMap.get(uniqueCode));
                sectionParamMap.put(dateRange, tempMap);
            } else {
                // Outside sections the value comes from the display map, which is the caller's
                // fetchedDataMap. An empty map leaves params unchanged.
                Map<String, Object> readerDataMap = allFetchItemDataMap.get(calPersonId);
                if (readerDataMap == null || readerDataMap.size() == 0) {
                    return;
                }
                params.put(uniqueCode, readerDataMap.get(uniqueCode));
            }
        }
    }

    /**
     * 根据条件，动态查询取数配置
     *
     * @param fetchItemCodeSet        取数项的unique code
     * @param fetchConfigInfo         取数配置信息
     * @param calPersonIdList         人员id
     * @param calTaskId               任务id
     * @param allFetchItemDataMap     所有取数结果项放这里，用于在calingResult页面展示所有取数数据
     * @param spItemMap               补发因子
     * @param taskFetchItemDataMap    用户按任务维度取数项的取值过滤
     * @param itemResultParamMap      取数结果参数集合
     * @param itemSectionResultParamMap 区段结果参数集合
     * @param isCaling                是否为核算中
     * @param dateRange               期间或区段范围
     * @param ftItemProrateRangeQueryMap 区段集合
     * @throws ParseException 解析异常
     */
    public void selectFetchConfigData(Set<String> fetchItemCodeSet, CalFetchConfigInfo fetchConfigInfo,
                                      List<Long> calPersonIdList, Long calTaskId,
                                      Map<Long, Map<String, Object>> allFetchItemDataMap,
                                      Map<String, Object> spItemMap, Map<String, Object> taskFetchItemDataMap,
                                      Map<Long, Map<String, Object>> itemResultParamMap,
                                      Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap,
                                      boolean isCaling, String dateRange,
                                      Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap)
        throws ParseException {
        String entity = fetchConfigInfo.getFetchSourceId();
        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(entity);
        // A query entity is resolved to its underlying entity name, which is the one queried.
        if ((Object)mainEntity instanceof QueryEntityType) {
            entity = ((QueryEntityType)(Object)mainEntity).getEntityName();
        }
        String dimensionality = fetchConfigInfo.getDimensionality();
        List<FilterEntryInfo> filterEntryInfoList = fetchConfigInfo.getFilterInfo().getFilterEntryInfoList();
        logger.debug("fetchConfigInfo:{}", JSONObject.toJSONString(fetchConfigInfo));
        // Splits persons into batches so that each query holds about 300 person-condition terms.
        // For example, 1000 persons with 3 filter entries give 3000 terms, so 10 batches of 100
        // persons; 250 persons with 2 entries give 500 terms, so 2 batches of 125.
        int totalFilter = calPersonIdList.size() * filterEntryInfoList.size();
        int batchCount = Math.max(1, (totalFilter % 300 == 0) ? (totalFilter / 300) : (totalFilter / 300 + 1));
        int batch = calPersonIdList.size() / batchCount;
        List<List<Long>> batchPersonIdList = SWCListUtils.split(calPersonIdList, batch);
        for (List<Long> personIdList : batchPersonIdList) {
            this.batchFetchData(fetchItemCodeSet, fetchConfigInfo, personIdList, calTaskId, allFetchItemDataMap, spItemMap,
                taskFetchItemDataMap, itemResultParamMap, itemSectionResultParamMap, isCaling, dateRange, ftItemProrateRangeQueryMap,
                entity, dimensionality);
        }
    }

    /**
     * Runs one query for a batch and distributes its rows. generateFtQueryParam builds filters,
     * fields and sort, and prorated configs add a date-overlap filter. Rows are grouped by their
     * main filter values, and each person takes its group, or all rows when no grouping applies.
     * Values are then matched per item, and for prorated configs per date section too.
     */
    private void batchFetchData(Set<String> fetchItemCodeSet, CalFetchConfigInfo fetchConfigInfo,
                                List<Long> calPersonIdList, Long calTaskId, Map<Long, Map<String, Object>> allFetchItemDataMap,
                                Map<String, Object> spItemMap, Map<String, Object> taskFetchItemDataMap,
                                Map<Long, Map<String, Object>> itemResultParamMap,
                                Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap, boolean isCaling,
                                String dateRange, Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap,
                                String entity, String dimensionality)
        throws ParseException {

        List<String> selectFieldList = new ArrayList<>(10);
        StringBuilder sortType = new StringBuilder();
        List<QFilter> filterList = new ArrayList<>(10);
        // 主字段取值（有可能为档案或ID字段）
        Map<Long, Map<String, Object>> personParamValueMap = new HashMap<>(16);
        Map<String, String> filterFieldTypeMap = new HashMap<>(16);
        // Besides the filter list, this fills personParamValueMap with each person's values for
        // the main filter fields. It also fills filterFieldTypeMap with the type of fields whose
        // values must be formatted as dates.
        this.generateFtQueryParam(filterFieldTypeMap, personParamValueMap, fetchConfigInfo, selectFieldList, sortType, filterList,
            spItemMap, taskFetchItemDataMap, calTaskId, allFetchItemDataMap, calPersonIdList);

        // 当取数配置需要区分日期范围时，需增加过滤配置
        if (fetchConfigInfo.isProration()) {
            // The range text has the form yyyy-MM-dd@yyyy-MM-dd. Rows overlapping it are kept: the
            // row starts on or before the range end and ends on or after the range start.
            String[] dateRangeArray = dateRange.split("@");
            Date startDate = SWCDateTimeUtils.parseDate(dateRangeArray[0], "yyyy-MM-dd");
            Date endDate = SWCDateTimeUtils.parseDate(dateRangeArray[1], "yyyy-MM-dd");
            QFilter filter = new QFilter(fetchConfigInfo.getProrationStartField(), "<=", endDate);
            filter.and(fetchConfigInfo.getProrationEndField(), ">=", startDate);
            filterList.add(filter);
            // Both proration fields are selected because matchItemSectionItemValue reads them from
            // every row.
            if (!selectFieldList.contains(fetchConfigInfo.getProrationStartField())) {
                selectFieldList.add(fetchConfigInfo.getProrationStartField());
            }
            if (!selectFieldList.contains(fetchConfigInfo.getProrationEndField())) {
                selectFieldList.add(fetchConfigInfo.getProrationEndField());
            }
            if (sortType.length() > 0) {
                sortType.append(',');
            }
            // Proration start descending is appended after the configured sorts, so among rows
            // with equal sort keys the latest-starting row comes first.
            sortType.append(fetchConfigInfo.getProrationStartField()).append(" desc");
        }

        // 查数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        QFilter[] qFilters = new QFilter[filterList.size()];
        filterList.toArray(qFilters);

        logger.info("开始查询:取数配置:{},实体:{}", fetchConfigInfo.getFetchNumber(), entity);
        StringBuilder filterStr = getFilterBuilder(qFilters);
        StringBuilder selectFieldsBuilder = getSelectFieldBuilder(selectFieldList);
        logger.info(MessageFormat.format("查询字段：{0}，过滤条件：{1}，排序方式：{2}", selectFieldsBuilder.toString(), filterStr, sortType.toString()));

        // The filter array holds the main filter, any separate fixed or task filters from
        // generateFtQueryParam, and the proration filter.
        DynamicObjectCollection rows =
            helper.queryOriginalCollection(selectFieldsBuilder.toString(), qFilters, sortType.toString());
        if (CollectionUtils.isEmpty(rows)) {
            logger.info("查询结果为空");
            return;
        }
        // 抽取主过滤字段，将数据按主过滤字段取值分组
        Map<String, List<DynamicObject>> rowsMap = new HashMap<>(16);
        // The group key joins the values of the main fields with # in list order. For example,
        // fields file and org give the key 101#7; the person side stores the same composite under
        // the joined field names.
        List<String> mainFilterFieldList = this.assembleMainPersonParamField(fetchConfigInfo, personParamValueMap);
        String mainFilterFields = StringUtils.join(mainFilterFieldList.toArray(), '#');
        for (DynamicObject row : rows) {
            StringBuilder valueSb = new StringBuilder();
            for (String field : mainFilterFieldList) {
                if (valueSb.length() > 0) {
                    valueSb.append('#');
                }
                String singleFieldType = filterFieldTypeMap.get(field);
                // Date fields are formatted with the same SWCDateTimeUtils.format used when person
                // values were recorded, so row keys and person keys compare as equal text.
                if (SWCStringUtils.isNotEmpty(singleFieldType) && SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_DATE.getCode(),
                    singleFieldType)) {
                    Date date = row.getDate(field);
                    if (date != null) {
                        valueSb.append(SWCDateTimeUtils.format(date));
                    }
                } else {
                    valueSb.append(row.getString(field));
                }
            }
            List<DynamicObject> dataList = rowsMap.computeIfAbsent(valueSb.toString(), tempList -> new ArrayList<>(10));
            dataList.add(row);
        }

        // 组装数据
        Set<String> fieldItemCodeSet =
            fetchConfigInfo.getFieldInfoList().stream().map(single -> single.getFetchItemCode()).collect(Collectors.toSet());
        // Data types are needed to turn dates into text for string-typed items.
        Map<String, Long> itemDataTypeMap = queryFetchItemDataType(fieldItemCodeSet);
        for (Long calPersonId : calPersonIdList) {
            List<DynamicObject> matchRowList = new ArrayList<>(rows.size());
            Map<String, Object> personParamValue = personParamValueMap.get(calPersonId);
            List<DynamicObject> rowList;
            // A person without recorded main values takes every row of the batch.
            if (MapUtils.isEmpty(personParamValue)) {
                rowList = rows;
            } else {
                Object mainField = personParamValue.get(mainFilterFields);
                String mainFilterFieldValueStr = mainField == null ? "" : mainField + "";
                // 不同维度时的取数过滤
                if (SWCStringUtils.equals("1", dimensionality)) {
                    // 按任务维度，有ID字段时主过滤字段是任务ID
                    if (mainFilterFieldList.contains("id")) {
                        // For the task dimension with id as main field, rows are grouped by their
                        // own id, and the task id picks the group.
                        rowList = rowsMap.get(calTaskId + "");
                    } else {
                        rowList = rowsMap.get(mainFilterFieldValueStr);
                    }
                } else {
                    // Person dimension: an empty main value or the in-calculation flag means every
                    // row is used; otherwise only the person's group.
                    if (SWCStringUtils.isEmpty(mainFilterFieldValueStr) || isCaling) {
                        // 主字段取值为空或核算中，直接用全部数据
                        rowList = rows;
                    } else {
                        rowList = rowsMap.get(mainFilterFieldValueStr);
                    }
                }
            }
            if (CollectionUtils.isEmpty(rowList)) {
                continue;
            }
            matchRowList.addAll(rowList);

            // getOrDefault followed by put reuses maps the caller already holds and creates them
            // only for new persons.
            Map<String, Object> result = itemResultParamMap.getOrDefault(calPersonId, new HashMap<>(16));
            Map<String, Object> calingResult = allFetchItemDataMap.getOrDefault(calPersonId, new HashMap<>(16));
            this.matchPersonFetchItemValue(itemDataTypeMap, fetchConfigInfo, taskFetchItemDataMap, fetchItemCodeSet, matchRowList,
                result, calingResult);
            allFetchItemDataMap.put(calPersonId, calingResult);
            itemResultParamMap.put(calPersonId, result);
            // Section values are computed only for prorated configs.
            if (!fetchConfigInfo.isProration()) {
                continue;
            }
            Map<String, List<String>> ftItemProrationMap = ftItemProrateRangeQueryMap.get(calPersonId);
            // 每个人员区段的取数结果
            Map<String, Map<String, Object>> itemSectionResultMap =
                itemSectionResultParamMap.getOrDefault(calPersonId, new HashMap<>(16));
            this.matchItemSectionItemValue(fetchConfigInfo, fetchItemCodeSet, matchRowList, ftItemProrationMap, itemSectionResultMap);
            itemSectionResultParamMap.put(calPersonId, itemSectionResultMap);
        }
    }

    /**
     * Fills per-section values for each needed item. For every range listed for the item, rows
     * overlapping it are scanned. Without sum fetch the first overlapping row gives the value.
     * With sum fetch, numeric items of sum type 1 add up and others count non-null values; for
     * example, 100.5 and 200.25 with precision 1 and HALF_UP give 300.8. A range with no value
     * gets no entry.
     */
    private void matchItemSectionItemValue(CalFetchConfigInfo fetchConfigInfo, Set<String> fetchItemCodeSet,
                                           List<DynamicObject> matchRowList, Map<String, List<String>> ftItemProrationMap,
                                           Map<String, Map<String, Object>> itemSectionResultMap)
        throws ParseException {
        if (ftItemProrationMap == null || ftItemProrationMap.size() == 0) {
            return;
        }
        List<String> dateRangeList = null;
        boolean sumFetch = fetchConfigInfo.isSumFetch();
        for (FetchFieldInfo field : fetchConfigInfo.getFieldInfoList()) {
            String fieldId = field.getField();
            String fetchItemCode = field.getFetchItemCode();
            String dataType = field.getDataType();
            String sumType = field.getSumType();
            int precision = field.getPrecision();
            RoundingMode dataRound = field.getDataRound();
            // 不是核算需要的取数项，就不查数据
            if (!fetchItemCodeSet.contains(fetchItemCode)) {
                continue;
            }
            dateRangeList = ftItemProrationMap.get(fetchItemCode);
            if (SWCListUtils.isEmpty(dateRangeList)) {
                continue;
            }
            String[] dateRangeArr = null;
            Date startDate = null;
            Date endDate = null;
            Map<String, Object> tempItemMap = null;

            for (String dateRange : dateRangeList) {
                tempItemMap = itemSectionResultMap.getOrDefault(dateRange, new HashMap<>(16));
                dateRangeArr = dateRange.split("@");
                startDate = SWCDateTimeUtils.parseDate(dateRangeArr[0], "yyyy-MM-dd");
                endDate = SWCDateTimeUtils.parseDate(dateRangeArr[1], "yyyy-MM-dd");
                Object value = null;
                int count = 0;
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject matchRow : matchRowList) {

                    Date startField = matchRow.getDate(fetchConfigInfo.getProrationStartField());
                    Date endField = matchRow.getDate(fetchConfigInfo.getProrationEndField());
                    // Both proration dates of every row must be non-null here. A row that ends
                    // before the range start or starts after the range end is skipped.
                    if (startField.after(endDate) || endField.before(startDate)) {
                        continue;
                    }
                    value = matchRow.get(fieldId);
                    if (value != null) {
                        // Integer and Long become BigDecimal so that the later sum or rounding
                        // works on one type.
                        if (value instanceof Long || value instanceof Integer) {
                            value = new BigDecimal(String.valueOf(value));
                        } else if (value instanceof Date && SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_TEXT.getCode(),
                            dataType)) {
                            // 对单行文本字段特殊处理，取的是date类型的，需要转化成string类型的值
                            value = SWCDateTimeUtils.format((Date)value, "yyyy-MM-dd");
                        }
                    }
                    // 不是累加取数时，取到一行就退出
                    if (!sumFetch) {
                        // Without sum fetch the first overlapping row in query order decides the
                        // value.
                        break;
                    }
                    if (value == null) {
                        continue;
                    }
                    // 逐个累加金额
                    if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), dataType) && SWCStringUtils
                        .equals("1", sumType)) {
                        sum = sum.add(new BigDecimal(String.valueOf(value)));
                    } else {
                        // 其他类型即为计数 逐个累加
                        count++;
                    }
                }
                if (sumFetch) {
                    // 处理汇总取数
                    if (SWCStringUtils.equals("1", sumType)) {
                        // 金额
                        value = sum;
                    } else {
                        // 计数
                        value = count;
                    }
                }
                if (value != null) {
                    // Rounding applies to numeric items whatever produced the value, so a count is
                    // rounded too.
                    if (ConditionFieldTypeEnum.TYPE_NUM.getCode().equals(dataType)) {
                        value = new BigDecimal(String.valueOf(value)).setScale(precision, dataRound);
                    }
                    tempItemMap.put(fetchItemCode, value);
                    itemSectionResultMap.put(dateRange, tempItemMap);
                }
            }
        }
    }

    /**
     * Chooses the fields rows are grouped by. First choice is the first filter entry on an id
     * field whose value is a person or task parameter. Next come the fields recorded in
     * personParamValueMap, where each person's map also gets a composite entry joining its keys
     * and values with #. Otherwise the fields of supplementary-factor entries are used.
     */
    private List<String> assembleMainPersonParamField(CalFetchConfigInfo fetchConfigInfo,
                                                      Map<Long, Map<String, Object>> personParamValueMap) {
        List<String> mainFilterFieldList = new ArrayList<>(10);
        List<FilterEntryInfo> filterEntryInfoList = fetchConfigInfo.getFilterInfo().getFilterEntryInfoList();
        if (SWCListUtils.isEmpty(filterEntryInfoList)) {
            return mainFilterFieldList;
        }
        for (FilterEntryInfo entryInfo : filterEntryInfoList) {
            String valueType = entryInfo.getValueType();
            String fieldType = entryInfo.getFieldType();
            String fieldId = entryInfo.getFieldId();

            // 只找出来1条
            boolean isPersonTaskParam =
                SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), fieldType) && (
                    SWCStringUtils.equals(
                        ConditionValueTypeEnum.TYPE_PERSON.getCode(), valueType) || SWCStringUtils.equals(
                        ConditionValueTypeEnum.TYPE_TASK.getCode(), valueType));
            if (isPersonTaskParam) {
                mainFilterFieldList.add(fieldId);
                return mainFilterFieldList;
            }
        }

        if (!personParamValueMap.isEmpty()) {
            for (Map.Entry<Long, Map<String, Object>> personEntry : personParamValueMap.entrySet()) {
                Map<String, Object> personValueMap = personEntry.getValue();
                if (!personValueMap.isEmpty()) {
                    // The field list is taken from each non-empty person map in turn, so the last
                    // person processed decides it. The composite built from the same map keeps
                    // keys and values in the same order.
                    mainFilterFieldList = personValueMap.keySet().stream().collect(Collectors.toList());
                    StringBuilder keySb = new StringBuilder();
                    StringBuilder valueSb = new StringBuilder();
                    for (Map.Entry<String, Object> singleValue : personValueMap.entrySet()) {
                        if (keySb.length() > 0) {
                            keySb.append('#');
                            valueSb.append('#');
                        }
                        keySb.append(singleValue.getKey());
                        valueSb.append(singleValue.getValue());
                    }
                    // Stored under the joined key, which batchFetchData reads with the joined
                    // field list. For example, keys org and file with values 7 and 101 give
                    // org#file -> 7#101.
                    personValueMap.put(keySb.toString(), valueSb.toString());
                }
            }
        } else {
            for (FilterEntryInfo entryInfo : filterEntryInfoList) {
                String valueType = entryInfo.getValueType();
                String fieldId = entryInfo.getFieldId();
                boolean isSPParam = SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_SPITEM.getCode(), valueType);
                if (isSPParam) {
                    mainFilterFieldList.add(fieldId);
                }
            }
        }
        return mainFilterFieldList;
    }

    /**
     * Reduces the person's rows to one value per configured field. With sum fetch, numeric fields
     * of sum type 1 add up and are rounded, while others count non-null values; three rows with
     * one null give 2. Without sum fetch the first row is used. Values are mapped through combo
     * texts, then stored in the display map, in the calculation map when needed, and in the task
     * map for the task dimension.
     */
    private void matchPersonFetchItemValue(Map<String, Long> itemDataTypeMap, CalFetchConfigInfo fetchConfigInfo,
                                           Map<String, Object> taskFetchItemDataMap, Set<String> fetchItemCodeSet,
                                           List<DynamicObject> matchRowList, Map<String, Object> result,
                                           Map<String, Object> calingResult) {
        String dimensionality = fetchConfigInfo.getDimensionality();
        boolean sumFetch = fetchConfigInfo.isSumFetch();
        for (FetchFieldInfo field : fetchConfigInfo.getFieldInfoList()) {
            String fieldId = field.getField();
            String fetchItemCode = field.getFetchItemCode();
            String dataType = field.getDataType();
            Long itemDataType = itemDataTypeMap.get(fetchItemCode);
            String sumType = field.getSumType();
            int precision = field.getPrecision();
            RoundingMode dataRound = field.getDataRound();
            int count = 0;
            BigDecimal sum = BigDecimal.ZERO;
            Object value;
            // 取数方式
            if (sumFetch) {
                // 逐个累加
                for (DynamicObject matchRow : matchRowList) {
                    Object value1 = matchRow.get(fieldId);
                    if (value1 == null) {
                        continue;
                    }
                    // 逐个累加金额
                    if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), dataType) && SWCStringUtils
                        .equals("1", sumType)) {
                        sum = sum.add(new BigDecimal(String.valueOf(value1)));
                    } else {
                        // 其他类型即为计数 逐个累加
                        count++;
                    }
                }
                if (SWCStringUtils.equals("1", sumType)) {
                    // 处理金额类型的精度
                    value = sum.setScale(precision, dataRound);
                } else {
                    value = count;
                }
            } else {
                // 只有一行取行，多行取第一行
                value = matchRowList.get(0).get(fieldId);
                if (value == null) {
                    continue;
                }
                // Integer and BigDecimal values are rounded to the field precision; Long values
                // pass unchanged.
                if (value instanceof Integer || value instanceof BigDecimal) {
                    value = new BigDecimal(String.valueOf(value)).setScale(precision, dataRound);
                } else if (value instanceof Date && DataTypeEnum.STRING.getDbId() == itemDataType.longValue()) {
                    /* 日期类型  取数项数据类型 为 单行文本 时 ，将取出的date，转成 yyyy-MM-dd */
                    value = SWCDateTimeUtils.format((Date)value, "yyyy-MM-dd");
                }
            }
            value = convertValue(value, field);
            calingResult.put(fetchItemCode, value);
            // 不是核算需要的取数项，就不放到上下文中
            if (fetchItemCodeSet.contains(fetchItemCode)) {
                result.put(fetchItemCode, value);
            }
            // 任务维度，将结果值放到任务取数集合
            if (SWCStringUtils.equals("1", dimensionality) && !taskFetchItemDataMap.containsKey(fetchItemCode)) {
                // For the task dimension the first value found for a code is kept, and later
                // persons do not overwrite it.
                taskFetchItemDataMap.put(fetchItemCode, value);
            }
        }
    }

    /**
     * Source types 2 and 3 map the raw value to its combo text by String.valueOf(value), so 1 is
     * looked up as "1". Values without an entry and other source types pass unchanged.
     */
    private Object convertValue(Object value, FetchFieldInfo field) {
        if (!"2".equals(field.getSrcType()) && !"3".equals(field.getSrcType())) {
            return value;
        }
        Map<String, String> comboItemMap = field.getComboItemValueMap();
        if (comboItemMap == null || comboItemMap.isEmpty()) {
            return value;
        }
        String result = comboItemMap.get(String.valueOf(value));
        if (result != null) {
            value = result;
        }
        return value;
    }

    /**
     * Maps fetch item unique code to its data type id. toMap throws on duplicate codes, and an
     * empty result gives an empty map.
     */
    private Map<String, Long> queryFetchItemDataType(Set<String> fetchItemCodeSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        QFilter filter = new QFilter("uniquecode", "in", fetchItemCodeSet);
        DynamicObjectCollection itemObjs = helper.queryOriginalCollection("uniquecode,datatype.id", new QFilter[] {filter});
        if (SWCListUtils.isEmpty(itemObjs)) {
            return new HashMap<>(0);
        }
        return itemObjs.stream().collect(Collectors.toMap(v1 -> v1.getString("uniquecode"), v2 -> v2.getLong("datatype.id")));
    }

    /**
     * Joins the filters with commas, used only for logging.
     */
    @NotNull private StringBuilder getFilterBuilder(QFilter[] qFilters) {
        StringBuilder filterStr = new StringBuilder();
        for (QFilter filter : qFilters) {
            if (filterStr.length() > 0) {
                filterStr.append(',');
            }
            filterStr.append(filter);
        }
        return filterStr;
    }

    /**
     * Joins the select fields with commas; this text is the field list of the query.
     */
    @NotNull private StringBuilder getSelectFieldBuilder(List<String> selectFieldList) {
        StringBuilder selectFieldsBuilder = new StringBuilder();
        for (String selectField : selectFieldList) {
            if (selectFieldsBuilder.length() > 0) {
                selectFieldsBuilder.append(',');
            }
            selectFieldsBuilder.append(selectField);
        }
        return selectFieldsBuilder;
    }

    /**
     * Builds the query parts for one batch. The task dimension combines one shared filter per
     * condition number. The person dimension uses a single entry directly. Otherwise it builds
     * per-person filters, first moving fixed and task-dimension item conditions into separate
     * filters unless calculation fetch is on. Per-person filters are joined with OR so that one
     * query covers the whole batch.
     */
    private void generateFtQueryParam(Map<String, String> filterFieldTypeMap, Map<Long, Map<String, Object>> personParamValueMap,
                                      CalFetchConfigInfo fetchConfigInfo, List<String> selectFieldList, StringBuilder sortBuilder,
                                      List<QFilter> filterList, Map<String, Object> spItemMap, Map<String, Object> taskFetchItemDataMap,
                                      Long calTaskId, Map<Long, Map<String, Object>> allFetchItemDataMap, List<Long> calPersonIdList) {
        String dimensionality = fetchConfigInfo.getDimensionality();

        List<FetchFieldInfo> fieldInfo = fetchConfigInfo.getFieldInfoList();
        List<FetchSortedInfo> sortInfo = fetchConfigInfo.getSortedInfoList();
        FetchConfigFilterInfo filterInfo = fetchConfigInfo.getFilterInfo();
        String fetchSourceId = fetchConfigInfo.getFetchSourceId();
        Boolean calculationfetch = fetchConfigInfo.getCalculationfetch();

        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(fetchSourceId);
        if ((Object)mainEntity instanceof QueryEntityType) {
            fetchSourceId = ((QueryEntityType)(Object)mainEntity).getEntityName();
        }

        // 组装过滤条件
        List<FilterEntryInfo> filterEntryInfoList = filterInfo.getFilterEntryInfoList();
        String conditionLogicType = filterInfo.getConditionLogicType();
        String conditionLogic = filterInfo.getConditionLogic();

        // 在过滤条件里，查询数据取数项都取出来，后面要根据这些取数项的维度来处理其过滤条件
        List<String> fetchItemCodeList = filterEntryInfoList.stream()
            .filter(single -> SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), single.getValueType()))
            .map(FilterEntryInfo::getValue).collect(Collectors.toList());
        // 取数项对应的取数维度
        Map<String, String> fetchItemDimensionalityMap = this.assembleFetchItemDimensionalityMap(fetchItemCodeList);
        // 人员默认字段取值
        Map<Long, Map<String, Long>> personParamMap = this.assemblePersonParamMap(calPersonIdList);
        QFilter filter = null;
        if (SWCStringUtils.equals("1", dimensionality)) {
            // 维度为按任务取数
            Map<String, QFilter> taskKeyFilterMap =
                assembleTaskKeyFilterMap(calPersonIdList, personParamValueMap, selectFieldList, calTaskId, filterEntryInfoList,
                    conditionLogic, taskFetchItemDataMap);
            filter = initTaskFilterMap(conditionLogicType, taskKeyFilterMap, conditionLogic);
        } else {
            // 单个过滤条件时
            if (filterEntryInfoList.size() == 1) {
                filter =
                    this.assembleSingleFilter(personParamValueMap, selectFieldList, allFetchItemDataMap, calPersonIdList,
                        fetchSourceId, filterEntryInfoList, personParamMap, filter);
            } else if (calculationfetch) {
                // With calculation fetch every entry, fixed ones included, becomes a per-person
                // filter, and the configured logic combines them for each person.
                Map<String, Map<Long, QFilter>> personKeyFilterMap =
                    assembleConditionEntryFilterMap(filterFieldTypeMap, fetchSourceId, personParamValueMap, selectFieldList,
                        calTaskId, calPersonIdList, filterEntryInfoList, conditionLogic, allFetchItemDataMap, spItemMap);
                Map<Long, QFilter> filterMap =
                    initPersonFilterMap(conditionLogicType, personKeyFilterMap, filterEntryInfoList, calPersonIdList, conditionLogic);
                List<QFilter> personFilterList = filterMap.values().stream().collect(Collectors.toList());
                filter = this.getPersonFinalQFilter(filter, personFilterList);
            } else {
                // 复制一份，因为需要在循环中做删除操作
                List<FilterEntryInfo> tempFilterList = new ArrayList<>(filterEntryInfoList.size());
                // The copy is edited by checkAndHandleFixAndTaskItemFilter while the config's own
                // list stays intact.
                tempFilterList.addAll(filterEntryInfoList);
                // Afterwards the list holds only conditions whose value can differ per person.
                this.checkAndHandleFixAndTaskItemFilter(filterList, taskFetchItemDataMap, tempFilterList, fetchItemDimensionalityMap);

                if (tempFilterList.size() == 1) {
                    filter =
                        this.assembleSingleFilter(personParamValueMap, selectFieldList, allFetchItemDataMap, calPersonIdList,
                            fetchSourceId, tempFilterList, personParamMap, filter);
                } else {
                    // 多个过滤条件
                    Map<String, Map<Long, QFilter>> personKeyFilterMap =
                        assembleConditionEntryFilterMap(filterFieldTypeMap, fetchSourceId, personParamValueMap, selectFieldList,
                            calTaskId, calPersonIdList, tempFilterList, conditionLogic, allFetchItemDataMap, spItemMap);
                    Map<Long, QFilter> filterMap =
                        initPersonFilterMap(conditionLogicType, personKeyFilterMap, tempFilterList, calPersonIdList, conditionLogic);
                    List<QFilter> personFilterList = filterMap.values().stream().collect(Collectors.toList());
                    filter = this.getPersonFinalQFilter(filter, personFilterList);
                }

            }
        }
        // The combined condition is added as one element next to the separated fixed and task
        // filters.
        filterList.add(filter);
        for (FetchFieldInfo field : fieldInfo) {
            if (!selectFieldList.contains(field.getField())) {
                selectFieldList.add(field.getField());
            }
        }
        // 组装排序条件
        this.assembleFetchSortInfo(selectFieldList, sortBuilder, sortInfo);
    }

    /**
     * Removes from the list every fixed-value condition and every condition on a task-dimension
     * fetch item. Each becomes its own filter with the configured operator, since its value is the
     * same for every person. Removing through the iterator keeps the loop valid while the list is
     * edited.
     */
    private void checkAndHandleFixAndTaskItemFilter(List<QFilter> filterList, Map<String, Object> taskFetchItemDataMap,
                                                    List<FilterEntryInfo> filterEntryInfoList,
                                                    Map<String, String> fetchItemDimensionalityMap) {
        // 固定值过滤条件不需要查询 直接拼接到过滤条件中
        Iterator<FilterEntryInfo> iterator = filterEntryInfoList.iterator();
        while (iterator.hasNext()) {
            FilterEntryInfo filterEntry = iterator.next();
            String valueType = filterEntry.getValueType();
            String fieldId = filterEntry.getFieldId();
            String value = filterEntry.getValue();
            String fieldType = filterEntry.getFieldType();
            String condition = filterEntry.getCondition();
            if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FIXED.getCode(), valueType)) {
                Object fixedValue = assembleFixedValue(condition, value, fieldType);
                QFilter fixFilter = this.assembleSingleFilter(condition, fieldId, fixedValue, fieldType);
                filterList.add(fixFilter);
                iterator.remove();
            } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType)) {
                String dimensional = fetchItemDimensionalityMap.get(value);
                // Dimensionality 1 marks task-dimension items, whose values sit in
                // taskFetchItemDataMap rather than per person.
                if (SWCStringUtils.isNotEmpty(dimensional) && SWCStringUtils.equals("1", dimensional)) {
                    // 过滤条件为任务维度取数项时，生成共用过滤器
                    Object taskFtItemValue =
                        assembleFixedValue(condition, taskFetchItemDataMap.get(value), fieldType);
                    QFilter itemFilter = assembleSingleFilter(condition, fieldId, taskFtItemValue, fieldType);
                    filterList.add(itemFilter);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Finds the dimensionality of each fetch item used in filters through its enabled config rows.
     * Config type 0 reads the fetch config, type 1 counts as person dimension 0, and other types
     * read the custom config. If an item has several enabled rows, the last one read wins.
     */
    private Map<String, String> assembleFetchItemDimensionalityMap(List<String> fetchItemCodeList) {
        if (SWCListUtils.isEmpty(fetchItemCodeList)) {
            return new HashMap<>(16);
        }
        SWCDataServiceHelper itemHelper = new SWCDataServiceHelper("hsbs_fetchitem");
        QFilter itemFilter = new QFilter("uniquecode", "in", fetchItemCodeList);
        DynamicObjectCollection itemObjs = itemHelper.queryOriginalCollection("id", itemFilter.toArray());
        if (SWCListUtils.isEmpty(itemObjs)) {
            return new HashMap<>(16);
        }
        List<Long> itemIdList = itemObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter fetchFilter = new QFilter("enable", "=", "1");
        fetchFilter.and(new QFilter("fetchitem", "in", itemIdList));
        DynamicObjectCollection dynamicObjects = helper
            .queryOriginalCollection("fetchitem.uniquecode,configtype,fetchconfig.dimensionality,custfetchconfig.dimensionality",
                new QFilter[] {fetchFilter});
        Map<String, String> dimensionalMap = new HashMap<>(16);
        for (DynamicObject itemObj : dynamicObjects) {
            String uniqueCode = itemObj.getString("fetchitem.uniquecode");
            String configType = itemObj.getString("configtype");
            if (SWCStringUtils.equals("0", configType)) {
                dimensionalMap.put(uniqueCode, itemObj.getString("fetchconfig.dimensionality"));
            } else if (SWCStringUtils.equals("1", configType)) {
                // 菜单取数默认为按人员维度
                dimensionalMap.put(uniqueCode, "0");
            } else {
                // 插件取数
                dimensionalMap.put(uniqueCode, itemObj.getString("custfetchconfig.dimensionality"));
            }
        }
        return dimensionalMap;
    }

    /**
     * Builds the filter for a single entry. Person parameters collect each person's value and
     * match with in, whatever the configured operator. Fetch-item values do the same with the
     * values persons have, and persons without one add nothing. Other value types use the
     * configured operator with a converted fixed value. The field is selected so that rows can be
     * grouped by it.
     */
    private QFilter assembleSingleFilter(Map<Long, Map<String, Object>> personParamValueMap, List<String> selectFieldList,
                                         Map<Long, Map<String, Object>> allFetchItemDataMap, List<Long> calPersonIdList,
                                         String fetchSourceId, List<FilterEntryInfo> filterEntryInfoList,
                                         Map<Long, Map<String, Long>> personParamMap, QFilter filter) {
        FilterEntryInfo entryInfo = filterEntryInfoList.get(0);
        String valueType = entryInfo.getValueType();
        String fieldId = entryInfo.getFieldId();
        String value = entryInfo.getValue();
        String fieldType = entryInfo.getFieldType();
        String condition = entryInfo.getCondition();
        if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(), valueType)) {
            List<Long> mainFilterValueList = new ArrayList<>(calPersonIdList.size());
            for (Long personId : calPersonIdList) {
                Map<String, Object> personValueMap = personParamValueMap.computeIfAbsent(personId, valueMap -> new HashMap<>(16));
                mainFilterValueList
                    .add(getPersonParamData(fieldId, fetchSourceId, personValueMap, value, personParamMap.get(personId)));
            }
            filter = new QFilter(fieldId, "in", mainFilterValueList);
        } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType)) {
            List<Object> fetchItemValueList = new ArrayList<>(10);
            for (Long personId : calPersonIdList) {
                Map<String, Object> personResultMap = allFetchItemDataMap.get(personId);
                Map<String, Object> personValueMap = personParamValueMap.computeIfAbsent(personId, valueMap -> new HashMap<>(16));
                if (personResultMap != null && personResultMap.get(value) != null) {
                    fetchItemValueList.add(personResultMap.get(value));
                    // The value is recorded per person so that batchFetchData can match rows back
                    // to each person.
                    personValueMap.put(fieldId, personResultMap.get(value));
                }
            }
            filter = new QFilter(fieldId, "in", fetchItemValueList);
        } else {
            Object fixedValue = assembleFixedValue(condition, value, fieldType);
            filter = this.assembleSingleFilter(condition, fieldId, fixedValue, fieldType);
        }
        if (!selectFieldList.contains(fieldId)) {
            selectFieldList.add(fieldId);
        }
        return filter;
    }

    /**
     * Splits the logic text on the AND and OR words, parentheses and spaces to get the condition
     * numbers, then builds one shared filter per number. For example, a logic of 1, AND, an
     * opening parenthesis, 2, OR, 3 and a closing parenthesis yields 1, 2 and 3. toMap throws if
     * two entries share a condition number.
     */
    private Map<String, QFilter> assembleTaskKeyFilterMap(List<Long> calPersonIdList,
                                                          Map<Long, Map<String, Object>> personParamValueMap,
                                                          List<String> selectFieldList, Long calTaskId,
                                                          List<FilterEntryInfo> filterEntryInfoList, String conditionLogic,
                                                          Map<String, Object> taskFetchItemDataMap) {
        Map<String, QFilter> filterMap = new HashMap<>(16);
        Map<String, FilterEntryInfo> entryInfoMap =
            filterEntryInfoList.stream().collect(Collectors.toMap(FilterEntryInfo::getConditionNumber, Function.identity()));

        List<String> splitStrList = Arrays
            .asList(ConditionLogicTypeEnum.AND.getWord(), ConditionLogicTypeEnum.OR.getWord(), "\\(", "\\)", " ");
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogic);

        if (SWCListUtils.isEmpty(keyWordList)) {
            return filterMap;
        }
        for (String word : keyWordList) {
            FilterEntryInfo entryInfo = entryInfoMap.get(word);
            if (entryInfo != null) {
                filterMap.put(word,
                    this.assembleTaskFilterByEntryData(calPersonIdList, personParamValueMap, selectFieldList, calTaskId,
                        taskFetchItemDataMap, entryInfo));
            }
        }
        return filterMap;
    }

    /**
     * Builds the shared filter for one task-dimension entry. Null checks start with a null-valued
     * filter, but a matching value type below replaces it. Task entries match the task id and
     * record it under id for every person. Fetch-item entries use the task-level value and fixed
     * entries the converted text. Person value types get no filter here.
     */
    private QFilter assembleTaskFilterByEntryData(List<Long> calPersonIdList,
                                                  Map<Long, Map<String, Object>> personParamValueMap,
                                                  List<String> selectFieldList, Long calTaskId,
                                                  Map<String, Object> taskFetchItemDataMap, FilterEntryInfo entryInfo) {
        QFilter filter = null;
        String condition = entryInfo.getCondition();
        String valueType = entryInfo.getValueType();
        String fieldId = entryInfo.getFieldId();
        String value = entryInfo.getValue();
        String fieldType = entryInfo.getFieldType();
        if (SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getValue(), condition) || SWCStringUtils
            .equals(RuleOperatorEnum.IS_NOT_NULL.getValue(), condition)) {
            filter = this.assembleSingleFilter(condition, fieldId, null, fieldType);
        }
        if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_TASK.getCode(), valueType)) {
            filter = this.assembleSingleFilter(condition, fieldId, calTaskId, fieldType);
            for (Long personId : calPersonIdList) {
                Map<String, Object> valueMap = personParamValueMap.computeIfAbsent(personId, single -> new HashMap<>(0));
                valueMap.put("id", calTaskId);
            }
        } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType)) {
            Object taskFtItemValue = assembleFixedValue(condition, taskFetchItemDataMap.get(value), fieldType);
            filter = this.assembleSingleFilter(condition, fieldId, taskFtItemValue, fieldType);
        } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FIXED.getCode(), valueType)) {
            Object fixedValue = assembleFixedValue(condition, value, fieldType);
            filter = this.assembleSingleFilter(condition, fieldId, fixedValue, fieldType);
        }
        if (!selectFieldList.contains(fieldId)) {
            selectFieldList.add(fieldId);
        }
        return filter;
    }

    /**
     * Appends each sort field with asc for sort type 0 and desc otherwise, dropping a trailing
     * .id; for example, org.id with sort type 1 becomes org desc. The field is also added to the
     * select list.
     */
    private void assembleFetchSortInfo(List<String> selectFieldList, StringBuilder sortBuilder, List<FetchSortedInfo> sortInfo) {
        for (FetchSortedInfo sort : sortInfo) {
            String sortField = sort.getFieldId();
            // 排序字段去掉.id后缀
            if (sortField.endsWith(".id")) {
                sortField = sortField.substring(0, sortField.length() - 3);
            }

            if (!selectFieldList.contains(sortField)) {
                selectFieldList.add(sortField);
            }
            if (sortBuilder.length() > 0) {
                sortBuilder.append(',');
            }
            sortBuilder.append(sortField);
            sortBuilder.append(' ');
            String sortType = sort.getSortType();
            if (SWCStringUtils.equals(sortType, "0")) {
                sortBuilder.append("asc");
            } else {
                sortBuilder.append("desc");
            }
        }
    }

    /**
     * A single per-person filter is used as is. Several are joined with OR so one query returns
     * the rows of the whole batch. An empty list returns the given filter.
     */
    private QFilter getPersonFinalQFilter(QFilter filter, List<QFilter> personFilterList) {
        if (personFilterList.size() == 1) {
            filter = personFilterList.get(0);
        } else {
            for (int i = 0; i < personFilterList.size(); i++) {
                if (filter == null) {
                    filter = personFilterList.get(i);
                } else {
                    filter = filter.or(personFilterList.get(i));
                }
            }
        }
        return filter;
    }

    /**
     * Combines the shared filters. Custom logic evaluates the expression, while the AND or OR
     * codes fold all filters with that operator, so map order does not change the result. With any
     * other code only the first filter met is kept.
     */
    private QFilter initTaskFilterMap(String conditionLogicType, Map<String, QFilter> keyFilterMap,
                                      String conditionLogic) {
        QFilter filter = null;
        // Custom logic is split on spaces only, so parentheses and operators must be separated by
        // spaces to become their own tokens.
        List<String> conditionWordList = splitKeyWordList(Collections.singletonList(" "), conditionLogic);

        if (SWCStringUtils.equals(ConditionLogicTypeEnum.CUST.getCode(), conditionLogicType)) {
            // 自定义条件
            filter = this.executeExpression(conditionWordList, keyFilterMap, null, "1", 0L);
        } else {
            for (Map.Entry<String, QFilter> entry : keyFilterMap.entrySet()) {
                if (filter == null) {
                    filter = entry.getValue();
                } else if (SWCStringUtils.equals(ConditionLogicTypeEnum.AND.getCode(), conditionLogicType)) {
                    filter = filter.and(entry.getValue());
                } else if (SWCStringUtils.equals(ConditionLogicTypeEnum.OR.getCode(), conditionLogicType)) {
                    filter = filter.or(entry.getValue());
                }
            }
        }
        return filter;
    }

    /**
     * Evaluates the custom logic with an operator stack and a filter stack; AND binds tighter than
     * OR, and parentheses group. Example: tokens 1 OR 2 AND 3 push f1, OR, f2, AND (ranked above
     * OR), f3. At the end AND merges f2 and f3, then OR merges f1 with that result. The task
     * dimension looks tokens up in taskFilterMap, the person dimension in personFilterMap for the
     * given person.
     */
    private QFilter executeExpression(List<String> conditionWordList, Map<String, QFilter> taskFilterMap,
                                      Map<String, Map<Long, QFilter>> personFilterMap, String dimensionality,
                                      Long personId) {
        Stack<String> optStack = new Stack<>();
        Stack<QFilter> filterStack = new Stack<>();
        for (String key : conditionWordList) {
            QFilter filter = null;
            if (SWCStringUtils.equals("1", dimensionality)) {
                // 任务取filter
                filter = taskFilterMap.get(key);
            } else {
                // 人员取filter
                Map<Long, QFilter> filterMap = personFilterMap.get(key);
                if (filterMap != null) {
                    filter = filterMap.get(personId);
                }
            }
            // 是否为括号
            if (SWCStringUtils.equals("(", key)) {
                // An opening parenthesis waits on the operator stack as a barrier. getPriority
                // ranks any operator above it, so no merge crosses it.
                optStack.push(key);
                continue;
            }
            if (SWCStringUtils.equals(")", key)) {
                // A closing parenthesis merges everything back to its opening parenthesis.
                this.mergeFilter(optStack, filterStack, true);
                continue;
            }
            // 如果不是括号，则为筛选项，存入stack
            if (filter != null) {
                filterStack.push(filter);
                continue;
            }
            // 如果是条件，先处理stack里优先级高的表达式
            if (optStack.empty()) {
                optStack.push(key);
                continue;
            }
            // A new operator first merges the stacked operators that rank equal or higher, then is
            // pushed.
            this.compareAndMergeFilter(optStack, filterStack, key);
        }
        // 遍历完了，没有出现括号的情况，需要把操作符stack的第一个filter合并，顺位合并即可
        if (!optStack.isEmpty()) {
            this.mergeFilter(optStack, filterStack, false);
        }
        // The single filter left on the stack is the result, so the tokens must form a complete
        // expression.
        return filterStack.pop();
    }

    /**
     * Merges the top operator with the top two filters while the new key ranks equal or lower,
     * recursing down the stack, then pushes the key. A key of higher rank is pushed at once.
     */
    private void compareAndMergeFilter(Stack<String> optStack, Stack<QFilter> filterStack, String key) {
        String peekOpt = optStack.peek();
        int priority = this.getPriority(peekOpt, key);
        // 如果key的优先级比当前栈顶低或者相同，先把栈顶获取filter和key合并
        if (priority == -1 || priority == 0) {
            String opt = optStack.pop();
            QFilter filter2 = filterStack.pop();
            QFilter filter1 = filterStack.pop();
            QFilter filter = combileFilter(filter1, filter2, opt);
            if (filter != null) {
                filterStack.push(filter);
            }
            if (optStack.empty()) {
                optStack.push(key);
            } else {
                this.compareAndMergeFilter(optStack, filterStack, key);
            }
        } else {
            // key的优先级比栈顶高，直接存入栈
            optStack.push(key);
        }
    }

    /**
     * Ranks key against the stacked operator. It returns 0 when they are equal and -1 for OR over
     * AND. It returns 1 for AND over OR and in every other case, including a stacked parenthesis.
     */
    private int getPriority(String peekOpt, String key) {
        if (SWCStringUtils.equals(peekOpt, key)) {
            return 0;
        }
        if (SWCStringUtils.equals(ConditionLogicTypeEnum.AND.getWord(), key) && SWCStringUtils
            .equals(ConditionLogicTypeEnum.OR.getWord(), peekOpt)) {
            return 1;
        }
        if (SWCStringUtils.equals(ConditionLogicTypeEnum.OR.getWord(), key) && SWCStringUtils
            .equals(ConditionLogicTypeEnum.AND.getWord(), peekOpt)) {
            return -1;
        }
        return 1;
    }

    /**
     * Pops one operator and two filters and pushes their combination; a parenthesis popped as
     * operator is replaced by the next operator. In bracket mode it repeats until the opening
     * parenthesis is removed; otherwise it repeats until the operator stack is empty. Fewer than
     * two filters or no operator stop it.
     */
    private void mergeFilter(Stack<String> optStack, Stack<QFilter> filterStack, boolean isBracket) {
        if (optStack.isEmpty() || filterStack.size() < 2) {
            return;
        }
        String key = optStack.pop();
        QFilter filter2 = filterStack.pop();
        QFilter filter1 = filterStack.pop();
        if (SWCStringUtils.equals("(", key) || SWCStringUtils.equals(")", key)) {
            key = optStack.pop();
        }
        QFilter filter = combileFilter(filter1, filter2, key);
        if (filter != null) {
            filterStack.push(filter);
        }
        // 如果是括号，合并到左括号为止
        if (isBracket) {
            if (optStack.isEmpty()) {
                return;
            }
            if ("(".equals(optStack.peek())) {
                optStack.pop();
            } else {
                this.mergeFilter(optStack, filterStack, isBracket);
            }
            // 如果不是括号，合并到只有一个filter
        } else if (!optStack.empty()) {
            this.mergeFilter(optStack, filterStack, isBracket);
        }
    }

    /**
     * Works on filter1.copy() and returns null for any key other than the AND and OR words, in
     * which case callers push nothing.
     */
    private QFilter combileFilter(QFilter filter1, QFilter filter2, String key) {
        QFilter filter = filter1.copy();
        if (SWCStringUtils.equals(ConditionLogicTypeEnum.AND.getWord(), key)) {
            return filter.and(filter2);
        } else if (SWCStringUtils.equals(ConditionLogicTypeEnum.OR.getWord(), key)) {
            return filter.or(filter2);
        }
        return null;
    }

    /**
     * Builds each person's combined filter. Custom logic runs the expression for that person, and
     * persons whose expression yields null are left out. The AND or OR codes fold that person's
     * filters over all condition numbers.
     */
    private Map<Long, QFilter> initPersonFilterMap(String conditionLogicType, Map<String, Map<Long, QFilter>> keyFilterMap,
                                                   List<FilterEntryInfo> filterEntryInfoList, List<Long> calPersonIdList,
                                                   String conditionLogic) {
        List<String> conditionWordList = this.splitKeyWordList(Collections.singletonList(" "), conditionLogic);
        Map<Long, QFilter> filterMap = new HashMap<>(calPersonIdList.size());
        if (SWCStringUtils.equals(ConditionLogicTypeEnum.CUST.getCode(), conditionLogicType)) {
            for (Long personId : calPersonIdList) {
                QFilter filter = this.executeExpression(conditionWordList, null, keyFilterMap, "0", personId);
                if (filter != null) {
                    filterMap.put(personId, filter);
                }
            }
        } else {
            for (Long personId : calPersonIdList) {
                QFilter filter = null;
                for (Map.Entry<String, Map<Long, QFilter>> entry : keyFilterMap.entrySet()) {
                    Map<Long, QFilter> personFilterMap = entry.getValue();
                    if (filter == null) {
                        filter = personFilterMap.get(personId);
                    } else if (SWCStringUtils.equals(ConditionLogicTypeEnum.AND.getCode(), conditionLogicType)) {
                        filter = filter.and(personFilterMap.get(personId));
                    } else if (SWCStringUtils.equals(ConditionLogicTypeEnum.OR.getCode(), conditionLogicType)) {
                        filter = filter.or(personFilterMap.get(personId));
                    }
                }
                filterMap.put(personId, filter);
            }
        }

        return filterMap;
    }

    /**
     * Loads id, file id and employee id per calc person under the keys id, salaryfile and
     * employee, which getPersonParamData reads.
     */
    private Map<Long, Map<String, Long>> assemblePersonParamMap(List<Long> calPersonIdList) {
        Map<Long, Map<String, Long>> personParamMap = new HashMap<>(calPersonIdList.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        String fields = "id,salaryfile.id,employee.id";
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return personParamMap;
        }
        for (DynamicObject dyObj : dynamicObjects) {
            Map<String, Long> paramMap = new HashMap<>(4);
            paramMap.put("id", dyObj.getLong("id"));
            paramMap.put("salaryfile", dyObj.getLong("salaryfile.id"));
            paramMap.put("employee", dyObj.getLong("employee.id"));
            personParamMap.put(dyObj.getLong("id"), paramMap);
        }
        return personParamMap;
    }

    /**
     * Builds, for each condition number found in the logic text, a map of person to filter. A
     * number used several times is built once, and numbers without an entry are ignored.
     */
    private Map<String, Map<Long, QFilter>> assembleConditionEntryFilterMap(Map<String, String> filterFieldTypeMap,
                                                                            String fetchSourceId,
                                                                            Map<Long, Map<String, Object>> personParamValueMap,
                                                                            List<String> selectFieldList,
                                                                            Long calTaskId, List<Long> calPersonIdList,
                                                                            List<FilterEntryInfo> filterEntryInfoList,
                                                                            String conditionLogic,
                                                                            Map<Long, Map<String, Object>> allFetchItemDataMap,
                                                                            Map<String, Object> spItemMap) {
        Map<String, Map<Long, QFilter>> filterMap = new HashMap<>(16);
        Map<String, FilterEntryInfo> entryInfoMap =
            filterEntryInfoList.stream().collect(Collectors.toMap(FilterEntryInfo::getConditionNumber, Function.identity()));

        List<String> splitStrList = Arrays
            .asList(ConditionLogicTypeEnum.AND.getWord(), ConditionLogicTypeEnum.OR.getWord(), "\\(", "\\)", " ");
        List<String> keyWordList = splitKeyWordList(splitStrList, conditionLogic);

        if (SWCListUtils.isEmpty(keyWordList)) {
            return filterMap;
        }
        // 人员默认字段取值
        Map<Long, Map<String, Long>> personParamMap = this.assemblePersonParamMap(calPersonIdList);
        for (String word : keyWordList) {
            FilterEntryInfo entryInfo = entryInfoMap.get(word);
            // 有些过滤条件编号可以重复
            if (!filterMap.containsKey(word) && entryInfo != null) {
                filterMap.put(word,
                    this.assembleFilterByEntryData(filterFieldTypeMap, calPersonIdList, fetchSourceId, personParamValueMap,
                        selectFieldList, calTaskId, spItemMap, allFetchItemDataMap, personParamMap, entryInfo));
            }
        }
        return filterMap;
    }

    /**
     * Builds one entry's filter for each person. Null checks ignore the value and do not add the
     * field to the select list. Person parameters use the person's id values. Fetch-item values
     * come from the person's evaluated items, and for is-null, equal and in conditions they are
     * also recorded as main filter values with their field type. Supplementary factors use
     * spItemMap with the entry default; task entries use the task id.
     */
    private Map<Long, QFilter> assembleFilterByEntryData(Map<String, String> filterFieldTypeMap, List<Long> calPersonIdList,
                                                         String fetchSourceId, Map<Long, Map<String, Object>> personParamValueMap,
                                                         List<String> selectFieldList, Long calTaskId,
                                                         Map<String, Object> spItemMap,
                                                         Map<Long, Map<String, Object>> allFetchItemDataMap,
                                                         Map<Long, Map<String, Long>> personParamMap, FilterEntryInfo entryInfo) {
        Map<Long, QFilter> personFilterMap = new HashMap<>(personParamMap.size());
        String condition = entryInfo.getCondition();
        String valueType = entryInfo.getValueType();
        String fieldId = entryInfo.getFieldId();
        String value = entryInfo.getValue();
        String fieldType = entryInfo.getFieldType();
        String spItemDefaultValue = entryInfo.getSpItemDefaultValue();

        // 条件为为空、等于或包含时，取数项的值作为主过滤字段取值
        List<String> mainFilterConditionList = Arrays
            .asList(RuleOperatorEnum.IS_NULL.getValue(), RuleOperatorEnum.EQUAL.getValue(), RuleOperatorEnum.IN.getValue());
        for (Long personId : calPersonIdList) {
            Map<String, Object> personValueMap = personParamValueMap.computeIfAbsent(personId, valueMap -> new HashMap<>(16));
            if (SWCStringUtils.equals(RuleOperatorEnum.IS_NULL.getValue(), condition) || SWCStringUtils
                .equals(RuleOperatorEnum.IS_NOT_NULL.getValue(), condition)) {
                personFilterMap.put(personId, this.assembleSingleFilter(condition, fieldId, null, fieldType));
            } else {
                if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_PERSON.getCode(), valueType)) {
                    personFilterMap.put(personId, this.assembleSingleFilter(condition, fieldId, this
                        .getPersonParamData(fieldId, fetchSourceId, personValueMap, value, personParamMap.get(personId)),
                        fieldType));
                } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType)) {
                    // 取数项
                    Object fetchItemValue = getFetchSpItemData(null, condition, value,
                        allFetchItemDataMap.get(personId), fieldType);
                    // Only conditions that pin the field to the value are recorded for grouping. A
                    // greater-than condition, for instance, cannot identify a person's rows by
                    // equality.
                    if (mainFilterConditionList.contains(condition)) {
                        if (fetchItemValue != null && SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_DATE.getCode(), fieldType)) {
                            // Dates are stored as formatted text to match the row keys built in
                            // batchFetchData.
                            personValueMap.put(fieldId, SWCDateTimeUtils.format((Date)fetchItemValue));
                        } else {
                            personValueMap.put(fieldId, fetchItemValue);
                        }
                        filterFieldTypeMap.put(fieldId, fieldType);
                    }
                    personFilterMap.put(personId, this.assembleSingleFilter(condition, fieldId, fetchItemValue, fieldType));
                } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_SPITEM.getCode(), valueType)) {
                    // 补发因子
                    personFilterMap.put(personId, this.assembleSingleFilter(condition, fieldId,
                        getFetchSpItemData(spItemDefaultValue, condition, value, spItemMap, fieldType), fieldType));
                } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_TASK.getCode(), valueType)) {
                    // 任务默认字段
                    personValueMap.put("id", calTaskId);
                    personFilterMap.put(personId, this.assembleSingleFilter(condition, fieldId, calTaskId, fieldType));
                } else if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FIXED.getCode(), valueType)) {
                    // 固定值
                    Object fixedValue = assembleFixedValue(condition, value, fieldType);
                    personFilterMap.put(personId, this.assembleSingleFilter(condition, fieldId, fixedValue, fieldType));
                }
                if (!selectFieldList.contains(fieldId)) {
                    selectFieldList.add(fieldId);
                }
            }
        }
        return personFilterMap;
    }

    /**
     * Converts a value to the type the filter needs; null or the text null give null. Dates accept
     * a Date, or 10-character text as yyyy-MM-dd and other text with time. Numbers become
     * BigDecimal. Ids become Long, or a Long list for in and not in, so 101;102 gives [101, 102].
     * Text and enums become String, or a String array for in and not in; any other type becomes
     * String.
     */
    private Object assembleFixedValue(String condition, Object value, String fieldType) {
        Object fixedValue = null;
        if ((value == null) || ((value instanceof String) && "null".equals(value))) {
            return fixedValue;
        }
        if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_DATE.getCode(), fieldType)) {
            if (value instanceof Date) {
                fixedValue = value;
            } else {
                String resultValue = String.valueOf(value);
                try {
                    if (resultValue.length() == 10) {
                        fixedValue = SWCDateTimeUtils.parseDate(resultValue, "yyyy-MM-dd");
                    } else {
                        fixedValue = SWCDateTimeUtils.parseDate(resultValue, "yyyy-MM-dd HH:mm:ss");
                    }
                } catch (ParseException exception) {
                    logger.error(exception);
                    throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
                }
            }
        } else if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), fieldType)) {
            if (value instanceof BigDecimal) {
                fixedValue = value;
            } else {
                fixedValue = new BigDecimal(String.valueOf(value));
            }
        } else if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), fieldType)) {
            if (SWCStringUtils.equals(RuleOperatorEnum.IN.getValue(), condition) || SWCStringUtils
                .equals(RuleOperatorEnum.NOT_IN.getValue(), condition)) {
                String tempValue = String.valueOf(value);
                String[] tempValues = tempValue.split(";");
                fixedValue = new ArrayList<Long>(tempValues.length);
                for (int i = 0; i < tempValues.length; i++) {
                    ((ArrayList<Long>)fixedValue).add(Long.parseLong(tempValues[i]));

                }
            } else {
                fixedValue = Long.parseLong(String.valueOf(value));
            }
        } else if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_TEXT.getCode(), fieldType)
            || SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ENUM.getCode(), fieldType)) {
            if (SWCStringUtils.equals(RuleOperatorEnum.IN.getValue(), condition) || SWCStringUtils
                .equals(RuleOperatorEnum.NOT_IN.getValue(), condition)) {
                String tempValue = String.valueOf(value);
                fixedValue = tempValue.split(";");
            } else {
                fixedValue = String.valueOf(value);
            }
        } else {
            fixedValue = String.valueOf(value);
        }
        return fixedValue;
    }

    /**
     * Looks the value code up in the given map and converts the result. A missing value falls back
     * to the default when one is set. A null map gives null, even when a default is set.
     */
    private Object getFetchSpItemData(String spItemDefaultValue, String condition, String value,
                                      Map<String, Object> fetchItemDataMap, String fieldType) {
        if (fetchItemDataMap != null) {
            Object itemValue = fetchItemDataMap.get(value);
            if (itemValue != null) {
                return assembleFixedValue(condition, itemValue, fieldType);
            } else {
                if (SWCStringUtils.isNotEmpty(spItemDefaultValue)) {
                    return assembleFixedValue(condition, spItemDefaultValue, fieldType);
                }
            }
        }
        return null;
    }

    /**
     * Returns the person's value for the parameter code: the calc person id (also recorded under
     * id), the file id or the employee id. Any other code leaves 0. File and employee values are
     * recorded through setSinglePersonValue.
     */
    private Long getPersonParamData(String fieldId, String fetchSourceId, Map<String, Object> personValueMap, String value,
                                    Map<String, Long> paramMap) {
        Long data = 0L;
        if (SWCStringUtils.equals(PersonParamsEnum.PARAM_CALPERSON.getCode(), value)) {
            data = paramMap.get("id");
            personValueMap.put("id", data);
        } else {
            if (SWCStringUtils.equals(PersonParamsEnum.PARAM_SALARYFILE.getCode(), value)) {
                data = paramMap.get("salaryfile");
            } else if (SWCStringUtils.equals(PersonParamsEnum.PARAM_ERPPEROSN.getCode(), value)) {
                data = paramMap.get("employee");
            }
            this.setSinglePersonValue(fetchSourceId, personValueMap, data, fieldId);
        }
        return data;
    }

    /**
     * Decides where to record the person's value. When the source entity name contains the field
     * name without .id, the field points at the queried entity itself, so the value goes under id
     * to match the row id. Otherwise it goes under the field name. For example, salaryfile.id on a
     * source whose name contains salaryfile is stored under id.
     */
    private void setSinglePersonValue(String fetchSourceId, Map<String, Object> personValueMap, Long data, String field) {
        String str = field;
        if (field.endsWith(".id")) {
            str = field.substring(0, field.length() - 3);
        }
        if (fetchSourceId.contains(str)) {
            personValueMap.put("id", data);
        } else {
            personValueMap.put(field, data);
        }
    }

    /**
     * Turns one condition into a QFilter. Listed operators go through conditionMatchMap, and
     * IS_NULL also matches 0 for id and number fields and a single space for text and enum fields.
     * Contains, not contains, starts with and ends with become like patterns; for example,
     * contains abc gives like %abc%. Other codes give null.
     */
    private QFilter assembleSingleFilter(String condition, String fieldId, Object value, String fieldType) {
        List<String> normalOpList = Arrays
            .asList(RuleOperatorEnum.EQUAL.getValue(), RuleOperatorEnum.NOT_EQUAL.getValue(),
                RuleOperatorEnum.GREATER_THAN.getValue(), RuleOperatorEnum.GREATER_OR_EQUAL.getValue(),
                RuleOperatorEnum.LESS_THAN.getValue(), RuleOperatorEnum.LESS_OR_EQUAL.getValue(),
                RuleOperatorEnum.IN.getValue(), RuleOperatorEnum.NOT_IN.getValue(), RuleOperatorEnum.IS_NULL.getValue(),
                RuleOperatorEnum.IS_NOT_NULL.getValue());

        QFilter filter = null;
        if (normalOpList.contains(condition)) {
            filter = new QFilter(fieldId, conditionMatchMap.get(condition), value);
            if (SWCStringUtils.equals(condition, RuleOperatorEnum.IS_NULL.getValue())) {
                if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_ID.getCode(), fieldType) || SWCStringUtils
                    .equals(ConditionFieldTypeEnum.TYPE_NUM.getCode(), fieldType)) {
                    filter.or(fieldId, "=", 0);
                } else if (SWCStringUtils.equals(ConditionFieldTypeEnum.TYPE_TEXT.getCode(), fieldType) || SWCStringUtils
                    .equals(ConditionFieldTypeEnum.TYPE_ENUM.getCode(), fieldType)) {
                    // 为空判断时，文本或枚举字段为空格也视为空
                    filter.or(fieldId, "=", " ");
                }
            }
        } else if (SWCStringUtils.equals(RuleOperatorEnum.CONTAINS.getValue(), condition)) {
            filter = new QFilter(fieldId, "like", "%" + value + "%");
        } else if (SWCStringUtils.equals(RuleOperatorEnum.NOT_CONTAINS.getValue(), condition)) {
            filter = new QFilter(fieldId, "not like", "%" + value + "%");
        } else if (SWCStringUtils.equals(RuleOperatorEnum.STARTS_WITH.getValue(), condition)) {
            filter = new QFilter(fieldId, "like", value + "%");
        } else if (SWCStringUtils.equals(RuleOperatorEnum.ENDS_WITH.getValue(), condition)) {
            filter = new QFilter(fieldId, "like", "%" + value);
        }
        return filter;
    }

    /**
     * Joins the separators with | into one regex and splits the logic text, dropping empty pieces.
     * Callers escape parentheses because they are regex characters.
     */
    private List<String> splitKeyWordList(List<String> splitStrList, String conditionLogic) {
        String splitStr = splitStrList.stream().map(String::valueOf).collect(Collectors.joining("|"));
        List<String> keyWordList = Stream.of(conditionLogic.split(splitStr)).collect(Collectors.toList());
        keyWordList.removeIf(word -> SWCStringUtils.isEmpty(word));
        return keyWordList;
    }

    /**
     * 动态查询插件配置
     *
     * @param fetchItemCodeSet        取数项的unique code
     * @param fetchConfigInfo         取数配置信息
     * @param calPersonIdList         人员id
     * @param calTaskId               任务id
     * @param allFetchItemDataMap     所有取数结果项放这里，用于在calingResult页面展示所有取数数据
     * @param taskFetchItemDataMap    用户按任务维度取数项的取值过滤
     * @param periodProrationRowMap   期间取数明细集合
     * @param extParamMap             自定义入参map
     */
    public void selectCustFetchConfigData(Set<String> fetchItemCodeSet, CalFetchConfigInfo fetchConfigInfo,
                                          List<Long> calPersonIdList, Long calTaskId,
                                          Map<Long, Map<String, Object>> allFetchItemDataMap,
                                          Map<String, Object> taskFetchItemDataMap,
                                          Map<Long, Map<String, Object>> periodProrationRowMap,
                                          Map<String, Object> extParamMap) {
        logger.info("selectCustFetchConfigData begin,config number is {}", fetchConfigInfo.getFetchNumber());
        // 获取取数插件全路径
        String fetchPath = fetchConfigInfo.getFetchPath();
        // 获取过滤条件
        List<FilterEntryInfo> custFetchFilterEntryInfo = fetchConfigInfo.getFilterInfo().getFilterEntryInfoList();
        String dimensionality = fetchConfigInfo.getDimensionality();
        Class<?> clazz = null;
        ICustomFetchDataService customFetchDataService = null;
        try {
            // The plugin class named in the config is loaded and created through its no-argument
            // constructor, and it must implement ICustomFetchDataService.
            clazz = Class.forName(fetchPath);
            if (!ICustomFetchDataService.class.isAssignableFrom(clazz)) {
                logger.error("{} not implements ICustomFetchDataService or ICustFetchService。", fetchPath);
                String msg =
                    ResManager.loadKDString("插件取数配置“{0}”请按二开文档规范要求实现特定接口。", "DataReaderCalHelper_3", "swc-hscs-business",
                        fetchConfigInfo.getFetchNumber());
                // This KDBizException is not one of the caught types, so it leaves the method with
                // its own message.
                throw new KDBizException(msg);
            }
            customFetchDataService = (ICustomFetchDataService)clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            logger.error("instance cust fetch class error.", e);
            String msg = ResManager.loadKDString("插件取数配置“{0}”的插件无效，请联系管理员。", "DataReaderCalHelper_2", "swc-hscs-business",
                fetchConfigInfo.getFetchNumber());
            throw new KDBizException(e, new ErrorCode("", msg));
        }
        List<FetchFieldInfo> fieldInfoList = fetchConfigInfo.getFieldInfoList();
        // Config fields are keyed by the plugin's field name, used to rename plugin results to
        // fetch item codes.
        Map<String, FetchFieldInfo> fetchItemMap = Maps.newHashMapWithExpectedSize(fieldInfoList.size());
        for (FetchFieldInfo fetchFieldInfo : fieldInfoList) {
            fetchItemMap.put(fetchFieldInfo.getField(), fetchFieldInfo);
        }
        String errorMsg =
            ResManager.loadKDString("插件取数配置“{0}”的插件存在异常：{1} ，请联系管理员。", "DataReaderCalHelper_5", "swc-hscs-business");
        Map<Long, Map<String, Object>> calPersonMap = new HashMap<>(calPersonIdList.size());
        // 为人员时 调用自定义插件接口
        if (SWCStringUtils.equals("0", dimensionality)) {
            // Person dimension: each person gets an input map from the filter entries only when
            // entries exist. One plugin call serves all persons.
            if (!SWCListUtils.isEmpty(custFetchFilterEntryInfo)) {
                for (Long calPersonId : calPersonIdList) {
                    Map<String, Object> personMap = new HashMap<>(16);
                    dealCustFetchInParamData(custFetchFilterEntryInfo, personMap, allFetchItemDataMap, taskFetchItemDataMap,
                        calPersonId, dimensionality);
                    calPersonMap.put(calPersonId, personMap);
                }
            }
            Map<Long, Map<String, Object>> allCustFetchMap = null;
            try {
                allCustFetchMap = customFetchDataService.fetchDataCalPerson(calPersonIdList, calPersonMap, extParamMap);
            } catch (Exception ex) {
                logger.error("ICustFetchService.fetchDataCalPerson error.", ex);
                throw new KDBizException(ex, new ErrorCode("", MessageFormat.format(errorMsg, fetchConfigInfo.getFetchNumber(),
                    ex.getMessage())));
            }
            // A null plugin result leaves all maps unchanged.
            if (allCustFetchMap == null) {
                return;
            }
            for (Map.Entry<Long, Map<String, Object>> entry : allCustFetchMap.entrySet()) {
                long param = entry.getKey();
                Map<String, Object> tmpCustFetchMap = entry.getValue();
                Map<String, Object> custFetchMap = Maps.newHashMapWithExpectedSize(tmpCustFetchMap.size());
                Map<String, Object> custSaveFetchMap = Maps.newHashMapWithExpectedSize(tmpCustFetchMap.size());
                for (Map.Entry<String, Object> tempEntry : tmpCustFetchMap.entrySet()) {
                    String field = tempEntry.getKey();
                    FetchFieldInfo fetchField = fetchItemMap.get(field);
                    // Fields that the config does not declare are dropped.
                    if (fetchField == null) {
                        continue;
                    }
                    // Needed codes go to the calculation map and all codes to the display map,
                    // both through convertValue.
                    if (fetchItemCodeSet.contains(fetchField.getFetchItemCode())) {
                        custSaveFetchMap.put(fetchField.getFetchItemCode(), convertValue(tempEntry.getValue(), fetchField));
                    }
                    custFetchMap.put(fetchField.getFetchItemCode(), convertValue(tempEntry.getValue(), fetchField));
                }
                // 合并到人员的取数数据
                margeFetchItemDataMap(allFetchItemDataMap, periodProrationRowMap, custFetchMap, param, custSaveFetchMap);
            }
        }
        // 为任务时 调用自定义插件接口
        if (SWCStringUtils.equals("1", dimensionality)) {
            // Task dimension: one input map and one plugin call for the task, whose result is
            // shared by every person.
            Map<String, Object> personMap = new HashMap<>(16);
            if (!SWCListUtils.isEmpty(custFetchFilterEntryInfo)) {
                dealCustFetchInParamData(custFetchFilterEntryInfo, personMap, allFetchItemDataMap, taskFetchItemDataMap, 0L,
                    dimensionality);
            }
            Map<String, Object> tmpTaskMap = null;
            try {
                tmpTaskMap = customFetchDataService.fetchDataCalTask(calTaskId, personMap, extParamMap);
            } catch (Exception ex) {
                logger.error("ICustFetchService.fetchDataCalTask error.", ex);
                throw new KDBizException(ex, new ErrorCode("", MessageFormat.format(errorMsg, fetchConfigInfo.getFetchNumber(),
                    ex.getMessage())));
            }
            if (tmpTaskMap == null) {
                return;
            }
            Map<String, Object> taskMap = Maps.newHashMapWithExpectedSize(tmpTaskMap.size());
            Map<String, Object> taskSaveMap = Maps.newHashMapWithExpectedSize(tmpTaskMap.size());
            for (Map.Entry<String, Object> entry : tmpTaskMap.entrySet()) {
                FetchFieldInfo fetchField = fetchItemMap.get(entry.getKey());
                if (fetchField == null) {
                    continue;
                }
                if (fetchItemCodeSet.contains(fetchField.getFetchItemCode())) {
                    taskSaveMap.put(fetchField.getFetchItemCode(), convertValue(entry.getValue(), fetchField));
                }
                taskMap.put(fetchField.getFetchItemCode(), convertValue(entry.getValue(), fetchField));
            }
            // 任务维度， 定义一个公共的map来存储任务维度的所有可见取数数据
            taskFetchItemDataMap.putAll(taskMap);
            // Every person gets the same task values merged into both maps.
            for (Long calPersonId : calPersonIdList) {
                // 每个人员都合并一份任务取数数据
                margeFetchItemDataMap(allFetchItemDataMap, periodProrationRowMap, taskMap, calPersonId, taskSaveMap);
            }
        }
        logger.info("selectCustFetchConfigData end,config number is {}", fetchConfigInfo.getFetchNumber());
    }

    /**
     * Merges values into the person's display and calculation maps, creating either when absent.
     * Later values overwrite earlier ones with the same code.
     */
    private void margeFetchItemDataMap(Map<Long, Map<String, Object>> allFetchItemDataMap,
                                       Map<Long, Map<String, Object>> periodProrationRowMap, Map<String, Object> dataMap,
                                       Long calPersonId, Map<String, Object> custSaveFetchMap) {
        // 公式可见的所有取数结果
        Map<String, Object> fetchItemDataMap = allFetchItemDataMap.get(calPersonId);
        if (fetchItemDataMap == null) {
            fetchItemDataMap = new HashMap<>(16);
            allFetchItemDataMap.put(calPersonId, fetchItemDataMap);
        }
        fetchItemDataMap.putAll(dataMap);
        // 核算中的取数明细数据
        Map<String, Object> saveItemDataMap = periodProrationRowMap.get(calPersonId);
        if (saveItemDataMap == null) {
            saveItemDataMap = new HashMap<>(16);
            periodProrationRowMap.put(calPersonId, saveItemDataMap);
        }
        saveItemDataMap.putAll(custSaveFetchMap);
    }

    /**
     * Builds a plugin input map from the filter entries; the local fieldType holds the entry's
     * value type. Type 1 entries put a converted constant. Type 2 entries put a fetch-item value,
     * from the person's display map for dimension 0 or from the task map for dimension 1. A person
     * without a display map gets no type 2 entries.
     */
    private void dealCustFetchInParamData(List<FilterEntryInfo> custFetchFilterEntryInfo, Map<String, Object> personMap,
                                          Map<Long, Map<String, Object>> allFetchItemDataMap,
                                          Map<String, Object> taskFetchItemDataMap, Long calPersonId, String dimensionality) {

        for (FilterEntryInfo filterEntryInfo : custFetchFilterEntryInfo) {
            String fieldType = filterEntryInfo.getValueType();
            if (SWCStringUtils.equals(fieldType, "1")) {
                // 常量类型
                personMap.put(filterEntryInfo.getFieldId(), this.translateDataType(filterEntryInfo));
            }
            // 取数项类型
            if (SWCStringUtils.equals(fieldType, "2")) {
                // 取数项维度为人员时 走这里
                if (SWCStringUtils.equals("0", dimensionality)) {
                    Map<String, Object> calPersonMap = allFetchItemDataMap.get(calPersonId);
                    if (null != calPersonMap) {
                        personMap.put(filterEntryInfo.getFieldId(), calPersonMap.get(filterEntryInfo.getValue()));
                    }
                }
                // 取数项维度为任务时 走这里
                if (SWCStringUtils.equals("1", dimensionality)) {
                    personMap.put(filterEntryInfo.getFieldId(), taskFetchItemDataMap.get(filterEntryInfo.getValue()));
                }
            }
        }
    }

    /**
     * Converts a constant by the entry's field type: date text in yyyy-MM-dd becomes a Date,
     * numeric text a BigDecimal, and anything else stays text.
     */
    private Object translateDataType(FilterEntryInfo filterEntryInfo) {
        // 将常量数据类型转成实际数据类型
        if (DataTypeEnum.getDataType(filterEntryInfo.getFieldType()) == DataTypeEnum.DATE) {
            try {
                return SWCDateTimeUtils.parseDate(filterEntryInfo.getValue(), "yyyy-MM-dd");
            } catch (ParseException exception) {
                logger.error("translateDataType", exception);
                throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
            }
        } else if (DataTypeEnum.getDataType(filterEntryInfo.getFieldType()) == DataTypeEnum.NUMBERIC) {
            return new BigDecimal(filterEntryInfo.getValue());
        } else {
            return filterEntryInfo.getValue();
        }
    }

    /**
     * Follows task, then payroll scene version id, then after-calculation scheme; returns null
     * when the task is missing.
     */
    public DynamicObject getAfterCalObjByTask(Long taskId) {
        // 查询算后处理方案
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject taskObj = helper.queryOne("payrollscenev.id", new QFilter[] {filter});
        if (taskObj == null) {
            return null;
        }
        Long sceneId = taskObj.getLong("payrollscenev.id");
        return getSceneSchemeAfterCalObj(sceneId);
    }

    /**
     * Reads the nocountsinsur flag of the task's after-calculation scheme row.
     */
    public boolean getIsNoCountSinsurData(Long taskId) {
        DynamicObject afterCalObj = this.getAfterCalObjByTask(taskId);
        return afterCalObj != null && afterCalObj.getBoolean("nocountsinsur");
    }

    /**
     * Follows scene, then scheme id, then the scheme row with its flags. Returns null when the
     * scene or scheme row is missing, and the first row when several match.
     */
    public DynamicObject getSceneSchemeAfterCalObj(Long sceneId) {
        // 查询算后处理方案
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filter = new QFilter("id", "=", sceneId);
        DynamicObject sceneObj = helper.queryOne("schemeaftercal.id", new QFilter[] {filter});
        if (sceneObj == null) {
            return null;
        }
        long schemeAfterCalId = sceneObj.getLong("schemeaftercal.id");
        // 查询算后处理明细数据
        helper = new SWCDataServiceHelper("hsas_schemeaftercal");
        filter = new QFilter("id", "=", schemeAfterCalId);
        String fields = "number,calapprove,costallot,genbizdata,nocountbizdata,nocountsinsur,nocountatt";
        DynamicObjectCollection schemeAfterCalObjs = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (SWCListUtils.isEmpty(schemeAfterCalObjs)) {
            return null;
        }

        return schemeAfterCalObjs.get(0);
    }
}
