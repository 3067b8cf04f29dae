/*
 * Evaluates payroll salary-item formulas for one person, building on ParentFormulaParse, which
 * holds params, resultMap, itemSectionResultMap, calBlock and the proration and section flags.
 * Callers inject configuration through the setters first: section lists, proportions, the item
 * map, fetch configuration, data-grade definitions and task currency data. For each salary item, a
 * formula run calls isNotNeedHandled, walks the item's section keys with setCurrentSectionKey,
 * reads inputs through the getFieldValueAs* overloads and stores each section's result with
 * addResultValue. It then calls sumItemResultValue, which folds the section results into
 * resultMap. Data-grade lookups convert amount conditions and amount results between currencies,
 * with exchange rates cached per instance.
 */
package kd.swc.hscs.business.cal.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.datagrade.calculation.CalculationHelper;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeCalculeUtil;
import kd.swc.hscs.business.cal.datagrade.utils.DataGradeMatchFailUtil;
import kd.swc.hscs.business.cal.fetchdata.helper.DataReaderCalHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.cal.utils.FormulaParseUtils;
import kd.swc.hscs.common.vo.ItemInfo;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;

import org.apache.commons.collections.MapUtils;

public class FormulaParse extends ParentFormulaParse {

    private static final Log logger = LogFactory.getLog(FormulaParse.class);
    /**
     * 是:Y
     */
    private static final String YES = "Y";
    /**
     * 否:N
     */
    private static final String NO = "N";

    /**
     * <curSectionKey,itemVal>
     */
    private Map<String, Map<String, Object>> sectionParamMap;

    /**
     * 期间百分比map
     * <uniqueCode,<curSectionKey,drop>>
     */
    private Map<String, Map<String, BigDecimal>> proportionMap;

    /**
     * 薪酬项目期间map key=uniqueCode，value=curSectionKey集合
     */
    private Map<String, List<String>> itemSectionMap;

    /**
     * 薪酬项目是否分段
     */
    private boolean isSection;

    /**
     * 薪酬项目编号与薪酬项目映射
     */
    private Map<String, SalaryItemVO> uniqueCodeMap;

    /**
     * 校验代码 薪酬项目编号
     */
    private HashSet<String> validUniqueCodeSet;

    /**
     * 默认分段
     */
    private List<String> defaultSectionList = Collections.singletonList("1@30");

    /**
     * 求值业务项
     */
    private Map<String, Object> spItemMap;

    /**
     * 业务项信息
     */
    private Map<String, ItemInfo> spItemInfoMap;

    /**
     * 税前求值的业务项值
     */
    private Map<String, Object> preTaxSpItemValMap;

    /**
     * 薪酬项目 业务项编号
     */
    private List<String> spItemList;

    /**
     * Codes handed to DataReaderCalHelper as the set of fetch items whenever one FT_ item is
     * fetched at formula time; null is treated as an empty set.
     */
    private List<String> ftItemCodeList;

    /**
     * Fetch configuration keyed by FT_ code; an entry triggers a fetch only when its
     * getCalculationfetch() is true, and a null or empty map disables fetching in the field
     * getters.
     */
    private Map<String, CalFetchConfigInfo> fetchItemConfigMap;

    /**
     * Reader data that invokeGetFetchItem copies into the working data map, before params, and
     * also passes to the fetch helper as its own argument.
     */
    private Map<String, Object> dataReaderDataMap;

    /**
     * key ：当前薪酬项目编号，value ：此薪酬项目编号 所引用的薪酬项目/业务项的编号
     */
    private Map<String, List<String>> slItemRelMap;

    /**
     * Person under calculation; only passed on to the fetch helper here.
     */
    Long calPersonId;
    /**
     * 当前任务所有人员
     */
    private List<Long> calPersonIdList;

    Long calTaskId;

    /**
     * 存放薪酬核算任务的字段信息，key具体为:
     * startDate-核算起始日期；
     * endDate-核算结束日期；
     * calCurrencyId-核算币种id；
     * calCurrencyName-核算币种名称；
     * exratetableId-汇率表id；
     * exratedate-汇率日期
     */
    private Map<String, Object> calTaskDataMap;

    /**
     * Exchange rates cached for this instance's lifetime under "fromId@toId" keys; condition
     * conversion uses calCurrency@gradeCurrency and result conversion uses
     * gradeCurrency@calCurrency, so each direction is fetched and cached separately.
     */
    private Map<String, ExchangeRateInfo> exrateCacheMap = new HashMap<>(16);

    Long calRecordId;

    Long batchId;

    String traceId;

    /**
     * Data-grade definitions keyed by grade uniqueCode; each value is a map read for "name",
     * "failpolice", "conditionList" and "resultList".
     */
    private Map<String, Object> dmMap;

    /**
     * 公式计算开始时间
     */
    private long formulaStartTime;
    /**
     * 仅核算标记
     */
    private boolean isOnlyCal;
    /**
     * 公式消耗时间记录
     */
    private Map<String, Long> formulaConsumeTiemMap;

    /**
     * Allocates the parent's maps and the local maps so reads work before any setter runs;
     * slItemRelMap, spItemList, uniqueCodeMap, calTaskDataMap and fetchItemConfigMap stay null
     * until set, and methods that dereference them need their setters called first.
     */
    public FormulaParse() {
        super();
        params = new HashMap<>(16);
        resultMap = new HashMap<>(16);
        proportionMap = new HashMap<>(16);
        itemSectionMap = new HashMap<>(16);
        itemSectionResultMap = new HashMap<>(16);
        sectionParamMap = new HashMap<>(16);
        spItemMap = new HashMap<>(16);
        spItemInfoMap = new HashMap<>(16);
        dmMap = new HashMap<>(16);
        messageMap = new LinkedHashMap<>(16);
        slAndBsItemRelMap = new HashMap<>(16);
        formulaConsumeTiemMap = new HashMap<>(16);
        preTaxSpItemValMap = new HashMap<>(16);
    }

    /**
     * Falls back to defaultSectionList when the map is null or the item has no or an empty list,
     * so callers always get at least one key and fetchDataFromItem always makes at least one pass.
     */
    public List<String> getItemSectionList(String uniqueCode) {
        if (null != itemSectionMap) {
            List<String> sectionList = itemSectionMap.get(uniqueCode);
            if (null != sectionList && sectionList.size() != 0) {
                return sectionList;
            }
        } else {
            return defaultSectionList;
        }
        return defaultSectionList;
    }

    /**
     * 设置 isGetSectionResult。
     * <p>
     * 非分段薪酬项目 isGetSectionResult = false ;
     * 分段薪酬项目：所有依赖项都分段、都有分段结果，且分段期间与当前项目完全一致时 isGetSectionResult = true，否则为 false。
     * </p>
     *
     * @param uniqueCode 薪酬项目编号
     */
    private void setIsGetSectionResultFlag(String uniqueCode) {

        // Only sectioned items outside proration mode can reuse dependency results; for example,
        // an item whose dependencies are all sectioned, already have section results and share
        // exactly its keys gets true, while a single unsectioned or not-yet-computed dependency
        // gives false.
        if (!isCalProration && this.checkItemIsSection(uniqueCode)) {
            // 分段
            List<String> dependSLItemList = slItemRelMap.get(uniqueCode);
            if (SWCListUtils.isEmpty(dependSLItemList)) {
                // 不存在依赖的薪酬项目
                this.isGetSectionResult = false;
                return;
            }
            // The current item's keys are compared with each dependency's keys as sets.
            List<String> oriDataRangeList = this.getItemSectionList(uniqueCode);
            List<String> tempList = null;
            boolean flag = true;
            for (String dependSLItem : dependSLItemList) {
                // A dependency without an entry in itemSectionResultMap has not produced section
                // results yet, so its per-section values cannot be taken as already prorated.
                if (!checkItemIsSection(dependSLItem) || !itemSectionResultMap.containsKey(dependSLItem)) {
                    flag = false;
                    break;
                }
                tempList = this.getItemSectionList(dependSLItem);
                if (tempList == null) {
                    flag = false;
                    break;
                }
                // 期间不匹配
                if (oriDataRangeList.size() != tempList.size() || !oriDataRangeList.containsAll(tempList)) {
                    flag = false;
                    break;
                }
            }
            // When true, convertItemValue skips the proportion multiply, because dependency values
            // taken section by section have already been prorated.
            this.isGetSectionResult = flag;
        } else {
            // 不分段
            this.isGetSectionResult = false;
        }
    }

