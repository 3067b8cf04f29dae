/*
 * Collects payroll business data (recurring, non-recurring, and attendance summary and detail
 * rows) for a batch of calculation persons and turns it into per-person item values and
 * CalResultItem entries. handleBsItemData is the entry point: it sorts the requested items, undoes
 * the consumption relations this task wrote earlier, and queries each data kind. It then groups
 * rows by calculation person and item unique code, and computes values for the whole period and
 * for each prorated range. The maps passed to the constructor are filled in place. Consumption
 * relations and usage counts are written in separate new transactions, which roll back when the
 * calculation record is terminated.
 */
package kd.swc.hscs.business.cal.fetchdata;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizConsumeMethodEnum;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.bizdata.BizDataServiceHelper;
import kd.swc.hscs.business.cal.service.BizDataService;
import kd.swc.hscs.business.cal.utils.CalReportUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultItem;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Each instance serves one calculation batch. It reads its parameters from calParam and the maps
 * given to the constructor, and writes its results back into those maps and into the caller's
 * collections. It is not built for reuse across batches, because the id sets and the exchange-rate
 * cache keep growing.
 */
public class FetchBizItemDataService {

    private static final Log logger = LogFactory.getLog(FetchBizItemDataService.class);

    /**
     * Inner-map key under which addBizDataToMap stores the period ids of the relations found for a
     * data row; checkDataIsUsed and checkBizDataIsUsedForRetroCal read it back.
     */
    private static final String BIZDATA_CALPERIOD_IDS_KEY = "bizDataAndCalPeriodIds";

    /**
     * Inner-map key under which addBizDataToMap stores the calculation task ids of the relations
     * found for a data row.
     */
    private static final String BIZDATA_CALTASK_IDS_KEY = "bizDataAndCalTaskIds";

    /**
     * Route for the raw UPDATE statements that updateAttBizDataUsageCount runs through
     * SWCDbUtil.executeBatch.
     */
    DBRoute dbRoute = new DBRoute("swc");

    /**
     * Value of attitemtype that sends relations to the summary entities. In
     * dealAttBsPeriodProrateData and updateAttBizDataUsageCount, any value other than
     * ATTITEMTYPE_DETAIL is treated as summary.
     */
    public static final String ATTITEMTYPE_SUMMARY = "1";

    /**
     * Value of attitemtype that selects the attendance detail entities and the T_HSAS_ATTBSDETAIL
     * update statements.
     */
    public static final String ATTITEMTYPE_DETAIL = "0";

    /**
     * Index of the start date in a "start@end" range split on "@".
     */
    private static final Integer INDEX_ZERO = 0;

    /**
     * Index of the end date in a "start@end" range split on "@".
     */
    private static final Integer INDEX_ONE = 1;

    /**
     * Data-type string for amounts. It is compared case-insensitively with entries of
     * bsDataTypeMap to decide whether currency conversion and the original-amount fields on
     * CalResultItem apply.
     */
    public static final String AMOUNT = "amount";

    /**
     * Calculation person ids of this batch. They bound the relation cleanup and the prorate date
     * check.
     */
    private List<Long> calPersonIdList;

    private CalParamVO calParam;

    /**
     * Per calculation person, maps item unique code to a list of "start@end" range strings. An
     * item code present here makes both the salary and the attendance paths also compute per-range
     * values.
     */
    private Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap;

    /**
     * Exchange-rate cache keyed "calCurrencyId@orgCurrencyId". It is shared with the caller and is
     * only ever added to here, so one rate lookup serves every row in the batch with the same
     * currency pair.
     */
    private Map<String, ExchangeRateInfo> exrateCacheMap;

    /**
     * Per calculation person, maps item unique code (and "code_@_propCode" for recurring
     * properties) to the whole-period value produced by the consume method.
     */
    private Map<Long, Map<String, Object>> itemResultParamMap;

    /**
     * Per calculation person, maps a "start@end" range to the per-range item values. It is filled
     * only for items listed in bsItemProrateRangeQueryMap.
     */
    private Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap;

    /**
     * Non-recurring data ids newly consumed during an after-tax calculation. Filled only when
     * calType is "afterTaxCal"; read through the getter.
     */
    private Set<Long> nonRecurBizDataIdSet;

    /**
     * Recurring data ids newly consumed during an after-tax calculation. Filled only when calType
     * is "afterTaxCal".
     */
    private Set<Long> recurBizDataIdSet;

    /**
     * Attendance summary data ids whose relations were saved during an after-tax calculation.
     */
    private Set<Long> attBizDataSummaryIdSet;

    /**
     * Attendance detail data ids whose relations were saved during an after-tax calculation.
     */
    private Set<Long> attBizDataDetailIdSet;

    /**
     * When true, the relation cleanup, the one-off consumed check and every usage-count write are
     * skipped, so only values are computed.
     */
    private boolean isOnlyCal;

    private String traceId;

    /**
     * When true, salary relations go to the no-count entities and counts are written to
     * nocounttimes instead of usagecount. Read once from the cached calc parameters.
     */
    private boolean isNoCountBizData;

    /**
     * Attendance counterpart of isNoCountBizData. It selects the no-count attendance relation
     * entities and FNOCOUNTTIMES in the SQL updates.
     */
    private boolean isNoCountAtt;

    /**
     * Stores the shared maps by reference, so all later writes reach the caller. The four result
     * id sets start empty. traceId is taken from the current request context, so the instance must
     * be built on a thread that has one. The two no-count flags are read here from calParam and
     * are not re-read later.
     */
    public FetchBizItemDataService(List<Long> calPersonIdList, CalParamVO calParam,
                                   Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap,
                                   Map<String, ExchangeRateInfo> exrateCacheMap,
                                   Map<Long, Map<String, Object>> itemResultParamMap,
                                   Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap,
                                   boolean isOnlyCal) {
        super();
        this.calPersonIdList = calPersonIdList;
        this.calParam = calParam;
        this.bsItemProrateRangeQueryMap = bsItemProrateRangeQueryMap;
        this.exrateCacheMap = exrateCacheMap;
        this.itemResultParamMap = itemResultParamMap;
        this.itemSectionResultParamMap = itemSectionResultParamMap;
        this.nonRecurBizDataIdSet = new HashSet<>();
        this.recurBizDataIdSet = new HashSet<>();
        this.attBizDataSummaryIdSet = new HashSet<>();
        this.attBizDataDetailIdSet = new HashSet<>();
        this.traceId = RequestContext.get().getTraceId();
        this.isOnlyCal = isOnlyCal;
        this.isNoCountBizData = calParam.getCalParamMap().isNoCountBizData();
        this.isNoCountAtt = calParam.getCalParamMap().isNoCountAtt();
    }

