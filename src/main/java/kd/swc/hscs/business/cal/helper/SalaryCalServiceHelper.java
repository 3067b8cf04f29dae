/*
 * Runs the salary calculation one person at a time and collects every output row into a shared
 * BatchCalResultParamVO. The caller injects per-person maps through the setters, then calls
 * salaryItemCal for each person. That call works in a fixed order: a side FormulaParse run
 * computes section ratios, a second side run computes accumulator member percentages, and then the
 * main FormulaParse is loaded with the person's maps and run. Its plain and per-section results
 * become CalResultVO, CalResultItem, CalMessage, CalResultItemRel and AccDetailsVO rows. Failures
 * inside these steps are written as a CalRecordVO with status "2" instead of being thrown.
 * Exchange rates are cached across persons in exrateCacheMap for the life of the instance.
 */
package kd.swc.hscs.business.cal.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.cal.helper.RetroCalHelper;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.salaryitem.filter.GetValidSalaryItemInSalaryFileService;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.rollback.helper.RollBackCalFilterService;
import kd.swc.hscs.business.cal.utils.CalReportUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalMessage;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.CalResultItemRel;
import kd.swc.hscs.common.vo.CalResultVO;
import kd.swc.hscs.common.vo.ItemInfo;
import kd.swc.hscs.common.vo.ProrationRuleVO;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;

import org.apache.commons.collections.MapUtils;

/**
 * 薪酬核算涉及计算的辅助类
 */
public class SalaryCalServiceHelper {

    /**
     * Shared by every failure path below, which logs the exception before turning it into a
     * CalRecordVO.
     */
    private static final Log logger = LogFactory.getLog(SalaryCalServiceHelper.class);

    /**
     * 算薪参数
     */
    private CalParamVO calParamVO;

    /**
     * 初始参数数据
     */
    private Map<Long, Map<String, Object>> itemParamMap;

    /**
     * Per person, a date-range key of the form "start@end" maps to that range's parameter values;
     * both formula engines receive it, and setCalValueToFormulaItemParam later drains it entry by
     * entry.
     */
    private Map<Long, Map<String, Map<String, Object>>> itemSectionParamMap;

    /**
     * 薪酬项目的区间集合map
     */
    private Map<Long, Map<String, List<String>>> itemSectionMap;

    /**
     * 薪酬项目的分段结果
     */
    private Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap;

    /**
     * 薪酬项目结果
     */
    private Map<Long, Map<String, Object>> slItemResultMap;

    /**
     * Per-person values laid over a copy of the cached sp map in salaryItemCal; on a duplicate key
     * the per-person value wins because it is applied second with putAll.
     */
    private Map<Long, Map<String, Object>> spItemCalResultMap;

    /**
     * 人员的外部数据结果
     */
    private Map<Long, Map<String, Object>> allDataReaderDataMap;

    /**
     * Per person, a date-range key maps to the CalResultItem templates for that range;
     * setCalItemProp fills those objects in place with the person's values, so the same instances
     * end up in the batch.
     */
    private Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap;

    /**
     * 人员的累加器结果
     */
    private Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap;

    /**
     * 薪酬项目的分段比例集合
     */
    private Map<Long, Map<String, List<String>>> calConvertSectionMap;

    /**
     * 薪酬项目与分段比例映射关系
     */
    private Map<Long, Map<String, Map<String, ProrationRuleVO>>> slItemConvertRelMap;

    /**
     * 薪酬项目与分段比例的索引值
     */
    private Map<Long, Map<String, Map<String, Integer>>> slItemProrationIndexMap;

    /**
     * 运行期公式每次运行的耗时
     */
    private Map<Long, Map<String, Long>> formulaConsumeTimeMap;

    /**
     * 人员的薪酬项目追溯结果
     */
    private Map<Long, Map<String, BigDecimal>> retroInfo;

    /**
     * 追溯TRACEID
     */
    private String traceId;

    /**
     * Handed unchanged to the main engine and to both side engines.
     */
    private List<Long> calPersonIdList;

    /**
     * Keyed "outputCurrencyId@calCurrencyId" and filled both by dealExrateAndSetPropValue and by
     * CalOperationHelper.dealExrateItemValue, so each currency pair is looked up at most once per
     * helper instance, even across persons.
     */
    private Map<String, ExchangeRateInfo> exrateCacheMap;

    /**
     * 结果覆盖逻辑临时参数变量，存薪酬项目id对应的值
     */
    private Map<Long, Map<String, CalResultVO>> amountResultCoverMap;

    /**
     * 结果覆盖逻辑临时参数变量，存薪酬项目id对应的值
     */
    private Map<Long, Map<String, Map<String, CalResultVO>>> amountSectionResultCoverMap;

    /**
     * 是否是只算不存，用于判断是否要记录项目记录数据
     */
    private boolean isOnlyCal;

    /**
     * Per person, the item keys whose whole-period result calculate flags as covered; it is set
     * only in the constructor and may be null or empty, which turns the flagging off.
     */
    Map<Long, Map<String, Object>> sumCoverResultMap;

    /**
     * 初始化类参数
     *
     * @param calParamVO 算薪参数实体类
     * @param traceId    追溯ID
     */
    public SalaryCalServiceHelper(CalParamVO calParamVO, String traceId, List<Long> calPersonIdList, boolean isOnlyCal,
                                  Map<Long, Map<String, Object>> sumCoverResultMap) {
        // Only formulaConsumeTimeMap and exrateCacheMap are created here. Every other map arrives
        // through a setter, and the setters for itemSectionMap, calResultDataMap,
        // calConvertSectionMap, slItemConvertRelMap and slItemProrationIndexMap keep a null as
        // given, so callers must supply them before the first salaryItemCal.
        super();
        this.calParamVO = calParamVO;
        this.traceId = traceId;
        this.formulaConsumeTimeMap = new HashMap<Long, Map<String, Long>>(16);
        this.calPersonIdList = calPersonIdList;
        this.isOnlyCal = isOnlyCal;
        exrateCacheMap = new HashMap<String, ExchangeRateInfo>(16);
        this.sumCoverResultMap = sumCoverResultMap;
    }

    /**
     * Passes a null accumulator engine, so calAccPercentValue skips its run and the main engine
     * gets an empty member-percentage map.
     */
    @Deprecated
    public void salaryItemCal(FormulaParse formulaCalImpl, Long calPersonId,
                              HashMap<Long, HashSet<String>> calPersonSLItemRelMap, String calType,
                              FormulaParse convertFormulaCalImpl, BatchCalResultParamVO batchResultVO) {

        salaryItemCal(formulaCalImpl, calPersonId, calPersonSLItemRelMap, calType, convertFormulaCalImpl, batchResultVO,
                null);
    }

    /**
     * Each pre-step that fails has already appended its own failure record, so this method just
     * returns at that point and never appends a second record for the same person. Only calculate
     * appends the shared calRecord, carrying either status "1" or status "2". The order matters:
     * ratios and percentages must exist before setFormulaCalImplProp passes them to the main
     * engine by reference.
     */
    public void salaryItemCal(FormulaParse formulaCalImpl, Long calPersonId,
                              HashMap<Long, HashSet<String>> calPersonSLItemRelMap, String calType,
                              FormulaParse convertFormulaCalImpl, BatchCalResultParamVO batchResultVO,

                              FormulaParse accPercentFormulaCalImpl) {

        // Created up front so that calculate can fill in either the success status or the failure
        // fields on this same object.
        CalRecordVO calRecord = new CalRecordVO();

        calRecord.setCalPersonId(String.valueOf(calPersonId));
        // 获取人员的合法薪酬项目
        HashSet<String> validSLUniqueCodeSet = calPersonSLItemRelMap.get(calPersonId);

        // A person missing from calPersonSLItemRelMap gets the same result as one with an empty
        // set: a fail-type "4" record, with the message chosen by calType in getErrorMsg, and no
        // formula is run.
        if (null == validSLUniqueCodeSet || validSLUniqueCodeSet.isEmpty()) {
            // 无可算薪酬项目
            String msg = getErrorMsg(calType);
            calRecord.setFailMsg(msg);
            calRecord.setCalStatus("2");
            calRecord.setFailType("4");
            calRecord.setErrorElement("-");
            batchResultVO.getCalRecordList().add(calRecord);
            return;
        }
        CalParamCacheInfo calParamCacheInfo = this.calParamVO.getCalParamMap();
        // Filled by calItemProrationValue with salary item unique code, then date-range key, then
        // ratio, and passed by reference to the main engine, where getItemSectionResultList reads
        // it back through getProportionMap.
        Map<String, Map<String, BigDecimal>> proportionMap = new HashMap<String, Map<String, BigDecimal>>(16);

        // 计算薪酬项目分段占比
        if (!calItemProrationValue(convertFormulaCalImpl, proportionMap, calPersonId, batchResultVO)) {
            // calItemProrationValue has already added the failure record, so returning here keeps
            // one record per person.
            return;
        }

        List<String> spItemUniqueCodeList = calParamCacheInfo.getSpUniqueCodeList();

        Map<String, Object> spItemMap = calParamCacheInfo.getSpMap();
        Map<String, CalResultItem> spItemResultMap = calParamCacheInfo.getSpResultMap();
        Map<String, Object> spItemTempMap = null;

        // The cached sp map is copied rather than changed, so one person's values from
        // spItemCalResultMap never reach the next person. When the cache has no sp map,
        // spItemTempMap stays null and the per-person values are dropped too.
        if (null != spItemMap) {
            spItemTempMap = new HashMap<String, Object>(spItemMap);
            Map<String, Object> tempSpMap = spItemCalResultMap.get(calPersonId);
            if (tempSpMap != null) {
                spItemTempMap.putAll(tempSpMap);
            }
        }

        // Filled only when an accumulator engine is given and the person has accumulator details;
        // otherwise it reaches the main engine empty.
        Map<String, BigDecimal> accPercentMap = new HashMap<>(16);
        // 计算累加成员百分比数据
        if (!calAccPercentValue(accPercentFormulaCalImpl, calPersonId, batchResultVO, accPercentMap)) {
            // As with the ratio step, the failure record is already in the batch.
            return;
        }

        // Must follow both pre-computations because proportionMap and accPercentMap are passed in
        // as they stand, not recomputed.
        setFormulaCalImplProp(formulaCalImpl, calPersonId, spItemUniqueCodeList, spItemTempMap, validSLUniqueCodeSet,
                proportionMap, accPercentMap);

        // Success rows and the record for this person are appended inside calculate, not here.
        calculate(formulaCalImpl, calPersonId, batchResultVO, calRecord, spItemResultMap);
    }