    /**
     * Any parse failure, whatever its type, is logged with the input and rethrown as a
     * KDBizException carrying an empty error code and the original message.
     */
    public Date parseDate(String dateStr) {
        Date date = null;
        try {
            date = SWCDateTimeUtils.parseDate(dateStr);
        } catch (Exception ex) {
            logger.error("parse date error, dateStr = {}", dateStr);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
        return date;
    }

    /**
     * 获取薪酬项目期间对应业务项值
     * 若未定义分段，则直接返回一般取值方法
     *
     * @param uniqueCode           取值项编号
     * @param sectionKey           分段 curSectionKey
     * @param salaryItemUniqueCode 当前父薪酬项目编号
     * @return 薪酬项目分段期间的值
     */
    public String getFieldValueAsString(String uniqueCode, String sectionKey, String salaryItemUniqueCode) {
        // FT_ values are fetched on demand before the lookup below, and the helper receives params
        // and sectionParamMap, so this call has to come first; sectioning is judged on the owning
        // salary item, not on the FT_ code.
        if (uniqueCode.startsWith("FT_")
                && fetchItemConfigMap != null && fetchItemConfigMap.size() > 0) {
            invokeGetFetchItem(uniqueCode, checkItemIsSection(salaryItemUniqueCode));
        }
        // Sectioning is decided by the salary item being computed, so the same source code is read
        // per section only for sectioned items and from the flat parameters otherwise.
        if (this.checkItemIsSection(salaryItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            // A section with no parameter map gives null in normal mode, but in proration mode it
            // falls back to the flat getter; the BigDecimal and Date variants have no such
            // fallback.
            if (sectionParamMap == null) {
                if (isCalProration) {
                    return this.getFieldValueAsString(uniqueCode);
                } else {
                    return null;
                }
            }
            Object obj = sectionParamMap.get(uniqueCode);
            if (obj == null) {
                return null;
            }
            // 薪酬引用定调薪
            if (uniqueCode.startsWith("SD_") && uniqueCode.contains("_@_")) {
                if (!(obj instanceof String)) {
                    throw new KDBizException(ResManager.loadKDString("参数配置中定调薪属性配置数据类型变化，导致无法进行转换，请调整定调薪属性配置。",
                            "FormulaParse_8", "swc-hscs-business", new Object[0]));
                }
            }
            // The item-to-source relation for this section is recorded only when a value was
            // actually found.
            addSlAndBsItemRelData(uniqueCode, sectionKey);
            return obj.toString();
        } else {
            return this.getFieldValueAsString(uniqueCode);
        }
    }

    /**
     * Returns null when the map is null or holds no value for the code; Date values come back
     * formatted through SWCDateTimeUtils.format, and anything else via toString.
     */
    public String getSPItemValue(String uniqueCode) {
        if ((spItemMap != null) && (spItemMap.get(uniqueCode) != null)) {
            Object obj = spItemMap.get(uniqueCode);
            if (obj instanceof Date) {
                return SWCDateTimeUtils.format((Date) obj);
            }
            return obj.toString();
        } else {
            return null;
        }
    }

    /**
     * 设置公式业务项值
     */
    public void addSPItemValue(String uniqueCode, Object value) {
        // Codes not declared in spItemList are ignored silently; spItemList must have been set
        // through setSpItemList, which turns null into an empty list.
        if (!spItemList.contains(uniqueCode)) {
            return;
        }
        if (value instanceof Date) {
            // Dates are turned into strings before dealSpItemValue, so stored business-item values
            // never hold Date objects.
            value = SWCDateTimeUtils.format((Date) value);
        }
        value = FormulaParseUtils.dealSpItemValue(uniqueCode, value, spItemInfoMap);
        // calBlock is set from the current salary item in isNotNeedHandled; only non-null values
        // written while that block is "0" are copied to preTaxSpItemValMap.
        if (value != null && "0".equals(calBlock)) {
            // 仅记录 税前 业务项
            preTaxSpItemValMap.put(uniqueCode, value);
        }
        spItemMap.put(uniqueCode, value);
    }

    /**
     * 公式返回的薪酬项目或者业务项值-处理精度
     *
     * @param uniqueCode 业务项编号
     * @param value      值
     * @return BigDecimal
     */
    public BigDecimal dealSpItemValuePrecision(String uniqueCode, BigDecimal value) {
        // Applies the same spItemInfoMap-based processing that addSPItemValue uses, but returns
        // the value without storing it.
        return (BigDecimal) FormulaParseUtils.dealSpItemValue(uniqueCode, value, spItemInfoMap);
    }

    /**
     * Same routing as the String variant, except that a missing section map always gives null,
     * with no proration fallback.
     */
    public BigDecimal getFieldValueAsBigDecimal(String uniqueCode, String sectionKey, String salaryItemUniqueCode) {
        if (uniqueCode.startsWith("FT_")
                && fetchItemConfigMap != null && fetchItemConfigMap.size() > 0) {
            invokeGetFetchItem(uniqueCode, checkItemIsSection(salaryItemUniqueCode));
        }

        if (this.checkItemIsSection(salaryItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return null;
            }
            Object obj = sectionParamMap.get(uniqueCode);
            if (obj == null) {
                return null;
            }
            // 薪酬引用定调薪
            if (uniqueCode.startsWith("SD_") && uniqueCode.contains("_@_")) {
                // SD_ codes containing _@_ must already hold a BigDecimal; other types raise the
                // configuration-type error.
                if (!(obj instanceof BigDecimal)) {
                    throw new KDBizException(ResManager.loadKDString("参数配置中定调薪属性配置数据类型变化，导致无法进行转换，请调整定调薪属性配置。",
                            "FormulaParse_8", "swc-hscs-business", new Object[0]));
                }
            }
            addSlAndBsItemRelData(uniqueCode, sectionKey);
            // The value is rebuilt from its string form, so any stored type whose toString is
            // numeric is accepted, while non-numeric text throws NumberFormatException.
            return new BigDecimal(obj.toString());
        } else {
            return this.getFieldValueAsBigDecimal(uniqueCode);
        }
    }

    public Date getFieldValueAsDate(String uniqueCode, String sectionKey, String salaryItemUniqueCode) {
        if (uniqueCode.startsWith("FT_")
                && fetchItemConfigMap != null && fetchItemConfigMap.size() > 0) {
            invokeGetFetchItem(uniqueCode, checkItemIsSection(salaryItemUniqueCode));
        }
        if (this.checkItemIsSection(salaryItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return null;
            }
            Object obj = sectionParamMap.get(uniqueCode);
            if (obj == null) {
                return null;
            }
            // Only Date values are returned and recorded as relations; a non-Date gives null, or
            // the configuration-type error for SD_ codes containing _@_.
            if (obj instanceof Date) {
                addSlAndBsItemRelData(uniqueCode, sectionKey);
                return (Date) obj;
            } else {
                // 薪酬引用定调薪
                if (uniqueCode.startsWith("SD_") && uniqueCode.contains("_@_")) {
                    throw new KDBizException(ResManager.loadKDString("参数配置中定调薪属性配置数据类型变化，导致无法进行转换，请调整定调薪属性配置。",
                            "FormulaParse_8", "swc-hscs-business", new Object[0]));
                }
                return null;
            }
        } else {
            return this.getFieldValueAsDate(uniqueCode);
        }
    }

    /**
     * 判断是否分段了
     *
     * @param uniqueCode 薪酬/业务项编号
     * @return true:分段了；false:不分段
     */
    private boolean checkItemIsSection(String uniqueCode) {
        // With isSection false or no map, nothing counts as sectioned. Otherwise an item with no
        // keys is unsectioned, an item with two or more keys is sectioned, and a single key is
        // sectioned only when it differs from the first default key.
        if ((null != itemSectionMap) && isSection) {
            List<String> sectionKeyList = itemSectionMap.get(uniqueCode);
            if (sectionKeyList == null || sectionKeyList.size() == 0) {
                return false;
            } else if (sectionKeyList.size() > 1) {
                return true;
            } else {
                return !SWCStringUtils.equals(defaultSectionList.get(0), sectionKeyList.get(0));
            }
        }
        return false;
    }

    /**
     * 校验数据是否需要分段
     * <p>
     * （1）若需要分段，直接放入itemSectionResultMap，然后sumItemResultValue()
     * （2）若不需要分段，直接调用addResultValue
     */
    public void addResultValue(String uniqueCode, BigDecimal value, String sectionKey) {
        // Proration runs keep raw values; normal runs prorate first, so a section value of 3000
        // with a proportion of 0.5 for that key becomes 1500.
        if (!isCalProration) {
            // 乘以比例
            value = convertItemValue(uniqueCode, value, sectionKey);
        }
        // Unsectioned items in normal mode are scaled and stored straight into resultMap;
        // proration runs always take the per-section path, even for unsectioned items.
        if (!this.checkItemIsSection(uniqueCode) && !isCalProration) {
            // 不需要分段，直接赋值
            value = dealItemDataScal(uniqueCode, value);
            addResultValue(uniqueCode, value);
        } else {
            // 需要分段
            if (resultMap.containsKey(uniqueCode)) {
                // 已经被赋值则不处理
                return;
            }
            // Null section values leave no entry, so sumItemResultValue skips the section instead
            // of counting it.
            if (value == null) {
                // 如果当前分段值为空，不记录
                return;
            }
            Map<String, Object> itemResultMap = itemSectionResultMap.getOrDefault(uniqueCode, new HashMap<>(16));
            // 该分段已有结果时沿用已有结果
            value = (BigDecimal) checkAndReturn(uniqueCode, sectionKey, value);
            itemResultMap.put(sectionKey, value);
            itemSectionResultMap.put(uniqueCode, itemResultMap);
        }
    }

    /**
     * 将项目结果 根据期间比例进行 折算
     */
    private BigDecimal convertItemValue(String uniqueCode, BigDecimal value, String sectionKey) {
        // isGetSectionResult 为 true 时不再乘以期间比例
        if (null != value && !isGetSectionResult) {
            Map<String, BigDecimal> proportionMap = this.proportionMap.get(uniqueCode);
            BigDecimal proportion;
            if (null != proportionMap && null != proportionMap.get(sectionKey)) {
                proportion = proportionMap.get(sectionKey);
            } else {
                proportion = BigDecimal.ONE;
            }
            return proportion.multiply(value);
        }
        return value;
    }

    /**
     * 将 薪酬项目 值 精度按照项目配置精度 处理，先保留50位小数
     */
    private BigDecimal dealItemDataScal(String uniqueCode, BigDecimal value) {
        // 循环累加 核算 不处理精度
        if (value != null && !isCalProration && uniqueCodeMap != null) {
            SalaryItemVO item = uniqueCodeMap.get(uniqueCode);
            // 未找到项目时按最大精度处理
            if (item == null) {
                // Codes not in uniqueCodeMap are rounded HALF_UP to CalUtils.getMaxScale() instead
                // of an item scale.
                return value.setScale(CalUtils.getMaxScale(), RoundingMode.HALF_UP);
            }
            return value.setScale(50, RoundingMode.HALF_UP).setScale(item.getScale(), ItemDataUtils.getRoundingMode(item.getDataroundId()));
        }
        return value;
    }

    /**
     * 校验数据是否需要分段
     *
     * @param uniqueCode 薪酬项目编号
     * @param value      薪酬项目值
     * @param sectionKey 分段key
     */
    public void addResultValue(String uniqueCode, Date value, String sectionKey) {
        // Date results are never prorated, and unlike the BigDecimal overload this path does not
        // check resultMap first; the first value stored for a section still wins through
        // checkAndReturn.
        if (isSection && this.checkItemIsSection(uniqueCode)) {
            Map<String, Object> itemResultMap = itemSectionResultMap.getOrDefault(uniqueCode, new HashMap<>(16));
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
            itemSectionResultMap.put(uniqueCode, itemResultMap);
        } else {
            this.addResultValue(uniqueCode, value);
        }
    }

    /**
     * 校验数据是否需要分段
     *
     * @param uniqueCode 薪酬项目编号
     * @param value      薪酬项目值
     * @param sectionKey 分段key
     */
    public void addResultValue(String uniqueCode, String value, String sectionKey) {
        // String results follow the Date rules: per section through checkAndReturn when the item
        // is sectioned, otherwise handed to the parent's two-argument addResultValue.
        if (this.checkItemIsSection(uniqueCode)) {
            Map<String, Object> itemResultMap = itemSectionResultMap.getOrDefault(uniqueCode, new HashMap<>(16));
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
            itemSectionResultMap.put(uniqueCode, itemResultMap);
        } else {
            this.addResultValue(uniqueCode, value);
        }
    }

    /**
     * 汇总薪酬项目各分段的计算结果放入resultMap：
     * 数值型分段结果累加；存在非数值结果时直接取该结果。
     * 无分段结果但项目分段时，结果设置为null。
     *
     * @param uniqueCode 薪酬项目编号
     */
    public void sumItemResultValue(String uniqueCode) {
        // 循环累加 核算 不处理精度
        if (isCalProration) {
            // In proration mode section results stay in itemSectionResultMap, and nothing is
            // written to resultMap or timed.
            return;
        }
        BigDecimal result = null;
        Map<String, Object> itemResultMap = itemSectionResultMap.get(uniqueCode);
        if (itemResultMap == null || itemResultMap.size() == 0) {
            // A sectioned item that produced no section values gets an explicit null result; an
            // unsectioned item already received its result directly in addResultValue.
            if (this.checkItemIsSection(uniqueCode)) {
                addResultValue(uniqueCode, result);
            }
        } else {
            Object otherResult = null;
            // Numeric sections are summed, starting from null so that an all-null map yields null
            // rather than zero; for example, sections 1500 and 1000.5 give 2500.5 before scaling.
            for (Map.Entry<String, Object> entry : itemResultMap.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (entry.getValue() instanceof BigDecimal) {
                    if (result == null) {
                        result = BigDecimal.ZERO;
                    }
                    result = result.add((BigDecimal) entry.getValue());
                } else {
                    otherResult = entry.getValue();
                }
            }
            // If any section holds a non-numeric value, that value becomes the whole result and
            // the numeric sum is dropped; with several such values, HashMap iteration order
            // decides which one is kept.
            if (otherResult != null) {
                resultMap.put(uniqueCode, otherResult);
            } else {
                result = this.dealItemDataScal(uniqueCode, result);
                addResultValue(uniqueCode, result);
            }
            addFormulaConsumeTime(System.currentTimeMillis(), uniqueCode);
            return;
        }
        addFormulaConsumeTime(System.currentTimeMillis(), uniqueCode);
    }

    /**
     * 添加公式消耗时间
     *
     * @param formulaEndTime 公式结束时间
     * @param uniqueCode     薪酬项目编号
     */
    private void addFormulaConsumeTime(long formulaEndTime, String uniqueCode) {
        // Elapsed time is measured from the formulaStartTime set in isNotNeedHandled; needs
        // uniqueCodeMap to be set, and two items sharing a name overwrite each other's entry.
        SalaryItemVO item = uniqueCodeMap.get(uniqueCode);
        long consumeTime = formulaEndTime - formulaStartTime;
        if (item == null) {
            // Map中找不到对应的薪酬项目，则使用uniqueCode作为名称
            formulaConsumeTiemMap.put(uniqueCode, consumeTime);
        } else {
            formulaConsumeTiemMap.put(item.getName(), consumeTime);
        }
    }

    /**
     * 该分段已存在结果时返回已有结果，否则返回传入的值
     *
     * @param uniqueCode 薪酬/业务项编号
     * @param sectionKey 分段期间key
     * @param value      结果值
     */
    private Object checkAndReturn(String uniqueCode, String sectionKey, Object value) {
        // 循环累加 核算 不处理精度
        if (isCalProration) {
            // Proration mode skips the first-value-wins rule, so later values overwrite earlier
            // ones for the same section.
            return value;
        }
        Map<String, Object> itemDataMap = itemSectionResultMap.get(uniqueCode);
        if (itemDataMap == null) {
            return value;
        }
        Object result = itemDataMap.get(sectionKey);
        if (result == null) {
            return value;
        } else {
            // The relation just recorded for this section by the getter is removed, because the
            // new value is discarded in favour of the stored one.
            removeSlAndBsItemRelData(uniqueCode, sectionKey);
            return result;
        }
    }

    /**
     * 设置当前分段期
     *
     * @param sectionKey 分段key
     */
    public void setCurrentSectionKey(String sectionKey) {
        // Read by getProrationStartDate and getProrationEndDate, and passed to the fetch helper as
        // the active section.
        currentSectionKey = sectionKey;
    }

    /**
     * 薪酬核算-公式：数据分级区间求值（返回数字型）
     *
     * @param uniqueCode 数据分级编号
     * @param resultId   返回的数据分级id
     * @param params     匹配的对象
     * @return 返回对应的数值
     * @throws KDBizException 异常返回报错信息
     */
    public BigDecimal getDataGradeBigDecimalResult(String uniqueCode, String resultId, Object[] params)
            throws KDBizException {
        // Filled by FormulaParseUtils while matching, and later used to map resultId to the field
        // that holds the answer.
        Map<String, Object> paramsMap = new HashMap<>(16);
        String code = uniqueCode;
        if (code == null) {
            code = "";
        } else if (code.length() > 3) {
            // Display code for error messages: codes longer than three characters lose their first
            // three, so "ABCDEF" is shown as "DEF", while null is shown as empty.
            code = code.substring(3);
        }
        if (dmMap == null || dmMap.size() == 0) {
            String msg = ResManager.loadKDString("数据分级“{0}”未匹配到有效版本，请检查数据。",
                    "FormulaParse_2", "swc-hscs-business", new Object[]{code});
            throw new KDBizException(msg);
        }
        Map<String, Object> gradeData = (Map<String, Object>) dmMap.get(uniqueCode);
        if (gradeData == null || gradeData.size() == 0) {
            String msg = ResManager.loadKDString("数据分级“{0}”未匹配到有效版本，请检查数据。",
                    "FormulaParse_2", "swc-hscs-business", new Object[]{code});
            throw new KDBizException(msg);
        }
        // Converts amount conditions in the caller's params array in place before matching, so the
        // array holds converted values afterwards.
        exrateGradeConditionData(gradeData, params);
        Map<String, Object> resultMap = dataGradeCalResult(uniqueCode, params, paramsMap);
        // An empty match result gives null rather than an error.
        if (resultMap == null || resultMap.size() == 0) {
            return null;
        }
        // 根据规则返回 停止核算 则报错
        String result = (String) resultMap.get("result");
        // A fail policy or rule that answers "stopCal" aborts the calculation with the grade's
        // name in the message.
        if (SWCStringUtils.equals(result, "stopCal")) {
            String gradeName = (String) gradeData.get("name");
            String msg = ResManager.loadKDString("数据分级“%s”匹配失败，停止计算，请检查数据分级数据。",
                    "FormulaParse_1", "swc-hscs-business", new Object[0]);
            msg = String.format(Locale.ROOT, msg, gradeName);
            throw new KDBizException(msg);
        }
        String resultFieldId = FormulaParseUtils.getResultFieldId(resultId, paramsMap);
        BigDecimal resultVal = DataGradeCalculeUtil.getBigDecimalVal(resultMap.get(resultFieldId));
        // Only amount-type results that carry a currency id are converted into the calculation
        // currency; every other value is returned as matched.
        return exrateGradeResultData(gradeData, resultVal, resultId);
    }

    /**
     * 数据分级返回结果按币种转换为核算币种结果
     *
     * @param gradeData 数据分级数据
     * @param resultVal 结果值
     * @param resultId  结果id
     * @return 转换后的结果
     */
    private BigDecimal exrateGradeResultData(Map<String, Object> gradeData, BigDecimal resultVal, String resultId) {
        // Converts only when the grade has a result list, the entry for resultId has the AMOUNT
        // value type and carries a non-empty currency id; every other case returns the value
        // unchanged.
        if (resultVal == null) {
            return resultVal;
        }
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) gradeData.get("resultList");
        if (resultList == null || resultList.size() == 0) {
            return resultVal;
        }
        Map<String, Object> resultMap = getResultValByResultId(resultList, resultId);
        if (resultMap == null || resultMap.size() == 0) {
            return resultVal;
        }
        String resultValTypeNumber = (String) resultMap.get("resultValTypeNumber");
        if (!SWCStringUtils.equals(resultValTypeNumber, DataGradeValueTypeEnum.AMOUNT.getCode())) {
            return resultVal;
        }
        String resultCurrencyIdStr = (String) resultMap.get("resultCurrencyId");
        if (SWCStringUtils.isEmpty(resultCurrencyIdStr)) {
            return resultVal;
        }
        String resultCurrencyName = (String) resultMap.get("resultCurrencyName");
        BigDecimal exrateVal = getDataGradeResultExrateData(Long.parseLong(resultCurrencyIdStr), resultVal, resultCurrencyName);
        return exrateVal;
    }

    /**
     * Indexes result definitions by their "resultId"; if two entries share an id, the later one
     * wins.
     */
    private Map<String, Object> getResultValByResultId(List<Map<String, Object>> resultList, String resultId) {
        Map<String, Map<String, Object>> resultMap = new HashMap<>(resultList.size());
        for (Map<String, Object> map : resultList) {
            String id = (String) map.get("resultId");
            resultMap.put(id, map);
        }
        return resultMap.get(resultId);
    }


    /**
     * 薪酬核算-公式：数据分级区间求值（返回字符型）
     *
     * @param uniqueCode 数据分级编号
     * @param resultId   返回的数据分级id
     * @param params     匹配的对象
     * @return 返回对应的内容
     * @throws KDBizException 异常返回报错信息
     */
    public String getDataGradeStringResult(String uniqueCode, String resultId, Object[] params)
            throws KDBizException {
        // Same lookup and stop rules as the numeric variant, but the matched field is returned as
        // a String without currency conversion.
        Map<String, Object> paramsMap = new HashMap<>(16);
        String code = uniqueCode;
        if (code == null) {
            code = "";
        } else if (code.length() > 3) {
            code = code.substring(3);
        }
        if (dmMap == null || dmMap.size() == 0) {
            String msg = ResManager.loadKDString("数据分级“{0}”未匹配到有效版本，请检查数据。",
                    "FormulaParse_2", "swc-hscs-business", new Object[]{code});
            throw new KDBizException(msg);
        }
        Map<String, Object> gradeData = (Map<String, Object>) dmMap.get(uniqueCode);
        if (gradeData == null || gradeData.size() == 0) {
            String msg = ResManager.loadKDString("数据分级“{0}”未匹配到有效版本，请检查数据。",
                    "FormulaParse_2", "swc-hscs-business", new Object[]{code});
            throw new KDBizException(msg);
        }
        exrateGradeConditionData(gradeData, params);
        Map<String, Object> resultMap = dataGradeCalResult(uniqueCode, params, paramsMap);
        if (resultMap == null || resultMap.size() == 0) {
            return null;
        }
        // 根据规则返回 停止核算 则报错
        String result = (String) resultMap.get("result");
        if (SWCStringUtils.equals(result, "stopCal")) {
            String gradeName = (String) gradeData.get("name");
            String msg = ResManager.loadKDString("数据分级“%s”匹配失败，停止计算，请检查数据分级数据。",
                    "FormulaParse_1", "swc-hscs-business", new Object[0]);
            msg = String.format(Locale.ROOT, msg, gradeName);
            throw new KDBizException(msg);
        }
        String resultFieldId = FormulaParseUtils.getResultFieldId(resultId, paramsMap);
        return (String) resultMap.get(resultFieldId);
    }


    /**
     * 薪酬核算-公式： 数据分级区间求值（返回日期型）
     *
     * @param uniqueCode 数据分级编号
     * @param resultId   返回的数据分级id
     * @param params     匹配的对象
     * @return 返回对应的内容
     * @throws KDBizException 异常返回报错信息
     */
    public Date getDataGradeDateResult(String uniqueCode, String resultId, Object[] params)
            throws KDBizException {
        // Same flow as the other data-grade getters; a matched Date is returned as is, and any
        // other value is parsed from its string form, with parse failures rethrown as
        // KDBizException.
        Map<String, Object> paramsMap = new HashMap<>(16);
        String code = uniqueCode;
        if (code == null) {
            code = "";
        } else if (code.length() > 3) {
            code = code.substring(3);
        }
        if (dmMap == null || dmMap.size() == 0) {
            String msg = ResManager.loadKDString("无法获取有效版本的数据分级，请检查数据。",
                    "FormulaParse_2", "swc-hscs-business", new Object[]{code});
            throw new KDBizException(msg);
        }
        Map<String, Object> gradeData = (Map<String, Object>) dmMap.get(uniqueCode);
        if (gradeData == null || gradeData.size() == 0) {
            String msg = ResManager.loadKDString("无法获取有效版本的数据分级，请检查数据。",
                    "FormulaParse_2", "swc-hscs-business", new Object[]{code});
            throw new KDBizException(msg);
        }
        exrateGradeConditionData(gradeData, params);
        Map<String, Object> resultMap = dataGradeCalResult(uniqueCode, params, paramsMap);
        if (resultMap == null || resultMap.size() == 0) {
            return null;
        }
        // 根据规则返回 停止核算 则报错
        String result = (String) resultMap.get("result");
        if (SWCStringUtils.equals(result, "stopCal")) {
            String gradeName = (String) gradeData.get("name");
            String msg = ResManager.loadKDString("数据分级“%s”匹配失败，停止计算，请检查数据分级数据。",
                    "FormulaParse_1", "swc-hscs-business", new Object[0]);
            msg = String.format(Locale.ROOT, msg, gradeName);
            throw new KDBizException(msg);
        }
        String resultFieldId = FormulaParseUtils.getResultFieldId(resultId, paramsMap);
        Date parsedDate = null;
        try {
            Object resultDate = resultMap.get(resultFieldId);
            if (resultDate instanceof Date) {
                parsedDate = (Date) resultDate;
            } else {
                parsedDate = SWCDateTimeUtils.parseDate(resultMap.get(resultFieldId) + "");
            }
        } catch (ParseException exception) {
            logger.error("date parse error", exception);
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
        return parsedDate;
    }

    /**
     * 公式数据分级中判断是否需要进行币种金额转换
     *
     * @param gradeCurrencyId       当前核算条件取值币种
     * @param gradeCurrencyAmtp     当前核算条件取值币种精度
     * @param value                 核算条件值
     * @param conditionCurrencyName 条件币种名称（用于提示）
     * @return 核算条件值
     */
    private BigDecimal getDataGradeConditionExrateData(Long gradeCurrencyId, Integer gradeCurrencyAmtp,
            BigDecimal value, String conditionCurrencyName) {
        // Without task data, a condition currency or a calculation currency, the value passes
        // through unconverted.
        if (calTaskDataMap == null || calTaskDataMap.size() == 0) {
            return value;
        }
        if (gradeCurrencyId == null) {
            return value;
        }
        // 核算币种id
        Long calCurrencyId = (Long) calTaskDataMap.get("calCurrencyId");
        if (calCurrencyId == null) {
            return value;
        }
        // 汇率表
        Long exratetableId = (Long) calTaskDataMap.get("exratetableId");
        // 汇率日期
        Date exratedate = (Date) calTaskDataMap.get("exratedate");
        // 核算币种名称（用于提示）
        String calCurrencyName = MapUtils.getString(calTaskDataMap, "calCurrencyName");
        // 与核算币种一致，则不需要进行转换
        if (gradeCurrencyId.longValue() == calCurrencyId.longValue()) {
            return value;
        }
        // 从缓存获取汇率对象
        String key = calCurrencyId + "@" + gradeCurrencyId;
        // The rate is looked up with the calculation currency first and the condition currency
        // second, then cached; a missing rate throws with both currency names.
        ExchangeRateInfo info = exrateCacheMap.get(key);
        if (null == info) {
            info = ExchangeRateHelper.getExchangeRateInfo(calCurrencyId, gradeCurrencyId, exratetableId, exratedate);
            if (null == info) {
                throw new KDBizException(
                        ResManager.loadKDString("币种“{0}”与币种“{1}”未维护汇率值，请检查汇率数据。", "FormulaParse_0",
                                "swc-hscs-business", new Object[]{calCurrencyName, conditionCurrencyName}));
            }
            exrateCacheMap.put(key, info);
        }
        // 按报价方式换算
        if (info.getQuoteType()) {
            value = value.divide(info.getExchangeRate(), CalUtils.getMaxScale(), 1);
        } else {
            value = value.multiply(info.getExchangeRate());
        }
        // 数据分级条件币种精度
        value = value.setScale(gradeCurrencyAmtp, 4);
        return value;
    }

    /**
     * 数据分级返回值币种转换为核算币种
     *
     * @param gradeCurrencyId    数据分级返回字段取值币种
     * @param value              字段值
     * @param resultCurrencyName 数据分级返回字段币种名称
     * @return 转换后的值
     */
    private BigDecimal getDataGradeResultExrateData(Long gradeCurrencyId, BigDecimal value, String resultCurrencyName) {
        // Mirror of the condition conversion, going from the grade currency to the calculation
        // currency, with rate arguments and cache key in the reverse order; each early return is
        // logged.
        if (calTaskDataMap == null || calTaskDataMap.size() == 0) {
            logger.info("calTaskDataMap is null or empty");
            return value;
        }
        if (gradeCurrencyId == null) {
            logger.info("gradeCurrencyId is null");
            return value;
        }
        // 核算币种id
        Long calCurrencyId = (Long) calTaskDataMap.get("calCurrencyId");
        if (calCurrencyId == null) {
            logger.info("calCurrencyId is null");
            return value;
        }
        // 汇率表
        Long exratetableId = (Long) calTaskDataMap.get("exratetableId");
        // 汇率日期
        Date exratedate = (Date) calTaskDataMap.get("exratedate");
        // 核算币种名称（用于提示）
        String calCurrencyName = MapUtils.getString(calTaskDataMap, "calCurrencyName");
        // 与核算币种一致，则不需要进行转换
        if (gradeCurrencyId.longValue() == calCurrencyId.longValue()) {
            return value;
        }
        // 从缓存获取汇率对象
        String key = gradeCurrencyId + "@" + calCurrencyId;
        ExchangeRateInfo info = exrateCacheMap.get(key);
        if (null == info) {
            info = ExchangeRateHelper.getExchangeRateInfo(gradeCurrencyId, calCurrencyId, exratetableId, exratedate);
            if (null == info) {
                throw new KDBizException(
                        ResManager.loadKDString("币种“{0}”与币种“{1}”未维护汇率值，请检查汇率数据。", "FormulaParse_0",
                                "swc-hscs-business", new Object[]{resultCurrencyName, calCurrencyName}));
            }
            exrateCacheMap.put(key, info);
        }
        // 按报价方式换算
        if (info.getQuoteType()) {
            value = value.divide(info.getExchangeRate(), CalUtils.getMaxScale(), 1);
        } else {
            value = value.multiply(info.getExchangeRate());
        }
        return value;
    }


    /**
     * 公式中数据分级条件的金额按币种转换
     *
     * @param gradeData 数据分级数据
     * @param params    条件值
     */
    private void exrateGradeConditionData(Map<String, Object> gradeData, Object[] params) {
        // Conditions and params are matched by position: params[i] belongs to conditionList entry
        // i.
        List<Map<String, Object>> conditionData = (List<Map<String, Object>>) gradeData.get("conditionList");
        if (conditionData == null || conditionData.size() <= 0) {
            return;
        }
        for (int i = 0; i < conditionData.size(); i++) {
            Map<String, Object> conditionMap = conditionData.get(i);
            String conditionValType = (String) conditionMap.get("conditionValType");
            // Only AMOUNT conditions whose argument is a BigDecimal and whose currency id is
            // non-empty are converted; nulls and other types pass through for the null check in
            // dataGradeCalResult.
            if (!SWCStringUtils.equals(conditionValType, DataGradeValueTypeEnum.AMOUNT.getCode())) {
                continue;
            }
            Object valueObj = params[i];
            if (!(valueObj instanceof BigDecimal)) {
                continue;
            }
            String conditionCurrencyIdStr = (String) conditionMap.get("conditionCurrencyId");
            if (SWCStringUtils.isEmpty(conditionCurrencyIdStr)) {
                continue;
            }
            Integer conditionCurrencyAmtp = (Integer) conditionMap.get("conditionCurrencyAmtp");
            String conditionCurrencyName = (String) conditionMap.get("conditionCurrencyName");
            BigDecimal value = (BigDecimal) valueObj;
            BigDecimal exrateVal = getDataGradeConditionExrateData(Long.parseLong(conditionCurrencyIdStr), conditionCurrencyAmtp, value, conditionCurrencyName);
            if (exrateVal != null) {
                params[i] = exrateVal;
            }
        }
    }

    /**
     * 数据分级进行计算返回结果集
     *
     * @param uniqueCode 数据分级编号
     * @param params     条件值
     * @param paramsMap  计算参数
     * @return 结果集
     */
    private Map<String, Object> dataGradeCalResult(String uniqueCode, Object[] params, Map<String, Object> paramsMap) throws KDBizException{
        // A null in any condition skips matching entirely and applies the grade's fail policy to
        // its result data instead; otherwise the parameters are built and handed to
        // CalculationHelper.
        Map<String, Object> gradeData = (Map<String, Object>) dmMap.get(uniqueCode);
        Map<String, Object> resultMap = new HashMap<>(16);
        if (dataGradeConditionValIsNull(params)) {
            String failPolicy = (String) gradeData.get("failpolice");
            FormulaParseUtils.buildResultData(paramsMap, gradeData);
            List<Map<String, Object>> resultDatas = (List<Map<String, Object>>) paramsMap.get("resultDatas");
            DataGradeMatchFailUtil.matchFailAction(resultMap, failPolicy, resultDatas);
            return resultMap;
        }
        FormulaParseUtils.getDataGradeParams(params, paramsMap, gradeData);
        resultMap = CalculationHelper.calculation(paramsMap);
        return resultMap;
    }

    /**
     * 数据分级中核算条件是否存在空值
     *
     * @param params 条件值
     * @return 存在空值返回true
     */
    private boolean dataGradeConditionValIsNull(Object[] params) {
        // Returns true on the first null; an empty array counts as having no nulls.
        for (Object param : params){
            if (param == null){
                return true;
            }
        }
        return false;
    }

    /**
     * The isSection argument shadows the field and describes the owning salary item; nothing is
     * fetched unless a config exists for the code and allows fetching at calculation time.
     */
    public void invokeGetFetchItem(String uniqueCode, boolean isSection) {
        CalFetchConfigInfo fetchConfigInfo = fetchItemConfigMap.get(uniqueCode);
        if (fetchConfigInfo != null) {
            if (fetchConfigInfo.getCalculationfetch()) {
                Set<String> fetchItemCodeSet = new HashSet<>(16);
                if (!SWCListUtils.isEmpty(ftItemCodeList)) {
                    fetchItemCodeSet.addAll(ftItemCodeList);
                }
                // Reader data is copied first and formula params after it, so a param overrides
                // reader data with the same key.
                Map<String, Object> dataMap = new HashMap<>(16);
                if (dataReaderDataMap != null) {
                    dataMap.putAll(dataReaderDataMap);
                }

                // 将公式参数一并传入取数
                dataMap.putAll(params);
                try {
                    DataReaderCalHelper.invokeDataFetch(dataMap, fetchItemCodeSet, uniqueCode, fetchItemConfigMap.get(uniqueCode),
                            params, spItemMap, calPersonId, calTaskId, dataReaderDataMap, currentSectionKey, sectionParamMap,
                            isSection, defaultSectionList.get(0));
                } catch (ParseException e) {
                    //日期转换失败
                    logger.info("ftUnquecode = {},msg={}", uniqueCode, e.getMessage());
                    // Date conversion failures inside the fetch are logged with the code and
                    // surfaced as a generic fetch-failure KDBizException.
                    throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("取数项目取数失败，请联系管理员。",
                            "FormulaParse_7", "swc-hscs-business", new Object[0])));
                }
            }
        }
    }

