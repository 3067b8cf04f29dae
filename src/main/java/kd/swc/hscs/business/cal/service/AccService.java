/*
 * Builds, for each person in a salary calculation task, a detail record for each configured acc
 * item and creates the acc result records those details attach to. instanceAcc drives the run: it
 * may first clear earlier results in their own transaction, then loads existing results keyed by
 * person, employee, salary file, item and dimension values, and looks up instance numbers and
 * detail indexes. It then matches or creates a result per person and item, with a date range set
 * by the item's period type. New results get generated ids that are written into the detail VOs on
 * save. The static helpers build AccInfo and AccMemberInfo beforehand.
 */
package kd.swc.hscs.business.cal.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.acc.AccDimensionInfo;
import kd.swc.hscs.common.vo.acc.AccInfo;
import kd.swc.hscs.common.vo.acc.AccMemberInfo;
import kd.swc.hscs.common.vo.acc.AccResultVO;

import org.apache.commons.collections.MapUtils;

/**
 * One instance serves one calculation run: the constructor fixes the trace id, the two run flags,
 * the exchange-rate cache and the file-to-salary-item map, and every instance method reads them.
 */
public class AccService {

    /** 连接符 **/
    private static final String CONNECTOR = "@;@";
    /** 布尔值为真时的字符串表示 **/
    private static final String STRING_TRUE = "1";
    /** 布尔值为假时的字符串表示 **/
    private static final String STRING_FALSE = "0";
    /** 日志追踪ID **/
    private String traceId;

    /** 缓存汇率，避免从数据库获取多次 **/
    private Map<String, ExchangeRateInfo> exrateCacheMap;

    /** 仅核算的标识 **/
    private boolean isOnlyCal;
    /** 是否据实核算 **/
    private boolean isRetroCal;
    /** 薪资档案和薪酬项目的关系MAP **/
    private Map<Long, HashSet<Long>> salaryItemIdForFileMap;

    /**
     * Shared by all instances; the instance methods log begin and end markers tagged with traceId
     * so one run can be followed across the batch queries.
     */
    private static final Log logger = LogFactory.getLog(AccService.class);

    /**
     * fileItemMap is keyed by salary file id and holds the salary item ids that file carries;
     * checkAccIsCanUsedForFile looks up the person's file in it to decide whether an item applies.
     */
    public AccService(String traceId, Map<String, ExchangeRateInfo> exrateCacheMap, boolean isOnlyCal,
            boolean isRetroCal, Map<Long, HashSet<Long>> fileItemMap) {
        this.traceId = traceId;
        // The map is kept by reference, so rates that dealAccResultValue adds are seen by the
        // caller and by any other service built with the same map.
        this.exrateCacheMap = exrateCacheMap;
        this.isOnlyCal = isOnlyCal;
        // isRetroCal switches on the retro branch of instanceAcc, the source-task lookup, the
        // isretrotask filter in handleParamPercentTypeData and the early return in
        // saveAccResultData.
        this.isRetroCal = isRetroCal;
        this.salaryItemIdForFileMap = fileItemMap;
    }

    /**
     * 获取核算项基本信息
     * 
     * @param obj
     * @return
     */
    public static AccInfo getAccInfoObj(DynamicObject obj) {
        // Copies the stored acc item one field at a time; dotted keys such as
        // startdateitem.uniquecode read a property of a referenced object rather than a column of
        // the item itself.
        AccInfo accInfo = new AccInfo();
        accInfo.setId(obj.getLong("id"));
        accInfo.setUniqueCode(obj.getString("uniquecode"));
        accInfo.setUpdateStrategy(obj.getString("updatestrategy"));
        accInfo.setPeriodType(obj.getString("periodtype"));
        accInfo.setStartDateType(obj.getString("startdatetype"));
        accInfo.setStartDate(obj.getDate("startdate"));
        // Kept as a unique code because isCurrentPeriod and setDateRangeByCustom look the custom
        // start date up in the per-person item value map by this code.
        accInfo.setStartDateItemCode(obj.getString("startdateitem.uniquecode"));
        accInfo.setStartMonth(obj.getString("startmonth"));
        accInfo.setStartDay(obj.getInt("startday"));
        accInfo.setBsedStrategy(obj.getString("bsedstrategy"));
        // The dimension code decides which of employee and salary file take part in the result key
        // and in the saved result: 0 drops both, 2 keeps both, any other value keeps only the
        // employee.
        accInfo.setAccDimension(obj.getString("accdimension"));
        accInfo.setDataRoundId(obj.getLong("dataround.id"));
        accInfo.setDataPrecisionId(obj.getLong("dataprecision.id"));
        accInfo.setDataTypeId(obj.getLong("datatype.id"));
        // Filled when the item has a re-accumulation dimension; getAccDimensionKey and
        // buildAccResultObj append or store this item's value for the person.
        accInfo.setReAccDimensionItemCode(obj.getString("reaccdimension.uniquecode"));
        return accInfo;
    }

    /**
     * 校验核算项成员是否在当前区间内可用，并收集成员信息
     * 
     * @param acc
     * @param salaryItemIdList
     * @param bizItemIdList
     * @param startDate
     * @param endDate
     * @param accMemberList
     * @return
     */
    public static boolean checkAccMember(DynamicObject acc, List<Long> salaryItemIdList,
            List<Long> bizItemIdList, Date startDate, Date endDate, List<AccMemberInfo> accMemberList) {
        // Becomes true as soon as one member both matches the current item lists and overlaps the
        // period; the loop still runs to the end so every member is collected.
        boolean isMatch = Boolean.FALSE;
        DynamicObjectCollection entryList = acc.getDynamicObjectCollection("accmemberentry");
        // 未维护成员时，则返回false
        if (entryList.size() == 0) {
            return Boolean.FALSE;
        }
        for (DynamicObject entry : entryList) {
            // Every member is collected whether or not it matches, so the caller's list holds all
            // entries; the used flag is what separates them later.
            AccMemberInfo memberInfo = getAccMemberObj(acc, entry);
            accMemberList.add(memberInfo);
            // A member matches when its salary item id is in the salary list or its business item
            // id is in the business list; one match is enough.
            if (salaryItemIdList.contains(entry.getLong("salaryitem.id"))
                    || bizItemIdList.contains(entry.getLong("bizitem.id"))) {
                // A member that starts after the period end cannot apply yet. It is skipped
                // without setUsed, so its flag keeps whatever value a new AccMemberInfo holds.
                if (entry.getDate("accmemstartdate").after(endDate)) {
                    continue;
                }
                // A null end date means the member has no end, so only a set end that falls before
                // the period start rules it out. For a member ending the day before startDate the
                // loop continues.
                if (entry.getDate("accmemenddate") != null && entry.getDate("accmemenddate").before(startDate)) {
                    continue;
                }
                isMatch = Boolean.TRUE;
                memberInfo.setUsed(true);
            } else {
                // Members whose items are absent from both lists are marked unused explicitly, so
                // checkAccIsCanUsedForFile and matchAndSetAccPercentValue ignore them.
                memberInfo.setUsed(false);
            }
        }
        return isMatch;
    }

    /**
     * 设置核算项的核算维度信息，并收集取值项编码
     * 
     * @param accInfo
     * @param obj
     * @param fetchItemCodeList
     */
    public static void setAccDimensionInfoList(AccInfo accInfo, DynamicObject obj,
            List<String> fetchItemCodeList) {
        // Reads the dimension entries of the stored item. Their order fixes which of dimension1 to
        // dimension5 each value lands in when setAccResultDimension runs.
        DynamicObjectCollection dimensionEntryList = obj.getDynamicObjectCollection("accdimitementry");
        // An item without dimension entries keeps no dimension list, which getAccDimensionKey and
        // setAccResultDimension both treat as "no dimensions".
        if (CollectionUtils.isEmpty(dimensionEntryList)) {
            return;
        }

        List<AccDimensionInfo> list = Lists.newArrayListWithExpectedSize(dimensionEntryList.size());
        for (DynamicObject entry : dimensionEntryList) {
            AccDimensionInfo dimension = new AccDimensionInfo();
            dimension.setDimitemType(entry.getString("dimitemtype"));
            dimension.setFetchItemCode(entry.getString("fetchitem.uniquecode"));
            // Only dimensions of type 1 with a non-empty fetch item code add to the shared code
            // list, and each code is added once even when several items use it. Example: two items
            // both fetching the same code add it a single time.
            if (SWCStringUtils.equals("1", dimension.getDimitemType())
                    && !fetchItemCodeList.contains(dimension.getFetchItemCode())
                    && SWCStringUtils.isNotEmpty(dimension.getFetchItemCode())) {
                fetchItemCodeList.add(dimension.getFetchItemCode());
            }
            // Every entry is kept in the dimension list, including those whose code was not added
            // to fetchItemCodeList.
            list.add(dimension);
        }
        // Replaces any earlier dimension list on accInfo rather than appending to it.
        accInfo.setDimensionInfoList(list);
    }

    /**
     * 获取核算项成员信息
     * 
     * @param acc
     *            核算项信息
     * @param entry
     *            成员
     * @return
     */
    public static AccMemberInfo getAccMemberObj(DynamicObject acc, DynamicObject entry) {
        AccMemberInfo memberInfo = new AccMemberInfo();
        // The id and unique code come from the owning acc item, not from the member row, so all
        // members of one item share them.
        memberInfo.setId(acc.getLong("id"));
        memberInfo.setUniqueCode(acc.getString("uniquecode"));
        // The member type is what checkAccIsCanUsedForFile tests: type 2 makes the item usable at
        // once, type 1 only when the file carries the salary item.
        memberInfo.setMemberType(entry.getString("membertype"));
        memberInfo.setSalaryItemId(entry.getLong("salaryitem.id"));
        memberInfo.setSlUniqueCode(entry.getString("salaryitem.uniquecode"));
        memberInfo.setBizItemId(entry.getLong("bizitem.id"));
        memberInfo.setBsUniqueCode(entry.getString("bizitem.uniquecode"));
        memberInfo.setStartDate(entry.getDate("accmemstartdate"));
        memberInfo.setEndDate(entry.getDate("accmemenddate"));
        memberInfo.setOperator(entry.getString("operator"));
        // The percent type and fixed parameter feed matchAndSetAccPercentValue, which only acts on
        // members of percent type 3.
        memberInfo.setAccPercentType(entry.getString("accpercenttype"));
        memberInfo.setPercentFixVal(entry.getBigDecimal("percentfixval"));
        memberInfo.setFormulaId(entry.getLong("formula.id"));
        memberInfo.setFixParam(entry.getString("fixparam"));
        // The display name comes from the salary item when it has one and otherwise from the
        // business item, since a member refers to one or the other.
        if (SWCStringUtils.isNotEmpty(entry.getString("salaryitem.name"))) {
            memberInfo.setName(entry.getString("salaryitem.name"));
        } else {
            memberInfo.setName(entry.getString("bizitem.name"));
        }

        return memberInfo;
    }