    /**
     * Runs only when an engine is given and allAccDetailsMap has an entry for the person. The
     * engine is prepared by setConvertFormulaCalImplProp with section mode off. For each result
     * key, the inner map is iterated and every value is put under the same key, so only the last
     * one iterated survives; an inner map {r: 0.4} under key K yields K → 0.4. Any exception,
     * including a failed BigDecimal cast, produces a fail-type "3" record and a false return.
     */
    private boolean calAccPercentValue(FormulaParse accPercentFormulaCalImpl, Long calPersonId,
                                       BatchCalResultParamVO batchResultVO, Map<String, BigDecimal> accPercentMap) {
        if (accPercentFormulaCalImpl != null && allAccDetailsMap.get(calPersonId) != null) {
            try {
                setConvertFormulaCalImplProp(accPercentFormulaCalImpl, calPersonId, true);
                accPercentFormulaCalImpl.calculate();

                Map<String, Map<String, Object>> itemSectionResultMap =
                        accPercentFormulaCalImpl.getItemSectionResultMap();

                // 累加器的公式只有一个，取第一个值

                for (Entry<String, Map<String, Object>> entry : itemSectionResultMap.entrySet()) {
                    for (Entry<String, Object> dateRangeEntry : entry.getValue().entrySet()) {
                        // The cast requires the engine to return BigDecimal values; anything else
                        // throws ClassCastException, which the catch below reports as a failure.
                        accPercentMap.put(entry.getKey(), (BigDecimal) dateRangeEntry.getValue());
                    }
                }

                return true;
            } catch (Exception ex) {
                logger.error("calAccPercentValue error,calPersonId = {},calBatchId={},dateRange = {},uniqueCode={},"
                                + "errorMsg = {}"

                        , calPersonId, this.calParamVO.getCalBatchId(), accPercentFormulaCalImpl.getCurrentSectionKey(),
                        accPercentFormulaCalImpl.getSalaryItemUniqueCode(), ex.getMessage());
                logger.error(ex);
                String msg = ex.getMessage();
                // Exceptions without a message, such as a NullPointerException, fall back to the
                // localized accumulator text so the record never carries a null message.
                if (msg == null) {
                    msg = ResManager.loadKDString("累加器的累加成员百分比计算失败，未知异常，请联系管理员。",
                            "SalaryCalServiceHelper_12", "swc-hscs-business");
                }

                // The caller's record is not passed in, so a separate record is built here;
                // salaryItemCal returns without adding its own.
                CalRecordVO calRecord = new CalRecordVO();
                calRecord.setCalPersonId(String.valueOf(calPersonId));
                calRecord.setFailMsg(msg);
                calRecord.setCalStatus("2");
                calRecord.setFailType("3");
                calRecord.setErrorElement("-");
                batchResultVO.getCalRecordList().add(calRecord);
                return false;
            }
        }
        return true;
    }

    /**
     * Computes per-range ratios for salary items from a dedicated engine run. For every item, date
     * range and rule, the numerator and denominator formulas are looked up by their ids as
     * strings, their values for that same range are read, and the numerator is divided by the
     * denominator using the rule's scale and rounding. With scale 2 and half-up rounding, a
     * numerator of 10 over a denominator of 3 stores 3.33. Any missing or zero value throws a
     * KDBizException, which the catch turns into a failure record.
     */
    private boolean calItemProrationValue(FormulaParse convertFormulaCalImpl,
                                          Map<String, Map<String, BigDecimal>> proportionMap, Long calPersonId,
                                          BatchCalResultParamVO batchResultVO) {
        // Without an engine, or without conversion sections for the person, nothing runs.
        // proportionMap stays empty, and setProrationValue later writes a zero ratio on every
        // section row.
        if (null != convertFormulaCalImpl && calConvertSectionMap.get(calPersonId) != null) {
            try {
                setConvertFormulaCalImplProp(convertFormulaCalImpl, calPersonId, false);
                convertFormulaCalImpl.calculate();

                Map<String, Map<String, Object>> itemSectionResultMap =
                        convertFormulaCalImpl.getItemSectionResultMap();

                Map<String, Map<String, ProrationRuleVO>> itemConvertRuleMap = slItemConvertRelMap.get(calPersonId);

                // The engine has already run at this point, but with no rules for the person its
                // results are discarded and proportionMap stays empty.
                if (itemConvertRuleMap == null || itemConvertRuleMap.size() == 0) {
                    return true;
                }

                Map<String, SalaryItemVO> uniqueCodeMap = this.calParamVO.getUniqueCodeMap();

                ProrationRuleVO prorationRule = null;

                Map<String, Object> itemResultMap = null;

                Map<String, BigDecimal> dateRangeMap = null;

                // The outer key is the salary item unique code, used for the error message and as
                // the proportionMap key. The inner key is the date range, used to pick both the
                // numerator and denominator values.
                for (Entry<String, Map<String, ProrationRuleVO>> entry : itemConvertRuleMap.entrySet()) {

                    for (Entry<String, ProrationRuleVO> temp : entry.getValue().entrySet()) {
                        // 获取比例设置
                        prorationRule = temp.getValue();
                        // 从分子item中，获取计算结果
                        itemResultMap = itemSectionResultMap.get(prorationRule.getNumeratorId().toString());
                        // Each of the four lookup failures below uses its own message key, so the
                        // message shows whether the numerator or the denominator formula, or only
                        // its value for this range, was missing.
                        if (null == itemResultMap) {
                            String noNumeratorMsg = ResManager.loadKDString("计算薪酬项目“{0}”的分段比例时，分子"
                                            + "公式未计算出值，请联系管理员。", "SalaryCalServiceHelper_3",
                                    "swc-hscs-business",
                                    uniqueCodeMap.get(entry.getKey()).getName());
                            throw new KDBizException(noNumeratorMsg);
                        }
                        // 获取分子结果，从重新计算的结果里获得
                        BigDecimal numerator = (BigDecimal) itemResultMap.get(temp.getKey());
                        // The formula produced results but none for this date range, so the range
                        // key is logged before failing.
                        if (null == numerator) {
                            logger.error("dataRange is {} , numerator value is empty", temp.getKey());
                            String noDenominatorMsg = ResManager.loadKDString("计算薪酬项目“{0}”的分段比例时，分子"
                                            + "公式未计算出值，请联系管理员。", "SalaryCalServiceHelper_8",
                                    "swc-hscs-business",
                                    uniqueCodeMap.get(entry.getKey()).getName());
                            throw new KDBizException(noDenominatorMsg);
                        }

                        // 从分母item中，获取计算结果
                        itemResultMap = itemSectionResultMap.get(prorationRule.getDenominatorId().toString());
                        // The denominator formula is looked up in the same engine result map as
                        // the numerator, by its own id.
                        if (null == itemResultMap) {
                            String noDenominatorMsg = ResManager.loadKDString("计算薪酬项目“{0}”的分段比例时，分母"
                                            + "公式未计算出值，请联系管理员。", "SalaryCalServiceHelper_4",
                                    "swc-hscs-business",
                                    uniqueCodeMap.get(entry.getKey()).getName());
                            throw new KDBizException(noDenominatorMsg);
                        }

                        // 获取分母结果，从重新计算的结果里获得
                        BigDecimal denominator = (BigDecimal) itemResultMap.get(temp.getKey());
                        // As with the numerator, a missing value for this specific range is fatal
                        // for the person.
                        if (null == denominator) {
                            logger.error("dataRange is {} , denominator value is empty", temp.getKey());
                            String noDenominatorMsg = ResManager.loadKDString("计算薪酬项目“{0}”的分段比例时，分母"
                                            + "公式未计算出值，请联系管理员。", "SalaryCalServiceHelper_9",
                                    "swc-hscs-business",
                                    uniqueCodeMap.get(entry.getKey()).getName());
                            throw new KDBizException(noDenominatorMsg);
                        }

                        // compareTo is used rather than equals so that zero at any scale, such as
                        // 0.00, is caught before the divide would throw ArithmeticException.
                        if (BigDecimal.ZERO.compareTo(denominator) == 0) {
                            String noDenominatorMsg = ResManager.loadKDString("计算薪酬项目“{0}”的分段比例时，分母"
                                            + "公式计算值为0，请联系管理员。", "SalaryCalServiceHelper_5",
                                    "swc-hscs-business",
                                    uniqueCodeMap.get(entry.getKey()).getName());
                            throw new KDBizException(noDenominatorMsg);
                        }

                        // The rule's precision and round ids are mapped to a BigDecimal scale and
                        // RoundingMode through ItemDataUtils.
                        BigDecimal value = numerator.divide(denominator,
                                ItemDataUtils.getScal(prorationRule.getDataPrecisionId()),
                                ItemDataUtils.getRoundingMode(prorationRule.getDataRoundId()));
                        // The first range of an item creates its inner map, and later ranges add
                        // to the same map; putting it back each time is harmless.
                        dateRangeMap = proportionMap.getOrDefault(entry.getKey(), new HashMap<String, BigDecimal>(16));
                        dateRangeMap.put(temp.getKey(), value);
                        proportionMap.put(entry.getKey(), dateRangeMap);
                    }

                }

                // Reaching here means every rule for every range produced a ratio.
                return true;
            } catch (Exception ex) {
                logger.error("cal convert value error,calPersonId = {},calBatchId={},dateRange = {},uniqueCode={},"
                                + "errorMsg = {}",

                        calPersonId, this.calParamVO.getCalBatchId(), convertFormulaCalImpl.getCurrentSectionKey(),
                        convertFormulaCalImpl.getSalaryItemUniqueCode(), ex.getMessage());
                logger.error(ex);
                // Uses the exception text, which for the KDBizException above is the localized
                // message naming the item.
                String msg = ex.getMessage();
                if (msg == null) {
                    msg = ResManager.loadKDString("薪酬项目分段占比计算失败，未知异常，请联系管理员。",
                            "SalaryCalServiceHelper_0", "swc-hscs-business");
                }

                // A fail-type "3" record, the same type calculate uses for formula failures.
                CalRecordVO calRecord = new CalRecordVO();
                calRecord.setCalPersonId(String.valueOf(calPersonId));
                calRecord.setFailMsg(msg);
                calRecord.setCalStatus("2");
                calRecord.setFailType("3");
                calRecord.setErrorElement("-");
                batchResultVO.getCalRecordList().add(calRecord);
                return false;
            }
        }
        return true;
    }