    /**
     * Returns true when the item should be skipped. The start time, isGetSectionResult and
     * calBlock are set before any return, so they are fresh even for skipped or already-computed
     * items.
     */
    protected boolean isNotNeedHandled(String slUniqueCode) {
        // 记录公式开始计算的时间
        this.formulaStartTime = System.currentTimeMillis();

        // 判断当前是否取分段结果
        setIsGetSectionResultFlag(slUniqueCode);

        if (null != uniqueCodeMap) {
            SalaryItemVO item = uniqueCodeMap.get(slUniqueCode);
            if (null != item) {
                setCalBlock(item.getCalBlock());
            }
        }
        // Items that already have a result are still processed; addResultValue then ignores their
        // section values.
        if (resultMap.containsKey(slUniqueCode)) {
            return false;
        }
        // Outside proration mode an item is processed only when validUniqueCodeSet contains it:
        // with {"A"}, A runs and B is skipped, and a null or empty set skips everything.
        return !isCalProration && (validUniqueCodeSet == null || validUniqueCodeSet.size() == 0
                || !validUniqueCodeSet.contains(slUniqueCode));
    }

    /**
     * 取当前分段的开始日期
     *
     * @return 分段开始时间
     */
    public Date getProrationStartDate() {
        // 直接转化currentSectionKey
        String msg = null;
        // The error message is built before the key is checked; in normal mode this needs a
        // uniqueCodeMap entry for salaryItemUniqueCode.
        if (isCalProration) {
            msg = ResManager.loadKDString("获取分段开始日期失败，请联系管理员。", "FormulaParse_5",
                    "swc-hscs-business", new Object[0]);
        } else {
            msg = ResManager.loadKDString("获取薪酬项目“{0}”的分段开始日期失败，请联系管理员。", "FormulaParse_3",
                    "swc-hscs-business", new Object[]{uniqueCodeMap.get(salaryItemUniqueCode).getName()});
        }
        if (SWCStringUtils.isEmpty(currentSectionKey)) {
            logger.error("uniqueCode = {},currentSectionKey is empty", salaryItemUniqueCode);
            throw new KDBizException(msg);
        }
        // A section key holds two yyyy-MM-dd dates joined by "@"; for "X@Y" the start is X.
        String[] sectionArray = currentSectionKey.split("@");
        Date date;
        try {
            date = SWCDateTimeUtils.parseDate(sectionArray[0], "yyyy-MM-dd");
        } catch (ParseException ex) {
            logger.error("uniqueCode = {}", salaryItemUniqueCode);
            logger.error("parseDate error,", ex);
            throw new KDBizException(ex, new ErrorCode("", msg));
        }
        return date;
    }