    /**
     * Runs the whole fetch for the batch. It builds bizItemInfoMap from item config and splits
     * item ids four ways. Unless the calculation is after-tax or only-cal, it first undoes earlier
     * relations. It then processes recurring data, non-recurring data, and, when the task has
     * attendance dates, attendance summary and detail data. assignmentMap maps an assignment id to
     * a calculation person id. Persons that fail attendance checks are added to failCalPersonSet,
     * each with one CalRecordVO in fetchBsDataFailList.
     */
    public void handleBsItemData(Map<Long, Long> assignmentMap,
                                 Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap,
                                 DynamicObjectCollection calPersonData, List<CalRecordVO> fetchBsDataFailList,
                                 Set<Long> failCalPersonSet)
        throws Exception {
        logger.info("handleBsItemData begin,calBatchId={}", calParam.getCalBatchId());
        // A terminated calculation record stops the fetch before any query or write.
        if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
            return;
        }
        CalParamCacheInfo calParamMap = calParam.getCalParamMap();
        Map<String, Object> bsDataMap = calParamMap.getBsMap();
        if (null == bsDataMap) {
            return;
        }
        List<Long> recurBizItemList = new ArrayList<>(10);
        List<Long> nonrecurBizItemList = new ArrayList<>(10);
        List<Long> attBizItemSummaryList = new ArrayList<>(10);
        List<Long> attBizItemDetailList = new ArrayList<>(10);
        // The ids stored under key "2" of the bs map are the only items fetched. Items missing
        // from that list produce no data, even if rows exist.
        List<Long> bsIdForFileList = (List<Long>)bsDataMap.get("2");
        CalUtils.printLog("bsIdForFileList =>", bsIdForFileList);
        DynamicObjectCollection bizItemColl = getBizItemInfo(bsIdForFileList);
        // Keyed by unique code, which is the same key the grouped data maps use
        // (bizitem.uniquecode and attbizitem.uniquecode). This lets each group find its item
        // config. Two items with the same code would leave only the last one here.
        Map<String, DynamicObject> bizItemInfoMap = new HashMap<>(bizItemColl.size());
        for (DynamicObject bizItem : bizItemColl) {
            bizItemInfoMap.put(bizItem.getString("uniquecode"), bizItem);
            Long bizItemId = bizItem.getLong("id");
            String classification = bizItem.getString("classification");
            // Classification "1" items go to the attendance lists, split by attitemtype "1" into
            // summary and anything else into detail. All other items are split by the cycle flag
            // into recurring and non-recurring.
            if ("1".equals(classification)) {
                String attItemType = bizItem.getString("attitemtype");
                if ("1".equals(attItemType)) {
                    attBizItemSummaryList.add(bizItemId);
                } else {
                    attBizItemDetailList.add(bizItemId);
                }
            } else {
                boolean isCycle = bizItem.getBoolean("cycle");
                if (isCycle) {
                    recurBizItemList.add(bizItemId);
                } else {
                    nonrecurBizItemList.add(bizItemId);
                }
            }
        }
        String calType = calParam.getCalType();
        // The cleanup must run before the new data is read. It deletes the relations this task
        // wrote for these persons and recomputes the stored counts, so a re-run starts from counts
        // that leave out the task's own earlier consumption.
        if (!SWCStringUtils.equals(calType, "afterTaxCal") && !isOnlyCal) {
            dealCalBizDataRel(calParam.getCalTaskId(), calParamMap, calPersonIdList);
            // Only the attendance cleanup is chunked, at 1000 persons per call. Each chunk runs
            // its own four delete-and-decrement passes in separate transactions.
            List<List<Long>> splitPersonList = SWCListUtils.split(calPersonIdList, 1000);
            for (List<Long> personList : splitPersonList) {
                dealAttCalBizDataRel(calParam.getCalTaskId(), personList);
            }
        }
        Set<Long> assignmentIdSet = assignmentMap.keySet();
        // One helper is reused for all four data kinds. Its entity name is switched before each
        // block, so the blocks must keep this order.
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        if (recurBizItemList.size() > 0) {
            // Recurring rows use getBizDataQFilter with isRecur true, so rows that started before
            // the period still count while not ended or deleted. They are read in
            // modifytime-descending order.
            QFilter[] qFilters = getBizDataQFilter(calParamMap, assignmentIdSet, recurBizItemList, true);
            DynamicObjectCollection bsItemDataColl = getRecBsItemData(bizDataHelper, qFilters);
            Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap = new HashMap<>(16);
            List<Long> recurBizDataIdList = new ArrayList<>(10);
            Map<Long, Map<String, List<Long>>> retroBizDataRelMap = new HashMap<>(16);
            if (bsItemDataColl.size() > 0) {
                // bizDataIds gets every fetched row id, including rows whose assignment has no
                // calculation person. This lets the relation map cover all fetched rows.
                buildBsItemDataMap(bsItemDataColl, bsItemDataMap, assignmentMap, recurBizDataIdList);
                Map<Long, Map<String, List<String>>> bizDataRelMap =
                    getBizDataAndCalTaskRelMap(recurBizDataIdList, true, retroBizDataRelMap);
                // Recurring results are keyed into the same calResultDataMap, under the period
                // range string built in dealBsPeriodProrateData.
                dealBsPeriodProrateData(bsItemDataMap, bizDataRelMap, calResultDataMap, true, bizItemInfoMap,
                    retroBizDataRelMap);
            }
        }
        if (nonrecurBizItemList.size() > 0) {
            // Non-recurring rows must start inside the calculation period. The query also carries
            // a sharding hint on the period start and end.
            bizDataHelper.setEntityName("hsas_nonrecurbizdata");
            QFilter[] qFilters = getBizDataQFilter(calParamMap, assignmentIdSet, nonrecurBizItemList, false);
            DynamicObjectCollection bsItemDataColl =
                getBsItemDataList(bizDataHelper, qFilters, calParamMap.getStartDate(), calParamMap.getEndDate());
            Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap = new HashMap<>(16);
            List<Long> nonRecurBizDataIdList = new ArrayList<>(10);
            Map<Long, Map<String, List<Long>>> retroBizDataRelMap = new HashMap<>(16);
            if (bsItemDataColl.size() > 0) {
                buildBsItemDataMap(bsItemDataColl, bsItemDataMap, assignmentMap, nonRecurBizDataIdList);
                Map<Long, Map<String, List<String>>> bizDataRelMap =
                    getBizDataAndCalTaskRelMap(nonRecurBizDataIdList, false, retroBizDataRelMap);
                dealBsPeriodProrateData(bsItemDataMap, bizDataRelMap, calResultDataMap, false, bizItemInfoMap,
                    retroBizDataRelMap);
            }
        }
        Map<String, Object> calTaskMap = calParamMap.getCalTaskMap();
        String attStartDateStr = MapUtils.getString(calTaskMap, "attstartdate");
        String attEndDateStr = MapUtils.getString(calTaskMap, "attenddate");
        // Without both attendance dates on the task, attendance items are skipped entirely, and so
        // are the attendance date check and usage updates.
        if (StringUtils.isBlank(attStartDateStr) || StringUtils.isBlank(attEndDateStr)) {
            return;
        }
        // Expects each employee to appear only once in calPersonData; Collectors.toMap throws
        // IllegalStateException on a duplicate key. Attendance rows are matched to persons through
        // this map.
        Map<Long, Long> employeeIdAndCalPersonMap =
            calPersonData.stream().collect(Collectors.toMap(obj -> obj.getLong("employee.id"), obj -> obj.getLong("id")));
        Set<Long> employeeIdSet = employeeIdAndCalPersonMap.keySet();
        // Runs before the attendance queries. A person who needs prorated attendance values but
        // whose attendance dates differ from the salary dates is failed here, and is then skipped
        // by dealAttBsPeriodProrateData.
        checkAttStartAndEndDate(fetchBsDataFailList, failCalPersonSet, calTaskMap, attStartDateStr, attEndDateStr);
        Map<Long, Long> calPersonAndSalaryFileMap = calPersonData.stream()
            .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("salaryfile.id")));
        // Summary and detail rows are read with the same date-window filter, which only admits
        // rows lying wholly inside the task's attendance period.
        if (attBizItemSummaryList.size() > 0) {
            bizDataHelper.setEntityName("hsas_attbizdatasummary");
            QFilter[] qFilters = getAttBizDataQFilter(attStartDateStr, attEndDateStr, employeeIdSet, attBizItemSummaryList);
            DynamicObjectCollection attBsItemDataColl = getAttBsItemDataList(bizDataHelper, qFilters);
            Map<Long, Map<String, List<DynamicObject>>> attBsItemDataMap = new HashMap<>(16);
            List<Long> attBizDataIdList = new ArrayList<>(10);
            if (attBsItemDataColl.size() > 0) {
                buildAttBsItemDataMap(attBsItemDataColl, attBsItemDataMap, attBizDataIdList, employeeIdAndCalPersonMap);
                dealAttBsPeriodProrateData(attBsItemDataMap, calResultDataMap, bizItemInfoMap, calPersonAndSalaryFileMap,
                    fetchBsDataFailList, failCalPersonSet);
            }
        }
        if (attBizItemDetailList.size() > 0) {
            bizDataHelper.setEntityName("hsas_attbizdatadetail");
            QFilter[] qFilters = getAttBizDataQFilter(attStartDateStr, attEndDateStr, employeeIdSet, attBizItemDetailList);
            DynamicObjectCollection attBsItemDataColl = getAttBsItemDataList(bizDataHelper, qFilters);
            Map<Long, Map<String, List<DynamicObject>>> attBsItemDataMap = new HashMap<>(16);
            List<Long> attBizDataIdList = new ArrayList<>(10);
            if (attBsItemDataColl.size() > 0) {
                buildAttBsItemDataMap(attBsItemDataColl, attBsItemDataMap, attBizDataIdList, employeeIdAndCalPersonMap);
                dealAttBsPeriodProrateData(attBsItemDataMap, calResultDataMap, bizItemInfoMap, calPersonAndSalaryFileMap,
                    fetchBsDataFailList, failCalPersonSet);
            }
        }
        logger.info("handleBsItemData end,calBatchId= {}", calParam.getCalBatchId());
    }

    /**
     * For each person with prorate ranges, checks that the task's salary start and end dates equal
     * its attendance start and end dates. If they differ, records one fetch failure and adds the
     * person to failCalPersonSet. Persons already in that set are skipped, so no second record is
     * made. Persons without prorate ranges are never failed here, even when the dates differ. The
     * check applies to any prorate entry, not only attendance items.
     */
    private void checkAttStartAndEndDate(List<CalRecordVO> fetchBsDataFailList, Set<Long> failCalPersonSet,
                                         Map<String, Object> calTaskMap, String attStartDateStr, String attEndDateStr)
        throws ParseException {
        for (Long personId : calPersonIdList) {
            Map<String, List<String>> itemDateRangeMap = bsItemProrateRangeQueryMap.get(personId);
            if (null == itemDateRangeMap) {
                continue;
            }
            Date attStartDate = SWCDateTimeUtils.parseDate(attStartDateStr);
            Date attEndDate = SWCDateTimeUtils.parseDate(attEndDateStr);
            String startDateStr = MapUtils.getString(calTaskMap, "startdate");
            Date startDate = SWCDateTimeUtils.parseDate(startDateStr);
            String endDateStr = MapUtils.getString(calTaskMap, "enddate");
            Date endDate = SWCDateTimeUtils.parseDate(endDateStr);
            // Passes only when both dates are exactly equal. For example, salary dates matching
            // the attendance dates pass, but an attendance period shifted by one day fails the
            // person.
            if (startDate.compareTo(attStartDate) == 0 && endDate.compareTo(attEndDate) == 0 || failCalPersonSet.contains(personId)) {
                continue;
            }
            logger.info("proration fetchData fail,  The start and end dates of attendance and salary are not equal!");
            String msg = ResManager.loadKDString("该薪酬项目需引用分段考勤数据，但考勤起止日期与薪资起止日期不一致，取数失败，请联系管理员。",
                "FetchBizItemDataService_2", "swc-hscs-business", new Object[0]);
            String errorElement = CalReportUtils.getErrorElement(FailureTypeEnum.FETCHDATA_FAIL.getCode(), null);
            CalRecordVO calRecord =
                CalUtils.getCalRecordObj(personId, msg, FailureTypeEnum.FETCHDATA_FAIL.getCode(), errorElement);
            fetchBsDataFailList.add(calRecord);
            failCalPersonSet.add(personId);
        }
    }

    /**
     * Undoes recurring relations first, then non-recurring ones. Each uses its own new
     * transaction, so a failure in the second leaves the first committed.
     */
    private void dealCalBizDataRel(String calTaskIdStr, CalParamCacheInfo calParamMap, List<Long> calPersonIdList) {
        Long calTaskId = Long.valueOf(calTaskIdStr);
        dealCalRecurBizDataRel(calTaskId, calPersonIdList);
        dealCalNonRecurBizDataRel(calTaskId, calParamMap, calPersonIdList);
    }

    /**
     * Deletes this task's non-recurring relations (counted and no-count) for the given persons on
     * the task's payroll date. It then recounts, for every affected data row, the relations still
     * left from other tasks, writes those counts back to the data rows, to linked records and
     * through updateHPDIBizDataCount, and rolls all of this back if the record has been
     * terminated.
     */
    private void dealCalNonRecurBizDataRel(Long calTaskId, CalParamCacheInfo calParamMap, List<Long> calPersonIdList) {
        Date calPayRollDate = calParamMap.getPayrolldate();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calnonbizdatarel");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("payrolldate", "=", calPayRollDate);
        filter.and("calpersonid", "in", calPersonIdList);
        DynamicObjectCollection bizDataRelColl = null;
        // The relation table is sharded by payroll date. The hint on fpayrolldate must match the
        // filter's payrolldate, or the query may miss the shard holding these relations.
        try (ShardingHintContext bizDataRelCtx = ShardingHintContext.createAndSet("t_hsas_calnonbizdatarel",
                new HintCondition("fpayrolldate", FilterType.eq, calPayRollDate))) {
            bizDataRelColl = helper.queryOriginalCollection("bizdataid", new QFilter[] {filter});
        }
        SWCDataServiceHelper noCntHelper = new SWCDataServiceHelper("hsas_noncalbsnocntrel");
        DynamicObjectCollection notCntBizDataRelList = noCntHelper.queryOriginalCollection("bizdataid", new QFilter[] {filter});
        // With no relation of either kind, nothing needs undoing and no transaction is opened.
        if (bizDataRelColl.size() == 0 && notCntBizDataRelList.size() == 0) {
            return;
        }
        Set<Long> nonRecurBizDataIdSet =
            bizDataRelColl.stream().map(obj -> Long.valueOf(obj.getLong("bizdataid"))).collect(Collectors.toSet());
        Set<Long> nonRecBizDataNoCntIdSet =
            notCntBizDataRelList.stream().map(obj -> Long.valueOf(obj.getLong("bizdataid"))).collect(Collectors.toSet());
        // A new transaction, independent of any transaction the caller holds. The finally block
        // always closes it; the catch marks rollback and rethrows as KDBizException.
        TXHandle txHandle = TX.requiresNew();
        try {
            try (ShardingHintContext deleteRelCtx = ShardingHintContext.createAndSet("t_hsas_calnonbizdatarel",
                new HintCondition("fpayrolldate", FilterType.eq, calPayRollDate))) {
                // The delete must come before the recount, so that handleNonRecBizDataUseCount
                // counts only relations left by other tasks. Reversing the order would count this
                // task's own relations again.
                helper.deleteByFilter(new QFilter[] {filter});
            }
            noCntHelper.deleteByFilter(new QFilter[] {filter});
            Map<Long, Integer> cacheNonRecurBizDataUseCountMap = new HashMap<>(16);
            // Produces one entry per affected data id, using 0 when no relation is left. This lets
            // resetNonRecurBizDataCount reset fully released rows to zero.
            handleNonRecBizDataUseCount(helper, nonRecurBizDataIdSet, cacheNonRecurBizDataUseCountMap);
            Map<Long, Integer> nonRecBizDataNoCntUseCountMap = new HashMap<>(16);
            handleNonRecBizDataNoCntUseCount(noCntHelper, nonRecBizDataNoCntIdSet, nonRecBizDataNoCntUseCountMap);
            // Merged after both recounts, so rows referenced only by no-count relations are
            // reloaded and updated too. The count maps themselves stay separate.
            nonRecurBizDataIdSet.addAll(nonRecBizDataNoCntIdSet);
            // update usagecount for nonrecurbizdata
            Set<Long> bizDataRecordIdSet = new HashSet<>(16);
            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
            DynamicObject[] nonRecurBizData;
            QFilter bizNonRecurDataFilter = new QFilter("id", "in", nonRecurBizDataIdSet);
            // The data table is sharded by start date, so both the read and the update are limited
            // to rows starting within the calculation period.
            try (ShardingHintContext nonRecurQueryCtx =
                ShardingHintContext.createAndSet("t_hsas_nonrecurbizdata",
                    new HintCondition("fstartdate", FilterType.ge, calParamMap.getStartDate()),
                    new HintCondition("fstartdate", FilterType.le, calParamMap.getEndDate()))) {
                nonRecurBizData = bizDataHelper.query(
                    "id,usagecount,nocounttimes,bizdatarecord,identifynumber,bizitem.id,datasources,startdate",
                    new QFilter[] {bizNonRecurDataFilter});
            }
            // Filled by resetNonRecurBizDataCount with one map per changed row whose datasources
            // is "3". The list is passed on only when non-empty.
            List<Map<String, Object>> updateHPDIBizDataList = new ArrayList<>(nonRecurBizData.length);
            resetNonRecurBizDataCount(cacheNonRecurBizDataUseCountMap, nonRecBizDataNoCntUseCountMap, bizDataRecordIdSet,
                nonRecurBizData, updateHPDIBizDataList);
            if (nonRecurBizData != null && nonRecurBizData.length > 0) {
                try (ShardingHintContext nonRecurUpdateCtx = ShardingHintContext.createAndSet("t_hsas_nonrecurbizdata",
                    new HintCondition("fstartdate", FilterType.ge, calParamMap.getStartDate()),
                    new HintCondition("fstartdate", FilterType.le, calParamMap.getEndDate()))) {
                    bizDataHelper.update(nonRecurBizData);
                }
            }
            if (updateHPDIBizDataList.size() > 0) {
                logger.info("FetchBizItemDataService dealCalNonRecurBizDataRel updateHPDIBizDataList size:{}",
                    updateHPDIBizDataList.size());
                BizDataServiceHelper bizDataServiceHelper = new BizDataServiceHelper();
                bizDataServiceHelper.updateHPDIBizDataCount(updateHPDIBizDataList);
            }
            // bizDataRecordIdSet holds the nonzero bizdatarecord ids gathered from the reloaded
            // rows, and their record-level counts are refreshed from there.
            BizDataService bizDataService = new BizDataService();
            bizDataService.updateBizDataRecordUseCount(bizDataRecordIdSet);
            // The writes above only become permanent if the record is still active. A termination
            // seen at this point discards them all.
            if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
                txHandle.markRollback();
            }
        } catch (Exception e) {
            logger.error("dealCalNonRecurBizDataRel error!", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        } finally {
            txHandle.close();
        }
    }

    /**
     * Copies the recounted values onto the loaded rows: usagecount from the relation count and
     * nocounttimes from the no-count relation count. A row with no entry in a map keeps its
     * current value for that field. It also gathers nonzero bizdatarecord ids. For rows whose
     * datasources is "3", it adds a push entry with modeltype "1" and iscycle false, using 0 for
     * any count that was not recounted.
     */
    private void resetNonRecurBizDataCount(Map<Long, Integer> cacheNonRecurBizDataUseCountMap,
                                           Map<Long, Integer> nonRecBizDataNoCntUseCountMap, Set<Long> bizDataRecordIdSet,
                                           DynamicObject[] nonRecurBizData, List<Map<String, Object>> updateHPDIBizDataList) {
        if (nonRecurBizData == null || nonRecurBizData.length == 0) {
            return;
        }
        for (DynamicObject obj : nonRecurBizData) {
            Long bizDataId = Long.valueOf(obj.getLong("id"));
            Integer cacheUseCount = cacheNonRecurBizDataUseCountMap.get(bizDataId);
            if (cacheUseCount != null) {
                obj.set("usagecount", cacheUseCount);
            }
            Integer noCountTimes = nonRecBizDataNoCntUseCountMap.get(bizDataId);
            if (noCountTimes != null) {
                obj.set("nocounttimes", noCountTimes);
            }
            long bizDataRecordId = obj.getLong("bizdatarecord");
            if (bizDataRecordId != 0) {
                bizDataRecordIdSet.add(Long.valueOf(bizDataRecordId));
            }
            if ("3".equals(obj.getString("datasources"))) {
                Map<String, Object> updateHPDIBizDataMap = new HashMap<>(16);
                updateHPDIBizDataMap.put("bizdatacode", obj.getString("identifynumber"));
                updateHPDIBizDataMap.put("bizitemid", obj.getLong("bizitem.id"));
                updateHPDIBizDataMap.put("modeltype", "1");
                updateHPDIBizDataMap.put("iscycle", false);
                if (cacheUseCount != null) {
                    updateHPDIBizDataMap.put("usagecount", cacheUseCount);
                } else {
                    updateHPDIBizDataMap.put("usagecount", 0);
                }
                if (noCountTimes != null) {
                    updateHPDIBizDataMap.put("nocounttimes", noCountTimes);
                } else {
                    updateHPDIBizDataMap.put("nocounttimes", 0);
                }
                updateHPDIBizDataList.add(updateHPDIBizDataMap);
            }
        }
    }

    /**
     * Counts the non-recurring relations still present for each id. For example, ids {5, 7} with
     * two rows left for 5 give {5: 2, 7: 0}. The second loop is what puts zeros in the map, so
     * released rows are reset rather than left untouched. An empty id set returns at once, so the
     * IN query is never run with no values.
     */
    private void handleNonRecBizDataUseCount(SWCDataServiceHelper helper, Set<Long> nonRecurBizDataIdSet,
                                             Map<Long, Integer> cacheNonRecurBizDataUseCountMap) {
        if (nonRecurBizDataIdSet.size() == 0) {
            return;
        }
        DynamicObjectCollection calNonRecurBizDataRel = null;
        // Sharding hint over the data-id range, because the lookup here goes by bizdataid rather
        // than payroll date.
        try (ShardingHintContext hintCtx = ShardingHintContext.createAndSet("t_hsas_calnonbizdatarel",
            new HintCondition("fbizdataid", FilterType.in_range, nonRecurBizDataIdSet))) {
            calNonRecurBizDataRel =
                helper.queryOriginalCollection("bizdataid", new QFilter[] {new QFilter("bizdataid", "in", nonRecurBizDataIdSet)});
        }
        for (DynamicObject calBizData : calNonRecurBizDataRel) {
            Long bizDataId = Long.valueOf(calBizData.getLong("bizdataid"));
            Integer useCount = cacheNonRecurBizDataUseCountMap.get(bizDataId);
            if (useCount == null) {
                cacheNonRecurBizDataUseCountMap.put(bizDataId, Integer.valueOf(1));
            } else {
                cacheNonRecurBizDataUseCountMap.put(bizDataId, Integer.valueOf(useCount.intValue() + 1));
            }
        }
        for (Long bizDataId : nonRecurBizDataIdSet) {
            Integer useCount = cacheNonRecurBizDataUseCountMap.get(bizDataId);
            if (useCount == null) {
                cacheNonRecurBizDataUseCountMap.put(bizDataId, Integer.valueOf(0));
            }
        }
    }

    /**
     * Same counting as handleNonRecBizDataUseCount, run against the no-count relation entity
     * without a sharding hint. Ids with no relation left map to 0.
     */
    private void handleNonRecBizDataNoCntUseCount(SWCDataServiceHelper helper, Set<Long> nonRecBizDataNoCntIdSet,
                                                  Map<Long, Integer> nonRecBizDataNoCntUseCountMap) {
        if (nonRecBizDataNoCntIdSet.size() == 0) {
            return;
        }
        DynamicObjectCollection calNonRecurBizDataRel =
            helper.queryOriginalCollection("bizdataid", new QFilter[] {new QFilter("bizdataid", "in", nonRecBizDataNoCntIdSet)});
        for (DynamicObject calBizData : calNonRecurBizDataRel) {
            Long bizDataId = Long.valueOf(calBizData.getLong("bizdataid"));
            Integer useCount = nonRecBizDataNoCntUseCountMap.get(bizDataId);
            if (useCount == null) {
                nonRecBizDataNoCntUseCountMap.put(bizDataId, Integer.valueOf(1));
            } else {
                nonRecBizDataNoCntUseCountMap.put(bizDataId, Integer.valueOf(useCount.intValue() + 1));
            }
        }
        for (Long bizDataId : nonRecBizDataNoCntIdSet) {
            Integer useCount = nonRecBizDataNoCntUseCountMap.get(bizDataId);
            if (useCount == null) {
                nonRecBizDataNoCntUseCountMap.put(bizDataId, Integer.valueOf(0));
            }
        }
    }

    /**
     * Recurring counterpart of dealCalNonRecurBizDataRel. Relations are matched by task and person
     * only, with no payroll-date filter or sharding. Data rows are read and written without a
     * start-date window, and push entries carry iscycle true. No bizdatarecord rollup is done for
     * recurring data.
     */
    private void dealCalRecurBizDataRel(Long calTaskId, List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("calpersonid", "in", calPersonIdList);
        DynamicObjectCollection bizDataRelColl = helper.queryOriginalCollection("bizdataid", new QFilter[] {filter});
        SWCDataServiceHelper noCntHelper = new SWCDataServiceHelper("hsas_calbsnocntrel");
        DynamicObjectCollection notCntBizDataRelList = noCntHelper.queryOriginalCollection("bizdataid", new QFilter[] {filter});
        if (bizDataRelColl.size() == 0 && notCntBizDataRelList.size() == 0) {
            return;
        }
        Set<Long> recurBizDataIdSet =
            bizDataRelColl.stream().map(obj1 -> Long.valueOf(obj1.getLong("bizdataid"))).collect(Collectors.toSet());
        Set<Long> notCntRecBizDataIdSet =
            notCntBizDataRelList.stream().map(rel -> Long.valueOf(rel.getLong("bizdataid"))).collect(Collectors.toSet());
        TXHandle txHandle = TX.requiresNew();
        try {
            // Both relation kinds are deleted before the recount, for the same reason as in the
            // non-recurring path: the remaining relations then belong only to other tasks.
            helper.deleteByFilter(new QFilter[] {filter});
            noCntHelper.deleteByFilter(new QFilter[] {filter});
            Map<Long, Integer> cacheRecurBizDataUseCount = new HashMap<>(16);
            handleRecBizDataRelCount(helper, recurBizDataIdSet, cacheRecurBizDataUseCount);
            Map<Long, Integer> recurBizDataNoCntUseCount = new HashMap<>(16);
            handleRecBizDataNoCntRelCount(noCntHelper, notCntRecBizDataIdSet, recurBizDataNoCntUseCount);
            // The union makes sure rows reached only through no-count relations also get their
            // nocounttimes reset.
            recurBizDataIdSet.addAll(notCntRecBizDataIdSet);
            QFilter bizRecurDataFilter = new QFilter("id", "in", recurBizDataIdSet);
            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
            DynamicObject[] recurBizData =
                bizDataHelper.query("id,usagecount,nocounttimes,identifynumber,bizitem.id,datasources", new QFilter[] {bizRecurDataFilter});
            if (recurBizData != null && recurBizData.length > 0) {
                List<Map<String, Object>> updateHPDIBizDataList = new ArrayList<>(recurBizData.length);
                for (DynamicObject obj : recurBizData) {
                    Long bizDataId = Long.valueOf(obj.getLong("id"));
                    Integer cacheUseCount = cacheRecurBizDataUseCount.get(bizDataId);
                    if (cacheUseCount != null) {
                        obj.set("usagecount", cacheUseCount);
                    }
                    Integer noCountTimes = recurBizDataNoCntUseCount.get(bizDataId);
                    if (noCountTimes != null) {
                        obj.set("nocounttimes", noCountTimes);
                    }
                    if ("3".equals(obj.getString("datasources"))) {
                        Map<String, Object> updateHPDIBizDataMap = new HashMap<>(16);
                        updateHPDIBizDataMap.put("bizdatacode", obj.getString("identifynumber"));
                        updateHPDIBizDataMap.put("bizitemid", obj.getLong("bizitem.id"));
                        updateHPDIBizDataMap.put("modeltype", "1");
                        updateHPDIBizDataMap.put("iscycle", true);
                        if (cacheUseCount != null) {
                            updateHPDIBizDataMap.put("usagecount", cacheUseCount);
                        } else {
                            updateHPDIBizDataMap.put("usagecount", 0);
                        }
                        if (noCountTimes != null) {
                            updateHPDIBizDataMap.put("nocounttimes", noCountTimes);
                        } else {
                            updateHPDIBizDataMap.put("nocounttimes", 0);
                        }
                        updateHPDIBizDataList.add(updateHPDIBizDataMap);
                    }
                }
                // The push to updateHPDIBizDataCount runs only when some rows were loaded. With no
                // rows, nothing in this branch is written.
                bizDataHelper.update(recurBizData);
                if (updateHPDIBizDataList.size() > 0) {
                    logger.info("FetchBizItemDataService dealCalRecurBizDataRel updateHPDIBizDataList size:{}",
                        updateHPDIBizDataList.size());
                    BizDataServiceHelper bizDataServiceHelper = new BizDataServiceHelper();
                    bizDataServiceHelper.updateHPDIBizDataCount(updateHPDIBizDataList);
                }
            }
            if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
                txHandle.markRollback();
            }
        } catch (Exception e) {
            logger.error("dealCalRecurBizDataRel error!", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        } finally {
            txHandle.close();
        }
    }

    /**
     * Counts the no-count recurring relations left per id, giving 0 to ids with none. This lets
     * recurring rows have nocounttimes reset once their last such relation is gone.
     */
    private void handleRecBizDataNoCntRelCount(SWCDataServiceHelper helper, Set<Long> notCntRecBizDataIdSet,
                                               Map<Long, Integer> recurBizDataNoCntUseCount) {
        if (notCntRecBizDataIdSet.size() == 0) {
            return;
        }
        DynamicObjectCollection calRecurBizDataRel =
            helper.queryOriginalCollection("bizdataid", new QFilter[] {new QFilter("bizdataid", "in", notCntRecBizDataIdSet)});
        for (DynamicObject calBizData : calRecurBizDataRel) {
            Long bizDataId = Long.valueOf(calBizData.getLong("bizdataid"));
            Integer useCount = recurBizDataNoCntUseCount.get(bizDataId);
            if (useCount == null) {
                recurBizDataNoCntUseCount.put(bizDataId, Integer.valueOf(1));
            } else {
                recurBizDataNoCntUseCount.put(bizDataId, Integer.valueOf(useCount.intValue() + 1));
            }
        }
        for (Long bizDataId : notCntRecBizDataIdSet) {
            Integer useCount = recurBizDataNoCntUseCount.get(bizDataId);
            if (useCount == null) {
                recurBizDataNoCntUseCount.put(bizDataId, Integer.valueOf(0));
            }
        }
    }

    /**
     * Counts the recurring relations left per id, giving 0 to ids with none. Example: ids {3, 4}
     * with one relation for 3 give {3: 1, 4: 0}.
     */
    private void handleRecBizDataRelCount(SWCDataServiceHelper helper, Set<Long> recurBizDataIdSet,
                                          Map<Long, Integer> cacheRecurBizDataUseCount) {
        if (recurBizDataIdSet.size() == 0) {
            return;
        }
        DynamicObjectCollection calRecurBizDataRel =
            helper.queryOriginalCollection("bizdataid", new QFilter[] {new QFilter("bizdataid", "in", recurBizDataIdSet)});
        for (DynamicObject calBizData : calRecurBizDataRel) {
            Long bizDataId = Long.valueOf(calBizData.getLong("bizdataid"));
            Integer useCount = cacheRecurBizDataUseCount.get(bizDataId);
            if (useCount == null) {
                cacheRecurBizDataUseCount.put(bizDataId, Integer.valueOf(1));
            } else {
                cacheRecurBizDataUseCount.put(bizDataId, Integer.valueOf(useCount.intValue() + 1));
            }
        }
        for (Long bizDataId : recurBizDataIdSet) {
            Integer useCount = cacheRecurBizDataUseCount.get(bizDataId);
            if (useCount == null) {
                cacheRecurBizDataUseCount.put(bizDataId, Integer.valueOf(0));
            }
        }
    }

    /**
     * Runs four decrement passes for a chunk of persons: summary usage, summary no-count, detail
     * usage and detail no-count. Both helpers are mutated between passes, so each pass depends on
     * the entity names left by the pass before. Swapping lines would pair a relation entity with
     * the wrong data entity.
     */
    private void dealAttCalBizDataRel(String calTaskIdStr, List<Long> calPersonIdList)
        throws ParseException {
        Long calTaskId = Long.valueOf(calTaskIdStr);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calattbizdatarel");
        SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_attbizdatasummary");
        // 汇总项引用剩余次数
        dealAttCalBizDataRel(calTaskId, calPersonIdList, helper, bizDataHelper, "usagecount");
        helper.setEntityName("hsas_calattnocntrel");
        // 排除汇总项剩余次数
        dealAttCalBizDataRel(calTaskId, calPersonIdList, helper, bizDataHelper, "nocounttimes");
        bizDataHelper.setEntityName("hsas_attbizdatadetail");
        helper.setEntityName("hsas_calattbsdetailrel");
        // 明细项引用剩余次数
        dealAttCalBizDataRel(calTaskId, calPersonIdList, helper, bizDataHelper, "usagecount");
        helper.setEntityName("hsas_calattdetnocntrel");
        // 排除明细项剩余次数
        dealAttCalBizDataRel(calTaskId, calPersonIdList, helper, bizDataHelper, "nocounttimes");
    }

    /**
     * Finds this task's relations of the given entity for the persons, limited to rows inside the
     * attendance window when both task dates exist. It lowers updateField by one on each
     * referenced attendance data row, then deletes those relations and saves the rows in one new
     * transaction. Values already at zero stay at zero. A missing or unreadable date only drops
     * the window filter; it never stops the cleanup.
     */
    private void dealAttCalBizDataRel(Long calTaskId, List<Long> calPersonIdList, SWCDataServiceHelper helper,
                                      SWCDataServiceHelper bizDataHelper, String updateField)
        throws ParseException {
        CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
        Map<String, Object> calTaskMap = calParamCacheInfo.getCalTaskMap();
        String attStartDateStr = MapUtils.getString(calTaskMap, "attstartdate");
        Date attStartDate = null;
        Date attEndDate = null;
        if (!SWCStringUtils.isEmpty(attStartDateStr)) {
            attStartDate = SWCDateTimeUtils.parseDate(attStartDateStr);
        }
        String attEndDateStr = MapUtils.getString(calTaskMap, "attenddate");
        if (!SWCStringUtils.isEmpty(attEndDateStr)) {
            attEndDate = SWCDateTimeUtils.parseDate(attEndDateStr);
        }
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("calpersonid", "in", calPersonIdList);
        if (attStartDate != null && attEndDate != null) {
            filter.and("attstartdate", ">=", attStartDate);
            filter.and("attstartdate", "<=", attEndDate);
            filter.and("attenddate", ">=", attStartDate);
            filter.and("attenddate", "<=", attEndDate);
        }
        DynamicObjectCollection attBizDataRelColl =
            helper.queryOriginalCollection("attbizdataid, caltask.id", new QFilter[] {filter});
        // No relation means no decrement and no transaction.
        if (null == attBizDataRelColl || attBizDataRelColl.size() == 0) {
            return;
        }
        Set<Long> attBizDataIdSet = attBizDataRelColl.stream().map(attBizData -> (Long)attBizData.getLong("attbizdataid"))
            .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(attBizDataIdSet)) {
            return;
        }
        QFilter attBizDataFilter = new QFilter("id", "in", attBizDataIdSet);
        DynamicObject[] attBizDataColl =
            bizDataHelper.query("id, usagecount, nocounttimes, modifytime", new QFilter[] {attBizDataFilter});
        if (SWCObjectUtils.isEmpty(attBizDataColl)) {
            return;
        }
        // The decrement is once per distinct data row, not once per relation row. For example, a
        // row with usagecount 2 referenced by three relations of this task ends at 1.
        for (DynamicObject obj : attBizDataColl) {
            int updateFieldValue = obj.getInt(updateField);
            if (updateFieldValue > 0) {
                obj.set(updateField, updateFieldValue - 1);
            }
        }
        // Only the delete and the update share this transaction. The reads and the in-memory
        // decrement above run outside it.
        TXHandle txHandle = TX.requiresNew();
        try {
            helper.deleteByFilter(new QFilter[] {filter});
            bizDataHelper.update(attBizDataColl);
        } catch (Exception e) {
            logger.error("dealCalAttBizDataRel error!", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        } finally {
            txHandle.close();
        }
    }

    /**
     * Loads, in chunks of up to 1,000,000 ids, every existing relation for the given data rows. It
     * returns data id to {task ids, period ids} as strings, with one list entry per relation row,
     * so duplicates are possible. When the calculation is a retro calculation, the matching
     * retro-task relations are also filled into retroBizDataRelMap as Long lists.
     */
    @NotNull
    private Map<Long, Map<String, List<String>>> getBizDataAndCalTaskRelMap(List<Long> allBizDataIdList, boolean isRec,
                                                                            Map<Long, Map<String, List<Long>>> retroBizDataRelMap) {
        Map<Long, Map<String, List<String>>> bizDataRelMap = new HashMap<>(16);
        int querySplitSize = 1000000;
        List<List<Long>> splitBizDataIdList = SWCListUtils.split(allBizDataIdList, querySplitSize);
        for (List<Long> bizDataIdList : splitBizDataIdList) {
            addBizDataToMap(bizDataIdList, bizDataRelMap, isRec, retroBizDataRelMap);
        }
        return bizDataRelMap;
    }

    // 处理薪资期间取数
    private void dealBsPeriodProrateData(Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap,
                                         Map<Long, Map<String, List<String>>> bizDataRelMap,
                                         Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap,
                                         boolean isRecur, Map<String, DynamicObject> bizItemInfoMap,
                                         Map<Long, Map<String, List<Long>>> retroBizDataRelMap)
        throws Exception {
        // Entry for recurring or non-recurring groups. For every person and item it computes the
        // whole-period value into itemResultParamMap and calResultDataMap, keyed by the period
        // "start@end" string, then the per-range values. It collects one relation per person, data
        // row and item, then updates counts and relations in chunks of 10,000 data ids. Empty
        // input returns before any write.
        if (bsItemDataMap.size() == 0) {
            logger.info("bsItemDataMap is empty,traceId= {}", traceId);
            return;
        }
        CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
        // The whole-period key comes from the cached calc start and end dates. Downstream readers
        // of calResultDataMap must use the same string, so it is also split to give the date
        // bounds for setBizItemData.
        String dateRangeStr = CalUtils.getDataRange(calParamCacheInfo.getStartDate(), calParamCacheInfo.getEndDate());
        // 获取核算日薪资期间
        String[] dateRange = dateRangeStr.split("@");
        Map<String, Object> bsItemMap = null;
        Set<Long> allBsDataIdSet = new HashSet<>(16);
        DynamicObjectCollection calBizDataRelList = new DynamicObjectCollection();
        Map<String, DynamicObject> calBizDataRelMap = new HashMap<>(16);
        DynamicObject bizItemInfo = null;
        for (Map.Entry<Long, Map<String, List<DynamicObject>>> itemEntry : bsItemDataMap.entrySet()) {
            Long calPersonId = itemEntry.getKey();
            // Putting the map back right away registers a newly created map in the shared
            // itemResultParamMap, even if no value is written into it later.
            bsItemMap = itemResultParamMap.getOrDefault(calPersonId, new HashMap<>(16));
            itemResultParamMap.put(calPersonId, bsItemMap);
            Map<String, Map<String, CalResultItem>> bizResultDateDataMap =
                calResultDataMap.getOrDefault(calPersonId, new HashMap<>(16));
            Map<String, CalResultItem> bizResultDataMap = bizResultDateDataMap.getOrDefault(dateRangeStr, new HashMap<>(16));
            for (Map.Entry<String, List<DynamicObject>> entry : itemEntry.getValue().entrySet()) {
                bizItemInfo = bizItemInfoMap.get(entry.getKey());
                // 处理薪资期间取数
                setBizItemData(dateRange, bsItemMap, allBsDataIdSet, entry, bizDataRelMap, bizResultDataMap, calPersonId,
                    calBizDataRelMap, false, bizItemInfo, retroBizDataRelMap);

                // Runs after the whole-period pass on the same rows and the same calBizDataRelMap.
                // A row used in both passes therefore yields only one relation, because the first
                // one created for a person, row and item is kept.
                handleBsItemProrationData(entry, bizDataRelMap, calPersonId, allBsDataIdSet, bizResultDateDataMap,
                    calBizDataRelMap, bizItemInfo, retroBizDataRelMap);
            }
            // 将每个数据项的采集数据结果
            bizResultDateDataMap.put(dateRangeStr, bizResultDataMap);
            calResultDataMap.put(calPersonId, bizResultDateDataMap);
        }
        calBizDataRelMap.values().forEach(obj -> calBizDataRelList.add(obj));
        Set<Long> calPersonIdSet = bsItemDataMap.keySet();
        // Each chunk of data ids is handled by its own updateBizDataUsageCount call, and so in its
        // own transaction. The full relation list and the full person set are passed to every
        // chunk.
        List<List<Long>> allBsDataIdSplitList = splitBizDataId(allBsDataIdSet);
        for (List<Long> allBsDataIdList : allBsDataIdSplitList) {
            updateBizDataUsageCount(allBsDataIdList, calBizDataRelList, calPersonIdSet, isRecur);
        }
    }

    /**
     * Copies the set into a list and splits it into lists of at most 10,000 ids. An empty set
     * gives no chunks, so no update call is made.
     */
    private List<List<Long>> splitBizDataId(Set<Long> allBsDataIdSet) {
        Integer maxSize = 10000;
        List<Long> allBsDataIdList = new ArrayList<>(allBsDataIdSet);
        return SWCListUtils.split(allBsDataIdList, maxSize);
    }

    // 处理考勤业务数据取数
    private void dealAttBsPeriodProrateData(Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap,
                                            Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap,
                                            Map<String, DynamicObject> bizItemInfoMap, Map<Long, Long> calPersonAndSalaryFileMap,
                                            List<CalRecordVO> fetchBsDataFailList, Set<Long> failCalPersonSet)
        throws Exception {
        // Attendance counterpart of dealBsPeriodProrateData. Persons in failCalPersonSet are
        // skipped. Whole-period values use the task's attendance dates as item dates, and prorated
        // items also get per-range values. Relations of persons that failed at any point are
        // dropped before the summary and detail usage updates run.
        if (bsItemDataMap.size() == 0) {
            logger.info("bsItemDataMap is empty,traceId= {}", traceId);
            return;
        }
        CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
        Map<String, Object> calTaskMap = calParamCacheInfo.getCalTaskMap();
        String attStartDateStr = MapUtils.getString(calTaskMap, "attstartdate");
        // Parsed without a guard, so the caller must only reach this method when both attendance
        // dates exist, as handleBsItemData ensures.
        Date attStartDate = SWCDateTimeUtils.parseDate(attStartDateStr);
        String attEndDateStr = MapUtils.getString(calTaskMap, "attenddate");
        Date attEndDate = SWCDateTimeUtils.parseDate(attEndDateStr);
        String startDateStr = MapUtils.getString(calTaskMap, "startdate");
        Date startDate = SWCDateTimeUtils.parseDate(startDateStr);
        String endDateStr = MapUtils.getString(calTaskMap, "enddate");
        Date endDate = SWCDateTimeUtils.parseDate(endDateStr);
        // The result key uses the task's salary start and end from calTaskMap, not the attendance
        // dates, so attendance results land under a salary-period key.
        String dateRangeStr = CalUtils.getDataRange(startDate, endDate);
        // 获取核算日期间
        String[] dateRange = dateRangeStr.split("@");
        Map<String, Object> bsItemMap = null;
        Set<Long> allBsDataIdSet = new HashSet<>(16);
        Map<String, DynamicObject> calBizDataRelMap = new HashMap<>(16);
        DynamicObject bizItemInfo = null;
        for (Map.Entry<Long, Map<String, List<DynamicObject>>> itemEntry : bsItemDataMap.entrySet()) {
            Long calPersonId = itemEntry.getKey();
            if (failCalPersonSet.contains(calPersonId)) {
                continue;
            }
            bsItemMap = itemResultParamMap.getOrDefault(calPersonId, new HashMap<>(16));
            itemResultParamMap.put(calPersonId, bsItemMap);
            Map<String, Map<String, CalResultItem>> bizResultDateDataMap =
                calResultDataMap.getOrDefault(calPersonId, new HashMap<>(16));
            Map<String, CalResultItem> bizResultDataMap = bizResultDateDataMap.getOrDefault(dateRangeStr, new HashMap<>(16));
            for (Map.Entry<String, List<DynamicObject>> entry : itemEntry.getValue().entrySet()) {
                bizItemInfo = bizItemInfoMap.get(entry.getKey());
                logger.info("start unproration fetchData!");
                // 处理非分段薪资项目取数
                setAttBizItemData(dateRange, bsItemMap, allBsDataIdSet, entry, bizResultDataMap, calPersonId, calBizDataRelMap,
                    bizItemInfo, calPersonAndSalaryFileMap, fetchBsDataFailList, failCalPersonSet, false, attStartDate,
                    attEndDate);
                logger.info("end unproration fetchData!");
                Map<String, List<String>> itemDateRangeMap = bsItemProrateRangeQueryMap.get(calPersonId);
                // Per-range values are produced only for items that have a list in
                // bsItemProrateRangeQueryMap for this person.
                if (itemDateRangeMap != null && itemDateRangeMap.get(entry.getKey()) != null) {
                    logger.info("start proration fetchData,itemDateRangeMap is :{}", itemDateRangeMap);
                    // 处理分段薪资项目取数
                    handleAttBsItemProrationData(entry, calPersonId, allBsDataIdSet, bizResultDateDataMap, calBizDataRelMap,
                        bizItemInfo, calPersonAndSalaryFileMap, fetchBsDataFailList, failCalPersonSet);
                }
                logger.info("end proration fetchData!");
            }
            // 将每个数据项的采集数据结果
            bizResultDateDataMap.put(dateRangeStr, bizResultDataMap);
            calResultDataMap.put(calPersonId, bizResultDateDataMap);
        }
        DynamicObjectCollection calAttBizDataRelSummaryList = new DynamicObjectCollection();
        DynamicObjectCollection calAttBizDataRelDetailList = new DynamicObjectCollection();
        // A person can fail inside setAttBizItemData after relations were already made for that
        // person. Filtering here keeps those relations from being saved and counted.
        for (DynamicObject obj : calBizDataRelMap.values()) {
            String attItemType = obj.getString("attitemtype");
            long calPersonId = obj.getLong("calpersonid");
            if (failCalPersonSet.contains(calPersonId)) {
                continue;
            }
            // Anything other than ATTITEMTYPE_DETAIL, including null, goes to the summary list.
            if (ATTITEMTYPE_DETAIL.equals(attItemType)) {
                calAttBizDataRelDetailList.add(obj);
            } else {
                calAttBizDataRelSummaryList.add(obj);
            }
        }
        Set<Long> calPersonIdSet = bsItemDataMap.keySet();
        if (calAttBizDataRelSummaryList.size() > 0) {
            updateAttBizDataUsageCount(calAttBizDataRelSummaryList, calPersonIdSet, attStartDate, attEndDate,
                ATTITEMTYPE_SUMMARY);
        }
        if (calAttBizDataRelDetailList.size() > 0) {
            updateAttBizDataUsageCount(calAttBizDataRelDetailList, calPersonIdSet, attStartDate, attEndDate, ATTITEMTYPE_DETAIL);
        }
    }

    /**
     * For each "start@end" range listed for this item, runs setBizItemData with isSection true.
     * Values go into itemSectionResultParamMap[person][range] and results into
     * calResultDataMap[person][range]. The person's section map is written back at the end, so a
     * newly created one is registered.
     */
    private void handleBsItemProrationData(Map.Entry<String, List<DynamicObject>> entry,
                                           Map<Long, Map<String, List<String>>> bizDataRelMap, Long calPersonId,
                                           Set<Long> allBsDataIdSet, Map<String, Map<String, CalResultItem>> bizResultDateDataMap,
                                           Map<String, DynamicObject> calBizDataRelMap, DynamicObject bizItemInfo,
                                           Map<Long, Map<String, List<Long>>> retroBizDataRelMap)
        throws Exception {
        Map<String, List<String>> itemDateRangeMap = bsItemProrateRangeQueryMap.get(calPersonId);
        // Items with no prorate ranges for this person produce no per-range values and no section
        // map entry.
        if (itemDateRangeMap == null || itemDateRangeMap.get(entry.getKey()) == null) {
            return;
        }
        Map<String, Map<String, Object>> itemSectionResultMap =
            itemSectionResultParamMap.getOrDefault(calPersonId, new HashMap<>(16));
        Map<String, Object> bsItemMap = null;
        List<String> dateRangeList = itemDateRangeMap.get(entry.getKey());
        if (SWCListUtils.isEmpty(dateRangeList)) {
            return;
        }
        String[] dateRangeArray = null;
        for (String dateRange : dateRangeList) {
            Map<String, CalResultItem> bizResultDataMap =
                bizResultDateDataMap.getOrDefault(dateRange, new HashMap<>(16));
            bsItemMap = itemSectionResultMap.getOrDefault(dateRange, new HashMap<>(16));
            // Each range string must hold two yyyy-MM-dd parts joined by "@", because
            // setBizItemData parses both parts.
            dateRangeArray = dateRange.split("@");

            setBizItemData(dateRangeArray, bsItemMap, allBsDataIdSet, entry, bizDataRelMap, bizResultDataMap, calPersonId,
                calBizDataRelMap, true, bizItemInfo, retroBizDataRelMap);
            bizResultDateDataMap.put(dateRange, bizResultDataMap);
            itemSectionResultMap.put(dateRange, bsItemMap);

        }
        itemSectionResultParamMap.put(calPersonId, itemSectionResultMap);
    }

    /**
     * Attendance form of handleBsItemProrationData. It calls setAttBizItemData with
     * handleProration true and null attendance dates, because in that mode each result item takes
     * the range's own start and end.
     */
    private void handleAttBsItemProrationData(Map.Entry<String, List<DynamicObject>> entry, Long calPersonId,
                                              Set<Long> allBsDataIdSet,
                                              Map<String, Map<String, CalResultItem>> bizResultDateDataMap,
                                              Map<String, DynamicObject> calBizDataRelMap, DynamicObject bizItemInfo,
                                              Map<Long, Long> calPersonAndSalaryFileMap, List<CalRecordVO> fetchBsDataFailList,
                                              Set<Long> failCalPersonSet)
        throws Exception {
        Map<String, List<String>> itemDateRangeMap = bsItemProrateRangeQueryMap.get(calPersonId);
        if (itemDateRangeMap == null || itemDateRangeMap.get(entry.getKey()) == null) {
            return;
        }
        Map<String, Map<String, Object>> itemSectionResultMap =
            itemSectionResultParamMap.getOrDefault(calPersonId, new HashMap<>(16));
        Map<String, Object> bsItemMap = null;
        List<String> dateRangeList = itemDateRangeMap.get(entry.getKey());
        if (SWCListUtils.isEmpty(dateRangeList)) {
            return;
        }
        String[] dateRangeArray = null;
        for (String dateRange : dateRangeList) {
            Map<String, CalResultItem> bizResultDataMap =
                bizResultDateDataMap.getOrDefault(dateRange, new HashMap<>(16));
            bsItemMap = itemSectionResultMap.getOrDefault(dateRange, new HashMap<>(16));
            dateRangeArray = dateRange.split("@");
            // 处理分段考勤项目薪资期间取数
            setAttBizItemData(dateRangeArray, bsItemMap, allBsDataIdSet, entry, bizResultDataMap, calPersonId, calBizDataRelMap,
                bizItemInfo, calPersonAndSalaryFileMap, fetchBsDataFailList, failCalPersonSet, true, null, null);
            bizResultDateDataMap.put(dateRange, bizResultDataMap);
            itemSectionResultMap.put(dateRange, bsItemMap);
        }
        itemSectionResultParamMap.put(calPersonId, itemSectionResultMap);
    }

    /**
     * Builds three filters for one query. The first holds status "C" and the item start-date
     * bounds: start on or before the period end, and for non-recurring rows also on or after the
     * period start. For recurring rows it instead requires isdeleted "0". It also requires no end
     * date, or an end on or after the period start. The second holds the assignment and item id
     * lists. The third allows the task's payroll group or group 0.
     */
    @NotNull
    private QFilter[] getBizDataQFilter(CalParamCacheInfo calParamMap, Set<Long> assignmentIdSet,
                                        List<Long> bizItemIdList, boolean isRecur)
        throws ParseException {
        // Truncating to yyyy-MM-dd makes the bounds cover whole days. For example, a recurring row
        // starting before the period and still open passes, but a non-recurring row starting
        // before the period is excluded.
        Date startDate = SWCDateTimeUtils.formatDateToDate(calParamMap.getStartDate(), "yyyy-MM-dd");
        Date endDate = SWCDateTimeUtils.formatDateToDate(calParamMap.getEndDate(), "yyyy-MM-dd");
        // 状态
        QFilter qFilter = new QFilter("status", "=", "C");
        // 薪项生效日期<=核算结束日期
        qFilter.and("startdate", "<=", endDate);
        if (!isRecur) {
            // 非周期性，薪项生效日期>=核算开始日期
            qFilter.and("startdate", ">=", startDate);
        } else {
            qFilter.and(new QFilter("isdeleted", "=", "0"));
        }
        // 薪资组,
        Long payrollGroupId = (Long)calParamMap.getCalTaskMap().get("payrollgroupId");
        QFilter payRollGroupFilter = new QFilter("payrollgroup", "=", payrollGroupId);
        payRollGroupFilter.or(new QFilter("payrollgroup", "=", 0L));
        // 有效期限
        // 薪项失效日期为空 或者 薪项失效日期>=核算开始日期
        QFilter expiryDateFilter = new QFilter("enddate", ">=", startDate);
        expiryDateFilter.or("enddate", "is null", null);
        qFilter.and(expiryDateFilter);
        // 薪资人员
        QFilter salaryFileFilter = new QFilter("assignment.id", "in", assignmentIdSet);
        salaryFileFilter.and(new QFilter("bizitem.id", "in", bizItemIdList));
        return new QFilter[] {qFilter, salaryFileFilter, payRollGroupFilter};
    }

    /**
     * Keeps only audited ("C") attendance rows for the listed items and employees whose start and
     * end both lie inside the attendance window. A row that crosses either edge of the window is
     * excluded, even if it overlaps it.
     */
    private QFilter[] getAttBizDataQFilter(String attStartDateStr, String attEndDateStr, Set<Long> employeeIdSet,
                                           List<Long> attBizItemList)
        throws ParseException {
        Date attStartDate = SWCDateTimeUtils.parseDate(attStartDateStr, "yyyy-MM-dd");
        Date attEndDate = SWCDateTimeUtils.parseDate(attEndDateStr, "yyyy-MM-dd");
        QFilter qFilter = new QFilter("attbizitem.id", "in", attBizItemList);
        qFilter.and("attstartdate", ">=", attStartDate);
        qFilter.and("attstartdate", "<=", attEndDate);
        qFilter.and("attenddate", ">=", attStartDate);
        qFilter.and("attenddate", "<=", attEndDate);
        qFilter.and("auditstatus", "=", "C");
        qFilter.and("employee.id", "in", employeeIdSet);
        return new QFilter[] {qFilter};
    }

    /**
     * Chooses which rows of one person and item apply to a date range. It skips consumed one-off
     * rows, rows starting after the range, ended recurring rows and, in most cases, non-recurring
     * rows starting before the range. Kept numeric rows are rescaled by frequency on the
     * whole-period pass, and a relation is recorded for each kept row. It then builds the
     * CalResultItem and applies the item's consume method into bsItemMap. A range with no kept
     * rows leaves bsItemMap and bizResultDataMap unchanged.
     */
    private void setBizItemData(String[] dateRange, Map<String, Object> bsItemMap, Set<Long> bsDataIdSet,
                                Map.Entry<String, List<DynamicObject>> entry,
                                Map<Long, Map<String, List<String>>> bizDataRelMap,
                                Map<String, CalResultItem> bizResultDataMap, Long calPersonId,
                                Map<String, DynamicObject> calBizDataRelMap, boolean isSection, DynamicObject bizItemInfo,
                                Map<Long, Map<String, List<Long>>> retroBizDataRelMap)
        throws Exception {
        CalParamCacheInfo calParamInfo = calParam.getCalParamMap();
        Map<String, Object> bsDataMap = calParamInfo.getBsMap();
        Map<String, String> bsDataTypeMap = (Map<String, String>)bsDataMap.get("bsDataTypeKey");
        String bsUniqueCode = entry.getKey();
        List<DynamicObject> bizDataList = entry.getValue();
        List<DynamicObject> needDealObjList;
        Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
        // Both values come from the task map. The coefficient is auto-unboxed, so the map must
        // contain it.
        long calTaskCalfrequencyId = MapUtils.getLong(calTaskMap, "calfrequencyId");
        int calTaskCoefficient = MapUtils.getInteger(calTaskMap, "coefficient");
        Date startDate = SWCDateTimeUtils.parseDate(dateRange[INDEX_ZERO.intValue()], "yyyy-MM-dd");
        Date endDate = SWCDateTimeUtils.parseDate(dateRange[INDEX_ONE.intValue()], "yyyy-MM-dd");
        Date bsed = null;
        Date bsled = null;
        String consumeMethod = bizItemInfo.getString("consumemethod");
        Long bizItemId = bizItemInfo.getLong("id");
        Boolean cycle = bizItemInfo.getBoolean("cycle");
        Boolean oneoffConsume = bizItemInfo.getBoolean("oneoffconsume");
        String dataType = bizItemInfo.getString("datatype.storagetype");
        needDealObjList = new ArrayList<>(10);
        for (DynamicObject bizDataObj : bizDataList) {
            bsed = SWCDateTimeUtils.formatDateToDate(bizDataObj.getDate("startdate"), "yyyy-MM-dd");
            // 薪资结束日期为空，表示数据未失效
            bsled = bizDataObj.getDate("enddate") == null ? null
                : SWCDateTimeUtils.formatDateToDate(bizDataObj.getDate("enddate"), "yyyy-MM-dd");
            long frequencyId = bizDataObj.getLong("frequency.id");
            BigDecimal bizDataCoefficient = bizDataObj.getBigDecimal("frequency.coefficient");
            // 如果按次消耗一次性薪酬项目 则跳过 添加至消耗关系表数据时需要判断是否消耗过
            if (oneoffConsume && !isOnlyCal && checkDataIsUsed(bizDataRelMap, calTaskMap, cycle, bizDataObj, retroBizDataRelMap)
                || bsed.after(endDate)) {
                continue;
            }
            if (cycle) {
                // Recurring rows are kept while they overlap the range: a null end date means
                // still open, and an end before the range start drops the row.
                if (bsled != null && bsled.before(startDate)) {
                    logger.info("recur bizitem (bsed <= endDate and bsled >= startDate) is false, continue now ");
                    continue;
                }
            } else if (!(isSection && isNewOrEarst(consumeMethod)) && bsed.before(startDate)) {
                logger.info("nonrecur bizitem (startDate <= bsed <= endDate ) is false, continue now ");
                continue;
            }
            String dateTypeStr = bsDataTypeMap.get(bizDataObj.getString("bizitem.uniquecode"));
            DataTypeEnum dataTypeEnum = DataTypeEnum.getDataType(dateTypeStr);
            // Rescaling applies only on the whole-period pass, for non-date and non-string items
            // whose row frequency is set and differs from the task frequency. Example: datavalue
            // 300 with row coefficient 4 and task coefficient 12 becomes 300 × 4 / 12 = 100. The
            // row is changed in place, and the per-range pass runs later on the same row, so it
            // reads the converted value.
            if (frequencyId != 0 && frequencyId != calTaskCalfrequencyId && DataTypeEnum.DATE != dataTypeEnum
                && DataTypeEnum.STRING != dataTypeEnum && !isSection) {
                BigDecimal value =
                    bizDataObj.getString("datavalue") == null ? BigDecimal.ZERO : new BigDecimal(bizDataObj.getString("datavalue"));
                bizDataObj.set("datavalue", value.multiply(bizDataCoefficient).divide(new BigDecimal(calTaskCoefficient),
                    CalUtils.getMaxScale(), BigDecimal.ROUND_HALF_UP));
            }
            needDealObjList.add(bizDataObj);
            bsDataIdSet.add((Long)bizDataObj.getLong("id"));
            Date payRollDate = calParamInfo.getPayrolldate();
            // Adds a relation only if calBizDataRelMap has none for this person, row and item, so
            // the first pass to use a row decides the relation's fields.
            getCalBizDataRelData(calBizDataRelMap, calPersonId, bizDataObj, calTaskMap, cycle, bizItemId, payRollDate);
        }
        if (needDealObjList.size() > 0) {
            // Prorate type "0" and the range bounds are stored. Amount fields stay at the defaults
            // from getFormulaItemParamVO unless the consume method sets them.
            CalResultItem param = getFormulaItemParamVO(CalResultItemEnum.BIZITEM, bizItemId, "0", dataType, startDate, endDate);
            param.setItemType("hsbs_bizitem");
            param.setCalPersonId(calPersonId);
            bizResultDataMap.put(bsUniqueCode, param);
            addConsumeItemData(calTaskMap, bsDataTypeMap, bsItemMap, needDealObjList, param, bsDataMap, bizItemInfo,
                calBizDataRelMap);
        }
    }

    /**
     * Tells whether a one-off row was already consumed by another task. A row with no relations,
     * or whose relations already include the current task id, counts as unused, so a re-run of the
     * same task can read it again. Retro calculations defer to checkBizDataIsUsedForRetroCal.
     * Otherwise checkBizDataRel decides, by period for recurring rows and by usage count for
     * non-recurring rows.
     */
    private boolean checkDataIsUsed(Map<Long, Map<String, List<String>>> bizDataRelMap, Map<String, Object> calTaskMap,
                                    Boolean cycle, DynamicObject bizDataObj, Map<Long, Map<String, List<Long>>> retroBizDataRelMap) {
        // 校验是否消耗过
        Long bizDataId = bizDataObj.getLong("id");
        Map<String, List<String>> calTaskPeriodMap = bizDataRelMap.get(bizDataId);
        if (calTaskPeriodMap == null || calTaskPeriodMap.isEmpty()) {
            return false;
        }
        List<String> calPeriodIds = calTaskPeriodMap.get(BIZDATA_CALPERIOD_IDS_KEY);
        List<String> calTaskIds = calTaskPeriodMap.get(BIZDATA_CALTASK_IDS_KEY);
        int usagecount = bizDataObj.getInt("usagecount");
        boolean exitRel = false;
        // Task ids are stored as strings, which matches calParam.getCalTaskId() being a String, so
        // the contains check compares like with like.
        if (!SWCListUtils.isEmpty(calTaskIds) && !calTaskIds.contains(calParam.getCalTaskId())) {
            if (calParam.isRetroCal()) {
                return checkBizDataIsUsedForRetroCal(retroBizDataRelMap, calTaskMap, cycle, bizDataObj);
            } else {
                exitRel = checkBizDataRel(usagecount, cycle, calPeriodIds, calTaskMap);
            }
        }
        return exitRel;
    }

    /**
     * 校验补算核算中薪酬数据是否已经消耗过
     * 
     * @param retroBizDataRelMap 数据在补算单中的消耗关系 map<数据主键id，<key,List<unit>>>
     * @param calTaskMap 核算任务中的数据
     * @param cycle 是否周期性
     * @param bizDataObj 数据信息
     * @return 结果
     */
    public boolean checkBizDataIsUsedForRetroCal(Map<Long, Map<String, List<Long>>> retroBizDataRelMap,
                                                 Map<String, Object> calTaskMap, Boolean cycle, DynamicObject bizDataObj) {
        // 校验是否消耗过
        Long bizDataId = bizDataObj.getLong("id");
        Map<String, List<Long>> calTaskPeriodMap = retroBizDataRelMap.get(bizDataId);
        if (calTaskPeriodMap == null || calTaskPeriodMap.isEmpty()) {
            return false;
        }
        List<Long> calPeriodIdList = calTaskPeriodMap.get(BIZDATA_CALPERIOD_IDS_KEY);
        List<Long> calTaskIdList = calTaskPeriodMap.get(BIZDATA_CALTASK_IDS_KEY);
        boolean exitRel = false;

        // Filled by assembleCurTaskPeriodRetroTaskMap with every retro task id seen, mapped to its
        // current task id. It is used to find which current task the running retro task belongs
        // to.
        Map<Long, Long> retroCurTaskMap = new HashMap<>(16);
        // 1.组装数据结构
        // <原任务id,<原任务期间,List<补算任务id>>>
        Map<Long, Map<Long, List<Long>>> curTaskPeriodRetroTaskMap =
            assembleCurTaskPeriodRetroTaskMap(retroCurTaskMap, calTaskIdList);
        // 2.获取识别原任务id规则:
        // 1)补算核算中当前任务id
        Long retroTaskId = Long.valueOf(calParam.getCalTaskId());
        // 2)当前任务期间
        Long calTaskPeriodId = MapUtils.getLongValue(calTaskMap, "period", 0L);
        logger.info("retroTaskId:{},calTaskPdriodId:{}", retroTaskId, calTaskPeriodId);
        // If the row has no retro relations, or one of them is the running retro task, the row
        // counts as unconsumed.
        if (SWCListUtils.isEmpty(calTaskIdList) || calTaskIdList.contains(retroTaskId)) {
            return false;
        }
        Long curTaskId = retroCurTaskMap.get(retroTaskId);
        Map<Long, List<Long>> periodRetroTaskMap = curTaskPeriodRetroTaskMap.get(curTaskId);
        // Retro task ids that share the current task and also the running task's period, limited
        // to tasks found in this row's relations. If the running task is not in retroCurTaskMap,
        // curTaskId is null and the list comes out empty.
        List<Long> periodRetroTaskIdList = MapUtils.isEmpty(periodRetroTaskMap) || SWCListUtils.isEmpty(periodRetroTaskMap.get(calTaskPeriodId)) ? new ArrayList<>(0) : periodRetroTaskMap.get(calTaskPeriodId);
        logger.info("periodRetroTaskIdList:{}", periodRetroTaskIdList.toString());
        // 3.开始识别规则
        if (cycle) {
            // 记录期间中存在当前任务期间，且同期间补算任务中不含当前补算任务id，则已消耗
            if (calPeriodIdList.contains(calTaskPeriodId) && periodRetroTaskIdList.size() > 0
                && !periodRetroTaskIdList.contains(retroTaskId)) {
                exitRel = true;
            }
        } else if (calTaskIdList.size() > 0 && periodRetroTaskIdList.size() > 0 && !periodRetroTaskIdList.contains(retroTaskId)) {
            // 非周期性的，如果补算列表中包含当前补算任务id，则暂未消耗
            exitRel = true;
        }
        return exitRel;
    }

    /**
     * 获取补算任务及对应原任务的对应关系数据结构 <原任务id,<原任务期间,List<补算任务id>>>>
     *
     * @param retroCurTaskMap 补算id与与补算id对应的原任务id的map
     * @param calTaskIdList 补算核算中经过和未经过的核算任务id
     * @return 数据结构 <原任务id,<原任务期间,List<补算任务id>>>
     */
    private Map<Long, Map<Long, List<Long>>> assembleCurTaskPeriodRetroTaskMap(Map<Long, Long> retroCurTaskMap,
                                                                               List<Long> calTaskIdList) {
        // Runs two lookups on hsas_retrotaskref. The first finds the current tasks behind the
        // given retro task ids. The second loads every retro task of those current tasks with its
        // period, grouping retro ids by current task and period. Only retro ids contained in
        // calTaskIdList are added to the lists, but every retro id seen goes into retroCurTaskMap,
        // including the running task. Empty results at either step return an empty map.
        Map<Long, Map<Long, List<Long>>> curTaskPeriodRetroTaskMap = new HashMap<>();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retrotaskref");
        QFilter filter = new QFilter("retrotask.id", "in", calTaskIdList);
        DynamicObjectCollection curTaskObjs = helper.queryOriginalCollection("curtask.id,retrotask.id", new QFilter[] {filter});
        if (SWCListUtils.isEmpty(curTaskObjs)) {
            return curTaskPeriodRetroTaskMap;
        }
        Set<Long> curTaskIdSet = new HashSet<>(16);
        for (DynamicObject curTaskObj : curTaskObjs) {
            Long curTaskId = curTaskObj.getLong("curtask.id");
            curTaskIdSet.add(curTaskId);
        }
        filter = new QFilter("curtask.id", "in", curTaskIdSet);
        DynamicObjectCollection retroTaskRefObjs = helper.queryOriginalCollection("curtask.id,retrotask.id,retrotask.period.id", new QFilter[] {filter});
        if (SWCListUtils.isEmpty(retroTaskRefObjs)) {
            return curTaskPeriodRetroTaskMap;
        }
        for (DynamicObject retroTaskRefObj : retroTaskRefObjs) {
            Map<Long, List<Long>> periodRetroTaskMap =
                curTaskPeriodRetroTaskMap.computeIfAbsent(retroTaskRefObj.getLong("curtask.id"), k -> new HashMap<>());
            // Every period seen gets a list, even when none of its retro tasks is in
            // calTaskIdList, so an empty list is a possible value.
            List<Long> retroPeriodList = periodRetroTaskMap.computeIfAbsent(retroTaskRefObj.getLong("retrotask.period.id"), k -> new ArrayList<>());
            Long retroTaskId = retroTaskRefObj.getLong("retrotask.id");
            retroCurTaskMap.put(retroTaskId, retroTaskRefObj.getLong("curtask.id"));
            if (calTaskIdList.contains(retroTaskId)) {
                retroPeriodList.add(retroTaskId);
            }
        }
        return curTaskPeriodRetroTaskMap;
    }

    /**
     * Attendance form of setBizItemData. On the whole-period pass (handleProration false) every
     * row is kept. On a per-range pass a row is kept only if its attendance dates fall wholly
     * inside the range. Each kept row is recorded as used and gets a relation. The result item
     * takes the attendance dates on the whole-period pass and the range dates on a per-range pass.
     * The consume method may fail the person, in which case nothing is put into bsItemMap.
     */
    private void setAttBizItemData(String[] dateRange, Map<String, Object> bsItemMap, Set<Long> bsDataIdSet,
                                   Map.Entry<String, List<DynamicObject>> entry, Map<String, CalResultItem> bizResultDataMap,
                                   Long calPersonId, Map<String, DynamicObject> calBizDataRelMap, DynamicObject bizItemInfo,
                                   Map<Long, Long> calPersonAndSalaryFileMap, List<CalRecordVO> fetchBsDataFailList,
                                   Set<Long> failCalPersonSet, boolean handleProration, Date attStartDate, Date attEndDate)
        throws Exception {
        CalParamCacheInfo calParamInfo = calParam.getCalParamMap();
        Map<String, Object> bsDataMap = calParamInfo.getBsMap();
        Map<String, String> bsDataTypeMap = (Map<String, String>)bsDataMap.get("bsDataTypeKey");
        String bsUniqueCode = entry.getKey();
        List<DynamicObject> bizDataList = entry.getValue();
        List<DynamicObject> needDealObjList;
        Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
        Date startDate = SWCDateTimeUtils.parseDate(dateRange[INDEX_ZERO.intValue()], "yyyy-MM-dd");
        Date endDate = SWCDateTimeUtils.parseDate(dateRange[INDEX_ONE.intValue()], "yyyy-MM-dd");
        Long bizItemId = bizItemInfo.getLong("id");
        String dataType = bizItemInfo.getString("datatype.storagetype");
        needDealObjList = new ArrayList<>(10);
        Date attBizDataStartDate = null;
        Date attBizDataEndDate = null;
        for (DynamicObject bizDataObj : bizDataList) {
            attBizDataStartDate = SWCDateTimeUtils.formatDateToDate(bizDataObj.getDate("attstartdate"), "yyyy-MM-dd");
            attBizDataEndDate = SWCDateTimeUtils.formatDateToDate(bizDataObj.getDate("attenddate"), "yyyy-MM-dd");
            // 分段时只取 薪资开始日期 <= 考勤开始日期 且 考勤结束日期 <= 薪资结束日期 的数据
            if (!handleProration || !(startDate.after(attBizDataStartDate) || attBizDataEndDate.after(endDate))) {
                bsDataIdSet.add(bizDataObj.getLong("id"));
                needDealObjList.add(bizDataObj);
                generateCalAttBizDataRelData(calBizDataRelMap, calPersonId, bizDataObj, calTaskMap, bizItemInfo,
                    calPersonAndSalaryFileMap);
            }
        }
        if (needDealObjList.size() > 0) {
            Date itemStartDate = handleProration ? startDate : attStartDate;
            Date itemEndDate = handleProration ? endDate : attEndDate;
            CalResultItem param =
                getFormulaItemParamVO(CalResultItemEnum.BIZITEM, bizItemId, "0", dataType, itemStartDate, itemEndDate);
            param.setItemType("hsbs_attbizitem");
            param.setCalPersonId(calPersonId);
            bizResultDataMap.put(bsUniqueCode, param);
            addConsumeAttItemData(calTaskMap, bsDataTypeMap, bsItemMap, needDealObjList, param, bizItemInfo, calPersonId,
                fetchBsDataFailList, failCalPersonSet, calBizDataRelMap);
        }
    }

    /**
     * True for the NEWEST and EARLIEST consume methods. setBizItemData uses it to let per-range
     * passes accept non-recurring rows that start before the range.
     */
    private boolean isNewOrEarst(String consumeMethod) {
        return BizConsumeMethodEnum.NEWEST.getCode().equals(consumeMethod)
            || BizConsumeMethodEnum.EARLIEST.getCode().equals(consumeMethod);
    }

    /**
     * Creates a CalResultItem with zero original amount, currency 0, exchange-rate type false and
     * rate zero. Amount items later overwrite these fields through setFormulaItemAmount.
     */
    private CalResultItem getFormulaItemParamVO(CalResultItemEnum itemEnum, Long itemId, String prorateType,
                                                String dataShowType, Date startDate, Date endDate) {
        CalResultItem param = new CalResultItem(itemEnum);
        param.setItemId(itemId);
        param.setProrateType(prorateType);
        param.setDataShowType(dataShowType);
        param.setStartDate(startDate);
        param.setEndDate(endDate);
        param.setOriAmountValue(BigDecimal.ZERO);
        param.setOriCurrencyId(0L);
        param.setExRateType(Boolean.FALSE);
        param.setExRateValue(BigDecimal.ZERO);
        return param;
    }

    /**
     * Turns the kept salary rows into one value by the item's consume method and stores it in
     * bsItemMap under the item code. Every method except the fallback marks the relation of each
     * row it uses with actualcomsume "1"; relations start at "2". Amount values are converted to
     * the calculation currency, and date values are parsed to Date.
     */
    private void addConsumeItemData(Map<String, Object> calTaskMap, Map<String, String> bsDataTypeMap,
                                    Map<String, Object> bsItemMap, List<DynamicObject> needDealObjList, CalResultItem param,
                                    Map<String, Object> bsDataMap, DynamicObject bizItemInfo,
                                    Map<String, DynamicObject> calBizDataRelMap)
        throws Exception {
        // 获取采集数据的消耗方式 可能为空
        Object value = null;
        String bsUniqueCode = bizItemInfo.getString("uniquecode");
        String consumeMethod = bizItemInfo.getString("consumemethod");
        Boolean cycle = bizItemInfo.getBoolean("cycle");
        if (BizConsumeMethodEnum.AVE.getCode().equals(consumeMethod)) {
            // 平均值
            value = getBsDataAveOrSumValue(needDealObjList, bsDataTypeMap, BizConsumeMethodEnum.AVE.getCode(), calTaskMap, param,
                calBizDataRelMap);
        } else if (BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
            // 合计值
            value = getBsDataAveOrSumValue(needDealObjList, bsDataTypeMap, BizConsumeMethodEnum.SUM.getCode(), calTaskMap, param,
                calBizDataRelMap);
        } else if (BizConsumeMethodEnum.EARLIEST.getCode().equals(consumeMethod)) {
            // 最早
            value = getEarliestValue(bsDataTypeMap, needDealObjList, calTaskMap, param, calBizDataRelMap);
        } else if (BizConsumeMethodEnum.NEWEST.getCode().equals(consumeMethod)) {
            // 最新
            DynamicObject data = getNewestValue(needDealObjList);
            if (data == null) {
                return;
            }
            String dateKey = CalUtils.getCalBizDataRelKey(param.getCalPersonId(), data.getLong("id"), param.getItemId());
            DynamicObject relObj = calBizDataRelMap.get(dateKey);
            if (relObj != null) {
                relObj.set("actualcomsume", "1");
            }
            value = data.getString("datavalue");
            String dateTypeStr = bsDataTypeMap.get(bsUniqueCode);
            DataTypeEnum dataType = DataTypeEnum.getDataType(dateTypeStr);
            // For amounts, the original value and currency are first stored on param, then the
            // value becomes the converted amount from getExrateData.
            if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
                setFormulaItemAmount(data, calTaskMap, new BigDecimal((String)value), param);
                value = getExrateData(calTaskMap, data);
            }
            if (DataTypeEnum.DATE == dataType) {
                value = SWCDateTimeUtils.parseDate((String)value, "yyyy-MM-dd");
            }
            // Only recurring items also expose property values, read from the chosen newest row.
            if (cycle) {
                addBsItemPropValue(data, bsDataMap, bsUniqueCode, bsItemMap);
            }
        } else if (BizConsumeMethodEnum.MAX.getCode().equals(consumeMethod)) {
            // 最大值
            value = getMaxValue(needDealObjList, bsDataTypeMap, calTaskMap, param, calBizDataRelMap);
        } else if (BizConsumeMethodEnum.MIN.getCode().equals(consumeMethod)) {
            // 最小值
            value = getMinValue(needDealObjList, bsDataTypeMap, calTaskMap, param, calBizDataRelMap);
        } else {
            // With no known consume method, each row overwrites the same key, so the last row's
            // datavalue remains. No relation is marked as actually consumed in this branch.
            needDealObjList.forEach(obj -> bsItemMap.put(bsUniqueCode, obj.getString("datavalue")));
            return;
        }
        bsItemMap.put(bsUniqueCode, value);
    }

    /**
     * Attendance form of addConsumeItemData, reading textvalue. EARLIEST and NEWEST fail the whole
     * person when two rows tie for the chosen date, and the failure is recorded only once per
     * person. A failed or empty pick returns before anything is put into bsItemMap.
     */
    private void addConsumeAttItemData(Map<String, Object> calTaskMap, Map<String, String> bsDataTypeMap,
                                       Map<String, Object> bsItemMap, List<DynamicObject> needDealObjList, CalResultItem param,
                                       DynamicObject bizItemInfo, Long calPersonId, List<CalRecordVO> fetchBsDataFailList,
                                       Set<Long> failCalPersonSet, Map<String, DynamicObject> calBizDataRelMap)
        throws Exception {
        // 获取采集数据的消耗方式 可能为空
        Object value = null;
        String bsUniqueCode = bizItemInfo.getString("uniquecode");
        String consumeMethod = bizItemInfo.getString("consumemethod");
        if (BizConsumeMethodEnum.AVE.getCode().equals(consumeMethod)) {
            // 平均值
            value = getAttBsDataAveOrSumValue(needDealObjList, bsDataTypeMap, BizConsumeMethodEnum.AVE.getCode(), calTaskMap,
                param, calBizDataRelMap);
        } else if (BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
            // 合计值
            value = getAttBsDataAveOrSumValue(needDealObjList, bsDataTypeMap, BizConsumeMethodEnum.SUM.getCode(), calTaskMap,
                param, calBizDataRelMap);
        } else if (BizConsumeMethodEnum.EARLIEST.getCode().equals(consumeMethod)) {
            // 最早
            Map<String, Object> attEarliestValue = getAttEarliestValue(needDealObjList);
            boolean isSuccess = (boolean)attEarliestValue.get("isFetchDataSuccess");
            // 有两条及其以上相同且最早的开始日期数据则取数失败
            if (!isSuccess) {
                // A person can hit this for several items. Only the first failure creates a
                // record; later ones return without a value.
                if (failCalPersonSet.contains(calPersonId)) {
                    return;
                }
                String msg =
                    ResManager.loadKDString("考勤业务项目“{0}”的计算取值方式为“最早”，但存在多条相同考勤开始日期的数据，取数失败，请联系管理员。",
                        "FetchBizItemDataService_1", "swc-hscs-business", new Object[] {bizItemInfo.getString("name")});
                String errorElement = CalReportUtils.getErrorElement(FailureTypeEnum.FETCHDATA_FAIL.getCode(), null);
                CalRecordVO calRecord =
                    CalUtils.getCalRecordObj(calPersonId, msg, FailureTypeEnum.FETCHDATA_FAIL.getCode(), errorElement);
                fetchBsDataFailList.add(calRecord);
                failCalPersonSet.add(calPersonId);
                return;
            }
            Object earliestItem = attEarliestValue.get("earliestItem");
            if (earliestItem == null) {
                return;
            }
            DynamicObject data = (DynamicObject)earliestItem;
            String dateKey = CalUtils.getCalBizDataRelKey(param.getCalPersonId(), data.getLong("id"), param.getItemId());
            DynamicObject relObj = calBizDataRelMap.get(dateKey);
            if (relObj != null) {
                relObj.set("actualcomsume", "1");
            }
            value = data.getString("textvalue");
            String dateTypeStr = bsDataTypeMap.get(bsUniqueCode);
            DataTypeEnum dataType = DataTypeEnum.getDataType(dateTypeStr);
            if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
                setFormulaItemAmount(data, calTaskMap, new BigDecimal((String)value), param);
                value = getAttExrateData(calTaskMap, data);
            }
            if (DataTypeEnum.DATE == dataType) {
                value = SWCDateTimeUtils.parseDate((String)value, "yyyy-MM-dd");
            }
        } else if (BizConsumeMethodEnum.NEWEST.getCode().equals(consumeMethod)) {
            // 最新
            Map<String, Object> attNewestValue = getAttNewestValue(needDealObjList);
            boolean isSuccess = (boolean)attNewestValue.get("isSuccess");
            // 有两条及其以上相同且最新的结束日期数据则取数失败
            if (!isSuccess) {
                if (failCalPersonSet.contains(calPersonId)) {
                    return;
                }
                String msg =
                    ResManager.loadKDString("考勤业务项目“{0}”的计算取值方式为“最新”，但存在多条相同考勤结束日期的数据，取数失败，请联系管理员。",
                        "FetchBizItemDataService_0", "swc-hscs-business", new Object[] {bizItemInfo.getString("name")});
                String errorElement = CalReportUtils.getErrorElement(FailureTypeEnum.FETCHDATA_FAIL.getCode(), null);
                CalRecordVO calRecord =
                    CalUtils.getCalRecordObj(calPersonId, msg, FailureTypeEnum.FETCHDATA_FAIL.getCode(), errorElement);
                fetchBsDataFailList.add(calRecord);
                failCalPersonSet.add(calPersonId);
                return;
            }
            Object newestItem = attNewestValue.get("newestItem");
            if (newestItem == null) {
                return;
            }
            DynamicObject data = (DynamicObject)newestItem;
            String dateKey = CalUtils.getCalBizDataRelKey(param.getCalPersonId(), data.getLong("id"), param.getItemId());
            DynamicObject relObj = calBizDataRelMap.get(dateKey);
            if (relObj != null) {
                relObj.set("actualcomsume", "1");
            }
            value = data.getString("textvalue");
            String dateTypeStr = bsDataTypeMap.get(bsUniqueCode);
            DataTypeEnum dataType = DataTypeEnum.getDataType(dateTypeStr);
            if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
                setFormulaItemAmount(data, calTaskMap, new BigDecimal((String)value), param);
                value = getAttExrateData(calTaskMap, data);
            }
            if (DataTypeEnum.DATE == dataType) {
                value = SWCDateTimeUtils.parseDate((String)value, "yyyy-MM-dd");
            }
        } else if (BizConsumeMethodEnum.MAX.getCode().equals(consumeMethod)) {
            // 最大值
            value = getAttMaxValue(needDealObjList, bsDataTypeMap, calTaskMap, param, calBizDataRelMap);
        } else if (BizConsumeMethodEnum.MIN.getCode().equals(consumeMethod)) {
            // 最小值
            value = getAttMinValue(needDealObjList, bsDataTypeMap, calTaskMap, param, calBizDataRelMap);
        } else {
            needDealObjList.forEach(obj -> bsItemMap.put(bsUniqueCode, obj.getString("textvalue")));
            return;
        }
        bsItemMap.put(bsUniqueCode, value);
    }

    /**
     * Copies the chosen recurring row's property values into bsItemMap under
     * "itemCode_@_propCode". It reads only the properties listed for the item, skips empty values,
     * and converts numeric values to BigDecimal and date values to Date. When a property appears
     * twice in the row's entries, the first entry wins.
     */
    private void addBsItemPropValue(DynamicObject data, Map<String, Object> bsDataMap, String bsUniqueCode,
                                    Map<String, Object> bsItemMap)
        throws Exception {
        Map<String, List<String>> bsItemPropRelMap = (Map<String, List<String>>)bsDataMap.get("bsItemPropRelMap");
        DynamicObjectCollection entryList = data.getDynamicObjectCollection("recurbizpropentry");
        if (bsItemPropRelMap == null || bsItemPropRelMap.size() == 0 || entryList == null || entryList.size() == 0) {
            return;
        }
        List<String> propList = bsItemPropRelMap.get(bsUniqueCode);
        if (SWCListUtils.isEmpty(propList)) {
            return;
        }
        Map<String, String> bsItemPropDataTypeMap = (Map<String, String>)bsDataMap.get("bsItemPropDataTypeMap");
        Map<String, String> propValueMap = entryList.stream().collect(Collectors.toMap(
            obj -> obj.getString("bizitemprop.propuniquecode"), obj -> obj.getString("propdatavalue"), (k1, k2) -> k1));
        Object value = null;
        for (String propCode : propList) {
            String propValue = propValueMap.get(propCode);
            if (SWCStringUtils.isEmpty(propValue)) {
                continue;
            }
            // Each listed property needs a type id in bsItemPropDataTypeMap; a missing entry makes
            // Long.parseLong throw.
            long dataTypeId = Long.parseLong(bsItemPropDataTypeMap.get(propCode));
            if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
                value = new BigDecimal(propValue);
            } else if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
                value = SWCDateTimeUtils.parseDate(propValue, "yyyy-MM-dd");
            } else {
                value = propValue;
            }
            bsItemMap.put(bsUniqueCode + "_@_" + propCode, value);
        }
    }

    /**
     * Picks the row with the smallest value, converting amounts to the calculation currency before
     * comparing. Rows with empty values are skipped, and on ties the earlier row is kept. Any date
     * or string typed row ends the search and returns null. For amounts, the original fields on
     * param are taken from the chosen row. The chosen row's relation is marked as actually
     * consumed.
     */
    private Object getMinValue(List<DynamicObject> needDealObjList, Map<String, String> bsDataTypeMap,
                               Map<String, Object> calTaskMap, CalResultItem param, Map<String, DynamicObject> calBizDataRelMap)
        throws Exception {
        BigDecimal minValue = null;
        BigDecimal tmpValue;
        DynamicObject minItem = null;
        String dateTypeStr = "";
        for (DynamicObject item : needDealObjList) {
            dateTypeStr = bsDataTypeMap.get(item.getString("bizitem.uniquecode"));
            DataTypeEnum dataType = DataTypeEnum.getDataType(dateTypeStr);
            if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {
                return null;
            }
            Object value = item.getString("datavalue");
            if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
                BigDecimal itemValue = getExrateData(calTaskMap, item);
                value = itemValue;
            }
            if (SWCObjectUtils.isEmpty(value)) {
                continue;
            }
            tmpValue = new BigDecimal(value.toString());
            if (minValue == null) {
                minValue = tmpValue;
                minItem = item;
            } else {
                if (minValue.compareTo(tmpValue) > 0) {
                    minValue = tmpValue;
                    minItem = item;
                }
            }
        }
        if (minItem == null) {
            return null;
        }
        // Uses the type seen on the last row of the loop; all rows in one list belong to the same
        // item.
        if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
            setFormulaItemAmount(minItem, calTaskMap, param);
            BigDecimal itemValue = getExrateData(calTaskMap, minItem);
            minValue = itemValue;
        }
        String dateKey = CalUtils.getCalBizDataRelKey(param.getCalPersonId(), minItem.getLong("id"), param.getItemId());
        DynamicObject relObj = calBizDataRelMap.get(dateKey);
        if (relObj != null) {
            relObj.set("actualcomsume", "1");
        }
        return minValue;
    }

    /**
     * Attendance form of getMinValue. It reads textvalue and attbizitem.uniquecode and converts
     * through getAttExrateData. Ties keep the earlier row, and a date or string type returns null.
     */
    private Object getAttMinValue(List<DynamicObject> needDealObjList, Map<String, String> bsDataTypeMap,
                                  Map<String, Object> calTaskMap, CalResultItem param, Map<String, DynamicObject> calBizDataRelMap)
        throws Exception {
        BigDecimal minValue = null;
        BigDecimal tmpValue;
        DynamicObject minItem = null;
        String dateTypeStr = "";
        for (DynamicObject item : needDealObjList) {
            dateTypeStr = bsDataTypeMap.get(item.getString("attbizitem.uniquecode"));
            DataTypeEnum dataType = DataTypeEnum.getDataType(dateTypeStr);
            if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {
                return null;
            }
            Object value = item.getString("textvalue");
            if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
                BigDecimal itemValue = getAttExrateData(calTaskMap, item);
                value = itemValue;
            }
            if (SWCObjectUtils.isEmpty(value)) {
                continue;
            }
            tmpValue = new BigDecimal(value.toString());
            if (minValue == null) {
                minValue = tmpValue;
                minItem = item;
            } else {
                if (minValue.compareTo(tmpValue) > 0) {
                    minValue = tmpValue;
                    minItem = item;
                }
            }
        }
        if (minItem == null) {
            return null;
        }
        if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
            setAttFormulaItemAmount(minItem, calTaskMap, param);
            BigDecimal itemValue = getAttExrateData(calTaskMap, minItem);
            minValue = itemValue;
        }
        String dateKey = CalUtils.getCalBizDataRelKey(param.getCalPersonId(), minItem.getLong("id"), param.getItemId());
        DynamicObject relObj = calBizDataRelMap.get(dateKey);
        if (relObj != null) {
            relObj.set("actualcomsume", "1");
        }
        return minValue;
    }

    /**
     * Picks the row with the largest value, converting amounts before comparing. Empty values are
     * skipped, and on ties the earlier row is kept. A date or string type returns null. Amount
     * fields on param come from the chosen row, and its relation is marked with actualcomsume "1".
     */
    private Object getMaxValue(List<DynamicObject> needDealObjList, Map<String, String> bsDataTypeMap,
                               Map<String, Object> calTaskMap, CalResultItem param, Map<String, DynamicObject> calBizDataRelMap)
        throws Exception {
        BigDecimal maxValue = null;
        BigDecimal tmpValue;
        DynamicObject maxItem = null;
        String dateTypeStr = "";
        for (DynamicObject item : needDealObjList) {
            DataTypeEnum dataType = DataTypeEnum.getDataType(bsDataTypeMap.get(item.getString("bizitem.uniquecode")));
            if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {
                return null;
            }
            dateTypeStr = bsDataTypeMap.get(item.getString("bizitem.uniquecode"));
            Object value = item.getString("datavalue");
            if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
                BigDecimal itemValue = getExrateData(calTaskMap, item);
                value = itemValue;
            }
            if (SWCObjectUtils.isEmpty(value)) {
                continue;
            }
            tmpValue = new BigDecimal(value.toString());
            if (maxValue == null) {
                maxValue = tmpValue;
                maxItem = item;
            } else {
                if (maxValue.compareTo(tmpValue) < 0) {
                    maxValue = tmpValue;
                    maxItem = item;
                }
            }
        }
        if (maxItem == null) {
            return null;
        }
        if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
            setFormulaItemAmount(maxItem, calTaskMap, param);
            BigDecimal itemValue = getExrateData(calTaskMap, maxItem);
            maxValue = itemValue;
        }
        String dateKey = CalUtils.getCalBizDataRelKey(param.getCalPersonId(), maxItem.getLong("id"), param.getItemId());
        DynamicObject relObj = calBizDataRelMap.get(dateKey);
        if (relObj != null) {
            relObj.set("actualcomsume", "1");
        }
        return maxValue;
    }

    /**
     * Attendance form of getMaxValue, using textvalue and getAttExrateData. Ties keep the earlier
     * row.
     */
    private Object getAttMaxValue(List<DynamicObject> needDealObjList, Map<String, String> bsDataTypeMap,
                                  Map<String, Object> calTaskMap, CalResultItem param, Map<String, DynamicObject> calBizDataRelMap)
        throws Exception {
        BigDecimal maxValue = null;
        BigDecimal tmpValue;
        DynamicObject maxItem = null;
        String dateTypeStr = "";
        for (DynamicObject item : needDealObjList) {
            DataTypeEnum dataType = DataTypeEnum.getDataType(bsDataTypeMap.get(item.getString("attbizitem.uniquecode")));
            if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {
                return null;
            }
            dateTypeStr = bsDataTypeMap.get(item.getString("attbizitem.uniquecode"));
            Object value = item.getString("textvalue");
            if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
                BigDecimal itemValue = getAttExrateData(calTaskMap, item);
                value = itemValue;
            }
            if (SWCObjectUtils.isEmpty(value)) {
                continue;
            }
            tmpValue = new BigDecimal(value.toString());
            if (maxValue == null) {
                maxValue = tmpValue;
                maxItem = item;
            } else {
                if (maxValue.compareTo(tmpValue) < 0) {
                    maxValue = tmpValue;
                    maxItem = item;
                }
            }
        }
        if (maxItem == null) {
            return null;
        }
        if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
            setAttFormulaItemAmount(maxItem, calTaskMap, param);
            BigDecimal itemValue = getAttExrateData(calTaskMap, maxItem);
            maxValue = itemValue;
        }
        String dateKey = CalUtils.getCalBizDataRelKey(param.getCalPersonId(), maxItem.getLong("id"), param.getItemId());
        DynamicObject relObj = calBizDataRelMap.get(dateKey);
        if (relObj != null) {
            relObj.set("actualcomsume", "1");
        }
        return maxValue;
    }

    /**
     * Returns the row with the latest startdate; equal start dates are settled by the later
     * createtime. For example, two rows starting on the same day pick the one created later. An
     * empty list returns null, which addConsumeItemData treats as "no value".
     */
    private DynamicObject getNewestValue(List<DynamicObject> needDealObjList) {
        Long newestTime = null;
        Date newBsedDate = null;
        DynamicObject newestItem = null;
        for (DynamicObject item : needDealObjList) {
            Date bsed = item.getDate("startdate");
            Date createDate = item.getDate("createtime");
            if (newBsedDate == null) {
                newBsedDate = bsed;
                newestTime = createDate.getTime();
                newestItem = item;
            } else {
                if (SWCDateUtils.before(newBsedDate, bsed)) {
                    newBsedDate = bsed;
                    newestTime = createDate.getTime();
                    newestItem = item;
                } else if (SWCDateUtils.isEqual(newBsedDate, bsed) && newestTime < createDate.getTime()) {
                    newBsedDate = bsed;
                    newestTime = createDate.getTime();
                    newestItem = item;
                }
            }
        }
        return newestItem;
    }

    /**
     * Looks for the single row with the latest attenddate. The pick fails only when two or more
     * rows share the latest end. For example, ends in the order day 3, day 3, day 5 pick the day 5
     * row. The result map holds "isSuccess" and
     * "newestItem"; the item is null on failure or on empty input.
     */
    private Map<String, Object> getAttNewestValue(List<DynamicObject> needDealObjList) {
        Date newBsedDate = null;
        DynamicObject tmpItem = null;
        boolean isSuccess = true;
        for (DynamicObject item : needDealObjList) {
            Date attEndDate = item.getDate("attenddate");
            if (newBsedDate == null) {
                newBsedDate = attEndDate;
                tmpItem = item;
            } else {
                if (newBsedDate.compareTo(attEndDate) < 0) {
                    newBsedDate = attEndDate;
                    tmpItem = item;
                    isSuccess = true;
                } else if (newBsedDate.compareTo(attEndDate) == 0) {
                    isSuccess = false;
                }
            }
        }
        if (!isSuccess) {
            tmpItem = null;
        }
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("isSuccess", isSuccess);
        resultMap.put("newestItem", tmpItem);
        return resultMap;
    }

    /**
     * Returns the converted value of the row with the earliest startdate; equal start dates are
     * settled by the earlier createtime. It marks that row's relation as consumed, fills param's
     * amount fields for amount items, and parses date items to Date. The caller only calls it with
     * a non-empty list.
     */
    private Object getEarliestValue(Map<String, String> bsDataTypeMap, List<DynamicObject> needDealObjList,
                                    Map<String, Object> calTaskMap, CalResultItem param,
                                    Map<String, DynamicObject> calBizDataRelMap)
        throws Exception {
        Long earliestTime = null;
        DynamicObject earliestItem = null;
        Date earliestBsedDate = null;
        for (DynamicObject item : needDealObjList) {
            Date bsed = item.getDate("startdate");
            Date createDate = item.getDate("createtime");
            if (earliestBsedDate == null) {
                earliestBsedDate = bsed;
                earliestTime = createDate.getTime();
                earliestItem = item;
            } else {
                if (SWCDateUtils.after(earliestBsedDate, bsed)) {
                    earliestBsedDate = bsed;
                    earliestTime = createDate.getTime();
                    earliestItem = item;
                } else if (SWCDateUtils.isEqual(earliestBsedDate, bsed) && earliestTime > createDate.getTime()) {
                    earliestBsedDate = bsed;
                    earliestTime = createDate.getTime();
                    earliestItem = item;
                }
            }
        }
        assert (earliestItem != null);
        String dateKey = CalUtils.getCalBizDataRelKey(param.getCalPersonId(), earliestItem.getLong("id"), param.getItemId());
        DynamicObject relObj = calBizDataRelMap.get(dateKey);
        if (relObj != null) {
            relObj.set("actualcomsume", "1");
        }
        Object earliestValue = earliestItem.getString("datavalue");
        String dateTypeStr = bsDataTypeMap.get(earliestItem.getString("bizitem.uniquecode"));
        DataTypeEnum dataType = DataTypeEnum.getDataType(dateTypeStr);
        if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
            setFormulaItemAmount(earliestItem, calTaskMap, new BigDecimal((String)earliestValue), param);
            BigDecimal itemValue = getExrateData(calTaskMap, earliestItem);
            earliestValue = itemValue;
        }
        if (DataTypeEnum.DATE == dataType) {
            return SWCDateTimeUtils.parseDate((String)earliestValue, "yyyy-MM-dd");
        }
        return earliestValue;
    }

    /**
     * Looks for the single row with the earliest attstartdate. When two or more rows share the
     * earliest start, the result has "isFetchDataSuccess" false and a null "earliestItem". Empty input
     * succeeds with a null item, which the caller treats as no value.
     */
    private Map<String, Object> getAttEarliestValue(List<DynamicObject> needDealObjList) {
        Date earliestBsedDate = null;
        DynamicObject earliestItem = null;
        boolean flag = true;
        for (DynamicObject item : needDealObjList) {
            Date attStartDate = item.getDate("attstartdate");
            if (earliestBsedDate == null) {
                earliestBsedDate = attStartDate;
                earliestItem = item;
            } else {
                if (earliestBsedDate.compareTo(attStartDate) > 0) {
                    earliestBsedDate = attStartDate;
                    earliestItem = item;
                    flag = true;
                } else if (earliestBsedDate.compareTo(attStartDate) == 0) {
                    flag = false;
                }
            }
        }
        if (!flag) {
            earliestItem = null;
        }
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("isFetchDataSuccess", flag);
        resultMap.put("earliestItem", earliestItem);
        return resultMap;
    }

    /**
     * Adds up the converted row values, treating a null datavalue as 0, and marks each row's
     * relation as consumed. For SUM it returns the total. For AVE it divides by the row count at
     * CalUtils.getMaxScale() with rounding mode 4 (half-up) and also stores the averaged original
     * amount on param. Example: converted values 10, 20 and 30 give 60 for SUM and 20 for AVE. The
     * list must not be empty, which the caller ensures.
     */
    private BigDecimal getBsDataAveOrSumValue(List<DynamicObject> needDealObjList, Map<String, String> bsDataTypeMap,
                                              String consumeMethod, Map<String, Object> calTaskMap, CalResultItem param,
                                              Map<String, DynamicObject> calBizDataRelMap)
        throws Exception {
        BigDecimal sumValue = BigDecimal.ZERO;
        BigDecimal orgSumValue = BigDecimal.ZERO;
        String dataKey = null;
        DynamicObject relObj = null;
        for (DynamicObject item : needDealObjList) {
            String dateTypeStr = bsDataTypeMap.get(item.getString("bizitem.uniquecode"));
            DataTypeEnum dataType = DataTypeEnum.getDataType(dateTypeStr);
            if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {
                return null;
            }
            BigDecimal value =
                item.getString("datavalue") == null ? BigDecimal.ZERO : new BigDecimal(item.getString("datavalue"));
            if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
                // 源数据乘汇率等于本位币金额
                orgSumValue = orgSumValue.add(value);
                // For amounts, param gets the running original-currency sum and the currency of
                // the current row, so after the loop it holds the full original sum. AVE then
                // replaces that with the average.
                setFormulaItemAmount(item, calTaskMap, orgSumValue, param);

                BigDecimal itemValue = getExrateData(calTaskMap, item);
                value = itemValue;
            }
            sumValue = sumValue.add(value);
            dataKey = CalUtils.getCalBizDataRelKey(param.getCalPersonId(), item.getLong("id"), param.getItemId());
            relObj = calBizDataRelMap.get(dataKey);
            if (relObj != null) {
                relObj.set("actualcomsume", "1");
            }
        }
        if (!BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
            param.setOriAmountValue(orgSumValue.divide(new BigDecimal(needDealObjList.size()), CalUtils.getMaxScale(), 4));
        }
        if (BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
            return sumValue;
        }
        return sumValue.divide(new BigDecimal(needDealObjList.size()), CalUtils.getMaxScale(), 4);
    }

    /**
     * Attendance form of getBsDataAveOrSumValue. It reads textvalue, treating null as 0, and
     * converts through getAttExrateData. SUM returns the total, and AVE divides by the row count
     * with half-up rounding. A date or string type returns null.
     */
    private BigDecimal getAttBsDataAveOrSumValue(List<DynamicObject> needDealObjList, Map<String, String> bsDataTypeMap,
                                                 String consumeMethod, Map<String, Object> calTaskMap, CalResultItem param,
                                                 Map<String, DynamicObject> calBizDataRelMap)
        throws Exception {
        BigDecimal sumValue = BigDecimal.ZERO;
        BigDecimal orgSumValue = BigDecimal.ZERO;
        String dataKey = null;
        DynamicObject relObj = null;
        for (DynamicObject item : needDealObjList) {
            String dateTypeStr = bsDataTypeMap.get(item.getString("attbizitem.uniquecode"));
            DataTypeEnum dataType = DataTypeEnum.getDataType(dateTypeStr);
            if (DataTypeEnum.DATE == dataType || DataTypeEnum.STRING == dataType) {
                return null;
            }
            BigDecimal value =
                item.getString("textvalue") == null ? BigDecimal.ZERO : new BigDecimal(item.getString("textvalue"));
            if (AMOUNT.equalsIgnoreCase(dateTypeStr)) {
                // 源数据乘汇率等于本位币金额
                orgSumValue = orgSumValue.add(value);
                setFormulaItemAmount(item, calTaskMap, orgSumValue, param);

                BigDecimal itemValue = getAttExrateData(calTaskMap, item);
                value = itemValue;
            }
            sumValue = sumValue.add(value);
            dataKey = CalUtils.getCalBizDataRelKey(param.getCalPersonId(), item.getLong("id"), param.getItemId());
            relObj = calBizDataRelMap.get(dataKey);
            if (relObj != null) {
                relObj.set("actualcomsume", "1");
            }
        }
        if (!BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
            param.setOriAmountValue(orgSumValue.divide(new BigDecimal(needDealObjList.size()), CalUtils.getMaxScale(), 4));
        }
        if (BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
            return sumValue;
        }
        return sumValue.divide(new BigDecimal(needDealObjList.size()), CalUtils.getMaxScale(), 4);
    }

    /**
     * Reads the row's datavalue as the original amount. The value must parse as a BigDecimal.
     */
    private void setFormulaItemAmount(DynamicObject item, Map<String, Object> calTaskMap,
                                      CalResultItem itemParam)
        throws Exception {
        String value = item.getString("datavalue");
        BigDecimal itemValue = new BigDecimal(value);
        setFormulaItemAmount(item, calTaskMap, itemValue, itemParam);
    }

    /**
     * Reads textvalue as the original amount for attendance rows.
     */
    private void setAttFormulaItemAmount(DynamicObject item, Map<String, Object> calTaskMap,
                                         CalResultItem itemParam)
        throws Exception {
        String value = item.getString("textvalue");
        BigDecimal itemValue = new BigDecimal(value);
        setFormulaItemAmount(item, calTaskMap, itemValue, itemParam);
    }

    /**
     * Stores the row's currency and the given original amount on the result item, and the quote
     * type and rate when a rate is found. The rate is looked up in exrateCacheMap first, then
     * through ExchangeRateHelper, and the result is cached even when it is null. Unlike
     * getExrateData, this method looks up a rate even when the currencies are the same, and a
     * missing rate only leaves the defaults in place.
     */
    private void setFormulaItemAmount(DynamicObject item, Map<String, Object> calTaskMap, BigDecimal itemValue,
                                      CalResultItem itemParam)
        throws Exception {
        Long orgCurrencyId = item.getLong("currency.id");
        Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
        String key = calCurrencyId + "@" + orgCurrencyId;
        ExchangeRateInfo info = exrateCacheMap.get(key);
        if (null == info) {
            Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
            Date exratedate = SWCDateTimeUtils.parseDate((String)calTaskMap.get("exratedate"), "yyyy-MM-dd");
            info = ExchangeRateHelper.getExchangeRateInfo(orgCurrencyId, calCurrencyId, exratetableId, exratedate);
            exrateCacheMap.put(key, info);
        }
        itemParam.setOriCurrencyId(orgCurrencyId);
        itemParam.setOriAmountValue(itemValue);
        if (null != info) {
            itemParam.setExRateType(info.getQuoteType());
            itemParam.setExRateValue(info.getExchangeRate());
        }
    }

    /**
     * Converts a row's datavalue to the calculation currency. A row with no currency, or with the
     * calculation currency, returns the parsed value unchanged. Otherwise it uses the cached or
     * fetched rate: quote type true divides (half-up at max scale) and false multiplies. Example:
     * 100 at rate 7 gives about 14.2857 when divided and 700 when multiplied. A missing rate
     * throws KDBizException naming both currencies.
     */
    private BigDecimal getExrateData(Map<String, Object> calTaskMap, DynamicObject item)
        throws Exception {
        String value = item.getString("datavalue");
        Long orgCurrencyId = item.getLong("currency.id");
        Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
        String calCurrencyName = MapUtils.getString(calTaskMap, "calCurrencyName");
        Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
        BigDecimal itemValue = new BigDecimal(value);
        if (orgCurrencyId != null && !orgCurrencyId.equals(calCurrencyId)) {
            Date exratedate = SWCDateTimeUtils.parseDate((String)calTaskMap.get("exratedate"), "yyyy-MM-dd");
            String key = calCurrencyId + "@" + orgCurrencyId;
            ExchangeRateInfo info = exrateCacheMap.get(key);
            if (null == info) {
                info = ExchangeRateHelper.getExchangeRateInfo(orgCurrencyId, calCurrencyId, exratetableId, exratedate);
                if (null == info) {
                    logger.error("getExrate null,orgCurrencyId={},calCurrencyId={},bsItemUniqueCode={}", orgCurrencyId,
                        calCurrencyId, item.getString("bizitem.uniquecode"));
                    throw new KDBizException(
                        ResManager.loadKDString("币种“{0}”与核算币种“{1}”未维护汇率值，请检查汇率数据。", "FetchBizItemDataService_3",
                            "swc-hscs-business",
                            new Object[] {item.getString("currency.name"), calCurrencyName}));
                }
                exrateCacheMap.put(key, info);
            }
            if (null != info) {
                if (info.getQuoteType()) {
                    itemValue = itemValue.divide(info.getExchangeRate(), CalUtils.getMaxScale(), 4);
                } else {
                    itemValue = itemValue.multiply(info.getExchangeRate());
                }
            }
        }
        return itemValue;
    }

    /**
     * Attendance form of getExrateData, converting textvalue. It uses the same cache key
     * "calCurrencyId@orgCurrencyId", so salary and attendance rows share rates.
     */
    private BigDecimal getAttExrateData(Map<String, Object> calTaskMap, DynamicObject item)
        throws Exception {
        String value = item.getString("textvalue");
        Long orgCurrencyId = item.getLong("currency.id");
        Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
        String calCurrencyName = MapUtils.getString(calTaskMap, "calCurrencyName");
        Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
        BigDecimal itemValue = new BigDecimal(value);
        if (orgCurrencyId != null && !orgCurrencyId.equals(calCurrencyId)) {
            Date exratedate = SWCDateTimeUtils.parseDate((String)calTaskMap.get("exratedate"), "yyyy-MM-dd");
            String key = calCurrencyId + "@" + orgCurrencyId;
            ExchangeRateInfo info = exrateCacheMap.get(key);
            if (null == info) {
                info = ExchangeRateHelper.getExchangeRateInfo(orgCurrencyId, calCurrencyId, exratetableId, exratedate);
                if (null == info) {
                    logger.error("getExrate null,orgCurrencyId={},calCurrencyId={},bsItemUniqueCode={}", orgCurrencyId,
                        calCurrencyId, item.getString("attbizitem.uniquecode"));
                    throw new KDBizException(
                        ResManager.loadKDString("币种“{0}”与核算币种“{1}”未维护汇率值，请检查汇率数据。", "FetchBizItemDataService_3",
                            "swc-hscs-business",
                            new Object[] {item.getString("currency.name"), calCurrencyName}));
                }
                exrateCacheMap.put(key, info);
            }
            if (null != info) {
                if (info.getQuoteType()) {
                    itemValue = itemValue.divide(info.getExchangeRate(), CalUtils.getMaxScale(), 4);
                } else {
                    itemValue = itemValue.multiply(info.getExchangeRate());
                }
            }
        }
        return itemValue;
    }

    /**
     * Creates the in-memory relation for a person, data row and item. The entity is chosen by the
     * cycle flag and isNoCountBizData. If the key exists, the earlier relation is kept. New
     * relations start with actualcomsume "2". Counted relations also carry the task period and
     * number. Non-recurring ones carry the payroll date, and counted recurring ones carry isrecur
     * "1". Nothing is saved here.
     */
    private void getCalBizDataRelData(Map<String, DynamicObject> calBizDataRelMap, Long calPersonId,
                                      DynamicObject bizDataObj, Map<String, Object> calTaskMap, Boolean cycle, Long bizItemId,
                                      Date payRollDate) {
        DynamicObjectType type = null;
        if (!cycle) {
            if (isNoCountBizData) {
                type = EntityMetadataCache.getDataEntityType("hsas_noncalbsnocntrel");
            } else {
                type = EntityMetadataCache.getDataEntityType("hsas_calnonbizdatarel");
            }
        } else if (isNoCountBizData) {
            type = EntityMetadataCache.getDataEntityType("hsas_calbsnocntrel");
        } else {
            type = EntityMetadataCache.getDataEntityType("hsas_calbizdatarel");
        }
        Date currentDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        Long bizDataId = Long.valueOf(bizDataObj.getLong("id"));
        String key = CalUtils.getCalBizDataRelKey(calPersonId, bizDataId, bizItemId);
        if (calBizDataRelMap.containsKey(key)) {
            return;
        }
        DynamicObject calBizDataRel = (DynamicObject)type.createInstance();
        Long calTaskId = Long.valueOf(calParam.getCalTaskId());
        calBizDataRel.set("bizdataid", bizDataId);
        calBizDataRel.set("caltask", calTaskId);
        calBizDataRel.set("calpersonid", calPersonId);
        calBizDataRel.set("actualcomsume", "2");
        calBizDataRel.set("creator", Long.valueOf(userId));
        calBizDataRel.set("createtime", currentDate);
        calBizDataRel.set("modifier", Long.valueOf(userId));
        calBizDataRel.set("modifytime", currentDate);
        calBizDataRel.set("bizitem", bizItemId);

        if (!isNoCountBizData) {
            calBizDataRel.set("calperiod", MapUtils.getString(calTaskMap, "period"));
            calBizDataRel.set("caltasknumber", MapUtils.getString(calTaskMap, "number"));
        }
        if (!cycle) {
            calBizDataRel.set("payrolldate", payRollDate);
        } else if (!isNoCountBizData) {
            calBizDataRel.set("isrecur", "1");
        }
        calBizDataRelMap.put(key, calBizDataRel);
    }

    /**
     * Attendance form of getCalBizDataRelData. The entity is chosen by attitemtype and
     * isNoCountAtt. Each relation records the salary file of the person, the task period, the item
     * type and the row's attendance dates, so dealAttBsPeriodProrateData can split by type and the
     * cleanup can filter by date.
     */
    private void generateCalAttBizDataRelData(Map<String, DynamicObject> calBizDataRelMap, Long calPersonId,
                                              DynamicObject bizDataObj, Map<String, Object> calTaskMap, DynamicObject bizItem,
                                              Map<Long, Long> calPersonAndSalaryFileMap)
    {
        DynamicObjectType type = null;
        String attItemType = bizItem.getString("attitemtype");
        Long bizItemId = bizItem.getLong("id");
        if (ATTITEMTYPE_DETAIL.equals(attItemType)) {
            if (isNoCountAtt) {
                type = EntityMetadataCache.getDataEntityType("hsas_calattdetnocntrel");
            } else {
                type = EntityMetadataCache.getDataEntityType("hsas_calattbsdetailrel");
            }
        } else {
            if (isNoCountAtt) {
                type = EntityMetadataCache.getDataEntityType("hsas_calattnocntrel");
            } else {
                type = EntityMetadataCache.getDataEntityType("hsas_calattbizdatarel");
            }
        }
        Date currentDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        Long bizDataId = Long.valueOf(bizDataObj.getLong("id"));
        String key = CalUtils.getCalBizDataRelKey(calPersonId, bizDataId, bizItemId);
        if (calBizDataRelMap.containsKey(key)) {
            return;
        }
        DynamicObject calBizDataRel = (DynamicObject)type.createInstance();
        Long calTaskId = Long.valueOf(calParam.getCalTaskId());
        calBizDataRel.set("attbizdataid", bizDataId);
        calBizDataRel.set("caltask", calTaskId);
        calBizDataRel.set("salaryfile", calPersonAndSalaryFileMap.get(calPersonId));
        calBizDataRel.set("calpersonid", calPersonId);
        calBizDataRel.set("calperiod", MapUtils.getString(calTaskMap, "period"));
        calBizDataRel.set("attbizitem", bizItemId);
        calBizDataRel.set("attitemtype", attItemType);
        calBizDataRel.set("creator", Long.valueOf(userId));
        calBizDataRel.set("createtime", currentDate);
        calBizDataRel.set("modifier", Long.valueOf(userId));
        calBizDataRel.set("modifytime", currentDate);
        calBizDataRel.set("attstartdate", bizDataObj.getDate("attstartdate"));
        calBizDataRel.set("attenddate", bizDataObj.getDate("attenddate"));
        calBizDataRel.set("actualcomsume", "2");
        calBizDataRelMap.put(key, calBizDataRel);
    }

    /**
     * Loads the item config fields that the rest of the class reads: cycle, unique code, one-off
     * flag, consume method, storage type, classification, attendance type and name.
     */
    private DynamicObjectCollection getBizItemInfo(List<Long> bsIdForFileList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter qFilter = new QFilter("id", "in", bsIdForFileList);
        return helper.queryOriginalCollection(
            "id, name, cycle,uniquecode,oneoffconsume,consumemethod,datatype.storagetype,datatype.id, classification, attitemtype",
            new QFilter[] {qFilter});
    }

    /**
     * Reads non-recurring rows with a start-date sharding hint for the given dates. These must be
     * the same calculation period dates the filters use, or the matching shard may be skipped.
     */
    private DynamicObjectCollection getBsItemDataList(SWCDataServiceHelper bizDataHelper, QFilter[] qFilters, Date startDate,
                                                      Date endDate) {
        logger.info("getBsItemDataList begin,traceId= {}",traceId);
        String fields =
            "id, assignment.id, startdate, enddate, datavalue, bizitem, bizitem.id, bizitem.uniquecode, calperiod.id, calperiod.periodtypeid, createtime, currency.id,"
            + "currency.name, usagecount, frequency.id, frequency.coefficient ";
        DynamicObjectCollection result = null;
        try (ShardingHintContext hintCtx = ShardingHintContext.createAndSet("t_hsas_nonrecurbizdata",
            new HintCondition("fstartdate", FilterType.ge, startDate), new HintCondition("fstartdate", FilterType.le, endDate))) {
            result = bizDataHelper.queryOriginalCollection(fields, qFilters);
        }
        logger.info("getBsItemDataList end,traceId={}",traceId);
        return result;
    }

    /**
     * Attendance rows need no sharding hint. The fields include employee.id, which
     * buildAttBsItemDataMap uses to find the calculation person.
     */
    private DynamicObjectCollection getAttBsItemDataList(SWCDataServiceHelper bizDataHelper, QFilter[] qFilters) {
        logger.info("getBsItemDataList begin,traceId= {}",traceId);
        String fields =
            "id, attstartdate, attenddate, textvalue, attbizitem, attbizitem.id, attbizitem.uniquecode, createtime, currency.id,"
                + "currency.name, usagecount, employee.id";
        DynamicObjectCollection result = bizDataHelper.queryOriginalCollection(fields, qFilters);
        logger.info("getBsItemDataList end,traceId={}",traceId);
        return result;
    }

    /**
     * Uses query rather than queryOriginalCollection and sorts by modifytime descending. Rows are
     * copied into a collection in that order, so each grouped list keeps it.
     */
    private DynamicObjectCollection getRecBsItemData(SWCDataServiceHelper bizDataHelper, QFilter[] qFilters) {
        logger.info("getRecBsItemData begin,traceId={}",traceId);
        String fields =
            "id, assignment.id, startdate, enddate, datavalue, bizitem, bizitem.id, bizitem.uniquecode, calperiod.id, calperiod.periodtypeid, createtime, currency,"
            + " usagecount, frequency.id, frequency.coefficient,bizitemprop,propdatavalue ";
        DynamicObject[] result = bizDataHelper.query(fields, qFilters, "modifytime desc");
        logger.info("getRecBsItemData end,traceId={}",traceId);
        DynamicObjectCollection list = new DynamicObjectCollection();
        for (DynamicObject obj : result) {
            list.add(obj);
        }
        return list;
    }

    /**
     * Reads every relation of the given data ids from the recurring or non-recurring relation
     * entity, only the latter with a sharding hint. Each relation appends its task id and period
     * id as strings to the row's entry in bizDataRelMap. In a retro calculation, relations whose
     * task is itself a retro task are also added as Long ids to retroBizDataRelMap.
     */
    private void addBizDataToMap(List<Long> bizDataIds, Map<Long, Map<String, List<String>>> bizDataRelMap, boolean isRec,
                                 Map<Long, Map<String, List<Long>>> retroBizDataRelMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        if (!isRec) {
            helper = new SWCDataServiceHelper("hsas_calnonbizdatarel");
        }
        String selectFields = "id,bizdataid,caltask.id,caltask.isretrotask,calperiod.id";
        QFilter filter = new QFilter("bizdataid", "in", bizDataIds);
        DynamicObjectCollection coll = null;
        if (!isRec) {
            try (ShardingHintContext hintCtx = ShardingHintContext.createAndSet("t_hsas_calnonbizdatarel",
                new HintCondition("fbizdataid", FilterType.in_range, bizDataIds))) {
                coll = helper.queryOriginalCollection(selectFields, new QFilter[] {filter});
            }
        } else {
            coll = helper.queryOriginalCollection(selectFields, new QFilter[] {filter});
        }
        Map<String, List<String>> calTaskPeriodMap = null;
        Map<String, List<Long>> retroTaskPeriodMap = null;
        for (DynamicObject obj : coll) {
            Long bizDataId = Long.valueOf(obj.getLong("bizdataid"));
            calTaskPeriodMap = bizDataRelMap.getOrDefault(bizDataId, new HashMap<>(16));
            List<String> calTaskIds = calTaskPeriodMap.getOrDefault(BIZDATA_CALTASK_IDS_KEY, new ArrayList<>());
            List<String> calperiodIds = calTaskPeriodMap.getOrDefault(BIZDATA_CALPERIOD_IDS_KEY, new ArrayList<>());
            calTaskIds.add(obj.getString("caltask.id"));
            calperiodIds.add(obj.getString("calperiod.id"));
            calTaskPeriodMap.put(BIZDATA_CALTASK_IDS_KEY, calTaskIds);
            calTaskPeriodMap.put(BIZDATA_CALPERIOD_IDS_KEY, calperiodIds);
            bizDataRelMap.put(bizDataId, calTaskPeriodMap);
            if (calParam.isRetroCal() && obj.getBoolean("caltask.isretrotask")) {
                retroTaskPeriodMap = retroBizDataRelMap.get(bizDataId);
                if (retroTaskPeriodMap == null) {
                    retroTaskPeriodMap = new HashMap<>(16);
                    retroBizDataRelMap.put(bizDataId, retroTaskPeriodMap);
                }
                List<Long> tempTaskIdList = retroTaskPeriodMap.get(BIZDATA_CALTASK_IDS_KEY);
                if (tempTaskIdList == null) {
                    tempTaskIdList = new ArrayList<>(10);
                    retroTaskPeriodMap.put(BIZDATA_CALTASK_IDS_KEY, tempTaskIdList);
                }
                tempTaskIdList.add(obj.getLong("caltask.id"));
                List<Long> tempPeriodIdList = retroTaskPeriodMap.get(BIZDATA_CALPERIOD_IDS_KEY);
                if (tempPeriodIdList == null) {
                    tempPeriodIdList = new ArrayList<>(10);
                    retroTaskPeriodMap.put(BIZDATA_CALPERIOD_IDS_KEY, tempPeriodIdList);
                }
                tempPeriodIdList.add(obj.getLong("calperiod.id"));
            }
        }
    }

    /**
     * Groups fetched rows as person id to item code to rows, matching the assignment through
     * assignmentMap. Every row id is added to bizDataIds, but rows whose assignment has no
     * calculation person are left out of the grouping.
     */
    private void buildBsItemDataMap(DynamicObjectCollection bsItemDataList,
                                    Map<Long, Map<String, List<DynamicObject>>> bsItemDataMap, Map<Long, Long> assignmentMap,
                                    List<Long> bizDataIds) {
        Long calPersonId = null;
        Map<String, List<DynamicObject>> itemMap = null;
        List<DynamicObject> bsDataList = null;
        for (DynamicObject item : bsItemDataList) {
            bizDataIds.add(Long.valueOf(item.getLong("id")));
            calPersonId = assignmentMap.get(item.getLong("assignment.id"));
            if (null == calPersonId) {
                continue;
            }
            itemMap = bsItemDataMap.getOrDefault(calPersonId, new HashMap<>(16));
            bsDataList = itemMap.getOrDefault(item.getString("bizitem.uniquecode"), new ArrayList<>());
            bsDataList.add(item);
            itemMap.put(item.getString("bizitem.uniquecode"), bsDataList);
            bsItemDataMap.put(calPersonId, itemMap);
        }
    }

    /**
     * Groups attendance rows by person and attendance item code through the employee id. All ids
     * are recorded, but rows of employees outside the batch are not grouped.
     */
    private void buildAttBsItemDataMap(DynamicObjectCollection bsItemDataList,
                                       Map<Long, Map<String, List<DynamicObject>>> attBsItemDataMap, List<Long> bizDataIds,
                                       Map<Long, Long> employeeIdAndCalPersonMap)
    {
        Long calPersonId = null;
        Map<String, List<DynamicObject>> itemMap = null;
        List<DynamicObject> bsDataList = null;
        for (DynamicObject item : bsItemDataList) {
            Long attBizDataId = Long.valueOf(item.getLong("id"));
            Long empoyeeId = item.getLong("employee.id");
            bizDataIds.add(attBizDataId);
            calPersonId = employeeIdAndCalPersonMap.get(empoyeeId);
            if (null == calPersonId) {
                continue;
            }
            itemMap = attBsItemDataMap.getOrDefault(calPersonId, new HashMap<>(16));
            bsDataList = itemMap.getOrDefault(item.getString("attbizitem.uniquecode"), new ArrayList<>());
            bsDataList.add(item);
            itemMap.put(item.getString("attbizitem.uniquecode"), bsDataList);
            attBsItemDataMap.put(calPersonId, itemMap);
        }
    }

    /**
     * Sets each data row's count to the number of distinct relation rows after this run. It counts
     * existing relations and adds one for each task in calBizDataRelList not yet related to the
     * row. It writes the data rows, rolls non-recurring changes up to their records, pushes
     * changes for datasources "3", and replaces this run's relations in one new transaction. It is
     * skipped in only-cal mode and for a terminated record.
     */
    private void updateBizDataUsageCount(List<Long> bsDataIdList, DynamicObjectCollection calBizDataRelList,
                                         Set<Long> calPersonIdSet, boolean isRecur) {
        logger.info("updateBizDataUsageCount start,calBatchId = {},isRecur = {}", calParam.getCalBatchId(), isRecur);
        logger.info("updateBizDataUsageCount bsDataIdList size is:{}", bsDataIdList.size());
        if (isOnlyCal) {
            return;
        }
        if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
            return;
        }
        Map<Long, Integer> cacheBizDataUseCount = new HashMap<>(16);
        Map<Long, Set<Long>> cacheBizDataCalTaskId = new HashMap<>(16);
        // Entity choice: recurring uses hsas_calbizdatarel, or hsas_calbsnocntrel in no-count
        // mode; non-recurring uses hsas_calnonbizdatarel, or hsas_noncalbsnocntrel in no-count
        // mode. The same helper later deletes and saves, so reads and writes go to the same
        // entity.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        if (isNoCountBizData) {
            helper.setEntityName("hsas_calbsnocntrel");
        }

        if (!isRecur) {
            if (isNoCountBizData) {
                helper.setEntityName("hsas_noncalbsnocntrel");
            } else {
                helper.setEntityName("hsas_calnonbizdatarel");
            }
        }
        long startTime = System.currentTimeMillis();
        DynamicObject[] calBizDataRel = null;
        // Only the counted non-recurring relation table is read with a sharding hint on the
        // data-id range.
        if (!isRecur && !isNoCountBizData) {
            try (ShardingHintContext hintCtx =
                ShardingHintContext.createAndSet("t_hsas_calnonbizdatarel",
                    new HintCondition("fbizdataid", FilterType.in_range, bsDataIdList))) {
                calBizDataRel = helper.query("bizdataid,caltask.id", new QFilter[] {new QFilter("bizdataid", "in", bsDataIdList)});
            }
        } else {
            calBizDataRel = helper.query("bizdataid,caltask.id", new QFilter[] {new QFilter("bizdataid", "in", bsDataIdList)});
        }

        long endTime = System.currentTimeMillis();
        logger.info("updateBizDataUsageCount query calbizdatarel use time:{}", endTime - startTime);
        if (calBizDataRel == null) {
            return;
        }
        logger.info("updateBizDataUsageCount calBizDataRel size is:{}", calBizDataRel.length);
        // Counts each relation row and records its task per data id, so the merge below can tell
        // whether this run's task is already related.
        for (DynamicObject calBizData : calBizDataRel) {
            Long bizDataId = Long.valueOf(calBizData.getLong("bizdataid"));
            Integer useCount = cacheBizDataUseCount.get(bizDataId);
            if (useCount == null) {
                cacheBizDataUseCount.put(bizDataId, Integer.valueOf(1));
            } else {
                cacheBizDataUseCount.put(bizDataId, Integer.valueOf(useCount.intValue() + 1));
            }
            Set<Long> calTaskIdSet = cacheBizDataCalTaskId.get(bizDataId);
            if (calTaskIdSet == null) {
                calTaskIdSet = new HashSet<>(16);
                cacheBizDataCalTaskId.put(bizDataId, calTaskIdSet);
            }
            calTaskIdSet.add(calBizData.getLong("caltask.id"));
        }
        // 从更新次数中标记要更新的数据,用于消耗关系重复使用次数改变后，带回去更新次数时，只改变对应数据的次数
        Set<Long> needUpdateBizdataIdSet = new HashSet<>(cacheBizDataUseCount.size());
        // A relation from this run adds one to the count only if its task is new for that row. For
        // example, a row with relations from tasks 1 and 2 and a new relation for task 3 goes to
        // 3. A rerun of task 2 leaves it at 2. Relations with task 0 are ignored.
        if (calBizDataRelList != null && calBizDataRelList.size() > 0) {
            for (DynamicObject calBizDataRelObj : calBizDataRelList) {
                long relBizDataId = calBizDataRelObj.getLong("bizdataid");
                long relCalTaskId = calBizDataRelObj.getLong("caltask");
                if (relCalTaskId == 0) {
                    continue;
                }
                Set<Long> calTaskIdSet = cacheBizDataCalTaskId.get(relBizDataId);
                if (calTaskIdSet == null) {
                    // 新消耗且消耗关系首次保存
                    calTaskIdSet = new HashSet<>(16);
                    calTaskIdSet.add(relCalTaskId);
                    cacheBizDataCalTaskId.put(relBizDataId, calTaskIdSet);
                    needUpdateBizdataIdSet.add(relBizDataId);
                    Integer useCount = cacheBizDataUseCount.get(relBizDataId);
                    if (useCount == null) {
                        cacheBizDataUseCount.put(relBizDataId, Integer.valueOf(1));
                    } else {
                        cacheBizDataUseCount.put(relBizDataId, Integer.valueOf(useCount.intValue() + 1));
                    }
                    continue;
                }
                if (calTaskIdSet.add(relCalTaskId)) {
                    // 新消耗且消耗关系非首次保存
                    cacheBizDataCalTaskId.put(relBizDataId, calTaskIdSet);
                    needUpdateBizdataIdSet.add(relBizDataId);
                    Integer useCount = cacheBizDataUseCount.get(relBizDataId);
                    if (useCount == null) {
                        cacheBizDataUseCount.put(relBizDataId, Integer.valueOf(1));
                    } else {
                        cacheBizDataUseCount.put(relBizDataId, Integer.valueOf(useCount.intValue() + 1));
                    }
                }
            }
        }
        CalParamCacheInfo calParamMap = calParam.getCalParamMap();
        QFilter filter = new QFilter("id", "in", bsDataIdList);
        DynamicObject[] bizDataArr = null;
        SWCDataServiceHelper bizDataHelper = null;
        if (isRecur) {
            bizDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
            bizDataArr = bizDataHelper.query("id,usagecount,nocounttimes,identifynumber,bizitem.id,datasources", new QFilter[] {filter});
        } else {
            bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
            try (ShardingHintContext nonRecurQueryCtx = ShardingHintContext.createAndSet("t_hsas_nonrecurbizdata", new HintCondition("fstartdate", FilterType.ge, calParamMap.getStartDate()), new HintCondition("fstartdate", FilterType.le, calParamMap.getEndDate()))) {
                bizDataArr = bizDataHelper.query("id,usagecount,nocounttimes,bizdatarecord,identifynumber,bizitem.id,datasources,startdate", new QFilter[] {filter});
            }
        }
        // In after-tax runs, the ids whose count rose in this run are kept for the caller to read
        // through the getters.
        if ("afterTaxCal".equals(calParam.getCalType())) {
            if (isRecur) {
                this.recurBizDataIdSet.addAll(needUpdateBizdataIdSet);
            } else {
                this.nonRecurBizDataIdSet.addAll(needUpdateBizdataIdSet);
            }
        }
        String updateField = "usagecount";
        if (isNoCountBizData) {
            updateField = "nocounttimes";
        }
        Map<Long, Map<String, Integer>> bizDataRecordUseCountMap = new HashMap<>(16);
        Map<String, Integer> recordCountMap = null;
        int oldUsageCount = 0;
        int noCountTimes = 0;
        List<Map<String, Object>> updateHPDIBizDataList = new ArrayList<>(10);
        for (DynamicObject obj : bizDataArr) {
            Long bizDataId = Long.valueOf(obj.getLong("id"));
            oldUsageCount = obj.getInt("usagecount");
            noCountTimes = obj.getInt("nocounttimes");
            Integer cacheUseCount = cacheBizDataUseCount.get(bizDataId);
            // The new count replaces the stored one in usagecount, or in nocounttimes in no-count
            // mode. A row with no counted relation is still set to 1, because it was consumed in
            // this run.
            if (cacheUseCount != null && cacheUseCount.intValue() > 0) {
                obj.set(updateField, cacheUseCount);
            } else {
                obj.set(updateField, 1);
            }
            if ("3".equals(obj.getString("datasources"))) {
                Map<String, Object> updateHPDIBizDataMap = new HashMap<>(16);
                updateHPDIBizDataMap.put("bizdatacode", obj.getString("identifynumber"));
                updateHPDIBizDataMap.put("bizitemid", obj.getLong("bizitem.id"));
                updateHPDIBizDataMap.put("modeltype", "1");
                updateHPDIBizDataMap.put("iscycle", isRecur);
                updateHPDIBizDataMap.put("usagecount", obj.getInt("usagecount"));
                updateHPDIBizDataMap.put("nocounttimes", obj.getInt("nocounttimes"));
                updateHPDIBizDataList.add(updateHPDIBizDataMap);
            }
            // Records get the difference, not the absolute count. For example, a row whose
            // usagecount moves from 2 to 3 adds +1 to its record, and two rows of one record
            // moving by 1 each add 2.
            if (!isRecur) {
                long bizDataRecordId = obj.getLong("bizdatarecord");
                recordCountMap = bizDataRecordUseCountMap.get(bizDataRecordId);
                if (recordCountMap == null) {
                    recordCountMap = new HashMap<>(2);
                    bizDataRecordUseCountMap.put(bizDataRecordId, recordCountMap);
                }
                Integer existUseCount = recordCountMap.get("usagecount");
                if (existUseCount == null) {
                    existUseCount = Integer.valueOf(0);
                }
                existUseCount = Integer.valueOf(existUseCount.intValue() + obj.getInt("usagecount") - oldUsageCount);
                recordCountMap.put("usagecount", existUseCount);
                Integer existNoCount = recordCountMap.get("nocounttimes");
                if (existNoCount == null) {
                    existNoCount = Integer.valueOf(0);
                }
                existNoCount = Integer.valueOf(existNoCount.intValue() + obj.getInt("nocounttimes") - noCountTimes);
                recordCountMap.put("nocounttimes", existNoCount);
            }
        }
        SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
        DynamicObject[] bizDataRecordArray = null;
        // Record totals are read and adjusted outside the transaction and saved inside it. Records
        // with datasources "3" are pushed with modeltype "2".
        if (bizDataRecordUseCountMap.size() > 0) {
            QFilter recordFilter = new QFilter("id", "in", bizDataRecordUseCountMap.keySet());
            bizDataRecordArray = bizDataRecordHelper.query("id,usagecount,nocounttimes,identifynumber,datasources", new QFilter[] {recordFilter});
            if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {
                for (DynamicObject recordObj : bizDataRecordArray) {
                    recordCountMap = bizDataRecordUseCountMap.get(recordObj.getLong("id"));
                    if (null != recordCountMap) {
                        int useCount = recordObj.getInt("usagecount") + recordCountMap.get("usagecount").intValue();
                        int noCount = recordObj.getInt("nocounttimes") + recordCountMap.get("nocounttimes").intValue();
                        recordObj.set("usagecount", Integer.valueOf(useCount));
                        recordObj.set("nocounttimes", Integer.valueOf(noCount));
                        if ("3".equals(recordObj.getString("datasources"))) {
                            Map<String, Object> updateHPDIBizDataMap = new HashMap<>(16);
                            updateHPDIBizDataMap.put("bizdatacode", recordObj.getString("identifynumber"));
                            updateHPDIBizDataMap.put("modeltype", "2");
                            updateHPDIBizDataMap.put("iscycle", false);
                            updateHPDIBizDataMap.put("usagecount", recordObj.getInt("usagecount"));
                            updateHPDIBizDataMap.put("nocounttimes", recordObj.getInt("nocounttimes"));
                            updateHPDIBizDataList.add(updateHPDIBizDataMap);
                        }
                    }
                }
            }
        }
        logger.info("start update bizdatarel and usagecount!");
        // The data rows, the push, the records and the relations commit together or not at all. A
        // termination seen at the end rolls everything back.
        TXHandle txHandle = TX.requiresNew();
        try {
            if (bizDataArr.length > 0) {
                if (isRecur) {
                    bizDataHelper.update(bizDataArr);
                } else {
                    try (ShardingHintContext nonRecurUpdateCtx = ShardingHintContext.createAndSet("t_hsas_nonrecurbizdata",
                            new HintCondition("fstartdate", FilterType.ge, calParamMap.getStartDate()),
                            new HintCondition("fstartdate", FilterType.le, calParamMap.getEndDate()))) {
                        bizDataHelper.update(bizDataArr);
                    }
                }
            }
            if (updateHPDIBizDataList.size() > 0) {
                logger.info("FetchBizItemDataService updateBizDataUsageCount updateHPDIBizDataList size:{}",
                    updateHPDIBizDataList.size());
                BizDataServiceHelper bizDataServiceHelper = new BizDataServiceHelper();
                bizDataServiceHelper.updateHPDIBizDataCount(updateHPDIBizDataList);
            }
            if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {
                bizDataRecordHelper.update(bizDataRecordArray);
            }
            // This run's relations replace any earlier ones for the same persons and data ids. The
            // delete must come first, or the rows would be duplicated.
            if (calBizDataRelList != null && calBizDataRelList.size() > 0) {
                if (!isRecur && !isNoCountBizData) {
                    try (ShardingHintContext relDeleteCtx =
                        ShardingHintContext.createAndSet("t_hsas_calnonbizdatarel",
                        new HintCondition("fpayrolldate", FilterType.eq, calParamMap.getPayrolldate()))) {
                        QFilter delFilter = new QFilter("calpersonid", "in", calPersonIdSet);
                        delFilter.and("bizdataid", "in", bsDataIdList);
                        helper.deleteByFilter(new QFilter[] {delFilter});
                        helper.save(calBizDataRelList);
                    }
                } else {
                    QFilter delFilter = new QFilter("calpersonid", "in", calPersonIdSet);
                    delFilter.and("bizdataid", "in", bsDataIdList);
                    helper.deleteByFilter(new QFilter[] {delFilter});
                    // Counted recurring relations are saved through the platform save operation in
                    // saveCalBizDataRelData; every other kind is saved directly through the
                    // helper.
                    if (isRecur && !isNoCountBizData) {
                        saveCalBizDataRelData(calBizDataRelList);
                    } else {
                        helper.save(calBizDataRelList);
                    }
                }
            }
            if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
                txHandle.markRollback();
            }
        } catch (Exception e) {
            logger.error("update bizdatarel and usagecount error", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        } finally {
            txHandle.close();
        }
        logger.info("updateBizDataUsageCount end,calBatchId = {}", calParam.getCalBatchId());
    }

    /**
     * Saves the relations with a local "save" operation. The option sets the variables ishasright,
     * skipCheckDataPermission and skipCheckSpecialDataPermission to "true". Only the success count
     * is logged, and failures inside the result do not throw here.
     */
    private void saveCalBizDataRelData(DynamicObjectCollection calBizDataRelList) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult result = opImpl.localInvokeOperation("save",
            (DynamicObject[])calBizDataRelList.toArray(new DynamicObject[0]), option);
        if (result != null) {
            logger.info("successObjs.size:{}", result.getSuccessPkIds().size());
        }
    }

    /**
     * Increments usage or no-count on attendance data rows that this task has not yet related,
     * then replaces the task's relations for these persons and data ids. The increments are done
     * with raw SQL in chunks of 1000 ids, inside one new transaction. The method is skipped in
     * only-cal mode, for a terminated record and for empty input. Ids are kept for after-tax runs.
     */
    private void updateAttBizDataUsageCount(DynamicObjectCollection calBizDataRelList, Set<Long> calPersonIdSet,
                                            Date attStartDate, Date attEndDate, String attItemType) {
        if (isOnlyCal) {
            return;
        }
        if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
            return;
        }
        if (SWCObjectUtils.isEmpty(calBizDataRelList)) {
            return;
        }
        Set<Long> attBizDataUpdateSet = calBizDataRelList.stream()
            .map(obj -> obj.getLong("attbizdataid")).collect(Collectors.toSet());
        if (SWCObjectUtils.isEmpty(attBizDataUpdateSet)) {
            return;
        }
        if ("afterTaxCal".equals(calParam.getCalType())) {
            if (ATTITEMTYPE_DETAIL.equals(attItemType)) {
                this.attBizDataDetailIdSet.addAll(attBizDataUpdateSet);
            } else {
                this.attBizDataSummaryIdSet.addAll(attBizDataUpdateSet);
            }
        }
        List<Long> attBizDataUpdateList = Arrays.asList(attBizDataUpdateSet.toArray(new Long[0]));
        List<List<Long>> splitList = SWCListUtils.split(attBizDataUpdateList, 1000);
        List<Map<String, Object>> excuteSQLList = new ArrayList<>(splitList.size());
        logger.error("start update attbizdatarel and usagecount!");
        TXHandle txHandle = TX.requiresNew();
        try {
            // Reads the existing relations inside the new transaction but before the delete and
            // save below, so ids already related to this task are not incremented a second time.
            SWCDataServiceHelper helper = getHelperAndGenUpList(attStartDate, attEndDate, attItemType, splitList, excuteSQLList);
            if (helper == null){
                return;
            }
            if (excuteSQLList.size() > 0) {
                // Each statement runs as a one-row batch. Its parameters are the remaining ids
                // followed by the four attendance date bounds.
                for (Map<String, Object> updateParam : excuteSQLList) {
                    String sql = (String)updateParam.get("sql");
                    List<Object> params = (List<Object>)updateParam.get("params");
                    List<Object[]> updateParamList = Lists.newArrayListWithExpectedSize(1);
                    updateParamList.add(params.toArray());
                    SWCDbUtil.executeBatch(dbRoute, sql, updateParamList);
                }
            }
            // Delete then save, so a rerun replaces this task's relations for these persons rather
            // than adding duplicates.
            if (calBizDataRelList != null && calBizDataRelList.size() > 0) {
                QFilter delFilter = new QFilter("calpersonid", "in", calPersonIdSet);
                delFilter.and("attbizdataid", "in", attBizDataUpdateSet);
                helper.deleteByFilter(new QFilter[] {delFilter});
                helper.save(calBizDataRelList);
            }
            if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
                txHandle.markRollback();
            }
        } catch (Exception e) {
            logger.error("update attbizdatarel and usagecount error, attBizDataUpdateSet={}",attBizDataUpdateSet);
            logger.error("update attbizdatarel and usagecount error", e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        } finally {
            txHandle.close();
        }
    }

    /**
     * Picks the relation entity from attitemtype and isNoCountAtt and returns it for the later
     * delete and save. For each chunk it drops ids that already have a relation for the current
     * task and builds an UPDATE that adds 1 to the matching counter within the date window.
     * Example: chunk {1, 2, 3} with 2 already related gives "(?,?)" with parameters [1, 3,
     * attStart, attEnd, attStart, attEnd]. A chunk whose ids are all related adds no statement.
     */
    private SWCDataServiceHelper getHelperAndGenUpList(Date attStartDate,
                                                       Date attEndDate,
                                                       String attItemType,
                                                       List<List<Long>> splitList,
                                                       List<Map<String, Object>> excuteSQLList) {
        SWCDataServiceHelper helper = null;
        if (ATTITEMTYPE_DETAIL.equals(attItemType)) {
            if (isNoCountAtt) {
                helper = new SWCDataServiceHelper("hsas_calattdetnocntrel");
            } else {
                helper = new SWCDataServiceHelper("hsas_calattbsdetailrel");
            }
        } else {
            if (isNoCountAtt) {
                helper = new SWCDataServiceHelper("hsas_calattnocntrel");
            } else {
                helper = new SWCDataServiceHelper("hsas_calattbizdatarel");
            }
        }
        for (List<Long> attBizDataIdList : splitList) {
            QFilter filter = new QFilter("attbizdataid", "in", attBizDataIdList);
            filter.and(new QFilter("caltask", "=", Long.valueOf(calParam.getCalTaskId())));
            DynamicObjectCollection attBizDataRels =
                helper.queryOriginalCollection("attbizdataid", new QFilter[] {filter});
            Set<Long> usedAttBizDataIdSet = attBizDataRels.stream()
                .map(attBizDataRel -> attBizDataRel.getLong("attbizdataid")).collect(Collectors.toSet());
            List<Object> sqlParam = new ArrayList<>(attBizDataIdList.size() + 4);
            for (Long attBizDataId : attBizDataIdList) {
                if (!usedAttBizDataIdSet.contains(attBizDataId)) {
                    sqlParam.add(attBizDataId);
                }
            }
            if (CollectionUtils.isEmpty(sqlParam)) {
                continue;
            }
            String sql = "";
            if (ATTITEMTYPE_DETAIL.equals(attItemType)) {
                if (isNoCountAtt) {
                    sql = "UPDATE T_HSAS_ATTBSDETAIL SET FNOCOUNTTIMES = FNOCOUNTTIMES+1 WHERE FID in " + getFidHolder(sqlParam.size()) + " "
                            + "AND FATTSTARTDATE >= ? AND FATTSTARTDATE <= ? AND FATTENDDATE >= ?  AND FATTENDDATE <= ?;";
                } else {
                    sql = "UPDATE T_HSAS_ATTBSDETAIL SET FUSAGECOUNT = FUSAGECOUNT+1 WHERE FID in " + getFidHolder(sqlParam.size()) + " "
                            + "AND FATTSTARTDATE >= ? AND FATTSTARTDATE <= ? AND FATTENDDATE >= ?  AND FATTENDDATE <= ?;";
                }
            } else {
                if (isNoCountAtt) {
                    sql = "UPDATE T_HSAS_ATTBIZDATA SET FNOCOUNTTIMES = FNOCOUNTTIMES+1 WHERE FID in " + getFidHolder(sqlParam.size()) + " "
                            + "AND FATTSTARTDATE >= ? AND FATTSTARTDATE <= ? AND FATTENDDATE >= ?  AND FATTENDDATE <= ?;";
                } else {
                    sql = "UPDATE T_HSAS_ATTBIZDATA SET FUSAGECOUNT = FUSAGECOUNT+1 WHERE FID in " + getFidHolder(sqlParam.size()) + " "
                            + "AND FATTSTARTDATE >= ? AND FATTSTARTDATE <= ? AND FATTENDDATE >= ?  AND FATTENDDATE <= ?;";
                }
            }
            sqlParam.add(attStartDate);
            sqlParam.add(attEndDate);
            sqlParam.add(attStartDate);
            sqlParam.add(attEndDate);
            Map<String, Object> updateParamMap = new HashMap<>(2);
            updateParamMap.put("sql", sql);
            updateParamMap.put("params", sqlParam);
            excuteSQLList.add(updateParamMap);
        }
        return helper;
    }

    /**
     * Outside retro calculations, decides whether a one-off row was consumed by another task. A
     * recurring row counts as consumed only when the current task period id, as a string, is among
     * its relation period ids. A non-recurring row counts as consumed whenever its stored
     * usagecount is above zero.
     */
    private boolean checkBizDataRel(int usagecount, Boolean cycle, List<String> calPeriodIds,
                                    Map<String, Object> calTaskMap) {
        boolean exitRel = false;
        if (cycle) {
            String calTaskPeriodId = MapUtils.getString(calTaskMap, "period");
            if (SWCObjectUtils.isEmpty(calPeriodIds)) {
                return false;
            }
            // 记录期间中是否存在当前核算任务期间id，如存在则已消耗
            if (calPeriodIds.contains(calTaskPeriodId)) {
                exitRel = true;
            }
        } else {
            // 非周期性的，直接判断次数，如大于0则已消耗
            if (usagecount > 0) {
                exitRel = true;
            }
        }
        return exitRel;
    }

    /**
     * Returns the field itself, so the caller sees later additions and can change the set.
     */
    public Set<Long> getNonRecurBizDataIdSet() {
        return nonRecurBizDataIdSet;
    }

    /**
     * Returns the live set of recurring ids gathered during after-tax runs.
     */
    public Set<Long> getRecurBizDataIdSet() {
        return recurBizDataIdSet;
    }

    /**
     * Returns the live set of attendance summary ids gathered during after-tax runs.
     */
    public Set<Long> getAttBizDataSummaryIdSet() {
        return attBizDataSummaryIdSet;
    }

    /**
     * Returns the live set of attendance detail ids gathered during after-tax runs.
     */
    public Set<Long> getAttBizDataDetailIdSet() {
        return attBizDataDetailIdSet;
    }

    /**
     * Builds a parenthesised placeholder list for an IN clause. For example, size 3 gives
     * "(?,?,?)" and size 0 gives "()". getHelperAndGenUpList never calls it with 0.
     */
    public static String getFidHolder(int size) {
        StringJoiner sj = new StringJoiner(",", "(", ")");
        for (int i = 0; i < size; i++) {
            sj.add("?");
        }
        return sj.toString();
    }

}