    /**
     * Prepares a side engine that reads the person's params, section params and data-reader data
     * but writes only into fresh result, section-result, proportion, message, relation, timing and
     * pre-tax maps, so its output never lands in the shared per-person result maps. The
     * accumulator-percentage map is always empty here. isAccCal turns section mode off for the
     * accumulator run; the ratio run uses the sections from calConvertSectionMap. calProration is
     * always on for this engine.
     */
    private void setConvertFormulaCalImplProp(FormulaParse convertFormulaCalImpl, Long calPersonId, boolean isAccCal) {
        // The same param map instance is later given to the main engine, and setCalItemProp
        // removes entries from it, so this run has to happen before the main calculation.
        convertFormulaCalImpl.setParams(this.itemParamMap.get(calPersonId));
        convertFormulaCalImpl.setSectionParamMap(this.itemSectionParamMap.get(calPersonId));
        convertFormulaCalImpl.setResultMap(new HashMap<String, Object>(16));
        convertFormulaCalImpl.setItemSectionResultMap(new HashMap<String, Map<String, Object>>(16));

        convertFormulaCalImpl.setProportionMap(new HashMap<String, Map<String, BigDecimal>>(16));
        convertFormulaCalImpl.setItemSectionMap(this.calConvertSectionMap.get(calPersonId));
        convertFormulaCalImpl.setDataReaderDataMap(this.allDataReaderDataMap.get(calPersonId));
        convertFormulaCalImpl.setCalPersonId(calPersonId);
        convertFormulaCalImpl.setCalTaskId(Long.valueOf(this.calParamVO.getCalTaskId()));
        convertFormulaCalImpl.setCalRecordId(Long.valueOf(this.calParamVO.getRecordId()));
        convertFormulaCalImpl.setBatchId(Long.valueOf(this.calParamVO.getCalBatchId()));
        convertFormulaCalImpl.setTraceId(this.traceId);
        // 分摊计算时，不带累加器
        convertFormulaCalImpl.setAccMemberPercentMap(new HashMap<String, BigDecimal>(0));
        convertFormulaCalImpl.setCalPersonIdList(this.calPersonIdList);
        CalParamCacheInfo calParamInfo = this.calParamVO.getCalParamMap();
        Map<String, Object> dmCacheMap = calParamInfo.getDmMap();
        // The dm map is set only when non-empty; otherwise the setter is not called.
        if (null != dmCacheMap && !dmCacheMap.isEmpty()) {
            convertFormulaCalImpl.setDmMap(dmCacheMap);
        }

        // 算薪方案信息
        Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
        // Builds the task data map the engine uses for currency work: the currency id and name,
        // the rate table id, the rate date parsed with "yyyy-MM-dd", and the period start and end.
        // As in setFormulaCalImplProp, an empty or missing rate date string leaves it null. A
        // ParseException is rethrown as KDBizException, which the callers' catch blocks record as
        // a failure.
        if (calTaskMap != null && !calTaskMap.isEmpty()) {
            Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
            Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
            Date exratedate = null;
            try {
                String exrateDateStr = (String) calTaskMap.get("exratedate");
                exratedate = SWCStringUtils.isNotEmpty(exrateDateStr)
                        ? SWCDateTimeUtils.parseDate(exrateDateStr, "yyyy-MM-dd") : null;
            } catch (ParseException e) {
                logger.error("exratedate formate error!");
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
            Map<String, Object> calTaskDataMap = new HashMap<String, Object>(16);
            calTaskDataMap.put("calCurrencyId", calCurrencyId);
            calTaskDataMap.put("calCurrencyName", calTaskMap.get("calCurrencyName"));
            calTaskDataMap.put("exratetableId", exratetableId);
            calTaskDataMap.put("exratedate", exratedate);
            calTaskDataMap.put("startDate", calParamInfo.getStartDate());
            calTaskDataMap.put("endDate", calParamInfo.getEndDate());
            convertFormulaCalImpl.setCalTaskDataMap(calTaskDataMap);

        }

        convertFormulaCalImpl.setFetchItemConfigMap(calParamInfo.getFetchItemConfigMap());
        convertFormulaCalImpl.setFtItemCodeList(calParamInfo.getFetchItemCodeList());
        // Section mode follows only isAccCal here, not whether itemSectionMap has an entry, which
        // is what decides it for the main engine.
        if (isAccCal) {
            convertFormulaCalImpl.setSection(false);
        } else {
            convertFormulaCalImpl.setSection(true);
        }
        // Both side runs turn proration on; setFormulaCalImplProp turns it off for the main run.
        convertFormulaCalImpl.setCalProration(true);
        convertFormulaCalImpl.setMessageMap(new LinkedHashMap<String, List<String>>(16));
        // A single default section covering the whole period. It is built with the same
        // CalUtils.getDataRange call that setCalValueToFormulaItemParam uses to recognise
        // whole-period entries.
        convertFormulaCalImpl
                .setDefaultSectionList(
                        Collections.singletonList(CalUtils.getDataRange(calParamInfo.getStartDate(), calParamInfo.getEndDate())));
        convertFormulaCalImpl.setSlAndBsItemRelMap(new HashMap<String, Map<String, Set<String>>>(16));
        convertFormulaCalImpl.setFormulaConsumeTiemMap(new HashMap<String, Long>(16));
        convertFormulaCalImpl.setOnlyCal(this.isOnlyCal);
        convertFormulaCalImpl.setPreTaxSpItemValMap(new HashMap<String, Object>(16));
        // An empty unique code map, unlike the main engine, which gets calParamVO's map.
        convertFormulaCalImpl.setUniqueCodeMap(new HashMap<String, SalaryItemVO>(0));

    }

    /**
     * 获取错误信息
     *
     * @param calType 算薪类型
     * @return 错误提示
     */
    private String getErrorMsg(String calType) {
        // "preTaxCal" selects the message about the pre-tax or after-tax item intersection. Any
        // other type, null included, gets the general message, because equals is called on the
        // literal.
        String msg;
        if ("preTaxCal".equals(calType)) {
            msg = ResManager.loadKDString("项目资格组与计算规则中税前/税后的薪酬项目交集为空，不存在可计算的"
                    + "薪酬项目，请检查人员的项目资格组。", "SalaryCalServiceHelper_2", "swc-hscs-business");
        } else {
            msg = ResManager.loadKDString("项目资格组与计算规则中的薪酬项目交集为空，不存在可计算的薪酬项目，请检查人员的项目资格组。",
                    "SalaryCalServiceHelper_1", "swc-hscs-business");

        }
        return msg;
    }

    /**
     * Loads the main engine with the person's live shared maps. slItemResultMap and
     * slItemSectionResultMap entries become the engine's result maps, so calculated values are
     * written straight into them. Proportions and accumulator percentages come from the pre-steps.
     * Retro results are converted to the calculation currency. analogCal reuses this setup with
     * empty proportion and percentage maps.
     */
    private void setFormulaCalImplProp(FormulaParse formulaCalImpl, Long calPersonId,
                                       List<String> spItemUniqueCodeList,
                                       Map<String, Object> spItemMap, HashSet<String> uniqueCodeSet,
                                       Map<String, Map<String, BigDecimal>> proportionMap,
                                       Map<String, BigDecimal> accPercentMap) {

        // The cache info supplies the sp item info, item relations, dm map, task map and fetch
        // item settings; the per-person maps come from this helper's fields.
        CalParamCacheInfo calParamInfo = this.calParamVO.getCalParamMap();
        formulaCalImpl.setParams(this.itemParamMap.get(calPersonId));
        formulaCalImpl.setSectionParamMap(this.itemSectionParamMap.get(calPersonId));
        // These are references, not copies. calculate takes a snapshot of the section results
        // before the run so it can tell which ranges were already present.
        formulaCalImpl.setResultMap(this.slItemResultMap.get(calPersonId));
        formulaCalImpl.setItemSectionResultMap(this.slItemSectionResultMap.get(calPersonId));
        formulaCalImpl.setProportionMap(proportionMap);
        formulaCalImpl.setItemSectionMap(this.itemSectionMap.get(calPersonId));
        formulaCalImpl.setUniqueCodeMap(this.calParamVO.getUniqueCodeMap());
        formulaCalImpl.setSpItemList(spItemUniqueCodeList);
        formulaCalImpl.setSpItemMap(spItemMap);
        formulaCalImpl.setSpItemInfoMap(calParamInfo.getSpItemInfoMap());
        formulaCalImpl.setValidUniqueCodeSet(uniqueCodeSet);
        formulaCalImpl.setDataReaderDataMap(this.allDataReaderDataMap.get(calPersonId));
        formulaCalImpl.setCalPersonId(calPersonId);
        formulaCalImpl.setCalTaskId(Long.valueOf(this.calParamVO.getCalTaskId()));
        formulaCalImpl.setCalRecordId(Long.valueOf(this.calParamVO.getRecordId()));
        formulaCalImpl.setBatchId(Long.valueOf(this.calParamVO.getCalBatchId()));
        formulaCalImpl.setTraceId(this.traceId);
        formulaCalImpl.setCalPersonIdList(this.calPersonIdList);
        // cleanDataForAccDetails later reads the engine's map back, so the AccDetailsVO objects
        // shown there are the same ones held in allAccDetailsMap.
        formulaCalImpl.setAccDetailsMap(this.allAccDetailsMap.get(calPersonId));
        formulaCalImpl.setAccMemberMap(this.calParamVO.getAccMemberMap());
        formulaCalImpl.setAccMemberPercentMap(accPercentMap);
        // The used-bs map is explicitly cleared to null for every run.
        formulaCalImpl.setUsedBsItemMap(null);
        formulaCalImpl.setSlItemRelMap(calParamInfo.getSlItemRelMap());
        formulaCalImpl.setOnlyCal(this.isOnlyCal);

        // 动态参数

        Map<String, Object> dmCacheMap = calParamInfo.getDmMap();
        // As in the side engine, the dm map is only set when it has entries.
        if (null != dmCacheMap && dmCacheMap.size() > 0) {
            formulaCalImpl.setDmMap(dmCacheMap);
        }

        // 算薪方案信息
        Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
        // Same task data as in setConvertFormulaCalImplProp: an empty or missing rate date string
        // leaves exratedate null.
        if (calTaskMap != null && calTaskMap.size() > 0) {
            Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
            Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
            String exrateDateStr = (String) calTaskMap.get("exratedate");

            Date exratedate = null;
            if (SWCStringUtils.isNotEmpty(exrateDateStr)) {
                try {
                    exratedate = SWCDateTimeUtils.parseDate(exrateDateStr, "yyyy-MM-dd");
                } catch (ParseException e) {
                    logger.error("setFormulaCalImplProp exratedate formate error!");
                    throw new KDBizException(e, new ErrorCode("", e.getMessage()));
                }
            }

            Map<String, Object> calTaskDataMap = new HashMap<>(16);
            calTaskDataMap.put("calCurrencyId", calCurrencyId);
            calTaskDataMap.put("calCurrencyName", calTaskMap.get("calCurrencyName"));
            calTaskDataMap.put("exratetableId", exratetableId);
            calTaskDataMap.put("exratedate", exratedate);
            calTaskDataMap.put("startDate", calParamInfo.getStartDate());
            calTaskDataMap.put("endDate", calParamInfo.getEndDate());
            formulaCalImpl.setCalTaskDataMap(calTaskDataMap);
        }

        formulaCalImpl.setFetchItemConfigMap(calParamInfo.getFetchItemConfigMap());
        formulaCalImpl.setFtItemCodeList(calParamInfo.getFetchItemCodeList());
        // containsKey is enough to turn section mode on, even if the person's entry is empty or
        // null; a person with no entry is calculated without sections.
        if (this.itemSectionMap.containsKey(calPersonId)) {
            formulaCalImpl.setSection(true);
        } else {
            formulaCalImpl.setSection(false);
        }

        // The main run starts with proration off; analogCal turns it on for use types "1" and "2".
        formulaCalImpl.setCalProration(false);
        formulaCalImpl.setMessageMap(new LinkedHashMap<String, List<String>>(16));
        formulaCalImpl
                .setDefaultSectionList(
                        Collections.singletonList(CalUtils.getDataRange(calParamInfo.getStartDate(), calParamInfo.getEndDate())));
        formulaCalImpl.setSlAndBsItemRelMap(new HashMap<String, Map<String, Set<String>>>(16));
        formulaCalImpl.setFormulaConsumeTiemMap(new HashMap<String, Long>(16));
        formulaCalImpl.setPreTaxSpItemValMap(new HashMap<String, Object>(16));

        // Must run after setCalTaskDataMap, because the conversion reads the currency and rate
        // data back through getCalTaskDataMap. A person without retro data gets an empty map
        // rather than null.
        if (null == this.retroInfo || this.retroInfo.get(calPersonId) == null) {
            formulaCalImpl.setItemRetroResultMap(new HashMap<String, BigDecimal>(0));
        } else {
            formulaCalImpl.setItemRetroResultMap(
                    dealExChangeRateData(this.retroInfo.get(calPersonId), this.calParamVO.getUniqueCodeMap(),
                            formulaCalImpl.getCalTaskDataMap()));
        }

    }

    /**
     * 处理追溯币种问题
     *
     * @param itemRetroResultMap 薪酬项目追溯结果
     * @param slItemInfoMap      薪酬项目详情Map
     * @param calTaskMap         算薪方案信息Map
     * @return 按计薪币种换算后的追溯结果
     */
    private Map<String, BigDecimal> dealExChangeRateData(Map<String, BigDecimal> itemRetroResultMap,
                                                         Map<String, SalaryItemVO> slItemInfoMap,
                                                         Map<String, Object> calTaskMap) {
        // Returns a new map, so retroInfo itself stays in the items' own currencies; calculate
        // reads it unconverted. Values are converted only when the item is known, has an output
        // currency, and that currency differs from the calculation currency. Each converted amount
        // goes to CalOperationHelper.dealExrateItemValue as a plain string, with the shared rate
        // cache, and comes back as a string that is parsed into a BigDecimal. Every other entry
        // passes through unchanged.
        Map<String, BigDecimal> resultMap = new HashMap<String, BigDecimal>(16);
        SalaryItemVO itemInfo = null;
        Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
        Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
        // A Date cast is valid because the task data map built in setFormulaCalImplProp stores the
        // parsed Date, not the original string.
        Date exratedate = (Date) calTaskMap.get("exratedate");
        String calCurrencyName = (String) calTaskMap.get("calCurrencyName");
        String itemVal = null;
        for (Entry<String, BigDecimal> entry : itemRetroResultMap.entrySet()) {
            itemInfo = slItemInfoMap.get(entry.getKey());
            // 1、判断项目的输出币种和算薪方案的计薪币种是否一致，如果一致直接返回;
            // 2、如果不一致获取汇率进行转换
            if (null != itemInfo && null != itemInfo.getOutputCurrencyId()
                    && !itemInfo.getOutputCurrencyId().equals(calCurrencyId)) {
                // 如果不相等，说明需要换算汇率
                itemVal = CalOperationHelper.dealExrateItemValue(itemInfo.getOutputCurrencyId(), calCurrencyId,
                        exratetableId, exratedate, entry.getValue().toPlainString(), exrateCacheMap,
                        calCurrencyName, null);
                resultMap.put(entry.getKey(), new BigDecimal(itemVal));
            } else {
                resultMap.put(entry.getKey(), entry.getValue());
            }
        }
        return resultMap;
    }

    /**
     * Takes a two-level snapshot of the section results so that later writes by the engine do not
     * change it; the stored values themselves are shared, not cloned. calculate uses the
     * snapshot's item and range keys to mark section rows that existed before the run as covered.
     */
    private Map<String, Map<String, Object>> copyItemSectionResultMap(
            Map<String, Map<String, Object>> itemSectionResultMap) {
        Map<String, Map<String, Object>> resultCoverMap = new HashMap<String, Map<String, Object>>(
                itemSectionResultMap.size());

        // An empty input returns an empty map without iterating.
        if (itemSectionResultMap.size() == 0) {
            return resultCoverMap;
        }

        Map<String, Object> tempMap = null;

        for (Entry<String, Map<String, Object>> itemEntry : itemSectionResultMap.entrySet()) {
            // Source keys are unique, so getOrDefault always yields a new inner map here; what
            // matters is that each inner map is rebuilt rather than reused.
            tempMap = resultCoverMap.getOrDefault(itemEntry.getKey(), new HashMap<String, Object>(16));
            for (Entry<String, Object> entry : itemEntry.getValue().entrySet()) {
                tempMap.put(entry.getKey(), entry.getValue());
            }
            resultCoverMap.put(itemEntry.getKey(), tempMap);
        }

        return resultCoverMap;
    }

    /**
     * Runs the main engine and turns its output into rows. All rows, messages, relations and
     * accumulator details are appended to the batch only after every conversion has finished, so a
     * failure part way through leaves just the failure record for this person. The same record
     * gets status "1" on success or status "2" plus the error element on failure. Outside a retro
     * calculation, a failure also rolls back the person's retro task.
     */
    private void calculate(FormulaParse formulaCalImpl, Long calPersonId, BatchCalResultParamVO batchResultVO,
                           CalRecordVO calRecord, Map<String, CalResultItem> spItemResultMap) {

        List<String> needSaveSalaryItemList = this.calParamVO.getCalParamMap().getNeedSaveSalaryItemList();

        Map<String, Object> calTaskMap = this.calParamVO.getCalParamMap().getCalTaskMap();

        try {

            // The snapshot must come before calculate(); taken afterwards, every freshly
            // calculated range would look covered.
            Map<String, Map<String, Object>> resultCoverMap = copyItemSectionResultMap(
                    formulaCalImpl.getItemSectionResultMap());

            // Writes into the shared per-person result maps handed over in setFormulaCalImplProp.
            formulaCalImpl.calculate();
            CalResultVO calResult = null;
            SalaryItemVO tempSalaryItem = null;
            List<CalResultVO> calResultList = new ArrayList<CalResultVO>(10);
            Map<String, SalaryItemVO> uniqueCodeMap = this.calParamVO.getUniqueCodeMap();
            Map<String, Object> calResultMap = formulaCalImpl.getResultMap();

            // A person without cover data gets empty maps, so dealDataScal receives a null cover
            // result and falls through to the exchange-rate conversion.
            Map<String, CalResultVO> coverResultMap = amountResultCoverMap.getOrDefault(calPersonId,
                    new HashMap<String, CalResultVO>(0));

            Map<String, Map<String, CalResultVO>> coverSectionResultMap = amountSectionResultCoverMap
                    .getOrDefault(calPersonId, new HashMap<String, Map<String, CalResultVO>>(0));

            // The unconverted retro amounts; dealDataScal adds them as the retro difference on
            // whole-period rows only.
            Map<String, BigDecimal> itemRetroResult = new HashMap<String, BigDecimal>(16);
            if (null != this.retroInfo && this.retroInfo.get(calPersonId) != null) {
                itemRetroResult = this.retroInfo.get(calPersonId);
            }

            for (Entry<String, Object> entry : calResultMap.entrySet()) {
                tempSalaryItem = uniqueCodeMap.get(entry.getKey());
                // Only items known to the unique code map and listed for saving produce rows;
                // other results stay only in the engine's result map.
                if (null != tempSalaryItem && needSaveSalaryItemList.contains(tempSalaryItem.getUniqueCode())) {
                    calResult = new CalResultVO();
                    calResult.setCalPersonId(calPersonId);
                    // 结果覆盖逻辑：标记被覆盖的结果
                    if (MapUtils.isNotEmpty(this.sumCoverResultMap)) {
                        Map<String, Object> sumCoverMap = this.sumCoverResultMap.get(calPersonId);
                        if (MapUtils.isNotEmpty(sumCoverMap) && sumCoverMap.containsKey(entry.getKey())) {
                            // The sum-cover flag is set from sumCoverResultMap; dealDataScal can
                            // also set it for amount items that have a cover result.
                            calResult.setResultCover(true);
                        }
                    }

                    calResult.setSalaryItemId(tempSalaryItem.getId());
                    calResult.setDataShowType(tempSalaryItem.getShowType());
                    calResult.setStartDate(this.calParamVO.getCalParamMap().getStartDate());
                    calResult.setEndDate(this.calParamVO.getCalParamMap().getEndDate());
                    // Whole-period rows always get proration index 0 and the task's own start and
                    // end dates.
                    calResult.setProrationIndex(0);
                    // isSection false means a converted amount is rounded to the output currency
                    // scale in dealExrateAndSetPropValue.
                    dealDataScal(itemRetroResult, tempSalaryItem, entry.getValue(), calResult, calTaskMap,
                            coverResultMap.get(entry.getKey()), false);
                    calResultList.add(calResult);
                }
            }

            // Section rows follow the whole-period rows in the list.
            calResultList.addAll(
                    getItemSectionResultList(formulaCalImpl, calPersonId, resultCoverMap, coverSectionResultMap));

            Map<String, Object> params = formulaCalImpl.getParams();
            Map<String, Object> spItemMap = formulaCalImpl.getSpItemMap();
            Map<String, Map<String, Object>> sectionParamMap = formulaCalImpl.getSectionParamMap();
            formulaCalImpl.setSalaryItemUniqueCode(null);
            Map<String, Object> preTaxSpItemValMap = formulaCalImpl.getPreTaxSpItemValMap();
            // Consumes the engine's params and section params: matched values are removed, and
            // what remains becomes system item rows.
            List<CalResultItem> calResultItemList = setCalValueToFormulaItemParam(calPersonId, params, spItemMap,
                    spItemResultMap, sectionParamMap, preTaxSpItemValMap);
            // The only place status "1" is written, and only after all conversions have succeeded.
            calRecord.setCalStatus("1");

            List<CalMessage> calMessageList = this.getCalMessageList(formulaCalImpl.getMessageMap(), calPersonId);

            List<CalResultItemRel> calResultItemRelList = this.getCalResultItemRelList(formulaCalImpl.getSlAndBsItemRelMap(), calPersonId);

            // Appended together, so the batch never holds a success record without its rows.
            batchResultVO.getCalRecordList().add(calRecord);
            batchResultVO.getCalResultItemList().addAll(calResultItemList);
            batchResultVO.getCalResultList().addAll(calResultList);
            batchResultVO.getCalMessageList().addAll(calMessageList);
            batchResultVO.getCalResultItemRelList().addAll(calResultItemRelList);

            batchResultVO.getAccDetailsList().addAll(cleanDataForAccDetails(formulaCalImpl.getAccDetailsMap()));

            // Keyed by person; a second call for the same person replaces the earlier timings.
            formulaConsumeTimeMap.put(calPersonId, formulaCalImpl.getFormulaConsumeTiemMap());

        } catch (Exception ex) {
            // 为记录错误原因，先将错误记录在算薪记录中
            logger.error(ex);
            logger.error("cal error,traceId = {},calPersonId = {},errorMsg = {}", this.traceId, calPersonId,
                    ex.getMessage());
            // A null message falls back to the generic localized failure text.
            String msg = ex.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("计算失败：未知异常，请联系管理员。", "CalculationService_4",
                        "swc-hscs-business");
            }
            // The error element is derived from the engine's current state, using the same "3"
            // that is written as the fail type.
            String errorElement = CalReportUtils.getErrorElement("3", formulaCalImpl);

            calRecord.setFailMsg(msg);
            calRecord.setCalStatus("2");
            calRecord.setFailType("3");
            calRecord.setErrorElement(errorElement);
            batchResultVO.getCalRecordList().add(calRecord);
            // 非集中追溯，报错就删除追溯数据
            if (!this.calParamVO.isRetroCal()) {
                // Rolls back the retro task for just this person and their salary files, using the
                // record and task ids. This runs inside the catch, so an exception from the
                // rollback leaves salaryItemCal after the failure record has already been added.
                List<Long> personIdList = Collections.singletonList(calPersonId);
                // 查询薪资档案
                List<Long> salaryFileIdList = RetroCalHelper.querySalaryFileIdList(personIdList);
                // 回滚追溯任务
                RollBackCalFilterService rollBackCalFilterService = new RollBackCalFilterService();
                rollBackCalFilterService.rollbackRetroTask(Long.valueOf(this.calParamVO.getRecordId()),
                        Long.valueOf(this.calParamVO.getCalTaskId()), personIdList, salaryFileIdList);
            }
        }
    }