    /**
     * 删除已存在的核算结果
     * 
     * @param calPersonIdList
     * @param exRateDate
     * @param exRateTableId
     * @param calTaskId
     */
    private void deleteAccData(List<Long> calPersonIdList, Date exRateDate, Long exRateTableId, Long calTaskId) {
        logger.info("deleteAccData begin,traceId={}", traceId);
        // A new transaction is opened so the deletion commits on its own, apart from any
        // transaction the caller holds. The deletion stays in place even if later steps of
        // instanceAcc fail.
        TXHandle txHandle = TX.requiresNew();
        try {
            // isRetroCal is passed along so the deletion is told whether this task is a retro
            // task.
            CalOperationHelper.deleteAccData(calPersonIdList, exRateDate, exRateTableId, calTaskId, isRetroCal);
            txHandle.commit();
        } catch (Exception e) {
            // Any failure rolls back the deletion, is logged, and is rethrown as a KDBizException
            // with an empty error code and the cause's message.
            txHandle.markRollback();
            logger.error("deleteAccData error", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            // Closing in finally releases the transaction on both the commit and the rollback
            // path.
            txHandle.close();
        }
        logger.info("deleteAccData end,traceId={}", traceId);
    }

    /**
     * 执行核算项计算操作
     * 
     * @param calParamInfo
     * @param calPersonData
     * @param periodProrationRowMap
     *            比例行的数据
     * @param calTaskId
     * @param recordId
     * @return
     * @throws Exception
     */
    public Map<Long, Map<String, AccDetailsVO>> instanceAcc(CalParamCacheInfo calParamInfo,
            DynamicObjectCollection calPersonData, Map<Long, Map<String, Object>> periodProrationRowMap,
            Long calTaskId, Long recordId) throws Exception {
        logger.info("instanceAcc start,calTaskId = {},traceId = {}", calTaskId, traceId);
        // Person ids drive the delete, the detail lookups and the pre-tax reload. Their order
        // follows calPersonData and is not used for matching.
        List<Long> calPersonIdList =
                calPersonData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());

        Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
        // A terminated calculation returns an empty map before anything is deleted or queried, so
        // existing results stay untouched.
        if (CalUtils.isTerminationCal(recordId)) {
            return new HashMap<>(0);
        }
        // The exchange-rate date is parsed from a yyyy-MM-dd string in the task map; a badly
        // formed string ends the run with a ParseException here.
        Date exRateDate = SWCDateTimeUtils.parseDate((String) calTaskMap.get("exratedate"), "yyyy-MM-dd");
        Long exRateTableId = MapUtils.getLong(calTaskMap, "exratetableId");

        String calType = calParamInfo.getCalType();
        // 先税后算，个税计算不需要删除核算结果
        if (!SWCStringUtils.equals("afterTaxCal", calType) && !isOnlyCal) {
            deleteAccData(calPersonIdList, exRateDate, exRateTableId, calTaskId);
        }

        Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap = new HashMap<>(16);
        // 开始执行核算项处理
        // 1、查询出可用的核算项信息
        List<AccInfo> accInfoList = calParamInfo.getAccInfoList();
        // With no usable acc items there is nothing to compute. The after-tax pass still reloads
        // the pre-tax details so the caller gets them back.
        if (CollectionUtils.isEmpty(accInfoList)) {
            logger.info("accDataList is empty,traceId= {}", traceId);
            // 先税后算计算个税模板核算项明细
            if ("afterTaxCal".equals(calType)) {
                handPreTaxAccDetailData(allAccDetailsMap, calPersonIdList, calTaskId, calParamInfo);
            }
            return allAccDetailsMap;
        }

        // Global person ids are the lead part of every result key and the filter for both result
        // queries.
        List<Long> globalPersonIdList = calPersonData.stream()
                .map(obj -> obj.getLong("employee.globalperson.id")).collect(Collectors.toList());
        List<Long> salaryFileIdList =
                calPersonData.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toList());

        // payDate
        Date payDate =
                SWCDateTimeUtils.formatDateToDate(calParamInfo.getPayDate(), "yyyy-MM-dd");
        Date startDate =
                SWCDateTimeUtils.formatDateToDate(calParamInfo.getStartDate(), "yyyy-MM-dd");
        Date endDate =
                SWCDateTimeUtils.formatDateToDate(calParamInfo.getEndDate(), "yyyy-MM-dd");
        // The tax dates may be absent, so they are only reformatted when set; getMinDate and
        // getMaxDate skip the nulls later.
        Date taxStartDate = calParamInfo.getTaxStartDate();
        if (taxStartDate != null) {
            taxStartDate =
                    SWCDateTimeUtils.formatDateToDate(taxStartDate, "yyyy-MM-dd");
        }
        Date taxEndDate = calParamInfo.getTaxEndDate();
        if (taxEndDate != null) {
            taxEndDate =
                    SWCDateTimeUtils.formatDateToDate(taxEndDate, "yyyy-MM-dd");
        }

        // Current-task details per person and result id. buildAccDetailsObj reads member info,
        // percents and manually updated values from them.
        Map<Long, Map<Long, DynamicObject>> accDetailMap = getAccDetailDataMap(calPersonIdList, calTaskId);

        // Filled as a side effect of getExistAccResultMap and read afterwards by
        // getAccDetailsIndexMap, so those two calls must keep this order.
        List<Long> accResultIdList = new ArrayList<Long>(10);

        List<Long> hasParamAccIdList = calParamInfo.getHasParamAccIdList();
        QFilter dateQFilter = null;
        // Without parameter-percent items the result window is the exact span of the task dates.
        // With them it is widened to whole months, because matchAndSetAccPercentValue compares
        // results against the full month of the based date.
        if (SWCListUtils.isEmpty(hasParamAccIdList)) {
            // 2、查询核算结果条件-核算区间
            dateQFilter = getDateQFilter(startDate, endDate, payDate, taxStartDate, taxEndDate);
        } else {
            dateQFilter = getDateFilter(calParamInfo, "startdate", "enddate");
        }
        List<Long> accIdList =
                accInfoList.stream().map(AccInfo::getId).collect(Collectors.toList());
        // Like accResultIdList, this output list is filled by getExistAccResultMap with the ids of
        // results whose item has parameter-percent members.
        List<Long> hasParamAccResultIdList = new ArrayList<Long>(10);
        // 3、加载现有的核算结果（增量）
        Map<String, List<DynamicObject>> accResultMap = getExistAccResultMap(globalPersonIdList, accIdList,
                accResultIdList, dateQFilter, hasParamAccIdList, hasParamAccResultIdList);

        // 获取实例编号
        Map<String, Integer> accResultNumMap = getAccResultNumMap(accIdList, globalPersonIdList);

        // 查询最大核算明细次数
        Map<Long, Integer> accDetailsIndexMap = getAccDetailsIndexMap(accResultIdList, calTaskId);

        // 获取前序任务的核算明细
        Map<Long, Map<Long, BigDecimal>> srcPersonAccDetailMap =
                getSrcTaskAccDetailData(salaryFileIdList, calTaskId);
        // 处理占比项分母 包含参数 的待核算数据 核算项结果ID -> 成员key -> 期间id
        Map<Long, Map<String, Set<Long>>> accDetailMemberMap = new HashMap<>(16);
        // Only results of parameter-percent items need the history of other tasks' member
        // percents.
        if (!SWCListUtils.isEmpty(hasParamAccResultIdList)) {
            accDetailMemberMap = handleParamPercentTypeData(hasParamAccResultIdList, calTaskId, accInfoList,
                    calParamInfo);
        }

        List<AccResultVO> accResultList = new ArrayList<>(10);