    /**
     * 取当前分段的结束日期
     *
     * @return 分段的结束时间
     */
    public Date getProrationEndDate() {
        String msg = null;
        if (isCalProration) {
            msg = ResManager.loadKDString("获取分段结束日期失败，请联系管理员。", "FormulaParse_6",
                    "swc-hscs-business", new Object[0]);
        } else {
            msg = ResManager.loadKDString("获取薪酬项目“{0}”的分段结束日期失败，请联系管理员。",
                    "FormulaParse_4", "swc-hscs-business", new Object[]{uniqueCodeMap.get(salaryItemUniqueCode).getName()});
        }
        // 直接转化currentSectionKey
        if (SWCStringUtils.isEmpty(currentSectionKey)) {
            logger.error("uniqueCode = {},currentSectionKey is empty", salaryItemUniqueCode);
            throw new KDBizException(msg);
        }
        // The end date is the part after "@"; for "X@Y" it is Y, parsed as yyyy-MM-dd.
        String[] sectionArray = currentSectionKey.split("@");
        Date date;
        try {
            date = SWCDateTimeUtils.parseDate(sectionArray[1], "yyyy-MM-dd");
        } catch (ParseException ex) {
            logger.error("uniqueCode = {}", salaryItemUniqueCode);
            logger.error("parseDate error,", ex);
            throw new KDBizException(ex, new ErrorCode("", msg));
        }
        return date;
    }