    /**
     * Links each saved salary item to the bs items it used in each date range, with that range's
     * proration index. Rows are built only when recording of biz data or attendance biz data is
     * switched on. Classification "0" needs isRecordBizData, classification "1" needs
     * isRecordAttBizData, and any other classification is kept whenever either flag is on.
     */
    private List<CalResultItemRel> getCalResultItemRelList(
            Map<String, Map<String, Set<String>>> slAndBsItemRelMap,
            long calPersonId) {

        // No relations from the engine means no rows, whatever the recording flags say.
        if (slAndBsItemRelMap == null || slAndBsItemRelMap.size() == 0) {
            return new ArrayList<CalResultItemRel>(0);
        }

        CalParamCacheInfo calParamInfo = this.calParamVO.getCalParamMap();
        if (!calParamInfo.isRecordAttBizData() && !calParamInfo.isRecordBizData()) {
            return new ArrayList<CalResultItemRel>(0);
        }

        Map<String, Object> bsDataMap = calParamInfo.getBsMap();

        // An unchecked cast; bsMap must hold a "bizItemInfoMap" entry once either recording flag
        // is on.
        Map<String, Map<String, Object>> bizItemInfoMap = (Map<String, Map<String, Object>>) bsDataMap
                .get("bizItemInfoMap");

        Map<String, SalaryItemVO> uniqueCodeMap = this.calParamVO.getUniqueCodeMap();

        // May be null for a person; every range then gets proration index 0.
        Map<String, Map<String, Integer>> prorationIndexMap = slItemProrationIndexMap.get(calPersonId);

        Map<String, Integer> dateRangeMap = null;
        SalaryItemVO tempItem = null;
        CalResultItemRel rel = null;

        int prorationIndex = 0;
        Map<String, Object> tempBsMap = null;
        String[] bsCodeArr = null;
        List<CalResultItemRel> calResultItemRelList = new ArrayList<CalResultItemRel>(10);
        for (Entry<String, Map<String, Set<String>>> slItemEntry : slAndBsItemRelMap.entrySet()) {
            if (prorationIndexMap != null) {
                dateRangeMap = prorationIndexMap.get(slItemEntry.getKey());
            } else {
                dateRangeMap = null;
            }
            tempItem = uniqueCodeMap.get(slItemEntry.getKey());

            for (Entry<String, Set<String>> dateRangeEntry : slItemEntry.getValue().entrySet()) {
                // Ranges not in the person's index map, such as the whole-period range, fall back
                // to index 0.
                if (dateRangeMap != null && dateRangeMap.containsKey(dateRangeEntry.getKey())) {
                    prorationIndex = dateRangeMap.get(dateRangeEntry.getKey());
                } else {
                    prorationIndex = 0;
                }

                for (String bsCode : dateRangeEntry.getValue()) {

                    tempBsMap = bizItemInfoMap.get(bsCode);

                    // A code not found as is gets looked up by the part before "_@_", so "X_@_2"
                    // resolves to the entry for "X".
                    if (tempBsMap == null) {
                        // 编码带有后缀时，取前缀查找
                        bsCodeArr = bsCode.split("_@_");
                        tempBsMap = bizItemInfoMap.get(bsCodeArr[0]);
                    }

                    // Unknown codes are skipped, as are codes whose classification is not enabled
                    // for recording.
                    if (tempBsMap == null || (!calParamInfo.isRecordBizData() && "0".equals(
                            tempBsMap.get("classification"))) || (!calParamInfo.isRecordAttBizData()
                            && "1".equals(tempBsMap.get("classification")))) {
                        continue;
                    }

                    // The bs item id is stored as a String and parsed to Long here.
                    Long bsItemId = Long.valueOf((String) tempBsMap.get("id"));

                    rel = new CalResultItemRel();
                    rel.setCalPersonId(calPersonId);
                    rel.setSalaryItemId(tempItem.getId());
                    rel.setProrationIndex(prorationIndex);
                    rel.setBizItemId(bsItemId);
                    calResultItemRelList.add(rel);
                }
            }
        }

        return calResultItemRelList;
    }