        // Declared outside the loop but only used by the formula-only branch; it is reassigned
        // before each use.
        AccDetailsVO tempAccDetail = null;
        for (DynamicObject calPerson : calPersonData) {
            Long calPersonId = calPerson.getLong("id");
            Long salaryFileId = calPerson.getLong("salaryfile.id");

            // Every person gets a map, even one for whom no item applies, so the returned map
            // holds all processed persons.
            Map<String, AccDetailsVO> tempAccDetailsMap =
                    allAccDetailsMap.computeIfAbsent(calPersonId, key -> new HashMap<>(16));
            // Null when the person's file had no details in the source task; the retro branch then
            // falls through to the normal branches.
            Map<Long, BigDecimal> srcAccDetailMap = srcPersonAccDetailMap.get(salaryFileId);

            // Null when the person has no detail yet in this task; buildAccDetailsObj then returns
            // its defaults.
            Map<Long, DynamicObject> existAccDetailsMap = accDetailMap.get(calPersonId);
            // 4、循环判断可用的核算项
            for (AccInfo accInfo : accInfoList) {
                // 核算项是否可用
                if (!accInfo.isOnlyFormulaUse() && !checkAccIsCanUsedForFile(
                        salaryItemIdForFileMap.get(calPerson.getLong("salaryfile.id")), accInfo.getMemberInfoList())) {
                    continue;
                }

                Map<String, Object> itemValueMap = periodProrationRowMap.get(calPersonId);

                // Custom period items (type 4) always get a null based date, so the null test
                // applies only to other period types; custom items are instead gated by
                // isCurrentPeriod.
                Date bsedStrategyDate =
                        getBsedStrategyDate(startDate, endDate, payDate, accInfo, taxStartDate, taxEndDate);
                if ((!SWCStringUtils.equals("4", accInfo.getPeriodType())
                        && bsedStrategyDate == null) || !isCurrentPeriod(accInfo, itemValueMap, endDate)) {
                    continue;
                }
                // 构建唯一KEY
                String accKey = getAccDimensionKey(accInfo, itemValueMap, calPerson);
                // 核算结果
                List<DynamicObject> tempAccObjList = accResultMap.get(accKey);
                // 加载当前期间id，用于匹配核算项结果日期
                Long calTaskPeriodId = MapUtils.getLong(calTaskMap, "period");
                String periodStartDate = MapUtils.getString(calTaskMap, "periodstartdate");
                String periodEndDate = MapUtils.getString(calTaskMap, "periodenddate");
                // Formula-only items never create a result: they need an existing result that
                // matches the based date, otherwise nothing is produced for them.
                if (accInfo.isOnlyFormulaUse()) {
                    if (SWCListUtils.isEmpty(tempAccObjList)) {
                        continue;
                    }
                    DynamicObject accResultObj =
                            matchAccResultObj(tempAccObjList, bsedStrategyDate, calTaskPeriodId);
                    if (accResultObj == null) {
                        continue;
                    }
                    tempAccDetail = buildAccDetailsObj(calPerson, accInfo, existAccDetailsMap, accResultObj,
                            calTaskMap, accDetailsIndexMap);
                    // The flag marks details that only feed formulas.
                    tempAccDetail.setOnlyFormulaUse(true);
                    tempAccDetailsMap.put(accInfo.getUniqueCode(), tempAccDetail);
                    continue;
                }

                // 核算项成员占比类型为参数时，计算各成员的占比
                Map<String, BigDecimal> paramPercentValMap = new HashMap<>(16);
                // Non-parameter items get an empty percent map, which still replaces any earlier
                // map on the VO.
                if (hasParamAccIdList.contains(accInfo.getId())) {
                    paramPercentValMap = matchAndSetAccPercentValue(bsedStrategyDate, accInfo.getMemberInfoList(),
                            tempAccObjList, accDetailMemberMap, calTaskPeriodId);
                }

                AccDetailsVO accDetailsVO = null;
                // The retro branch runs only when the source task left details for this file; a
                // missing matched result or one the source task did not touch yields no detail.
                if (isRetroCal && srcAccDetailMap != null && srcAccDetailMap.size() > 0) {
                    if (SWCListUtils.isEmpty(tempAccObjList)) {
                        continue;
                    }
                    DynamicObject accResultObj =
                            matchAccResultObj(tempAccObjList, bsedStrategyDate, calTaskPeriodId);
                    if (accResultObj == null || !srcAccDetailMap.containsKey(accResultObj.getLong("id"))) {
                        continue;
                    }
                    // 是据实核算，且存在前序任务的核算结果
                    accDetailsVO = buildRetroAccDetailsObj(calPerson, accInfo, accResultObj, calTaskMap,
                            accDetailsIndexMap, srcAccDetailMap);
                    accDetailsVO.setParamPercentValMap(paramPercentValMap);
                    tempAccDetailsMap.put(accInfo.getUniqueCode(), accDetailsVO);
                } else if (tempAccObjList == null || tempAccObjList.isEmpty()) {
                    // 核算结果为空 构建创建核算结果VO
                    accResultList.add(buildAccResultObj(accInfo, itemValueMap, calPerson,
                            accResultNumMap.get(accKey), MapUtils.getLong(calTaskMap, "calCurrencyId"),
                            bsedStrategyDate, calTaskPeriodId, periodStartDate, periodEndDate));

                    // 构建创建核算明细VO
                    accDetailsVO = buildAccDetailsObj(calPerson, accInfo, existAccDetailsMap, null, calTaskMap,
                            accDetailsIndexMap);
                    accDetailsVO.setParamPercentValMap(paramPercentValMap);
                    tempAccDetailsMap.put(accInfo.getUniqueCode(), accDetailsVO);
                } else {
                    // Results exist for the key but may cover other periods, so the one containing
                    // the based date (or the same calculation period for type 6) is chosen.
                    DynamicObject accResultObj =
                            matchAccResultObj(tempAccObjList, bsedStrategyDate, calTaskPeriodId);
                    // 核算结果不为空，但未匹配到当前区间的核算结果时，新建核算结果
                    if (accResultObj == null) {
                        // Queued as a new instance for the key, e.g. stored maximum instance 2
                        // gives instance 3.
                        accResultList.add(buildAccResultObj(accInfo, itemValueMap, calPerson,
                                accResultNumMap.get(accKey), MapUtils.getLong(calTaskMap, "calCurrencyId"),
                                bsedStrategyDate, calTaskPeriodId, periodStartDate, periodEndDate));
                    }
                    // 构建创建核算明细VO
                    accDetailsVO = buildAccDetailsObj(calPerson, accInfo, existAccDetailsMap, accResultObj,
                            calTaskMap, accDetailsIndexMap);
                    accDetailsVO.setParamPercentValMap(paramPercentValMap);
                    tempAccDetailsMap.put(accInfo.getUniqueCode(), accDetailsVO);
                }
            }
        }
        // 先税后算计算个税模板核算项明细
        if ("afterTaxCal".equals(calType)) {
            handPreTaxAccDetailData(allAccDetailsMap, calPersonIdList, calTaskId, calParamInfo);
        }
        // 5、保存核算结果
        saveAccResultData(allAccDetailsMap, accResultList, recordId);
        logger.info("instanceAcc end,calTaskId = {},traceId = {}", calTaskId, traceId);
        return allAccDetailsMap;
    }

    /**
     * 匹配并且处理占比项分母与固定参与计算的核算项 的比例
     *
     * @param bsedStrategyDate
     * @param memberInfoList
     * @param tempAccObjList
     * @param accDetailMemberMap
     * @param calTaskPeriodId
     * @return
     */
    private Map<String, BigDecimal> matchAndSetAccPercentValue(Date bsedStrategyDate,
            List<AccMemberInfo> memberInfoList, List<DynamicObject> tempAccObjList, Map<Long,
                    Map<String, Set<Long>>> accDetailMemberMap, Long calTaskPeriodId) {

        // Keys are member keys and values are percents, 100 meaning the member counts in full and
        // 0 meaning it is left out.
        Map<String, BigDecimal> paramPercentValMap = new HashMap<>(16);

        // With no stored result every used member of percent type 3 counts fully, since no earlier
        // share can exist.
        if (tempAccObjList == null || tempAccObjList.isEmpty()) {
            // 不存在核算结果数据时，缓存 默认比例
            for (AccMemberInfo temp : memberInfoList) {
                if (temp.isUsed() && "3".equals(temp.getAccPercentType())) {
                    paramPercentValMap.put(temp.getMemberKey(), new BigDecimal("100"));
                }
            }
            return paramPercentValMap;
        }

        Map<String, Set<Long>> tempMap = null;

        // 成员key -> 固定参数
        Map<String, String> memberParamInfoMap =
                memberInfoList.stream().filter(temp -> temp.isUsed() && "3"
                        .equals(temp.getAccPercentType())).collect(Collectors.toMap(AccMemberInfo::getMemberKey,
                                AccMemberInfo::getFixParam, (k1, k2) -> k1));

        // 基于日期所在月份的开始与结束日期
        Date startDate = SWCDateTimeUtils.firstDayOfMonth(bsedStrategyDate);
        Date endDate = SWCDateTimeUtils.lastDayOfMonth(bsedStrategyDate);
        // 匹配有效的数据行
        for (DynamicObject accResult : tempAccObjList) {
            // Results that do not overlap that month are ignored, so only the month's results can
            // zero a member.
            if (SWCDateUtils.after(accResult.getDate("startdate"), endDate)
                    || SWCDateUtils.before(accResult.getDate("endDate"), startDate)) {
                continue;
            }
            // Results with no recorded non-zero member percents in other tasks cannot exclude
            // anyone.
            tempMap = accDetailMemberMap.get(accResult.getLong("id"));
            if (tempMap == null) {
                continue;
            }
            // 固定参数为 1：成员已存在非0占比时，比例设为 0；为 2：成员在当前期间已存在非0占比时，比例设为 0
            for (Map.Entry<String, String> entry : memberParamInfoMap.entrySet()) {
                // Parameter 1 excludes a member that had any non-zero share on this result in
                // another task, whatever the period. Example: share recorded in period 7, current
                // period 8 gives 0.
                if ("1".equals(entry.getValue()) && tempMap.containsKey(entry.getKey())) {
                    paramPercentValMap.put(entry.getKey(), BigDecimal.ZERO);
                } else {
                    Set<Long> periodIdSet = tempMap.get(entry.getKey());
                    // Parameter 2 excludes a member only when its non-zero share was in the
                    // current calculation period. Example: share in period 7, current period 8
                    // leaves it at 100; current period 7 gives 0.
                    if ("2".equals(entry.getValue()) && periodIdSet != null
                            && periodIdSet.contains(calTaskPeriodId)) {
                        paramPercentValMap.put(entry.getKey(), BigDecimal.ZERO);
                    }
                }
            }
        }

        // 未设置比例的成员，比例设为 100，后续正常计算
        for (Map.Entry<String, String> entry : memberParamInfoMap.entrySet()) {
            if (!paramPercentValMap.containsKey(entry.getKey())) {
                paramPercentValMap.put(entry.getKey(), new BigDecimal("100"));
            }
        }

        return paramPercentValMap;
    }

    /**
     * 处理参与占比计算的核算项
     *
     * @param hasParamAccResultIdList
     * @param calTaskId
     * @param accInfoList
     * @param calParamInfo
     * @return key：核算结果ID value：成员信息
     * @throws ParseException
     */
    private Map<Long, Map<String, Set<Long>>> handleParamPercentTypeData(List<Long> hasParamAccResultIdList,
            long calTaskId, List<AccInfo> accInfoList, CalParamCacheInfo calParamInfo) throws ParseException {
        logger.info("handleParamPercentTypeData start,calTaskId = {},traceId = {}", calTaskId, traceId);
        Map<Long, Map<String, Set<Long>>> accDetailMemberMap = new HashMap<>(16);
        // Also guarded by the caller, but an empty id list would otherwise reach the IN filter.
        if (SWCListUtils.isEmpty(hasParamAccResultIdList)) {
            logger.info("hasParamAccResultIdList is empty");
            return accDetailMemberMap;
        }

        // Same month-widened window as the result query, here applied to the dates of the tasks
        // that wrote the details.
        QFilter dateFilter = getDateFilter(calParamInfo, "caltask.startdate", "caltask.enddate");

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        String fields =
                "id,memberinfo,memberpercent,caltask.period.id,caltask.startdate,caltask.enddate,caltask.paydate,caltask.taxstartdate,caltask.taxenddate,accresult.id,accresult.acc.id";
        QFilter filter = new QFilter("accresult.id", "in", hasParamAccResultIdList);
        // The current task's own details are excluded, so only shares written by other tasks can
        // exclude a member.
        filter.and(new QFilter("caltask.id", "!=", calTaskId));
        filter.and(dateFilter);
        // Only tasks of the same kind, retro or not, are compared with the current run.
        filter.and(new QFilter("caltask.isretrotask", "=", isRetroCal));
        DynamicObjectCollection accDetailList = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        // 核算项数据MAP
        Map<Long, AccInfo> accInfoMap =
                accInfoList.stream().collect(Collectors.toMap(AccInfo::getId, temp -> temp));

        String memberPercent = null;
        Map<String, Set<Long>> memberInfoMap = null;
        Set<Long> periodIdSet = null;
        for (DynamicObject accDetail : accDetailList) {
            memberPercent = accDetail.getString("memberpercent");

            // Details that never stored member percents cannot affect the exclusion, so they are
            // skipped.
            if (SWCStringUtils.isEmpty(memberPercent)) {
                continue;
            }
            // 获取核算项对象
            AccInfo accInfo = accInfoMap.get(accDetail.getLong("accresult.acc.id"));
            // 根据核算项的基于日期， 比较 是否与当前核算项对应的月份一样
            Date taxStartDate = calParamInfo.getTaxStartDate();
            if (taxStartDate != null) {
                taxStartDate =
                        SWCDateTimeUtils.formatDateToDate(taxStartDate, "yyyy-MM-dd");
            }
            Date taxEndDate = calParamInfo.getTaxEndDate();
            if (taxEndDate != null) {
                taxEndDate =
                        SWCDateTimeUtils.formatDateToDate(taxEndDate, "yyyy-MM-dd");
            }
            // The current task's based date for this detail's item; custom items (type 4) get null
            // here and are skipped.
            Date bsedStrategyDate =
                    getBsedStrategyDate(calParamInfo.getStartDate(), calParamInfo.getEndDate(),
                            calParamInfo.getPayDate(), accInfo, taxStartDate, taxEndDate);
            if (bsedStrategyDate == null) {
                logger.info("bsedStrategyDate is null");
                continue;
            }
            // Both sides are reduced to year and month, so the detail counts when its task's based
            // date falls in the same month as the current one.
            String currentDateMonth =
                    SWCDateTimeUtils.format(bsedStrategyDate, "yyyy-MM");
            // 获取 核算明细 的某个日期字段
            Date existAccdetailDate = getTaskStrategyDate(accDetail, accInfo);
            if (existAccdetailDate == null) {
                logger.info("existAccdetailDate is null");
                continue;
            }
            String existAccDetailsMonth =
                    SWCDateTimeUtils.format(existAccdetailDate, "yyyy-MM");
            if (!currentDateMonth.equals(existAccDetailsMonth)) {
                continue;
            }
            // 获取明细中包含参与计算的数据
            Map<String, String> tempMap =
                    (Map<String, String>) SerializationUtils.fromJsonString(memberPercent, Map.class);
            // The map is created before the non-zero test so it can be filled, and removed below
            // if nothing was added.
            memberInfoMap = accDetailMemberMap.computeIfAbsent(accDetail.getLong("accresult.id"),
                    key -> new HashMap<>(16));
            for (Map.Entry<String, String> entry : tempMap.entrySet()) {
                BigDecimal percentVal = new BigDecimal(entry.getValue());
                // 当占比不为0 记录成员期间信息
                if (percentVal.compareTo(BigDecimal.ZERO) != 0) {
                    // Each member key collects the period ids of tasks where it had a non-zero
                    // share; duplicates collapse in the set.
                    periodIdSet = memberInfoMap.computeIfAbsent(entry.getKey(), key -> new HashSet<>(16));
                    periodIdSet.add(accDetail.getLong("caltask.period.id"));
                }
            }
            // Removing empty maps keeps matchAndSetAccPercentValue from seeing results without any
            // non-zero share.
            if (memberInfoMap.isEmpty()) {
                accDetailMemberMap.remove(accDetail.getLong("accresult.id"));
            }
        }
        logger.info("handleParamPercentTypeData end,calTaskId = {},traceId = {}", calTaskId, traceId);
        return accDetailMemberMap;
    }

    /**
     * 获取 核算明细 对应 核算 基于的时间日期
     *
     * @param accDetail
     * @param accInfo
     * @return
     */
    private Date getTaskStrategyDate(DynamicObject accDetail, AccInfo accInfo) {
        Date bsedStrategyDate = null;
        // Mirrors getBsedStrategyDate but reads the dates of the task that wrote a detail; an
        // unknown strategy leaves null, which the caller skips.
        switch (accInfo.getBsedStrategy()) {
            case "1":
                bsedStrategyDate = accDetail.getDate("caltask.startdate");
                break;
            case "2":
                bsedStrategyDate = accDetail.getDate("caltask.enddate");
                break;
            case "3":
                bsedStrategyDate = accDetail.getDate("caltask.paydate");
                break;
            case "4":
                bsedStrategyDate = accDetail.getDate("caltask.taxstartdate");
                break;
            case "5":
                bsedStrategyDate = accDetail.getDate("caltask.taxenddate");
                break;
            default:
                break;
        }
        return bsedStrategyDate;

    }

    /**
     * 通过核算开始，核算结束，扣税日期，确定 核算数据范围
     * 
     * @param calParamInfo
     * @param startField
     * @param endField
     * @return
     */
    private QFilter getDateFilter(CalParamCacheInfo calParamInfo, String startField, String endField) {
        // The lower bound is the earliest of start, tax start and pay date, and the upper bound
        // the latest of end, tax end and pay date; null tax dates are ignored.
        Date minDate = getMinDate(calParamInfo.getStartDate(), calParamInfo.getTaxStartDate(),
                calParamInfo.getPayDate());
        Date maxDate = getMaxDate(calParamInfo.getEndDate(), calParamInfo.getTaxEndDate(),
                calParamInfo.getPayDate());
        // Selects records overlapping the widened span: those ending on or after the first day of
        // the earliest month and starting on or before the last day of the latest month.
        QFilter dateQFilter = new QFilter(endField, ">=", SWCDateTimeUtils.firstDayOfMonth(minDate));
        dateQFilter.and(startField, "<=", SWCDateTimeUtils.lastDayOfMonth(maxDate));
        return dateQFilter;
    }

    /**
     * 判断核算期间类型为自定义，是否为当前期间
     * 
     * @param accInfo
     * @param itemValueMap
     * @param endDate
     * @return
     */
    private boolean isCurrentPeriod(AccInfo accInfo, Map<String, Object> itemValueMap, Date endDate) {
        // Only custom period items (type 4) need this check; every other type counts as current.
        if (!SWCStringUtils.equals(accInfo.getPeriodType(), "4")) {
            return Boolean.TRUE;
        }

        Date accStartDate = null;
        // Start type 2 takes the start date from the person's item values under the item's start
        // date code, so a person without item values is never current.
        if (SWCStringUtils.equals(accInfo.getStartDateType(), "2")) {
            if (itemValueMap == null) {
                return Boolean.FALSE;
            }
            accStartDate = (Date) itemValueMap.get(accInfo.getStartDateItemCode());
        } else {
            accStartDate = accInfo.getStartDate();
        }
        // An unset start date, fixed or from the item values, makes the item not current.
        if (accStartDate == null) {
            return Boolean.FALSE;
        }

        // Current means started on or before the task end date; a start one day after endDate
        // excludes the item for this run.
        if (!SWCDateUtils.after(accStartDate, endDate)) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * 如果是据实核算，则需查询出前序任务对应的核算明细值，
     * 
     * @param salaryFileIdList
     * @param calTaskId
     * @return
     */
    private Map<Long, Map<Long, BigDecimal>> getSrcTaskAccDetailData(List<Long> salaryFileIdList,
            long calTaskId) {
        // Non-retro runs return an empty map, which the main loop treats as "no source data".
        if (!isRetroCal) {
            return new HashMap<>(0);
        }
        // 根据据实核算子任务，查询出未调整前原任务id
        SWCDataServiceHelper taskRelHelper = new SWCDataServiceHelper("hsas_retrotaskref");
        QFilter filter = new QFilter("retrotask.id", "=", calTaskId);
        // The retro task is linked to exactly the one source task it recalculates; only srctask.id
        // is used.
        DynamicObject srcTask = taskRelHelper.queryOriginalOne("id,srctask.id", new QFilter[]{filter});

        // 根据原任务id与薪资档案查询出核算人员
        SWCDataServiceHelper srcPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Source persons are matched through salary file, because calculation person ids differ
        // between the source task and the retro task.
        QFilter personFilter = new QFilter("caltask.id", "=", srcTask.getLong("srctask.id"));
        personFilter.and(new QFilter("salaryfile.id", "in", salaryFileIdList));
        DynamicObjectCollection srcCalPersonData =
                srcPersonHelper.queryOriginalCollection("id,salaryfile.id", new QFilter[]{personFilter});
        // Maps source calculation person to salary file, so source details can be regrouped under
        // the salary file id shared with the current persons.
        Map<Long, Long> srcCalPersonFileRelMap =
                srcCalPersonData.stream().collect(Collectors.toMap(obj -> obj.getLong("id"),
                        obj -> obj.getLong("salaryfile.id")));

        // 根据前序任务的核算人员，查询核算明细
        SWCDataServiceHelper accDetailHelper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter accFilter = new QFilter("calpersonid", "in", srcCalPersonFileRelMap.keySet());
        accFilter.and(new QFilter("caltask.id", "=", srcTask.getLong("srctask.id")));
        DynamicObjectCollection accDetailList = accDetailHelper.queryOriginalCollection(
                "calpersonid,initvalue,accresult.id", new QFilter[]{accFilter});

        Map<Long, Map<Long, BigDecimal>> srcPersonAccDetailMap = new HashMap<>(16);
        Map<Long, BigDecimal> tempAccMap = null;
        Long fileId = null;
        for (DynamicObject accDetail : accDetailList) {
            fileId = srcCalPersonFileRelMap.get(accDetail.getLong("calpersonid"));
            tempAccMap = srcPersonAccDetailMap.get(fileId);
            if (tempAccMap == null) {
                tempAccMap = new HashMap<>(16);
                srcPersonAccDetailMap.put(fileId, tempAccMap);
            }
            // Last write wins when the source person has several details for one result.
            tempAccMap.put(accDetail.getLong("accresult.id"), accDetail.getBigDecimal("initvalue"));
        }

        return srcPersonAccDetailMap;
    }

    /**
     * 先税算后的计算个税处理 （模板与核算项相关的核算结果数据）
     * 
     * @param allAccDetailsMap
     * @param calPersonIdList
     * @param calTaskId
     * @param calParamInfo
     */
    private void handPreTaxAccDetailData(Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap,
            List<Long> calPersonIdList, Long calTaskId, CalParamCacheInfo calParamInfo) {
        // The after-tax pass only reloads details of items flagged as pre-tax; nothing to reload
        // means the caller's map is left as is.
        Map<Long, AccInfo> preTaxAccMap = calParamInfo.getPreTaxAccMap();
        if (preTaxAccMap == null || preTaxAccMap.size() == 0) {
            return;
        }
        logger.info("handPreTaxAccDetailData start,traceId = {}", traceId);
        // 获取核算明细
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        // Reads details already stored for this task, which the after-tax pass did not delete.
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        filter.and("caltask.id", "=", calTaskId);
        filter.and("accresult.acc.id", "in", preTaxAccMap.keySet());

        String fields =
                "calpersonid,accresult.id,currency.id,index,initvalue,currentvalue,updatestatus,memberinfo,accresult.acc.id,memberpercent";
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (result.size() == 0) {
            return;
        }
        Map<String, AccDetailsVO> tempMap = null;

        AccDetailsVO accDetails = null;
        AccInfo accInfo = null;
        for (DynamicObject accDetail : result) {
            accInfo = preTaxAccMap.get(accDetail.getLong("accresult.acc.id"));
            if (accInfo == null) {
                continue;
            }
            // getOrDefault hands back a fresh map for persons not yet present; the put below
            // stores it, so such persons are added.
            tempMap = allAccDetailsMap.getOrDefault(accDetail.getLong("calpersonid"), new HashMap<>(16));

            // The VO is rebuilt from the stored row, so index, initial and current values are
            // those already stored rather than recomputed.
            accDetails = new AccDetailsVO();
            accDetails.setAccId(accInfo.getId());
            accDetails.setCalPersonId(accDetail.getLong("calpersonid"));
            accDetails.setCurrencyId(accDetail.getLong("currency.id"));
            accDetails.setAccInfo(accInfo);
            accDetails.setInitValue(accDetail.getBigDecimal("initvalue"));
            accDetails.setIndex(accDetail.getInt("index"));
            accDetails.setAccResultId(accDetail.getLong("accresult.id"));
            accDetails.setCurrentValue(accDetail.getBigDecimal("currentvalue"));
            // 成员核算明细
            String memberInfo = accDetail.getString("memberinfo");
            // Member info and member percents are stored as JSON and are only parsed when present.
            if (!SWCStringUtils.isEmpty(memberInfo)) {
                accDetails.setMemberInfo(
                        (Map) SerializationUtils.fromJsonString(memberInfo, Map.class));
            }
            String memberPercent = accDetail.getString("memberpercent");
            if (!SWCStringUtils.isEmpty(memberPercent)) {
                accDetails.setMemberPercentMap((Map) SerializationUtils
                        .fromJsonString(memberPercent, Map.class));
            }

            // Keyed by unique code, like the main loop, so it replaces any detail the loop built
            // for the same item.
            tempMap.put(accInfo.getUniqueCode(), accDetails);
            allAccDetailsMap.put(accDetail.getLong("calpersonid"), tempMap);
        }
        logger.info("handPreTaxAccDetailData end,traceId = {}", traceId);

    }

    /**
     * 根据核算开始、结束、发薪及扣税日期，获取核算结果的日期筛选条件
     * 
     * @param startDate
     * @param endDate
     * @param payDate
     * @param taxStartDate
     * @param taxEndDate
     * @return
     */
    private QFilter getDateQFilter(Date startDate, Date endDate, Date payDate, Date taxStartDate,
            Date taxEndDate) {
        // Without month widening: keeps results ending on or after the earliest task date and
        // starting on or before the latest, the exact span of the task dates.
        QFilter dateQFilter = new QFilter("endDate", ">=",
                getMinDate(startDate, taxStartDate, payDate));
        dateQFilter.and("startdate", "<=", getMaxDate(endDate, taxEndDate, payDate));
        return dateQFilter;
    }

    /**
     * 过滤空，获取列表中的最小日期
     * 
     * @param dates
     * @return
     */
    public static Date getMinDate(Date... dates) {
        // A null or empty argument array returns null, as does an array of only nulls.
        if (dates == null || dates.length == 0) {
            return null;
        }
        Date minDate = null;
        for (Date date : dates) {
            if (date == null) {
                continue;
            }
            // Nulls are skipped, so the earliest non-null date wins; e.g. start, null tax start
            // and an earlier pay date give the pay date.
            if (minDate == null || date.before(minDate)) {
                minDate = date;
            }
        }
        return minDate;
    }

    /**
     * 过滤空，获取列表中的最大日期
     * 
     * @param dates
     * @return
     */
    public static Date getMaxDate(Date... dates) {
        if (dates == null || dates.length == 0) {
            return null;
        }
        Date maxDate = null;
        for (Date date : dates) {
            if (date == null) {
                continue;
            }
            // Mirror of getMinDate: the latest non-null date wins and an all-null input returns
            // null.
            if (maxDate == null || date.after(maxDate)) {
                maxDate = date;
            }
        }
        return maxDate;
    }

    /**
     * 保存核算结果数据，同时将核算结果id维护至核算明细数据上
     * 
     * @param allAccDetailsMap
     * @param accResultList
     * @param recordId
     */
    private void saveAccResultData(Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap,
            List<AccResultVO> accResultList, Long recordId) throws KDBizException {
        // 如果不存在核算项结果，并且并非仅核算，并且是据实核算，不进行核算项结果数据保存
        if (SWCListUtils.isEmpty(accResultList) && !isOnlyCal && isRetroCal) {
            // A retro run that is not only-calculating and queued no new results has nothing to
            // write, so no transaction is opened.
            return;
        }
        SWCDataServiceHelper accResultHelper = new SWCDataServiceHelper("hsas_accresult");
        // Built before the transaction; this also writes the generated result ids into the
        // matching detail VOs in allAccDetailsMap.
        DynamicObjectCollection data = getSaveAccResultList(allAccDetailsMap, accResultList, accResultHelper);
        // A separate transaction keeps the result save apart from the caller's transaction.
        TXHandle txHandle = TX.requiresNew();
        try {
            if (!data.isEmpty()) {
                accResultHelper.save(data);
            }
            // 终止计算，直接回滚事务
            if (CalUtils.isTerminationCal(recordId)) {
                txHandle.markRollback();
            }
        } catch (Exception e) {
            txHandle.markRollback();
            logger.error("saveAccResultData error", e);
            // Failures are logged and rethrown like in deleteAccData, with an empty error code and
            // the cause's message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * Turns each queued AccResultVO into a stored acc result object and links it to its detail VO.
     * The detail must exist under the result's person id and unique code, which instanceAcc
     * ensures by storing every detail before returning.
     */
    private DynamicObjectCollection getSaveAccResultList(Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap,
            List<AccResultVO> accResultList, SWCDataServiceHelper accResultHelper) {
        DynamicObjectCollection data = new DynamicObjectCollection();
        // 核算结果VO转实体
        if (SWCListUtils.isEmpty(accResultList)) {
            return data;
        }
        // One id per queued result in one call; index i of the id array belongs to element i of
        // accResultList.
        long[] accResultArray = DB.genLongIds("t_hsas_accresult", accResultList.size());
        AccResultVO accResult;
        AccDetailsVO tempDetails;
        Map<String, AccDetailsVO> tempMap;
        for (int index = 0, length = accResultList.size(); index < length; index++) {
            accResult = accResultList.get(index);
            tempMap = allAccDetailsMap.get(accResult.getCalPersonId());
            tempDetails = tempMap.get(accResult.getUniqueCode());
            // The generated id goes onto the detail VO before it goes onto the entity, so details
            // built without a result now point at the result saved here.
            tempDetails.setAccResultId(accResultArray[index]);
            DynamicObject accResultObj = accResultHelper.generateEmptyDynamicObject();
            accResultObj.set("id", accResultArray[index]);
            accResultObj.set("globalperson", accResult.getGlobalPersonId());
            accResultObj.set("employee", accResult.getEmployeeId());
            accResultObj.set("salaryfile", accResult.getSalaryFileId());
            accResultObj.set("acc", accResult.getAccId());
            accResultObj.set("instancenum", accResult.getInstanceNum());
            accResultObj.set("startdate", accResult.getStartDate());
            accResultObj.set("enddate", accResult.getEndDate());
            accResultObj.set("dimension1", accResult.getDimension1());
            accResultObj.set("dimension2", accResult.getDimension2());
            accResultObj.set("dimension3", accResult.getDimension3());
            accResultObj.set("dimension4", accResult.getDimension4());
            accResultObj.set("dimension5", accResult.getDimension5());
            accResultObj.set("currency", accResult.getCurrencyId());
            accResultObj.set("resultvalue", accResult.getResultValue());
            // Creator and modifier are the current request's user, and both timestamps are taken
            // at build time.
            accResultObj.set("creator", RequestContext.get().getCurrUserId());
            accResultObj.set("createtime", new Date());
            accResultObj.set("modifier", RequestContext.get().getCurrUserId());
            accResultObj.set("modifytime", new Date());
            // New results are always stored as not adjusted.
            accResultObj.set("isadjust", STRING_FALSE);
            // Only set for period type 6 results; matchAccResultObj compares it with the task's
            // period id.
            accResultObj.set("calperiodid", accResult.getCalPeriodId());
            accResultObj.set("reaccdimension", accResult.getReAccDimension());
            data.add(accResultObj);
        }

        return data;
    }

    /**
     * 创建据实核算的核算明细对象
     * 
     * @param calPerson
     * @param accInfo
     * @param accResultObj
     * @param calTaskMap
     * @param accIndexMap
     * @param srcAccDetailMap
     * @return
     */
    private AccDetailsVO buildRetroAccDetailsObj(DynamicObject calPerson, AccInfo accInfo,
            DynamicObject accResultObj, Map<String, Object> calTaskMap, Map<Long, Integer> accIndexMap,
            Map<Long, BigDecimal> srcAccDetailMap) {
        AccDetailsVO accDetails = new AccDetailsVO();
        // The task's calculation currency becomes the detail currency only for items whose data
        // type id is 1020; other items carry currency 0.
        Long targetCurId = MapUtils.getLong(calTaskMap, "calCurrencyId");
        accDetails.setAccId(accInfo.getId());
        accDetails.setCalPersonId(calPerson.getLong("id"));
        if (accInfo.getDataTypeId() == 1020L) {
            accDetails.setCurrencyId(targetCurId);
        } else {
            accDetails.setCurrencyId(0L);
        }
        accDetails.setAccInfo(accInfo);
        accDetails.setInitValue(BigDecimal.ZERO);
        // Index 1 is the default for a result with no earlier details outside this task.
        accDetails.setIndex(1);
        accDetails.setCurrentValue(BigDecimal.ZERO);

        if (accResultObj != null) {
            accDetails.setAccResultId(accResultObj.getLong("id"));
            Integer index = accIndexMap.get(accResultObj.getLong("id"));
            if (index != null) {
                // Continues the result's detail numbering, e.g. a stored maximum index 2 from
                // other tasks gives index 3.
                accDetails.setIndex(index.intValue() + 1);
            }
            // The initial value is taken from the source task's detail for the same result;
            // instanceAcc only calls this when that entry exists.
            accDetails.setInitValue(srcAccDetailMap.get(accResultObj.getLong("id")));
        }

        return accDetails;
    }

    /**
     * 创建核算明细对象
     * 
     * @param calPerson
     * @param accInfo
     * @param existAccDetailsMap
     * @param accResultObj
     * @param calTaskMap
     * @param accIndexMap
     * @return
     * @throws Exception
     */
    private AccDetailsVO buildAccDetailsObj(DynamicObject calPerson, AccInfo accInfo,
            Map<Long, DynamicObject> existAccDetailsMap, DynamicObject accResultObj,
            Map<String, Object> calTaskMap, Map<Long, Integer> accIndexMap) throws Exception {
        AccDetailsVO accDetails = new AccDetailsVO();
        // Currency, its name and the rate settings come from the task map; the name is only used
        // in the missing-rate error message.
        Long targetCurId = MapUtils.getLong(calTaskMap, "calCurrencyId");
        String targetCurName = MapUtils.getString(calTaskMap, "calCurrencyName");
        // Parsed again for every detail, so a malformed exratedate fails here too.
        Date exratedate =
                SWCDateTimeUtils.parseDate((String) calTaskMap.get("exratedate"), "yyyy-MM-dd");
        Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
        accDetails.setAccId(accInfo.getId());
        accDetails.setCalPersonId(calPerson.getLong("id"));
        if (accInfo.getDataTypeId() == 1020L) {
            accDetails.setCurrencyId(targetCurId);
        } else {
            accDetails.setCurrencyId(0L);
        }
        accDetails.setAccInfo(accInfo);
        accDetails.setInitValue(BigDecimal.ZERO);
        accDetails.setIndex(1);
        accDetails.setCurrentValue(BigDecimal.ZERO);
        // Stays 0 when no result is matched, so the existing-detail lookup below then looks for
        // key 0.
        long accResultId = 0l;
        if (accResultObj != null) {
            accDetails.setAccResultId(accResultObj.getLong("id"));
            Integer index = accIndexMap.get(accResultObj.getLong("id"));
            if (index != null) {
                accDetails.setIndex(index.intValue() + 1);
            }
            // For data type 1020 the stored result value is converted to the task currency; other
            // types take the stored value as it is.
            if (accInfo.getDataTypeId() == 1020L) {
                accDetails.setInitValue(dealAccResultValue(accResultObj, targetCurId, exratedate, exratetableId,
                        targetCurName));
            } else {
                accDetails.setInitValue(accResultObj.getBigDecimal("resultvalue"));
            }

            accResultId = accResultObj.getLong("id");
        }
        // Without current-task details for the person the defaults stand: empty member data and a
        // zero current value.
        if (existAccDetailsMap == null) {
            return accDetails;
        }

        DynamicObject existAccDetailObj = existAccDetailsMap.get(accResultId);
        if (existAccDetailObj == null) {
            return accDetails;
        }

        // Member info and percents stored by an earlier run of this task are carried over, parsed
        // from their JSON form.
        String memberInfo = existAccDetailObj.getString("memberinfo");
        if (!SWCStringUtils.isEmpty(memberInfo)) {
            accDetails.setMemberInfo(
                    (Map) SerializationUtils.fromJsonString(memberInfo, Map.class));
        }

        String memberPercent = existAccDetailObj.getString("memberpercent");
        if (!SWCStringUtils.isEmpty(memberPercent)) {
            accDetails.setMemberPercentMap(
                    (Map) SerializationUtils.fromJsonString(memberPercent, Map.class));
        }

        // Only an update status of 1 keeps the stored current value; otherwise it stays zero and
        // is computed afresh.
        if (SWCStringUtils.equals(existAccDetailObj.getString("updatestatus"), "1")) {
            accDetails.setCurrentValue(existAccDetailObj.getBigDecimal("currentvalue"));
        }

        return accDetails;

    }

    /**
     * 处理核算结果值
     * 
     * @param accResultObj
     * @param targetCurId
     * @param exratedate
     * @param exratetableId
     * @param targetCurName
     * @return
     */
    private BigDecimal dealAccResultValue(DynamicObject accResultObj, Long targetCurId, Date exratedate,
            Long exratetableId, String targetCurName) {
        BigDecimal resultValue = accResultObj.getBigDecimal("resultvalue");
        Long oriCurId = accResultObj.getLong("currency.id");
        // Zero values and values already in the task currency need no rate, so no lookup happens
        // for them.
        if (BigDecimal.ZERO.compareTo(resultValue) != 0 && !targetCurId.equals(oriCurId)) {
            // The cache key joins target and source currency ids with "@", so each direction is
            // cached separately.
            String key = targetCurId + "@" + oriCurId;
            ExchangeRateInfo rateInfo = exrateCacheMap.get(key);
            if (rateInfo == null) {
                // A cache miss asks ExchangeRateHelper for the rate from the result's currency to
                // the task currency, using the task's rate table and date.
                rateInfo = ExchangeRateHelper.getExchangeRateInfo(oriCurId, targetCurId, exratetableId,
                        exratedate);
            }
            // A missing rate stops the whole calculation with a message naming both currencies.
            if (null == rateInfo) {
                logger.error("rateInfo null,targetCurId= {},orgCurId = {}", targetCurId, oriCurId);
                String errorMes = ResManager.loadKDString("币种“{0}”与核算币种“{1}”未维护汇率值，请检查汇率数据。",
                        "AccService_0", "swc-hscs-business",
                        accResultObj.getString("currency.name"), targetCurName);
                throw new KDBizException(errorMes);
            }
            // Stored even on a cache hit, which only overwrites the entry with the same object.
            exrateCacheMap.put(key, rateInfo);
            BigDecimal value;
            // One quote type divides and the other multiplies. Example: value 100 and rate 7 give
            // 14.28… truncated at CalUtils.getMaxScale() digits (rounding mode 1 is
            // BigDecimal.ROUND_DOWN), or 700 when multiplying.
            if (rateInfo.getQuoteType()) {
                value = resultValue.divide(rateInfo.getExchangeRate(), CalUtils.getMaxScale(), 1);
            } else {
                value = resultValue.multiply(rateInfo.getExchangeRate());
            }
            return value;
        }
        return resultValue;
    }

    /**
     * 创建核算结果对象
     * 
     * @param itemValueMap
     */
    private AccResultVO buildAccResultObj(AccInfo accInfo, Map<String, Object> itemValueMap,
            DynamicObject calPerson, Integer instanceNum, Long currencyId, Date bsedStrategyDate,
            Long calTaskPeriodId, String periodStartDate, String periodEndDate) {
        AccResultVO accResult = new AccResultVO();
        accResult.setAccId(accInfo.getId());
        accResult.setUniqueCode(accInfo.getUniqueCode());
        accResult.setCalPersonId(calPerson.getLong("id"));
        accResult.setGlobalPersonId(calPerson.getLong("employee.globalperson.id"));
        // Dimension handling must match getAccDimensionKey: code 0 stores zero employee and file,
        // code 2 stores both, others store only the employee.
        if (SWCStringUtils.equals(accInfo.getAccDimension(), "0")) {
            accResult.setEmployeeId(0L);
            accResult.setSalaryFileId(0L);
        } else {
            accResult.setEmployeeId(calPerson.getLong("employee.id"));
            if (SWCStringUtils.equals(accInfo.getAccDimension(), "2")) {
                accResult.setSalaryFileId(calPerson.getLong("salaryfile.id"));
            } else {
                accResult.setSalaryFileId(0L);
            }
        }
        // The instance number continues the key's stored maximum, e.g. null gives 1 and 4 gives 5.
        if (null == instanceNum) {
            accResult.setInstanceNum(1);
        } else {
            accResult.setInstanceNum(instanceNum.intValue() + 1);
        }
        if (accInfo.getDataTypeId() == 1020L) {
            accResult.setCurrencyId(currencyId);
        } else {
            accResult.setCurrencyId(0L);
        }

        // New results start at zero; later calculation fills the value.
        accResult.setResultValue(BigDecimal.ZERO);
        // Dimensions are written in the item's dimension order.
        setAccResultDimension(accResult, accInfo, itemValueMap);

        // 核算项获取取值项的值
        String reAccDimension = getFetchItemValue(accInfo.getReAccDimensionItemCode(), itemValueMap);
        if (SWCStringUtils.isNotEmpty(reAccDimension)) {
            accResult.setReAccDimension(reAccDimension);
        }
        // Period types map to ranges: 1 year, 5 half year, 2 quarter, 3 month, 4 custom, 6
        // calculation period. Any other type leaves both dates unset.
        if (SWCStringUtils.equals(accInfo.getPeriodType(), "1")) {
            setDateRangeByYear(accResult, accInfo, bsedStrategyDate);
        } else if (SWCStringUtils.equals(accInfo.getPeriodType(), "5")) {
            setDateRangeByHalfYear(accResult, accInfo, bsedStrategyDate);
        } else if (SWCStringUtils.equals(accInfo.getPeriodType(), "2")) {
            setDateRangeByQuarter(accResult, accInfo, bsedStrategyDate);
        } else if (SWCStringUtils.equals(accInfo.getPeriodType(), "3")) {
            setDateRangeByMonth(accResult, accInfo, bsedStrategyDate);
        } else if (SWCStringUtils.equals(accInfo.getPeriodType(), "4")) {
            setDateRangeByCustom(accResult, accInfo, itemValueMap);
        } else if (SWCStringUtils.equals(accInfo.getPeriodType(), "6")) {
            setDateRangeByCalPeriod(accResult, accInfo, calTaskPeriodId, periodStartDate, periodEndDate);
        }

        return accResult;
    }

    /**
     * Period type 6 results cover the task's calculation period; the period id is stored so later
     * runs match on it rather than on dates. Empty period dates leave the matching date unset, and
     * a date that cannot be parsed ends the run with a KDBizException.
     */
    private void setDateRangeByCalPeriod(AccResultVO accResult, AccInfo accInfo, Long calTaskPeriodId,
            String periodStartDate, String periodEndDate) {
        accResult.setCalPeriodId(calTaskPeriodId);
        if (SWCStringUtils.isNotEmpty(periodStartDate)) {
            try {
                accResult.setStartDate(SWCDateTimeUtils.parseDate(periodStartDate));
            } catch (ParseException e) {
                logger.info("setDateRangeByCalPeriod periodStartDate parser date error!");
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        if (SWCStringUtils.isNotEmpty(periodEndDate)) {
            try {
                accResult.setEndDate(SWCDateTimeUtils.parseDate(periodEndDate));
            } catch (ParseException e) {
                logger.info("setDateRangeByCalPeriod periodEndDate parser date error!");
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
    }

    /**
     * 按年取值
     * 
     * @param accResult
     * @param bsedStrategyDate
     */
    private void setDateRangeByYear(AccResultVO accResult, AccInfo accInfo, Date bsedStrategyDate) {
        // The year range starts on the item's start month and day, in the based date's year or the
        // year before.
        Calendar bsedCal = Calendar.getInstance();
        bsedCal.setTime(bsedStrategyDate);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
        // The stored start month is 1-based while Calendar months are 0-based, hence the minus
        // one.
        cal.set(Calendar.MONTH, Integer.parseInt(accInfo.getStartMonth()) - 1);
        cal.set(Calendar.DATE, accInfo.getStartDay());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // If the start day in the based year still lies ahead, the range began a year earlier.
        // Example: start month 4, day 1 and a based date in month 2 give a range from month 4 of
        // the previous year.
        if (checkGtCalendar(cal, bsedCal)) { // 当年不够，则需减一年
            cal.add(Calendar.YEAR, -1);
        }
        accResult.setStartDate(cal.getTime());
        // The end is one year on, minus one day, at 23:59:59, so consecutive ranges touch without
        // overlap.
        cal.add(Calendar.YEAR, 1);
        cal.add(Calendar.DAY_OF_YEAR, -1);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        accResult.setEndDate(cal.getTime());

    }

    /**
     * 对比两个日期，true，代表cal1大于cal2；false，代表cal1小于等于cal2；
     * 
     * @param cal1
     * @param cal2
     * @return
     */
    private boolean checkGtCalendar(Calendar cal1, Calendar cal2) {
        // Compares year, month and day only, ignoring time of day, so the same calendar day counts
        // as not greater.
        if (cal1.get(Calendar.YEAR) > cal2.get(Calendar.YEAR)) {
            return true;
        } else if (cal1.get(Calendar.YEAR) < cal2.get(Calendar.YEAR)) {
            return false;
        } else if (cal1.get(Calendar.MONTH) > cal2.get(Calendar.MONTH)) {
            return true;
        } else if (cal1.get(Calendar.MONTH) < cal2.get(Calendar.MONTH)) {
            return false;
        } else if (cal1.get(Calendar.DAY_OF_MONTH) > cal2.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        return false;
    }

    /**
     * 按季度取值
     * 
     * @param accResult
     * @param bsedStrategyDate
     */
    private void setDateRangeByQuarter(AccResultVO accResult, AccInfo accInfo, Date bsedStrategyDate) {
        Calendar bsedCal = Calendar.getInstance();
        bsedCal.setTime(bsedStrategyDate);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, Integer.parseInt(accInfo.getStartMonth()) - 1);
        cal.set(Calendar.DATE, accInfo.getStartDay());
        // Both months are read as 0-based Calendar months before the range is shifted.
        int bsedMonth = bsedCal.get(Calendar.MONTH);
        int calMonth = cal.get(Calendar.MONTH);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Integer division truncates toward zero, so the sign of the month difference picks the
        // branch below.
        int num = (bsedMonth - calMonth) / 3;
        int addMonth = 0;
        if (num == 0) {
            // Based month within three months before the start month: step back one quarter.
            // Example: start month index 4, based index 2 gives -2/3 = 0, so the range starts at
            // index 1 and covers indexes 1 to 3.
            if (bsedMonth < calMonth) {
                addMonth = -(3 * 1);
            }
        } else if (num < 0) {
            // Further back: num - 1 quarters, or num when the difference is whole quarters.
            // Example: start index 4, based index 0 gives -4/3 = -1, shift -6, range from index 10
            // of the previous year to index 0.
            addMonth = (bsedMonth - calMonth) % 3 == 0 ? num * 3 : (num - 1) * 3;
        } else {
            // Based month at or after the start month: whole quarters forward. Example: start
            // index 1, based index 6 gives num 1, so the range covers indexes 4 to 6.
            addMonth = num * 3;
        }
        cal.add(Calendar.MONTH, addMonth);
        // Same month but the start day still ahead means the quarter began three months earlier.
        if (checkGtCalendar(cal, bsedCal)) { // 当季不够，则需减三月
            cal.add(Calendar.MONTH, -(3 * 1));
        }

        accResult.setStartDate(cal.getTime());
        // The end is three months after the start, minus one day, at 23:59:59.
        cal.add(Calendar.MONTH, 3);
        cal.add(Calendar.DAY_OF_YEAR, -1);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);

        accResult.setEndDate(cal.getTime());

    }

    /**
     * 按半年取值
     * 
     * @param accResult
     * @param bsedStrategyDate
     */
    private void setDateRangeByHalfYear(AccResultVO accResult, AccInfo accInfo, Date bsedStrategyDate) {
        Calendar bsedCal = Calendar.getInstance();
        bsedCal.setTime(bsedStrategyDate);
        // The based date is truncated to midnight so that it compares cleanly with the midnight
        // start below.
        bsedCal.set(Calendar.HOUR_OF_DAY, 0);
        bsedCal.set(Calendar.MINUTE, 0);
        bsedCal.set(Calendar.SECOND, 0);
        bsedCal.set(Calendar.MILLISECOND, 0);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, Integer.parseInt(accInfo.getStartMonth()) - 1);
        cal.set(Calendar.DATE, accInfo.getStartDay());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The start day in the based year is either after the based date (step back six months, or
        // twelve if still after it) or not (try six months forward and keep it only if the based
        // date has reached it). Example:
        // start month index 0 and based index 8 give a start at index 6; based index 3 gives a
        // start at index 0.
        if (cal.after(bsedCal)) {
            cal.add(Calendar.MONTH, -6);
            if (cal.after(bsedCal)) {
                cal.add(Calendar.MONTH, -6);
            }
        } else {
            cal.add(Calendar.MONTH, 6);
            if (bsedCal.before(cal)) {
                cal.add(Calendar.MONTH, -6);
            }
        }

        accResult.setStartDate(cal.getTime());
        // The end is six months after the start, minus one day, at 23:59:59.
        cal.add(Calendar.MONTH, 6);
        cal.add(Calendar.DAY_OF_YEAR, -1);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        accResult.setEndDate(cal.getTime());
    }

    /**
     * 按月份取值
     * 
     * @param accResult
     * @param bsedStrategyDate
     */
    private void setDateRangeByMonth(AccResultVO accResult, AccInfo accInfo, Date bsedStrategyDate) {
        Calendar bsedCal = Calendar.getInstance();
        bsedCal.setTime(bsedStrategyDate);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, bsedCal.get(Calendar.MONTH));
        // The month range starts on the item's start day in the based month; the start month is
        // not used for monthly items.
        cal.set(Calendar.DATE, accInfo.getStartDay());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Example: start day 26 and a based date on day 10 give a range from day 26 of the
        // previous month to day 25 of the based month.
        if (checkGtCalendar(cal, bsedCal)) { // 当月不够，则需减一月
            cal.add(Calendar.MONTH, -1);
        }
        accResult.setStartDate(cal.getTime());
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DAY_OF_YEAR, -1);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        accResult.setEndDate(cal.getTime());
    }

    /**
     * 自定义时间段
     * 
     * @param accResult
     * @param accInfo
     * @param itemValueMap
     */
    private void setDateRangeByCustom(AccResultVO accResult, AccInfo accInfo, Map<String, Object> itemValueMap) {
        Calendar cal = Calendar.getInstance();
        // Custom ranges get a fixed far-future end, so the result stays open until the item
        // changes.
        cal.set(2199, 11, 31, 23, 59, 59);
        cal.set(Calendar.MILLISECOND, 0);
        accResult.setEndDate(cal.getTime());
        // Start type 2 reads the start from the person's item values. Without item values the
        // current time is used; with them but without the code the start stays null.
        if (SWCStringUtils.equals(accInfo.getStartDateType(), "2")) {
            if (itemValueMap == null) {
                accResult.setStartDate(new Date());
            } else {
                accResult.setStartDate((Date) itemValueMap.get(accInfo.getStartDateItemCode()));
            }
        } else {
            accResult.setStartDate(accInfo.getStartDate());
        }
    }

    /**
     * 核算项是否存在核算维度，存在则根据核算维度设置 核算结果中的维度
     *
     * @param accResult
     * @param accInfo
     * @param itemValueMap
     */
    private void setAccResultDimension(AccResultVO accResult, AccInfo accInfo,
            Map<String, Object> itemValueMap) {
        if (SWCListUtils.isEmpty(accInfo.getDimensionInfoList())) {
            return;
        }
        // Slots are positional: index follows the item's dimension order, and a missing value
        // still consumes its slot, so a second dimension always lands in dimension2.
        int index = 1;
        Object itemValueObj;
        String value;
        for (AccDimensionInfo info : accInfo.getDimensionInfoList()) {
            if (itemValueMap == null) {
                index++;
                continue;
            }
            itemValueObj = itemValueMap.get(info.getFetchItemCode());
            if (itemValueObj == null) {
                index++;
                continue;
            }
            // Values are rendered like getFetchItemValue renders them (dates yyyy-MM-dd, booleans
            // 1 or 0, decimals in plain notation such as 100 for 1E+2), so stored dimensions match
            // the key text.
            if (itemValueObj instanceof Date) {
                value = SWCDateTimeUtils.format(((Date) itemValueObj), "yyyy-MM-dd");
            } else if (itemValueObj instanceof Boolean) {
                if ((Boolean) itemValueObj) {
                    value = STRING_TRUE;
                } else {
                    value = STRING_FALSE;
                }
            } else if (itemValueObj instanceof BigDecimal) {
                value = ((BigDecimal) itemValueObj).toPlainString();
            } else {
                value = itemValueObj.toString();
            }
            switch (index) {
                case 1:
                    accResult.setDimension1(value);
                    break;
                case 2:
                    accResult.setDimension2(value);
                    break;
                case 3:
                    accResult.setDimension3(value);
                    break;
                case 4:
                    accResult.setDimension4(value);
                    break;
                case 5:
                    accResult.setDimension5(value);
                    break;
                // Only five slots exist; a sixth or later dimension is ignored here though
                // getAccDimensionKey still includes it.
                default:
                    break;
            }
            index++;
        }

    }

    /**
     * 匹配核算结果数据
     * 
     * @param tempAccObjList
     * @param bsedStrategyDate
     * @param calTaskPeriodId
     * @return
     */
    private DynamicObject matchAccResultObj(List<DynamicObject> tempAccObjList, Date bsedStrategyDate,
            Long calTaskPeriodId) {
        DynamicObject resultObj = null;
        for (DynamicObject accResultObj : tempAccObjList) {
            // A null based date only happens for custom period items; the first result in the list
            // is then taken.
            if (bsedStrategyDate == null) {
                resultObj = accResultObj;
                break;
            }
            String periodType = accResultObj.getString("acc.periodtype");
            // Results of period type 6 match on the calculation period id. A result with a
            // different period, or a missing task period, is skipped and later results are tried.
            if (SWCStringUtils.equals(periodType, "6")) {
                Long calPeriodId = accResultObj.getLong("calperiodid");
                if (calTaskPeriodId == null || calPeriodId.longValue() != calTaskPeriodId.longValue()) {
                    continue;
                }
                resultObj = accResultObj;
                break;
            } else {
                // Other results match when the based date lies within their start and end; the
                // first covering result wins.
                if (SWCDateUtils.before(bsedStrategyDate, accResultObj.getDate("startdate"))
                        || SWCDateUtils.after(bsedStrategyDate, accResultObj.getDate("endDate"))) {
                    continue;
                }
                resultObj = accResultObj;
                break;
            }
        }
        return resultObj;
    }

    /**
     * 根据核算项基于策略，获取核算任务开始、结束、发薪、扣税开始或扣税结束日期
     * 
     * @param startDate
     * @param endDate
     * @param payDate
     * @param acc
     * @param taxStartDate
     * @param taxEndDate
     * @return
     */
    private Date getBsedStrategyDate(Date startDate, Date endDate, Date payDate, AccInfo acc,
            Date taxStartDate, Date taxEndDate) {
        // Custom items (type 4) have no based date; callers rely on this null to switch to the
        // custom rules.
        if (SWCStringUtils.equals("4", acc.getPeriodType())) {
            return null;
        }

        Date bsedStrategyDate = null;
        // Strategy 1 to 5 select start, end, pay, tax start or tax end date; any other value
        // yields null and the item is skipped by the caller.
        switch (acc.getBsedStrategy()) {
            case "1":
                bsedStrategyDate = startDate;
                break;
            case "2":
                bsedStrategyDate = endDate;
                break;
            case "3":
                bsedStrategyDate = payDate;
                break;
            case "4":
                bsedStrategyDate = taxStartDate;
                break;
            case "5":
                bsedStrategyDate = taxEndDate;
                break;
            default:
                break;
        }
        return bsedStrategyDate;
    }

    /**
     * 获取核算项唯一键值
     * 
     * @param acc
     * @param itemValueMap
     * @param calPerson
     * @return
     */
    private String getAccDimensionKey(AccInfo acc, Map<String, Object> itemValueMap, DynamicObject calPerson) {
        // Builds the key global person, employee, salary file, item id, then each non-empty
        // dimension value and the re-accumulation value, joined by CONNECTOR. It must match
        // getExistAccResultMap and getAccResultKey exactly.
        StringBuilder key = new StringBuilder();
        key.append(calPerson.getLong("employee.globalperson.id"));
        if (SWCStringUtils.equals(acc.getAccDimension(), "0")) {
            // Dimension code 0 writes zero for both employee and file, matching the zeros
            // buildAccResultObj stores. Example: person 10, item 5 gives "10@;@0@;@0@;@5".
            key.append(CONNECTOR).append(0L).append(CONNECTOR).append(0L);
        } else {
            key.append(CONNECTOR).append(calPerson.getLong("employee.id"));
            if (SWCStringUtils.equals(acc.getAccDimension(), "2")) {
                key.append(CONNECTOR).append(calPerson.getLong("salaryfile.id"));
            } else {
                key.append(CONNECTOR).append(0L);
            }
        }
        key.append(CONNECTOR).append(acc.getId());
        String itemValue;
        if (!SWCListUtils.isEmpty(acc.getDimensionInfoList())) {

            for (AccDimensionInfo info : acc.getDimensionInfoList()) {
                itemValue = getFetchItemValue(info.getFetchItemCode(), itemValueMap);
                // Empty values are left out rather than written as blanks, just as the
                // stored-result keys skip empty dimension columns.
                if (SWCStringUtils.isNotEmpty(itemValue)) {
                    key.append(CONNECTOR).append(itemValue);
                }
            }
        }
        // 核算项再核算维度
        itemValue = getFetchItemValue(acc.getReAccDimensionItemCode(), itemValueMap);
        if (SWCStringUtils.isNotEmpty(itemValue)) {
            key.append(CONNECTOR).append(itemValue);
        }
        return key.toString();
    }

    /**
     * Converts a person's value for one item code into the text used in keys and stored columns.
     * It returns null when there is no item value map, no code or no value for the code. Dates
     * become yyyy-MM-dd, booleans 1 or 0, decimals plain strings, anything else its toString.
     */
    private String getFetchItemValue(String uniqueCode, Map<String, Object> itemValueMap) {
        if (itemValueMap == null || SWCStringUtils.isEmpty(uniqueCode)) {
            return null;
        }

        Object valueObj = itemValueMap.get(uniqueCode);
        if (valueObj == null) {
            return null;
        }

        String itemValue;
        if (valueObj instanceof Date) {
            itemValue = SWCDateTimeUtils.format(((Date) valueObj), "yyyy-MM-dd");
        } else if (valueObj instanceof Boolean) {
            if ((Boolean) valueObj) {
                itemValue = STRING_TRUE;
            } else {
                itemValue = STRING_FALSE;
            }
        } else if (valueObj instanceof BigDecimal) {
            itemValue = ((BigDecimal) valueObj).toPlainString();
        } else {
            itemValue = valueObj.toString();
        }
        return itemValue;
    }

    /**
     * 获取核算结果，最大的核算结果次数MAP
     * 
     * @param accIdList
     * @param globalPersonIdList
     * @return
     */
    private Map<String, Integer> getAccResultNumMap(List<Long> accIdList, List<Long> globalPersonIdList) {

        logger.info("getAccResultNumMap begin,traceId = {}", traceId);

        Map<String, Integer> accResultNumMap = new HashMap<>(16);
        // 分批查询
        List<List<Long>> batchAccIdList = SWCListUtils.split(accIdList, 500);

        for (List<Long> tempAccIdList : batchAccIdList) {
            StringBuilder sqlBuilder = new StringBuilder();
            // Groups by every key column and keeps the highest instance number, giving one row per
            // distinct key across all dates.
            sqlBuilder
                    .append("SELECT FGLOBALPERSONID,FEMPLOYEEID,FSALARYFILEID,FACCID,FDIMENSIONONE,FDIMENSIONTWO,FDIMENSIONTHREE,FDIMENSIONFOUR,FDIMENSIONFIVE,FREACCDIMENSION,MAX(FINSTANCENUM) FINSTANCENUM  FROM T_HSAS_ACCRESULT  WHERE FGLOBALPERSONID IN (")
                    .append(listToString(globalPersonIdList)).append(')').append(" AND   FACCID IN (")
                    .append(getParamsByData(tempAccIdList)).append(')').append(
                            " GROUP BY FGLOBALPERSONID,FEMPLOYEEID,FSALARYFILEID,FACCID,FDIMENSIONONE,FDIMENSIONTWO,FDIMENSIONTHREE,FDIMENSIONFOUR,FDIMENSIONFIVE,FREACCDIMENSION");

            // 设置查询参数
            Object[] params = new Object[tempAccIdList.size()];
            tempAccIdList.toArray(params);
            DataSet dateSet = SWCDbUtil.queryDataSet("queryAccResultMaxNumService", SWCConstants.SWC_ROUETE,
                    sqlBuilder.toString(), params);

            // try-with-resources closes the data set even if reading a row fails.
            try (DataSet re = dateSet) {
                while (re.hasNext()) {
                    Row row = re.next();
                    // getAccResultKey rebuilds the same key text as getAccDimensionKey so
                    // instanceAcc can look up the maximum by key.
                    accResultNumMap.put(getAccResultKey(row), row.getInteger("FINSTANCENUM"));
                }
            }

        }

        logger.info("getAccResultNumMap end,traceId = {}", traceId);
        return accResultNumMap;
    }

    /**
     * Produces one "?" per id separated by commas, e.g. three ids give "?,?,?". An empty list
     * yields a single space so the IN clause is still syntactically filled.
     */
    private String getParamsByData(List<Long> paramList) {
        StringBuilder param = new StringBuilder();
        if (SWCListUtils.isEmpty(paramList)) {
            return param.append(' ').toString();
        }

        paramList.forEach(key -> param.append('?').append(','));
        return param.substring(0, param.length() - 1);
    }

    /**
     * Joins ids with commas for direct insertion into SQL, e.g. 1, 2 gives "1,2". An empty or null
     * list gives "0" so the IN clause stays valid and matches nothing real.
     */
    private String listToString(List<Long> idList) {
        StringBuilder sb = new StringBuilder();

        if (CollectionUtils.isEmpty(idList)) {
            return sb.append(0L).toString();
        }

        idList.forEach(id -> {
            sb.append(id).append(',');
        });
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Key from a grouped SQL row; empty dimension columns are skipped in the same way
     * getExistAccResultMap and getAccDimensionKey skip them, so the three key builders agree.
     */
    private String getAccResultKey(Row accResult) {
        StringBuilder key = new StringBuilder();
        key.append(accResult.getLong("FGLOBALPERSONID")).append(CONNECTOR)
                .append(accResult.getLong("FEMPLOYEEID")).append(CONNECTOR)
                .append(accResult.getLong("FSALARYFILEID")).append(CONNECTOR)
                .append(accResult.getLong("FACCID"));
        if (SWCStringUtils.isNotEmpty(accResult.getString("FDIMENSIONONE"))) {
            key.append(CONNECTOR).append(accResult.getString("FDIMENSIONONE"));
        }
        if (SWCStringUtils.isNotEmpty(accResult.getString("FDIMENSIONTWO"))) {
            key.append(CONNECTOR).append(accResult.getString("FDIMENSIONTWO"));
        }
        if (SWCStringUtils.isNotEmpty(accResult.getString("FDIMENSIONTHREE"))) {
            key.append(CONNECTOR).append(accResult.getString("FDIMENSIONTHREE"));
        }
        if (SWCStringUtils.isNotEmpty(accResult.getString("FDIMENSIONFOUR"))) {
            key.append(CONNECTOR).append(accResult.getString("FDIMENSIONFOUR"));
        }
        if (SWCStringUtils.isNotEmpty(accResult.getString("FDIMENSIONFIVE"))) {
            key.append(CONNECTOR).append(accResult.getString("FDIMENSIONFIVE"));
        }
        // 核算项再核算维度
        if (SWCStringUtils.isNotEmpty(accResult.getString("FREACCDIMENSION"))) {
            key.append(CONNECTOR).append(accResult.getString("FREACCDIMENSION"));
        }
        return key.toString();
    }

    /***
     * 获取核算结果-最大的 核算明细 次数 MAP
     * 
     * @param accResultIdList
     * @param calTaskId
     * @return
     */
    private Map<Long, Integer> getAccDetailsIndexMap(List<Long> accResultIdList, Long calTaskId) {
        // No existing results means no index history, so no query is issued.
        if (accResultIdList.size() == 0) {
            return new HashMap<>(0);
        }
        logger.info("getAccDetailsIndexMap begin,traceId = {}", traceId);
        Map<Long, Integer> accIndexMap = new HashMap<>(16);
        // 分批查询，每批30000
        List<List<Long>> batchAccResultIdList = SWCListUtils.split(accResultIdList, 30000);
        for (List<Long> tempAccResultIdList : batchAccResultIdList) {
            // 查询当前任务除外的最大核算次数
            StringBuilder sqlBuilder = new StringBuilder("SELECT ")
                    .append(" FACCRESULTID,MAX(FINDEX) FINDEX ").append(" FROM T_HSAS_ACCDETAILS ")
                    .append(" WHERE FACCRESULTID IN (").append(getParamsByData(tempAccResultIdList))
                    .append(") ");
            // The current task id is appended as a literal; excluding it lets a rerun of the task
            // produce the same index as its first run.
            sqlBuilder.append(" AND FCALTASKID != ").append(calTaskId);
            sqlBuilder.append("  GROUP BY FACCRESULTID");

            // 设置查询参数
            Object[] params = new Object[tempAccResultIdList.size()];
            tempAccResultIdList.toArray(params);
            DataSet dateSet = SWCDbUtil.queryDataSet("queryAccDetailMaxIndexService", SWCConstants.SWC_ROUETE,
                    sqlBuilder.toString(), params);
            try (DataSet re = dateSet) {
                while (re.hasNext()) {
                    Row row = re.next();
                    // One row per result holding its highest index from other tasks;
                    // buildAccDetailsObj adds one to it.
                    accIndexMap.put(row.getLong("FACCRESULTID"), row.getInteger("FINDEX"));
                }
            }
        }

        logger.info("getAccDetailsIndexMap end,traceId = {}", traceId);
        return accIndexMap;
    }

    /**
     * 查询当前任务下核算人员已存在的核算明细，按核算人员与核算结果id组成MAP
     * 
     * @param calPersonIdList
     * @param calTaskId
     * @return
     */
    private Map<Long, Map<Long, DynamicObject>> getAccDetailDataMap(List<Long> calPersonIdList,
            Long calTaskId) {
        logger.info("getAccDetailDataMap begin,calTaskId = {},traceId = {}", calTaskId, traceId);
        Map<Long, Map<Long, DynamicObject>> accDetailMap = new HashMap<>(16);

        SWCDataServiceHelper accDetailHelper = new SWCDataServiceHelper("hsas_accdetails");
        String fields =
                "calpersonid,accresult.id,updatestatus,currentvalue,memberinfo,memberpercent";
        // Only details of this task for these persons are loaded.
        QFilter qFilter = new QFilter("calpersonid", "in", calPersonIdList);
        qFilter.and("caltask", "=", calTaskId);
        DynamicObjectCollection accDetailList = accDetailHelper.queryOriginalCollection(fields,
                new QFilter[]{qFilter});
        Map<Long, DynamicObject> tempMap = null;
        for (DynamicObject obj : accDetailList) {
            tempMap = accDetailMap.get(obj.getLong("calpersonid"));
            if (null == tempMap) {
                tempMap = new HashMap<>(16);
                accDetailMap.put(obj.getLong("calpersonid"), tempMap);
            }
            // Keyed by result id within each person; a second detail for the same result replaces
            // the first.
            tempMap.put(obj.getLong("accresult.id"), obj);
        }
        logger.info("getAccDetailDataMap end,calTaskId = {},traceId = {}", calTaskId, traceId);
        return accDetailMap;
    }

    /**
     * 核算项是否可用
     *
     * @return
     */
    private boolean checkAccIsCanUsedForFile(Set<Long> salaryItemIdList, List<AccMemberInfo> memberInfoList) {
        // 以下成员信息，每个成员都验证
        // 核算项成员存在“公式”，直接可用
        // 核算项成员存在“薪酬项目”，验证薪资档案是否存在该薪酬项目
        // 以上都不满足，则不可用
        boolean isUsed = Boolean.FALSE;
        // A file missing from the map is treated as carrying no salary items, so only formula
        // members can make the item usable.
        if (salaryItemIdList == null) {
            salaryItemIdList = new HashSet<>(0);
        }

        // Unused members are ignored; the first used member that qualifies decides. Example: an
        // item whose only used member is salary item 7, for a file without item 7, is not usable.
        for (AccMemberInfo member : memberInfoList) {
            if (!member.isUsed()) {
                continue;
            }
            if (SWCStringUtils.equals("2", member.getMemberType())) {
                isUsed = Boolean.TRUE;
                break;
            } else if (SWCStringUtils.equals("1", member.getMemberType())
                    && salaryItemIdList.contains(member.getSalaryItemId())) {
                isUsed = Boolean.TRUE;
                break;
            }
        }

        return isUsed;
    }

    /**
     * Loads the stored results in the window and groups them by the same key text
     * getAccDimensionKey builds. It also fills the caller's two output lists: all result ids, and
     * those whose item uses parameter percents. These lists feed getAccDetailsIndexMap and
     * handleParamPercentTypeData, so it must run before both.
     */
    private Map<String, List<DynamicObject>> getExistAccResultMap(List<Long> globalPersonIdList,
            List<Long> accIdList, List<Long> accResultIdList, QFilter dateQFilter,
            List<Long> hasParamAccIdList, List<Long> hasParamAccResultIdList) {
        logger.info("getExistAccResultMap begin,traceId = {}", traceId);
        // 查询已存在的核算结果，转换成MAP
        DynamicObject[] accResultList = getAccResultData(globalPersonIdList, accIdList, dateQFilter);

        Map<String, List<DynamicObject>> accResultMap =
                Maps.newLinkedHashMapWithExpectedSize(accResultList.length);
        StringBuilder key = new StringBuilder();
        List<DynamicObject> tempObjList;
        for (DynamicObject accResult : accResultList) {
            // The builder is reused for every row, so it is cleared first to avoid carrying text
            // from the previous key.
            key.setLength(0);
            key.append(accResult.getLong("globalperson")).append(CONNECTOR)
                    .append(accResult.getLong("employee.id")).append(CONNECTOR)
                    .append(accResult.getLong("salaryfile.id")).append(CONNECTOR)
                    .append(accResult.getLong("acc.id"));
            if (SWCStringUtils.isNotEmpty(accResult.getString("dimension1"))) {
                key.append(CONNECTOR).append(accResult.getString("dimension1"));
            }
            if (SWCStringUtils.isNotEmpty(accResult.getString("dimension2"))) {
                key.append(CONNECTOR).append(accResult.getString("dimension2"));
            }
            if (SWCStringUtils.isNotEmpty(accResult.getString("dimension3"))) {
                key.append(CONNECTOR).append(accResult.getString("dimension3"));
            }
            if (SWCStringUtils.isNotEmpty(accResult.getString("dimension4"))) {
                key.append(CONNECTOR).append(accResult.getString("dimension4"));
            }
            if (SWCStringUtils.isNotEmpty(accResult.getString("dimension5"))) {
                key.append(CONNECTOR).append(accResult.getString("dimension5"));
            }
            // 核算项再核算维度
            if (SWCStringUtils.isNotEmpty(accResult.getString("reaccdimension"))) {
                key.append(CONNECTOR).append(accResult.getString("reaccdimension"));
            }

            // Several results can share a key when they cover different periods; they are kept in
            // query order and matchAccResultObj picks among them.
            tempObjList = accResultMap.computeIfAbsent(key.toString(), value -> new ArrayList<>(10));
            tempObjList.add(accResult);
            accResultIdList.add(accResult.getLong("id"));
            if (!SWCListUtils.isEmpty(hasParamAccIdList)
                    && hasParamAccIdList.contains(accResult.getLong("acc.id"))) {
                hasParamAccResultIdList.add(accResult.getLong("id"));
            }
        }
        logger.info("getExistAccResultMap end,traceId = {}", traceId);
        return accResultMap;
    }

    /**
     * Stored results for these persons and items restricted by the date window. The fields include
     * the item's period type and the period id that matchAccResultObj reads, and the currency id
     * and name used by dealAccResultValue.
     */
    private DynamicObject[] getAccResultData(List<Long> globalPersonIdList, List<Long> accIdList,
            QFilter dateQFilter) {
        SWCDataServiceHelper accResultHelper = new SWCDataServiceHelper("hsas_accresult");
        String fields =
                "id,globalperson,employee.id,salaryfile.id,acc.id,acc.periodtype,calperiodid,instancenum,startdate,enddate,dimension1,dimension2,dimension3,dimension4,dimension5,currency.id,currency.name,resultvalue,reaccdimension";
        QFilter qFilter = new QFilter("globalperson", "in", globalPersonIdList);
        qFilter.and("acc.id", "in", accIdList);
        qFilter.and(dateQFilter);
        return accResultHelper.queryOriginalArray(fields, new QFilter[]{qFilter});
    }
}