    /**
     * 判断是否为首分段
     *
     * @return Y/N
     */
    public String getFirstSection() {
        // Compares the task's "startDate" with the current section's start through the parent's
        // isEqual, so calTaskDataMap must be set and a section key must be active.
        Date prorationStartDate = getProrationStartDate();
        Date startDate = (Date) calTaskDataMap.get("startDate");
        if (isEqual(startDate, prorationStartDate)) {
            return YES;
        }
        return NO;
    }

    /**
     * 判断是否为末分段
     *
     * @return Y/N
     */
    public String getLastSection() {
        // Compares the task's "endDate" with the current section's end; returns "Y" for the last
        // section and "N" otherwise.
        Date prorationEndDate = getProrationEndDate();
        Date endDate = (Date) calTaskDataMap.get("endDate");
        if (isEqual(endDate, prorationEndDate)) {
            return YES;
        }
        return NO;
    }

    /**
     * 取数项目明细取数配置map
     *
     * @return 返回
     */
    public Map<String, CalFetchConfigInfo> getFetchItemConfigMap() {
        return fetchItemConfigMap;
    }

    public void setFetchItemConfigMap(Map<String, CalFetchConfigInfo> fetchItemConfigMap) {
        this.fetchItemConfigMap = fetchItemConfigMap;
    }