    /**
     * Makes one CalMessage per message string, keeping the order of the LinkedHashMap the engine
     * was given. The key is mapped to a formula id through formulaItemRelMap; a key missing there
     * gives a null formula id, not an error.
     */
    private List<CalMessage> getCalMessageList(Map<String, List<String>> messageMap, Long calPersonId) {

        List<CalMessage> calMessageList = new ArrayList<CalMessage>(10);
        if (messageMap == null || messageMap.size() == 0) {
            return calMessageList;
        }

        CalParamCacheInfo calParamCacheInfo = this.calParamVO.getCalParamMap();
        Map<String, Long> formulaItemRelMap = calParamCacheInfo.getFormulaItemRelMap();
        CalMessage messageObj = null;
        Long formulaId = null;
        for (Entry<String, List<String>> entry : messageMap.entrySet()) {
            formulaId = formulaItemRelMap.get(entry.getKey());
            for (String msg : entry.getValue()) {
                messageObj = new CalMessage();
                messageObj.setCalPersonId(calPersonId);
                messageObj.setFormulaId(formulaId);
                messageObj.setMessage(msg);
                calMessageList.add(messageObj);
            }
        }
        return calMessageList;
    }

    /**
     * Skips details flagged only-formula-use and clears accInfo on the rest before they go into
     * the batch. The objects are changed in place, so the person's map in allAccDetailsMap shows
     * the cleared accInfo too.
     */
    private List<AccDetailsVO> cleanDataForAccDetails(Map<String, AccDetailsVO> accDetailsMap) {
        if (accDetailsMap == null || accDetailsMap.size() == 0) {
            return new ArrayList<AccDetailsVO>(0);
        }

        List<AccDetailsVO> accDetailsList = new ArrayList<AccDetailsVO>(accDetailsMap.size());
        AccDetailsVO temp = null;
        for (Entry<String, AccDetailsVO> entry : accDetailsMap.entrySet()) {
            temp = entry.getValue();
            if (temp.isOnlyFormulaUse()) {
                continue;
            }
            temp.setAccInfo(null);
            accDetailsList.add(temp);
        }
        return accDetailsList;
    }

    /**
     * Makes one CalResultVO per saved item per date range. Each range key "start@end" is split on
     * "@", and both halves are parsed with "yyyy-MM-dd" as the row's dates. The row gets the
     * range's proration index, a cover flag from the snapshot or from the amount cover map, the
     * value handled by dealDataScal without any retro difference, and the ratio from
     * proportionMap.
     */
    private List<CalResultVO> getItemSectionResultList(FormulaParse formulaCalImpl,Long calPersonId,
                                                       Map<String, Map<String, Object>> resultCoverMap, Map<String, Map<String, CalResultVO>> coverSectionResultMap) throws Exception {
        Map<String, Map<String, Object>> itemSectionResultMap = formulaCalImpl.getItemSectionResultMap();

        // Without section results there are no section rows, and slItemProrationIndexMap is not
        // touched.
        if (null == itemSectionResultMap || itemSectionResultMap.size() == 0) {
            return new ArrayList<CalResultVO>(0);
        }

        Map<String, SalaryItemVO> uniqueCodeMap = this.calParamVO.getUniqueCodeMap();
        List<String> needSaveSalaryItemList = this.calParamVO.getCalParamMap().getNeedSaveSalaryItemList();

        Map<String, Object> calTaskMap = this.calParamVO.getCalParamMap().getCalTaskMap();

        Map<String, Map<String, BigDecimal>> proportionMap = formulaCalImpl.getProportionMap();

        Map<String, Map<String, Integer>> prorationIndexMap = slItemProrationIndexMap.get(calPersonId);

        List<CalResultVO> calResultList = new ArrayList<CalResultVO>(10);

        Map<String, Integer> tempDateRangeIndexMap = null;

        CalResultVO calResult = null;
        SalaryItemVO tempSalaryItem = null;
        Map<String, BigDecimal> itemRangeProrationMap = null;

        Map<String, CalResultVO> dateRangeCoverMap = null;

        String[] dateRange = null;

        for (Entry<String, Map<String, Object>> itemEntry : itemSectionResultMap.entrySet()) {
            tempSalaryItem = uniqueCodeMap.get(itemEntry.getKey());
            if (null != tempSalaryItem && needSaveSalaryItemList.contains(tempSalaryItem.getUniqueCode())) {
                itemRangeProrationMap = proportionMap.get(itemEntry.getKey());

                // The person's index map comes from slItemProrationIndexMap and is read here
                // without a null check, so it must be present whenever saved section results
                // exist.
                tempDateRangeIndexMap = prorationIndexMap.get(itemEntry.getKey());

                // Ranges already present before this run; an item missing from the snapshot gets
                // an empty map, so all its ranges count as newly calculated.
                Map<String, Object> tempMap = resultCoverMap.getOrDefault(itemEntry.getKey(),
                        new HashMap<String, Object>(16));
                dateRangeCoverMap = coverSectionResultMap.getOrDefault(itemEntry.getKey(),
                        new HashMap<String, CalResultVO>(16));

                for (Entry<String, Object> dateRangeEntry : itemEntry.getValue().entrySet()) {
                    // A key without "@" leaves dateRange with one element, and reading index 1
                    // throws; the caller's catch records that as a failure.
                    dateRange = dateRangeEntry.getKey().split("@");
                    calResult = new CalResultVO();
                    calResult.setCalPersonId(calPersonId);
                    calResult.setSalaryItemId(tempSalaryItem.getId());
                    calResult.setDataShowType(tempSalaryItem.getShowType());
                    calResult.setStartDate(SWCDateTimeUtils.parseDate(dateRange[0], "yyyy-MM-dd"));
                    calResult.setEndDate(SWCDateTimeUtils.parseDate(dateRange[1], "yyyy-MM-dd"));

                    // A missing index is only logged, and the proration index is not set on the
                    // row.
                    if (tempDateRangeIndexMap != null && tempDateRangeIndexMap.get(dateRangeEntry.getKey()) != null) {
                        calResult.setProrationIndex(tempDateRangeIndexMap.get(dateRangeEntry.getKey()));
                    } else {
                        logger.info("calpersonid={},sluniquecode = {},dateRange = {}, no index", calPersonId,
                                itemEntry.getKey(), dateRangeEntry.getKey());
                    }
                    // 结果覆盖逻辑：标记被覆盖的分段结果
                    if (tempMap.containsKey(dateRangeEntry.getKey())) {
                        // Covered means the range held a value before calculate() ran.
                        calResult.setResultCover(true);
                    } else {
                        calResult.setResultCover(false);
                    }
                    // A null retro map means section rows never carry a retro difference;
                    // isSection true keeps full precision after currency conversion.
                    dealDataScal(null, tempSalaryItem, dateRangeEntry.getValue(), calResult, calTaskMap,
                            dateRangeCoverMap.get(dateRangeEntry.getKey()), true);
                    // Runs after dealDataScal, so the ratio is set even when the value was null
                    // and left unset.
                    setProrationValue(dateRangeEntry.getKey(), calResult, itemRangeProrationMap);
                    calResultList.add(calResult);
                }
            }
        }
        return calResultList;
    }

    /**
     * Fills the row's value by show type. A null value leaves the row without a value. For
     * "amount", a cover result replaces the calculated amount and its exchange data; cover 100.00
     * plus retro 5 gives 105.00, while oriAmountValue keeps the freshly calculated figure. Without
     * a cover, the amount is converted and the retro difference is only recorded. For "num", the
     * retro difference is recorded but not added. For "text", the length is checked against
     * dataLength. For "date", epoch milliseconds are stored. Any other type is stored as is.
     */
    private void dealDataScal(Map<String, BigDecimal> itemRetroResult, SalaryItemVO item, Object value,
                              CalResultVO calResult, Map<String, Object> calTaskMap, CalResultVO coverResult, boolean isSection)
            throws Exception {

        if (value == null) {
            return;
        }

        // 处理追溯金额
        BigDecimal retroDiffValue = BigDecimal.ZERO;

        // The retro amount is looked up by unique code; a key mapped to null counts as zero.
        if (null != itemRetroResult && itemRetroResult.containsKey(item.getUniqueCode())) {

            BigDecimal retroResult = itemRetroResult.get(item.getUniqueCode());

            if (null != retroResult) {
                retroDiffValue = retroDiffValue.add(retroResult);
            }
        }

        // Loaded once per call; only the amount and num branches use it.
        String lengthLargeMsg = ResManager.loadKDString("薪酬项目“{0}”的计算结果的整数位长度为“{1}”，已超出设定的最大长度13位，请联系管理员。",
                "SalaryCalServiceHelper_7", "swc-hscs-business");

        if (SWCStringUtils.equals("amount", item.getShowType())) {
            // Going through String.valueOf accepts any numeric type or numeric string; a
            // non-numeric value throws NumberFormatException, which calculate records as a
            // failure.
            BigDecimal calAmountValue = new BigDecimal(String.valueOf(value));

            checkAmountAndNumValue(calAmountValue, lengthLargeMsg, item.getName());

            calResult.setOriAmountValue(calAmountValue);

            // With a cover, the row ignores its own converted value and takes the cover's amount
            // and its rate and quote type; the output currency is still the item's own.
            if (coverResult != null) {
                if (retroDiffValue.compareTo(BigDecimal.ZERO) != 0) {
                    calResult.setCalAmountValue(coverResult.getCalAmountValue().add(retroDiffValue));
                    calResult.setCalResultValue(coverResult.getCalAmountValue().add(retroDiffValue));
                } else {
                    calResult.setCalAmountValue(coverResult.getCalAmountValue());
                    calResult.setCalResultValue(coverResult.getCalAmountValue());
                }
                calResult.setOutputCurrencyId(item.getOutputCurrencyId());

                calResult.setExRateValue(coverResult.getExRateValue());
                calResult.setExRateType(coverResult.getExRateType());

                calResult.setResultCover(true);
            } else {

                // Fills the amount, result value, output currency and rate fields from
                // oriAmountValue, which must be set just before.
                dealExrateAndSetPropValue(item, calTaskMap, calResult, isSection);
            }

            // Recorded only when non-zero, so rows without retro data leave the field unset.
            if (retroDiffValue.compareTo(BigDecimal.ZERO) != 0) {
                calResult.setRetroDiffValue(retroDiffValue);
            }

        } else if (SWCStringUtils.equals("num", item.getShowType())) {

            // Checked for the 13-digit integer limit like amounts, but never converted to another
            // currency.
            BigDecimal numValue = new BigDecimal(String.valueOf(value));
            checkAmountAndNumValue(numValue, lengthLargeMsg, item.getName());

            calResult.setCalResultValue(numValue);
            if (retroDiffValue.compareTo(BigDecimal.ZERO) != 0) {
                calResult.setRetroDiffValue(retroDiffValue);
            }
        } else if (SWCStringUtils.equals("text", item.getShowType())) {
            // Measured on the String.valueOf form, so a number stored on a text item is checked by
            // its printed length.
            if (String.valueOf(value).length() > item.getDataLength()) {
                String msg = ResManager.loadKDString("薪酬项目“{0}”的计算结果数据长度过长，已超出设定的数据长度“{1}”，请联系管理员。",
                        "CalculationService_2", "swc-hscs-business");
                throw new KDBizException(MessageFormat.format(msg, item.getName(), item.getDataLength()));
            }
            calResult.setCalResultValue(value);
        } else if (SWCStringUtils.equals("date", item.getShowType())) {
            // A non-Date value throws ClassCastException here, which calculate records as a
            // failure.
            long itemValue = ((Date) value).getTime();
            calResult.setCalResultValue(itemValue);
        } else {
            calResult.setCalResultValue(value);
        }
    }

    /**
     * Counts the integer digits by truncating toward zero and dropping the sign, then fails above
     * 13. -12345678901234.5 becomes 12345678901234, which has 14 digits and fails; 0.9 becomes
     * "0", which counts as 1 digit.
     */
    private void checkAmountAndNumValue(BigDecimal value, String msg, String itemName) {
        if (value == null) {
            return;
        }

        // Rebuilt from the plain string so that the digit count after setScale(0) is taken from a
        // value without an exponent.
        BigDecimal temp = new BigDecimal(value.toPlainString());
        temp = temp.setScale(0, RoundingMode.DOWN).abs();
        int integerDigits = temp.toPlainString().length();
        if (integerDigits > 13) {
            throw new KDBizException(MessageFormat.format(msg, itemName, integerDigits));
        }
    }

    /**
     * Converts oriAmountValue into the calculation currency when the item outputs in another
     * currency. The rate is taken from the cache or fetched and cached. When the quote type is
     * true the amount is divided by the rate at CalUtils.getMaxScale() with rounding mode 4, which
     * is half-up; otherwise it is multiplied. For example 100 at rate 7 gives 700 when multiplied,
     * or 14.285… when divided. Whole-period rows are then rounded to the output currency scale, so
     * with scale 2 and half-up that becomes 14.29; section rows keep full precision.
     */
    private void dealExrateAndSetPropValue(SalaryItemVO item, Map<String, Object> calTaskMap,
                                           CalResultVO calResult, boolean isSection) throws Exception {
        Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
        String calCurrencyName = MapUtils.getString(calTaskMap, "calCurrencyName");
        Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");

        // An item without an output currency is treated like one already in the calculation
        // currency.
        if (item.getOutputCurrencyId() != null && !item.getOutputCurrencyId().equals(calCurrencyId)) {
            // Parsed only when a conversion is needed, from the raw task map rather than the
            // prepared task data map.
            Date exratedate = SWCDateTimeUtils.parseDate((String) calTaskMap.get("exratedate"),
                    "yyyy-MM-dd");

            // The same key format dealExChangeRateData hands to CalOperationHelper through the
            // shared cache.
            String key = item.getOutputCurrencyId() + "@" + calCurrencyId;
            ExchangeRateInfo info = exrateCacheMap.get(key);

            if (null == info) {
                // Only successful lookups are cached, so a missing rate is looked up again for the
                // next item and fails again.
                info = ExchangeRateHelper.getExchangeRateInfo(calCurrencyId, item.getOutputCurrencyId(), exratetableId,
                        exratedate);

                if (null == info) {
                    throw new KDBizException(ResManager.loadKDString("币种“{0}”与币种“{1}”未维护汇率值，请检查汇率数据。",
                            "SalaryCalServiceHelper_6", "swc-hscs-business",
                            calCurrencyName, item.getOutputCurrencyName()));
                }
                exrateCacheMap.put(key, info);
            }

            BigDecimal itemValue;

            // 按汇率的报价方式换算金额
            if (info.getQuoteType()) {
                // The division needs an explicit scale because an exact quotient such as 1/3
                // cannot be represented and would throw ArithmeticException.
                itemValue = calResult.getOriAmountValue().divide(info.getExchangeRate(), CalUtils.getMaxScale(), 4);
            } else {
                itemValue = calResult.getOriAmountValue().multiply(info.getExchangeRate());
            }

            // Only whole-period rows are rounded; section rows keep the unrounded converted value.
            if (!isSection) {
                // 金额按输出币种精度设置进行换算保留
                itemValue = itemValue.setScale(item.getOutputCurrencyScale(), ItemDataUtils.getRoundingMode(item.getDataroundId()));
            }

            calResult.setCalAmountValue(itemValue);
            calResult.setCalResultValue(itemValue);
            calResult.setOutputCurrencyId(item.getOutputCurrencyId());

            calResult.setExRateValue(info.getExchangeRate());
            calResult.setExRateType(info.getQuoteType());
        } else {
            // Same currency: the amount is copied unchanged, the output currency becomes the
            // calculation currency, and the rate is recorded as 1 with quote type false.
            calResult.setCalAmountValue(calResult.getOriAmountValue());
            calResult.setCalResultValue(calResult.getOriAmountValue());
            calResult.setOutputCurrencyId(calCurrencyId);

            calResult.setExRateValue(BigDecimal.ONE);
            calResult.setExRateType(Boolean.FALSE);
        }

    }

    /**
     * <pre>
     * 设置分段项目的比例
     * </pre>
     *
     * @param dateRange        计算区间
     * @param calResult        计算结果
     * @param itemProrationMap 项目占比Map
     */
    private void setProrationValue(String dateRange, CalResultVO calResult,
                                   Map<String, BigDecimal> itemProrationMap) {
        // A missing ratio map, or a range not in it, gives proration 0; a map {r: 0.5} gives 0.5
        // on the row for range r.
        if (null == itemProrationMap || itemProrationMap.size() == 0) {
            calResult.setProration(BigDecimal.ZERO);
            return;
        }
        BigDecimal tempProrationValue = itemProrationMap.get(dateRange);
        if (null == tempProrationValue) {
            calResult.setProration(BigDecimal.ZERO);
        } else {
            calResult.setProration(tempProrationValue);
        }
    }