    public List<String> getFtItemCodeList() {
        return ftItemCodeList;
    }

    public void setFtItemCodeList(List<String> ftItemCodeList) {
        this.ftItemCodeList = ftItemCodeList;
    }

    public void setDmMap(Map<String, Object> dmMap) {
        this.dmMap = dmMap;
    }

    /**
     * 当前计算的公式是否是分段执行
     *
     * @param isSection 分段标记
     */
    public void setSection(boolean isSection) {
        this.isSection = isSection;
    }


    /**
     * 当前计算的公式是否为核算分段公式
     *
     * @param isCalProration 分段标记
     */
    @Override
    public void setCalProration(boolean isCalProration) {
        this.isCalProration = isCalProration;
    }

    public Map<String, SalaryItemVO> getUniqueCodeMap() {
        return uniqueCodeMap;
    }

    /**
     * 初始化uniqueCodeMap-放薪酬项目
     *
     * @param uniqueCodeMap 薪酬项目映射
     */
    public void setUniqueCodeMap(Map<String, SalaryItemVO> uniqueCodeMap) {
        // Null is replaced by an empty map so that the later uniqueCodeMap.get calls and the null
        // check in isNotNeedHandled behave alike.
        if (null == uniqueCodeMap) {
            uniqueCodeMap = new HashMap<>(16);
        }
        this.uniqueCodeMap = uniqueCodeMap;
    }

    /**
     * 校验代码时使用：存放前台传入的薪酬项目编号
     *
     * @param validUniqueCodeSet 校验代码的时候前台选的薪酬项目编号
     */
    public void setValidUniqueCodeSet(HashSet<String> validUniqueCodeSet) {
        this.validUniqueCodeSet = validUniqueCodeSet;
    }

    /**
     * Null becomes an empty map, so the section getters find no section map rather than failing on
     * the lookup.
     */
    public void setSectionParamMap(Map<String, Map<String, Object>> sectionParamMap) {
        if (null == sectionParamMap) {
            sectionParamMap = new HashMap<>(16);
        }
        this.sectionParamMap = sectionParamMap;
    }

    public Map<String, Map<String, Object>> getSectionParamMap() {
        return sectionParamMap;
    }

    /**
     * Null becomes an empty list, which makes addSPItemValue ignore every code.
     */
    public void setSpItemList(List<String> spItemList) {
        if (null == spItemList) {
            spItemList = new ArrayList<>();
        }
        this.spItemList = spItemList;
    }

    public Map<String, Map<String, BigDecimal>> getProportionMap() {
        return proportionMap;
    }

    /**
     * Null becomes an empty map, so every item is prorated by 1.
     */
    public void setProportionMap(Map<String, Map<String, BigDecimal>> proportionMap) {
        if (null == proportionMap) {
            proportionMap = new HashMap<>(16);
        }
        this.proportionMap = proportionMap;
    }