    /**
     * 将计算结果赋值给对象
     *
     * @param calPersonId          计算人员
     * @param paramMap             非区间薪酬项目的结果Map
     * @param spItemMap            支持项目的结果Map
     * @param spItemResultMap      支持项目结果对象的Map
     * @param sectionParamMap      区间取数的项目的结果Map
     * @param preTaxSpItemValMap   临时存放税前税后支持项目的值
     * @return 结果参数的集合
     */
    private List<CalResultItem> setCalValueToFormulaItemParam(Long calPersonId, Map<String, Object> paramMap,
                                                              Map<String, Object> spItemMap, Map<String, CalResultItem> spItemResultMap,
                                                              Map<String, Map<String, Object>> sectionParamMap,
                                                              Map<String, Object> preTaxSpItemValMap) throws ParseException {

        // Turns the engine's leftover parameter values into CalResultItem rows. Template items
        // from calResultDataMap take their values out of paramMap for the whole-period range
        // (prorate type "0") or out of that range's section params (prorate type "1"). Every value
        // a template consumes is removed, so whatever remains becomes a system item through
        // buildFtCalItemResult. Sp items are then cloned from their templates, with the value,
        // calculation block and any pre-tax value filled in.
        Map<String, String> fetchItemDataTypeMap = this.calParamVO.getCalParamMap().getFetchItemDataTypeMap();
        Map<String, Long> fetchItemCodeIdMap = this.calParamVO.getCalParamMap().getFetchItemCodeIdMap();
        // A person without templates skips straight to the system item rows.
        Map<String, Map<String, CalResultItem>> dateFormulaItemParamMap = calResultDataMap.getOrDefault(calPersonId,
                new HashMap<String, Map<String, CalResultItem>>(16));
        CalParamCacheInfo calParamMap = this.calParamVO.getCalParamMap();
        Map<String, Set<String>> itemCalBlockMap = calParamMap.getItemCalBlockMap();

        // The same whole-period key the engines received as their default section, which is how
        // whole-period templates are told apart from section templates.
        String calTaskDateRange = CalUtils.getDataRange(calParamMap.getStartDate(), calParamMap.getEndDate());

        Map<String, Object> bsDataMap = this.calParamVO.getCalParamMap().getBsMap();
        if (bsDataMap == null) {
            bsDataMap = new HashMap<String, Object>(0);
        }
        Map<String, Map<String, Object>> bizItemInfoMap = (Map<String, Map<String, Object>>) bsDataMap
                .getOrDefault("bizItemInfoMap", new HashMap<String, Map<String, Object>>(0));

        List<CalResultItem> calTableCalItemList = new ArrayList<CalResultItem>(10);

        for (Entry<String, Map<String, CalResultItem>> dateEntry : dateFormulaItemParamMap.entrySet()) {
            // Whole-period templates take their values from paramMap and consume them.
            if (calTaskDateRange.equals(dateEntry.getKey())) {
                setCalItemProp(calPersonId, paramMap, calTableCalItemList, dateEntry, "0",
                        itemCalBlockMap, bizItemInfoMap);
            } else {
                // A range with no section params uses a fresh empty map, so its templates get null
                // results.
                Map<String, Object> tempMap = sectionParamMap.getOrDefault(dateEntry.getKey(),
                        new HashMap<String, Object>(16));

                setCalItemProp(calPersonId, tempMap, calTableCalItemList, dateEntry, "1",
                        itemCalBlockMap, bizItemInfoMap);

                // Drops ranges whose params were fully consumed, so the system-item loop below
                // only sees ranges with values left over.
                if (tempMap.size() == 0) {
                    sectionParamMap.remove(dateEntry.getKey());
                }
            }
        }

        // The period's own start and end dates are used for whole-period system items.
        if (paramMap.size() > 0) {
            buildFtCalItemResult(calPersonId, paramMap, fetchItemDataTypeMap, fetchItemCodeIdMap, calParamMap.getStartDate(), calParamMap.getEndDate(), "0", calTableCalItemList, itemCalBlockMap);
        }

        if (sectionParamMap.size() > 0) {

            String[] dateArr = null;
            Date prorationStart = null;
            Date prorationEnd = null;
            for (Entry<String, Map<String, Object>> entry : sectionParamMap.entrySet()) {

                // Each remaining range key is split on "@" and parsed with "yyyy-MM-dd" to date
                // the section's system items.
                dateArr = entry.getKey().split("@");
                prorationStart = SWCDateTimeUtils.parseDate(dateArr[0], "yyyy-MM-dd");
                prorationEnd = SWCDateTimeUtils.parseDate(dateArr[1], "yyyy-MM-dd");
                buildFtCalItemResult(calPersonId, entry.getValue(), fetchItemDataTypeMap, fetchItemCodeIdMap, prorationStart, prorationEnd, "1", calTableCalItemList, itemCalBlockMap);
            }
        }

        // Rows are made only when the template, the item info and the value are all present.
        // Numeric and amount values are checked against the 13-digit limit first.
        if (null != spItemMap) {
            Map<String, ItemInfo> spItemInfoMap = calParamMap.getSpItemInfoMap();

            String lengthLargeMsg = ResManager.loadKDString("支持项目“{0}”结果值的整数位长度为“{1}”，已超出设定的最大长度13位，请联系管理员。",
                    "SalaryCalServiceHelper_10", "swc-hscs-business");

            ItemInfo spItemInfo = null;

            for (Entry<String, Object> entry : spItemMap.entrySet()) {
                String itemKey = entry.getKey();
                Object value = entry.getValue();
                spItemInfo = spItemInfoMap.get(itemKey);

                CalResultItem itemParam = spItemResultMap.get(itemKey);
                if (itemParam != null && spItemInfo != null && value != null) {
                    if (DataTypeEnum.NUMBERIC.getDbId() == spItemInfo.getDataTypeId()
                            || DataTypeEnum.AMOUNT.getDbId() == spItemInfo.getDataTypeId()) {
                        checkAmountAndNumValue(new BigDecimal(String.valueOf(value)), lengthLargeMsg,
                                spItemInfo.getName());
                    }
                    // Cloned so that the shared template in the cached sp result map is not
                    // changed from one person to the next.
                    CalResultItem itemParamClone = (CalResultItem) itemParam.clone();
                    itemParamClone.setCalPersonId(calPersonId);
                    itemParamClone.setItemResult(value);
                    itemParamClone.setProrationIndex(0);

                    setCalBlock(itemParamClone, itemCalBlockMap.get(itemKey), this.calParamVO.getCalType());

                    Object preTaxVal = preTaxSpItemValMap.get(itemKey);
                    // The pre-tax value is set only for the "cal" type, and only when the engine
                    // recorded one for this key.
                    if ("cal".equals(this.calParamVO.getCalType()) && preTaxVal != null) {
                        itemParamClone.setPreTaxValue(this.tranlateValue(preTaxVal, spItemInfo));
                    }
                    calTableCalItemList.add(itemParamClone);
                }
            }
        }

        return calTableCalItemList;
    }

    /**
     * Turns a pre-tax value into text by the sp item's data type. Numbers use toPlainString, so
     * 1E+3 becomes "1000". Dates use SWCDateTimeUtils.formatDate. Everything else, and any value
     * of an unexpected Java type, uses String.valueOf.
     */
    private String tranlateValue(Object preTaxVal, ItemInfo spItemInfo) {
        String value = null;

        if (DataTypeEnum.NUMBERIC.getDbId() == spItemInfo.getDataTypeId()) {
            if (preTaxVal instanceof BigDecimal) {
                value = ((BigDecimal) preTaxVal).toPlainString();
            } else {
                value = String.valueOf(preTaxVal);
            }
        } else if (DataTypeEnum.DATE.getDbId() == spItemInfo.getDataTypeId()) {
            if (preTaxVal instanceof Date) {
                value = SWCDateTimeUtils.formatDate((Date) preTaxVal);
            } else {
                value = String.valueOf(preTaxVal);
            }
        } else {
            value = String.valueOf(preTaxVal);
        }
        return value;
    }

    /**
     * Applies only to the "cal" type. Several blocks collapse to "2", a single block is copied,
     * and an empty or missing set leaves the item unchanged.
     */
    private void setCalBlock(CalResultItem item, Set<String> calBlockSet, String calType) {
        if (!"cal".equals(calType)) {
            return;
        }
        if (calBlockSet == null || calBlockSet.size() == 0) {
            return;
        }
        if (calBlockSet.size() > 1) {
            // 存在多个计算块
            item.setCalBlock("2");
        } else {
            for (String calBlock : calBlockSet) {
                item.setCalBlock(calBlock);
            }
        }
    }

    /**
     * Makes system item rows from leftover params. "BS_" keys are skipped because setCalItemProp
     * handles them as template items. Types that map to SaveDataTypeEnum.LONG are skipped as well.
     */
    private void buildFtCalItemResult(Long calPersonId, Map<String, Object> paramMap,
                                      Map<String, String> fetchItemDataTypeMap, Map<String, Long> fetchItemCodeIdMap, Date startDate, Date endDate, String prorateType, List<CalResultItem> calTableCalItemList, Map<String, Set<String>> itemCalBlockMap) {
        if (paramMap == null || paramMap.size() == 0) {
            return;
        }
        String itemDataType = null;
        for (Entry<String, Object> entry : paramMap.entrySet()) {
            if (entry.getKey().startsWith("BS_")) {
                continue;
            }
            itemDataType = fetchItemDataTypeMap.get(entry.getKey());
            if (SaveDataTypeEnum.LONG == SaveDataTypeEnum.getDataType(itemDataType)) {
                continue;
            }
            calTableCalItemList.add(assembleFtCalResultItem(calPersonId, entry,
                    fetchItemDataTypeMap, fetchItemCodeIdMap, startDate, endDate, prorateType, itemCalBlockMap));
        }
    }

    /**
     * Changes the template objects themselves. remove() both takes the value out of paramMap and
     * returns it, so a template whose key is absent gets a null result. "BS_" items are checked
     * against the 13-digit limit before the prorate type and block are set.
     */
    private void setCalItemProp(Long calPersonId, Map<String, Object> paramMap,
                                List<CalResultItem> calTableCalItemList, Entry<String, Map<String, CalResultItem>> dateEntry,
                                String prorateType, Map<String, Set<String>> itemCalBlockMap,
                                Map<String, Map<String, Object>> bizItemInfoMap) {
        for (Entry<String, CalResultItem> entry : dateEntry.getValue().entrySet()) {
            String itemKey = entry.getKey();
            CalResultItem itemParam = entry.getValue();
            itemParam.setItemResult(paramMap.remove(itemKey));
            itemParam.setCalPersonId(calPersonId);

            if (itemKey.startsWith("BS_")) {
                checkBsItemValue(itemParam, bizItemInfoMap, itemKey);
            }
            itemParam.setProrateType(prorateType);
            setCalBlock(itemParam, itemCalBlockMap.get(itemKey), this.calParamVO.getCalType());
            calTableCalItemList.add(itemParam);
        }
    }

    /**
     * Only amount and num show types are checked. Both the result and oriAmountValue must stay
     * within 13 integer digits. The error names the item through bizItemInfoMap, which gives a
     * null name when the code is not listed there.
     */
    private void checkBsItemValue(CalResultItem itemParam, Map<String, Map<String, Object>> bizItemInfoMap,
                                  String uniqueCode) {

        SaveDataTypeEnum dataTypeEnum = SaveDataTypeEnum.getDataType(itemParam.getDataShowType());

        if (SaveDataTypeEnum.AMOUNT != dataTypeEnum && SaveDataTypeEnum.NUM != dataTypeEnum) {
            return;
        }

        String lengthLargeMsg = ResManager.loadKDString("业务项目“{0}”结果值的整数位长度为“{1}”，已超出设定的最大长度13位，请联系管理员。",
                "SalaryCalServiceHelper_11", "swc-hscs-business");

        Map<String, Object> itemInfoMap = bizItemInfoMap.getOrDefault(uniqueCode,
                new HashMap<String, Object>(0));

        if (itemParam.getItemResult() != null) {
            checkAmountAndNumValue(new BigDecimal(String.valueOf((Object) itemParam.getItemResult())), lengthLargeMsg,
                    (String) itemInfoMap.get("name"));
        }

        if (itemParam.getOriAmountValue() != null) {
            checkAmountAndNumValue(itemParam.getOriAmountValue(), lengthLargeMsg, (String) itemInfoMap.get("name"));
        }
    }

    /**
     * Builds a new SYSITEM row. The id comes from the fetch code map and the show type from the
     * data type map, both looked up by the param key.
     */
    private CalResultItem assembleFtCalResultItem(Long calPersonId, Map.Entry<String, Object> entry,
                                                  Map<String, String> fetchFieldInfoMap, Map<String, Long> fetchItemCodeIdMap,
                                                  Date startDate, Date endDate, String prorateType, Map<String, Set<String>> itemCalBlockMap) {
        CalResultItem calResultItem = new CalResultItem(CalResultItemEnum.SYSITEM);
        calResultItem.setCalPersonId(calPersonId);
        calResultItem.setItemId(fetchItemCodeIdMap.get(entry.getKey()));
        calResultItem.setDataShowType(fetchFieldInfoMap.get(entry.getKey()));
        calResultItem.setItemResult(entry.getValue());
        calResultItem.setProrateType(prorateType);
        calResultItem.setStartDate(startDate);
        calResultItem.setEndDate(endDate);
        setCalBlock(calResultItem, itemCalBlockMap.get(entry.getKey()), this.calParamVO.getCalType());
        return calResultItem;
    }

    /**
     * This setter and the similar ones below replace a null with an empty map, so the later get
     * calls find no entry instead of failing.
     */
    public void setSlItemSectionResultMap(Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap) {
        if (null == slItemSectionResultMap) {
            slItemSectionResultMap = new HashMap<Long, Map<String, Map<String, Object>>>(16);
        }
        this.slItemSectionResultMap = slItemSectionResultMap;
    }

    public void setSlItemResultMap(Map<Long, Map<String, Object>> slItemResultMap) {
        if (null == slItemResultMap) {
            slItemResultMap = new HashMap<Long, Map<String, Object>>(16);
        }
        this.slItemResultMap = slItemResultMap;
    }

    /**
     * Unlike the others it assigns in both branches, but the effect is the same: null becomes an
     * empty map.
     */
    public void setAllAccDetailsMap(Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap) {
        if (null == allAccDetailsMap) {
            this.allAccDetailsMap = new HashMap<Long, Map<String, AccDetailsVO>>(16);
        } else {
            this.allAccDetailsMap = allAccDetailsMap;
        }
    }

    public void setItemParamMap(Map<Long, Map<String, Object>> itemParamMap) {
        if (null == itemParamMap) {
            itemParamMap = new HashMap<Long, Map<String, Object>>(16);
        }
        this.itemParamMap = itemParamMap;
    }

    /**
     * 获取薪资档案对应的人员的合法薪酬项目
     *
     * @param calParamInfo    算薪参数VO
     * @param salaryFileIdList 薪资档案ID
     * @return 人员的合法薪酬项目Map
     * @throws ParseException 字符串转日期异常
     */
    public static Map<Long, HashSet<Long>> getFileSalaryItemMap(CalParamCacheInfo calParamInfo,
                                                                List<Long> salaryFileIdList) throws ParseException {
        // Both dates are reduced to day precision with "yyyy-MM-dd" before the validity query. The
        // rule's item id strings are converted to a Long set, which must be a HashSet for the cast
        // to succeed.
        Date startDate = SWCDateTimeUtils.formatDateToDate(calParamInfo.getStartDate(), "yyyy-MM-dd");
        Date endDate = SWCDateTimeUtils.formatDateToDate(calParamInfo.getEndDate(), "yyyy-MM-dd");
        List<String> calRuleItemIdList = calParamInfo.getCalRuleItemIdList();
        GetValidSalaryItemInSalaryFileService validSalaryItemInSalaryFileService =
                GetValidSalaryItemInSalaryFileService.createInstance();

        // Returns, for each salary file, the item ids that are valid for the period and also
        // belong to the calculation rule.
        return validSalaryItemInSalaryFileService.getValidSalaryItemMap(salaryFileIdList, startDate, endDate,
                (HashSet<Long>) CalUtils.listStringToSetLong(calRuleItemIdList));
    }

    /**
     * Null is accepted; setFormulaCalImplProp and calculate both check for it before reading.
     */
    public void setPersonItemRetroResult(Map<Long, Map<String, BigDecimal>> retroInfo) {
        this.retroInfo = retroInfo;
    }

    public void setItemSectionParamMap(Map<Long, Map<String, Map<String, Object>>> itemSectionParamMap) {
        if (null == itemSectionParamMap) {
            itemSectionParamMap = new HashMap<Long, Map<String, Map<String, Object>>>(16);
        }
        this.itemSectionParamMap = itemSectionParamMap;
    }

    /**
     * Kept as given, even null. setFormulaCalImplProp then calls get and containsKey on it, so
     * callers must pass a map.
     */
    public void setItemSectionMap(Map<Long, Map<String, List<String>>> itemSectionMap) {
        this.itemSectionMap = itemSectionMap;
    }

    public void setAllDataReaderDataMap(Map<Long, Map<String, Object>> allDataReaderDataMap) {
        if (allDataReaderDataMap == null) {
            allDataReaderDataMap = new HashMap<Long, Map<String, Object>>(16);
        }
        this.allDataReaderDataMap = allDataReaderDataMap;
    }

    /**
     * No null replacement; setCalValueToFormulaItemParam calls getOrDefault on this map.
     */
    public void setCalResultDataMap(Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap) {
        this.calResultDataMap = calResultDataMap;
    }

    public void setCalConvertSectionMap(Map<Long, Map<String, List<String>>> calConvertSectionMap) {
        this.calConvertSectionMap = calConvertSectionMap;
    }

    public void setSlItemConvertRelMap(Map<Long, Map<String, Map<String, ProrationRuleVO>>> slItemConvertRelMap) {
        this.slItemConvertRelMap = slItemConvertRelMap;
    }

    public void setSlItemProrationIndexMap(Map<Long, Map<String, Map<String, Integer>>> slItemProrationIndexMap) {
        this.slItemProrationIndexMap = slItemProrationIndexMap;
    }

    /**
     * Returns the live map, so changes by the caller show up in later salaryItemCal calls.
     */
    public Map<Long, Map<String, Object>> getSpItemCalResultMap() {
        return spItemCalResultMap;
    }

    public void setSpItemCalResultMap(Map<Long, Map<String, Object>> spItemCalResultMap) {
        if (null == spItemCalResultMap) {
            spItemCalResultMap = new HashMap<Long, Map<String, Object>>(16);
        }
        this.spItemCalResultMap = spItemCalResultMap;
    }

    /**
     * Returns the live map that calculate keeps filling, one entry per successfully calculated
     * person.
     */
    public Map<Long, Map<String, Long>> getFormulaConsumeTimeMap() {
        return formulaConsumeTimeMap;
    }

    /**
     * A null here would make the next successful calculate fail at the put, and that failure would
     * be recorded against the person.
     */
    public void setFormulaConsumeTimeMap(Map<Long, Map<String, Long>> formulaConsumeTimeMap) {
        this.formulaConsumeTimeMap = formulaConsumeTimeMap;
    }

    /**
     * 模拟运行薪酬项目
     *
     * @param formulaCalClass     运行期类
     * @param calPersonId         人员信息ID
     * @param spItemUniqueCodeList 系统支持项目
     * @param spItemDataMap       支持项目数据集合
     * @param validSLUniqueCodeSet   人员的合法薪酬项目集合
     * @param useType             运行使用场合
     * @return 模拟计算结果
     */
    public Map<String, Object> analogCal(FormulaParse formulaCalClass, Long calPersonId,
                                         List<String> spItemUniqueCodeList,
                                         Map<String, Object> spItemDataMap, HashSet<String> validSLUniqueCodeSet,
                                         String useType) {
        // Uses the same setup as a real run, so results are still written into the person's shared
        // result maps; only the proportion and percentage maps are empty. Use types "1" and "2"
        // turn proration on and return one value per item, taken from the section results. Any
        // other use type returns the engine's plain result map. No rows or records are produced,
        // and exceptions reach the caller.
        setFormulaCalImplProp(formulaCalClass, calPersonId, spItemUniqueCodeList, spItemDataMap, validSLUniqueCodeSet,
                new HashMap<String, Map<String, BigDecimal>>(0),
                new HashMap<String, BigDecimal>(0));

        if ("1".equals(useType) || "2".equals(useType)) {
            formulaCalClass.setCalProration(true);
        }

        formulaCalClass.calculate();

        Map<String, Object> calResultMap = null;

        if ("1".equals(useType) || "2".equals(useType)) {
            calResultMap = sectionResultToSumResult(formulaCalClass.getItemSectionResultMap());
        } else {
            calResultMap = formulaCalClass.getResultMap();
        }

        return calResultMap;
    }

    /**
     * 将分段取数的薪酬项目结果转换为每个项目一个值（取最后一个分段的值）
     *
     * @param itemSectionResultMap 分段结果
     * @return 转换后的结果
     */
    private Map<String, Object> sectionResultToSumResult(
            Map<String, Map<String, Object>> itemSectionResultMap) {
        // Keeps one value per item: the last entry its inner map yields while iterating, so which
        // range wins depends on the map type the engine supplies. Items with null or empty inner
        // maps are left out.
        Map<String, Object> calResultMap = new HashMap<String, Object>(16);
        if (itemSectionResultMap == null || itemSectionResultMap.size() == 0) {
            return calResultMap;
        }

        for (Entry<String, Map<String, Object>> itemEntry : itemSectionResultMap.entrySet()) {
            if (itemEntry.getValue() == null || itemEntry.getValue().size() == 0) {
                continue;
            }
            for (Entry<String, Object> entry : itemEntry.getValue().entrySet()) {
                calResultMap.put(itemEntry.getKey(), entry.getValue());
            }
        }
        return calResultMap;
    }

    /**
     * Null becomes an empty map, so calculate always falls back to an empty per-person cover map.
     */
    public void setAmountResultCoverMap(Map<Long, Map<String, CalResultVO>> amountResultCoverMap) {
        if (null == amountResultCoverMap) {
            amountResultCoverMap = new HashMap<Long, Map<String, CalResultVO>>(16);
        }
        this.amountResultCoverMap = amountResultCoverMap;
    }

    public void setAmountSectionResultCoverMap(
            Map<Long, Map<String, Map<String, CalResultVO>>> amountSectionResultCoverMap) {
        if (null == amountSectionResultCoverMap) {
            amountSectionResultCoverMap = new HashMap<Long, Map<String, Map<String, CalResultVO>>>(16);
        }
        this.amountSectionResultCoverMap = amountSectionResultCoverMap;
    }

}