    public Map<String, List<String>> getItemSectionMap() {
        return itemSectionMap;
    }

    /**
     * Null becomes an empty map, so every item is unsectioned and uses the default section list.
     */
    public void setItemSectionMap(Map<String, List<String>> itemSectionMap) {
        if (null == itemSectionMap) {
            itemSectionMap = new HashMap<>(16);
        }
        this.itemSectionMap = itemSectionMap;
    }

    public Map<String, Map<String, Object>> getItemSectionResultMap() {
        return itemSectionResultMap;
    }

    public Map<String, Object> getSpItemMap() {
        return spItemMap;
    }

    /**
     * Null becomes an empty map, so getSPItemValue returns null for every code.
     */
    public void setSpItemMap(Map<String, Object> assItemMap) {
        if (null == assItemMap) {
            assItemMap = new HashMap<>(16);
        }
        this.spItemMap = assItemMap;
    }


    public Map<String, Object> getDataReaderDataMap() {
        return dataReaderDataMap;
    }

    public void setDataReaderDataMap(Map<String, Object> dataReaderDataMap) {
        this.dataReaderDataMap = dataReaderDataMap;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public Map<String, Object> getCalTaskDataMap() {
        return calTaskDataMap;
    }

    public void setCalTaskDataMap(Map<String, Object> calTaskDataMap) {
        this.calTaskDataMap = calTaskDataMap;
    }

    public Long getCalRecordId() {
        return calRecordId;
    }

    public void setCalRecordId(Long calRecordId) {
        this.calRecordId = calRecordId;
    }

    /**
     * The first element serves as the default key in checkItemIsSection and is passed to the fetch
     * helper, so the list must not be empty.
     */
    public void setDefaultSectionList(List<String> defaultSectionList) {
        this.defaultSectionList = defaultSectionList;
    }

    /**
     * Null becomes an empty map so that setIsGetSectionResultFlag finds no dependencies instead of
     * failing.
     */
    public void setSlItemRelMap(Map<String, List<String>> slItemRelMap) {
        if (slItemRelMap == null) {
            slItemRelMap = new HashMap<>(0);
        }
        this.slItemRelMap = slItemRelMap;
    }

    public void setSpItemInfoMap(Map<String, ItemInfo> spItemInfoMap) {
        this.spItemInfoMap = spItemInfoMap;
    }

    public Map<String, Long> getFormulaConsumeTiemMap() {
        return formulaConsumeTiemMap;
    }

    public void setFormulaConsumeTiemMap(Map<String, Long> formulaConsumeTiemMap) {
        this.formulaConsumeTiemMap = formulaConsumeTiemMap;
    }

    public List<Long> getCalPersonIdList() {
        return calPersonIdList;
    }

    public void setCalPersonIdList(List<Long> calPersonIdList) {
        this.calPersonIdList = calPersonIdList;
    }

    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public boolean isOnlyCal() {
        return isOnlyCal;
    }

    public void setOnlyCal(boolean onlyCal) {
        isOnlyCal = onlyCal;
    }

    /**
     * 获取业务项、薪酬项目在公式中的值
     *
     * @param salaryItemUniqueCode 公式对应的变量
     * @param sourceItemUniqueCode 其他薪酬/业务项变量
     * @param dataTypeId           数值类型
     */
    public void fetchDataFromItem(String salaryItemUniqueCode, String sourceItemUniqueCode, long dataTypeId) {
        if (isNotNeedHandled(salaryItemUniqueCode)) {
            return;
        }

        // Sets the item that the proration date getters and their error messages refer to.
        setSalaryItemUniqueCode(salaryItemUniqueCode);
        List itemSectionList = this.getItemSectionList(salaryItemUniqueCode);
        // 循环进行分段取值
        String sectionKey = null;
        for (int index = 0; index < itemSectionList.size(); ++index) {
            sectionKey = (String) itemSectionList.get(index);
            setCurrentSectionKey(sectionKey);

            // 判断是否是数值型
            if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId || DataTypeEnum.AMOUNT.getDbId() == dataTypeId) {
                // 是数值型
                BigDecimal salaryItem = getFieldValueAsBigDecimal(sourceItemUniqueCode, sectionKey, salaryItemUniqueCode);
                addResultValue(salaryItemUniqueCode, salaryItem, sectionKey);
            } else if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
                // 日期型
                Date salaryItem = getFieldValueAsDate(sourceItemUniqueCode, sectionKey, salaryItemUniqueCode);
                addResultValue(salaryItemUniqueCode, salaryItem, sectionKey);

            } else {
                // 其他
                String salaryItem = getFieldValueAsString(sourceItemUniqueCode, sectionKey, salaryItemUniqueCode);
                this.addResultValue(salaryItemUniqueCode, salaryItem, sectionKey);
            }
        }

        // 将多个段的累加结果在这保存
        sumItemResultValue(salaryItemUniqueCode);
    }

    /**
     * Result-cover mode: gets the item's own result and adds its retro difference, so an existing
     * 1000 with a difference of -200 becomes 800, and a missing or null result becomes the
     * difference alone.
     */
    public void updateAccValueForResultCover(String uniqueCode) {
        BigDecimal diffValue = itemRetroResultMap != null ? itemRetroResultMap.get(uniqueCode) : null;
        // 未在resultMap中的项目先汇总分段结果
        if (!resultMap.containsKey(uniqueCode)) {
            // Folds section results into resultMap first, so the difference is applied to the
            // summed value.
            sumItemResultForResultCover(uniqueCode);
        }
        // 项目有增减额
        if (diffValue != null) {
            BigDecimal value;
            if (resultMap.containsKey(uniqueCode)) {
                // Assumes the stored result is numeric; non-numeric summed values only arrive here
                // when a difference exists.
                value = (BigDecimal) resultMap.get(uniqueCode);
                if (value != null) {
                    value = value.add(diffValue);
                } else {
                    value = diffValue;
                }
            } else {
                value = diffValue;
            }
            resultMap.put(uniqueCode, value);
        }
        if (resultMap.containsKey(uniqueCode)) {
            // Only items that now have a result are passed on for member accumulation, under the
            // "SL" type.
            sumItemValueForMemberIsUpdate(uniqueCode, getResultValueAsBigDecimal(uniqueCode), "SL");
        }
    }

    /**
     * 结果覆写模式下累加
     *
     * @param uniqueCode 薪酬项目编号
     */
    private void sumItemResultForResultCover(String uniqueCode) {
        // Same summing rules as sumItemResultValue, but it ignores the proration flag, records no
        // timing, writes straight into resultMap and leaves no entry when there are no section
        // values.
        BigDecimal result = null;
        Map<String, Object> itemResultMap = itemSectionResultMap.get(uniqueCode);
        if (itemResultMap == null || itemResultMap.isEmpty()) {
            return;
        }
        Object otherResult = null;
        for (Map.Entry<String, Object> entry : itemResultMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (entry.getValue() instanceof BigDecimal) {
                if (result == null) {
                    result = BigDecimal.ZERO;
                }
                result = result.add((BigDecimal) entry.getValue());
            } else {
                otherResult = entry.getValue();
            }
        }
        if (otherResult != null) {
            resultMap.put(uniqueCode, otherResult);
        } else {
            result = this.dealItemDataScal(uniqueCode, result);
            resultMap.put(uniqueCode, result);
        }
    }

    public Map<String, Object> getPreTaxSpItemValMap() {
        return preTaxSpItemValMap;
    }

    public void setPreTaxSpItemValMap(Map<String, Object> preTaxSpItemValMap) {
        this.preTaxSpItemValMap = preTaxSpItemValMap;
    }
}
