/*
 * Evaluates salary formulas. Inputs are read from params, item results are written to resultMap,
 * and the class offers arithmetic and comparison helpers that treat null as zero. Reading a BS_
 * input or storing a numeric result also adds that value to the accumulators whose members point
 * at it: sumItemValueForMemberIsUpdate finds those members, and dealItemValue scales the value and
 * adds or subtracts it, marking each member used per calBlock so it counts only once. Reading an
 * input also records which BS_ codes the current salary item used in the current section, and
 * storing that item's result clears the record. The setters must run before any reads, because
 * several methods use the maps without checking for null.
 */
package kd.swc.hscs.business.cal.base;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.acc.AccInfo;
import kd.swc.hscs.common.vo.acc.AccMemberInfo;

/**
 *
 * 计算公式基类，父类中提供了一些运算方法
 *
 */
public class ParentFormulaParse implements Cloneable {

    private static final Log log = LogFactory.getLog(ParentFormulaParse.class);
    /**
     * Input values by uniqueCode. Keys starting with "SD_" and containing "_@_" must hold the
     * exact Java type asked for, and keys starting with "BS_" take part in dependency tracking and
     * accumulation.
     */
    protected Map<String, Object> params;
    /**
     * Computed results by uniqueCode. addResultValue keeps the first stored value, so a later call
     * never replaces it with a new value.
     */
    protected Map<String, Object> resultMap;
    // 顺序的定调薪明细对应的结果值 key：薪资项目uniqueCode，key2：顺序的定调薪明细的sectionkey
    protected Map<String, Map<String, Object>> itemSectionResultMap;
    // 累计项当前值 key：累计项 value：该累计项的出入账明细
    protected Map<String, AccDetailsVO> accDetailsMap;
    // 定调薪项目对应的成员明细，key:定调薪项目uniqueCode 如BS_1
    protected Map<String, List<AccMemberInfo>> accMemberMap;
    // 动态比例累计项成员配置的动态比例值 key:累计项公式id value:比例值
    protected Map<String, BigDecimal> accMemberPercentMap;
    // 用于标识定调薪项目是否已经被取值过，如果取值过则不再重复计算累计项的值
    protected Map<String, BigDecimal> usedBsItemMap;
    // 当前计算的薪资项目唯一标识，记录该公式中定调薪取值以及公式结果取值的依赖关系
    protected String salaryItemUniqueCode;
    // 保存薪资核算计算批次的主键或者薪资项目计算时如果没有批次就传薪资项目主键
    protected String calBlock;
    // 是否是计算定调薪折算
    protected boolean isCalProration = false;
    // 顺序变动的计算：表示当前取值和计算的明细sectionKey
    protected String currentSectionKey;
    // 顺序变动的计算：表示该公式是否在获取计算后的结果值
    protected boolean isGetSectionResult = false;
    // 该变量用于存储提示信息，key：薪资项目uniqueCode，value：提示消息
    protected Map<String, List<String>> messageMap;
    /**
     * 记录公式中薪资项目与定调薪项目的取值关系。key:薪资项目uniqueCode key2:当前明细的sectionKey
     * value(Set):取值的定调薪项目uniqueCode
     */
    protected Map<String, Map<String, Set<String>>> slAndBsItemRelMap;

    /**
     * <p>薪资项目结果需要叠加的差额值</p>
     */
    protected Map<String, BigDecimal> itemRetroResultMap;

    /**
     * 公式名称，用于提示错误信息
     */
    protected String formulaName;

    /**
     * Object.clone makes a shallow copy, so a clone shares every map with its source, and results
     * or accumulator changes made through the clone show in both. The class implements Cloneable,
     * so the catch branch only wraps the checked exception in a KDBizException with an empty code.
     */
    @Override
    public Object clone() {
        Object object = null;
        try {
            object = super.clone();
        } catch (CloneNotSupportedException exception) {
            log.error("clone error.", exception);
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
        return object;
    }

    /**
     * Does nothing in this class; the formula body is expected to go here.
     */
    public void calculate() {
    }

    public Map<String, BigDecimal> getItemRetroResultMap() {
        return itemRetroResultMap;
    }

    public void setItemRetroResultMap(Map<String, BigDecimal> itemRetroResultMap) {
        this.itemRetroResultMap = itemRetroResultMap;
    }

    public Map<String, Map<String, Set<String>>> getSlAndBsItemRelMap() {
        return slAndBsItemRelMap;
    }

    public void setSlAndBsItemRelMap(Map<String, Map<String, Set<String>>> slAndBsItemRelMap) {
        this.slAndBsItemRelMap = slAndBsItemRelMap;
    }

    public String getSalaryItemUniqueCode() {
        return salaryItemUniqueCode;
    }

    public void setSalaryItemUniqueCode(String salaryItemUniqueCode) {
        this.salaryItemUniqueCode = salaryItemUniqueCode;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        // A null map becomes an empty one, so later reads return null for every key instead of
        // taking the params == null branches.
        if (null == params) {
            params = new HashMap<String, Object>(16);
        }
        this.params = params;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<String, Object> resultMap) {
        if (null == resultMap) {
            resultMap = new HashMap<String, Object>(16);
        }
        this.resultMap = resultMap;
    }

    // 根据模板中配置的累计项编码获取累计值
    public BigDecimal getAccValueAsBigDecimal(String uniqueCode) {
        // With no accumulator map, or no entry for the code, the result is zero. Otherwise the
        // result is the initial value plus the current value, or only the initial value when the
        // update strategy is "2". For example, init 100 and current 20 give 120, or 100 under
        // strategy "2".
        if (accDetailsMap != null) {
            AccDetailsVO accDetails = accDetailsMap.get(uniqueCode);
            if (accDetails == null) {
                return BigDecimal.ZERO;
            }
            // 没有累计项信息时，也要能取到初始值
            if (accDetails.getAccInfo() == null) {
                return accDetails.getInitValue().add(accDetails.getCurrentValue());
            }
            // 仅公式使用
            if (accDetails.isOnlyFormulaUse()) {
                if (SWCStringUtils.equals("2", accDetails.getAccInfo().getUpdateStrategy())) {
                    return accDetails.getInitValue();
                } else {
                    return accDetails.getInitValue().add(accDetails.getCurrentValue());
                }
            } else {
                // 更新策略为3时，先汇总累计项成员的值
                if (SWCStringUtils.equals("3", accDetails.getAccInfo().getUpdateStrategy())) {
                    // This changes the stored current value before it is read. Because of the
                    // memberUsed check in dealItemValue, reading the same accumulator again does
                    // not add its members a second time.
                    sumAccMemberValue(accDetails);
                }
                if (SWCStringUtils.equals("2", accDetails.getAccInfo().getUpdateStrategy())) {
                    return accDetails.getInitValue();
                } else {
                    return accDetails.getInitValue().add(accDetails.getCurrentValue());
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * <p>获取累计项对应的成员值</p>
     *
     * @param accDetails
     */
    private void sumAccMemberValue(AccDetailsVO accDetails) {
        // Each used member takes its value from resultMap (member type "1", by slUniqueCode) or
        // from usedBsItemMap (by bsUniqueCode). A member whose item has not been computed or read
        // yet gives null and is skipped by dealItemValue.
        AccInfo accInfo = accDetails.getAccInfo();
        if (SWCListUtils.isEmpty(accInfo.getMemberInfoList())) {
            return;
        }
        for (AccMemberInfo info : accInfo.getMemberInfoList()) {
            if (!info.isUsed()) {
                continue;
            }
            BigDecimal itemValue;
            // 如果是薪资项目
            if (SWCStringUtils.equals(info.getMemberType(), "1")) {
                itemValue = (BigDecimal) resultMap.get(info.getSlUniqueCode());
            } else {
                itemValue = usedBsItemMap.get(info.getBsUniqueCode());
            }
            dealItemValue(info, accDetails, itemValue, calBlock);
        }
    }

    /**
     * <p>处理薪资项目结果值</p>
     *
     * @param info
     * @param accDetails
     * @param itemValue
     */
    public void dealItemValue(AccMemberInfo info, AccDetailsVO accDetails, BigDecimal itemValue, String calBlock) {
        // A null value or a missing accumulator makes this a no-op, and the member is not marked
        // used, so a later call can still add it.
        if (itemValue == null || accDetails == null) {
            return;
        }
        // 仅公式使用 或者该成员不参与计算 或者累计项成员已经计算过了，则跳过
        if (accDetails.isOnlyFormulaUse() || !info.isUsed() || accDetails.isMemberUsed(info.getMemberKey())) {
            return;
        }
        // 处理比例
        BigDecimal percentVal = null;
        // Percent type "2" takes the value from accMemberPercentMap, keyed by formulaId as a
        // string. Type "3" takes it from the accumulator's paramPercentValMap, keyed by memberKey.
        // Any other type uses the member's fixed percent. A missing dynamic percent becomes zero,
        // so the member adds nothing but is still marked used below.
        if ("2".equals(info.getAccPercentType())) {
            percentVal = accMemberPercentMap.get(String.valueOf(info.getFormulaId()));
            if (percentVal == null) {
                log.info("formulaId:{},memberKey:{},percent val is empty", info.getFormulaId(), info.getMemberKey());
                // 防止空指针
                percentVal = BigDecimal.ZERO;
            }
        } else if ("3".equals(info.getAccPercentType())) {
            // 取参数中配置的比例值
            if (accDetails.getParamPercentValMap() != null) {
                percentVal = (BigDecimal) accDetails.getParamPercentValMap().get(info.getMemberKey());
                if (percentVal == null) {
                    log.info("formulaId:{},memberKey:{},percent val is empty", info.getFormulaId(),
                        info.getMemberKey());
                    // 防止空指针
                    percentVal = BigDecimal.ZERO;
                }
            } else {
                log.info("memberKey:{},percent val is empty", info.getMemberKey());
                // 防止空指针
                percentVal = BigDecimal.ZERO;
            }

        } else {
            percentVal = info.getPercentFixVal();
        }

        // The percent is given in hundredths. For example, a value of 5000 at 80 becomes 5000 × 80
        // × 0.01 = 4000.00; multiplying by 0.01 adds two decimal places.
        itemValue = itemValue.multiply(percentVal).multiply(new BigDecimal("0.01"));
        // 按运算符累加或扣减当前累计值
        if (SWCStringUtils.equals(info.getOperator(), "1")) {
            accDetails.setCurrentValue(accDetails.getCurrentValue().add(itemValue));
        } else {
            accDetails.setCurrentValue(accDetails.getCurrentValue().subtract(itemValue));
        }
        // Marking the member used under calBlock makes every later call for it return early. The
        // percent used is kept as a plain string next to the member.
        accDetails.memberUsed(info.getMemberKey(), calBlock);
        accDetails.addAccMemberPercentValue(info.getMemberKey(), percentVal.toPlainString());
    }

    /**
     * <p>
     * 公式中取值后，判断定调薪项目或者薪资项目是否被累计项成员引用过，累加到累计项中
     * </p>
     *
     * @param uniqueCode
     * @param itemValue
     * @param itemType
     */
    protected void sumItemValueForMemberIsUpdate(String uniqueCode, BigDecimal itemValue, String itemType) {
        // Proration runs never feed accumulators.
        if (isCalProration) {
            return;
        }
        // The first read of a BS item stores its value in usedBsItemMap, even a zero, and every
        // later read returns here. So only the first value of a BS item is used, and
        // sumAccMemberValue can find it later. SL items are not filtered here; they rely on the
        // memberUsed check.
        if (SWCStringUtils.equals(itemType, "BS")) {
            if (usedBsItemMap.containsKey(uniqueCode)) {
                return;
            }
            usedBsItemMap.put(uniqueCode, itemValue);
        }
        List<AccMemberInfo> memberList = getAccMemberMap().get(uniqueCode);
        // Nothing is added when no member refers to the code, or when the value is null or
        // compares equal to zero (0.00 counts as zero).
        if (memberList == null || memberList.size() == 0 || itemValue == null
            || BigDecimal.ZERO.compareTo(itemValue) == 0) {
            return;
        }
        if (accDetailsMap.size() == 0) {
            return;
        }
        // Each member names its own accumulator through getUniqueCode. If that accumulator is
        // missing, dealItemValue gets null and does nothing.
        for (AccMemberInfo info : memberList) {
            dealItemValue(info, accDetailsMap.get(info.getUniqueCode()), itemValue, calBlock);
        }
    }

    // 根据uniqueCode获取公式取数时的上下文数据
    public String getFieldValueAsString(String uniqueCode) {
        // Returns null when there is no params map or no value. Any other type is turned into text
        // with toString, so numbers and dates come back in their toString form. The BS_ dependency
        // is recorded only when a value exists.
        if (params != null) {
            Object obj = params.get(uniqueCode);
            if (obj == null) {
                return null;
            }
            if (uniqueCode.startsWith("SD_") && uniqueCode.contains("_@_") && !(obj instanceof String)) {
                // 数据类型变化
                throw new KDBizException(ResManager.loadKDString("参数配置中定调薪属性配置数据类型变化，导致无法进行转换，请调整定调薪属性配置。",
                    "ParentFormulaParse_1", "swc-hscs-business", new Object[] {}));
            }
            addSlAndBsItemRelData(uniqueCode, currentSectionKey);
            return obj.toString();
        }
        return null;
    }

    /**
     * <p>添加薪资项目与开启了顺序变动的关系数据</p>
     *
     * @param bsUniqueCode
     * @param currentSectionKey
     */
    protected void addSlAndBsItemRelData(String bsUniqueCode, String currentSectionKey) {
        // Builds a nested map from salary item, to section key, to the set of BS_ codes read. The
        // set removes duplicates, and a null section key is a valid HashMap key.
        if (!bsUniqueCode.startsWith("BS_")) {
            return;
        }
        if (isCalProration) {
            return;
        }
        Map<String, Set<String>> dateRangeMap = slAndBsItemRelMap.get(salaryItemUniqueCode);
        if (dateRangeMap == null) {
            dateRangeMap = new HashMap<>(16);
            slAndBsItemRelMap.put(salaryItemUniqueCode, dateRangeMap);
        }
        Set<String> bizItemList = dateRangeMap.get(currentSectionKey);
        if (bizItemList == null) {
            bizItemList = new HashSet<>(16);
            dateRangeMap.put(currentSectionKey, bizItemList);
        }
        bizItemList.add(bsUniqueCode);
    }

    /**
     * <p>取完数后，如果添加到结果集合中，就移除关系数据</p>
     *
     * @param salaryItemUniqueCode
     * @param currentSectionKey
     */
    protected void removeSlAndBsItemRelData(String salaryItemUniqueCode, String currentSectionKey) {
        // Drops the record for one section, and drops the item entry once it has no sections left,
        // so the map keeps only items whose dependencies are still open.
        Map<String, Set<String>> dateRangeMap = slAndBsItemRelMap.get(salaryItemUniqueCode);
        if (dateRangeMap == null) {
            return;
        }
        dateRangeMap.remove(currentSectionKey);
        if (dateRangeMap.size() == 0) {
            slAndBsItemRelMap.remove(salaryItemUniqueCode);
        }
    }

    /**
     * With no params map, a BS_ code is still recorded in usedBsItemMap with zero (outside
     * proration), and the method returns null. Because the value is zero, no accumulator changes.
     */
    public BigDecimal getFieldValueAsBigDecimal(String uniqueCode) {
        if (params == null) {
            dealBsParamData(uniqueCode, BigDecimal.ZERO);
            return null;
        }
        Object obj = params.get(uniqueCode);
        if (obj == null) {
            return null;
        }
        if (uniqueCode.startsWith("SD_") && uniqueCode.contains("_@_") && !(obj instanceof BigDecimal)) { // 数据类型变化
            throw new KDBizException(ResManager.loadKDString("参数配置中定调薪属性配置数据类型变化，导致无法进行转换，请调整定调薪属性配置。",
                "ParentFormulaParse_1", "swc-hscs-business", new Object[] {}));
        }
        // The dependency is recorded before the conversion below. Text that is not a number makes
        // the BigDecimal constructor throw NumberFormatException after the record is made and
        // before any accumulation.
        addSlAndBsItemRelData(uniqueCode, currentSectionKey);
        BigDecimal itemValue = new BigDecimal(obj.toString());
        dealBsParamData(uniqueCode, itemValue);
        return itemValue;
    }

    /**
     * Only BS_ codes read outside proration go on to accumulation.
     */
    private void dealBsParamData(String uniqueCode, BigDecimal itemValue) {
        if (isCalProration || !uniqueCode.startsWith("BS_")) {
            return;
        }
        sumItemValueForMemberIsUpdate(uniqueCode, itemValue, "BS");
    }

    /**
     * Only values that are really Date objects are returned, and only they record a dependency.
     * Other types return null, except for SD_ keys containing "_@_", which throw.
     */
    public Date getFieldValueAsDate(String uniqueCode) {
        if (params != null) {
            Object obj = params.get(uniqueCode);
            if (obj == null) {
                return null;
            }
            if (obj instanceof Date) {
                addSlAndBsItemRelData(uniqueCode, currentSectionKey);
                return (Date)obj;
            }
            // 数据类型变化
            if (uniqueCode.startsWith("SD_") && uniqueCode.contains("_@_")) {
                throw new KDBizException(ResManager.loadKDString("参数配置中定调薪属性配置数据类型变化，导致无法进行转换，请调整定调薪属性配置。",
                    "ParentFormulaParse_1", "swc-hscs-business", new Object[] {}));
            }
        }
        return null;
    }

    public String getResultValueAsString(String uniqueCode) {
        if (resultMap != null) {
            Object obj = resultMap.get(uniqueCode);
            return obj == null ? null : obj.toString();
        }
        return null;
    }

    /**
     * In section mode, the value comes only from itemSectionResultMap for currentSectionKey, with
     * no fallback to resultMap, so a missing section gives null. Values that are not BigDecimal
     * are converted through toString, so the Integer 12 becomes 12.
     */
    public BigDecimal getResultValueAsBigDecimal(String uniqueCode) {
        Object value = null;
        // 顺序的定调薪推薪
        if (isGetSectionResult) {
            if (itemSectionResultMap == null || itemSectionResultMap.get(uniqueCode) == null) {
                return null;
            }
            Map<String, Object> rangeValueMap = itemSectionResultMap.get(uniqueCode);
            value = rangeValueMap.get(currentSectionKey);
            if (value == null) {
                return null;
            }
            if (value instanceof BigDecimal) {
                return (BigDecimal)value;
            } else {
                return new BigDecimal(value.toString());
            }
        }
        // 正常走推薪规则
        if (resultMap != null && resultMap.get(uniqueCode) != null) {
            value = resultMap.get(uniqueCode);
            if (value instanceof BigDecimal) {
                return (BigDecimal)value;
            } else {
                return new BigDecimal(value.toString());
            }
        }
        return null;
    }

    public Date getResultValueAsDate(String uniqueCode) {
        if (resultMap != null) {
            Object obj = resultMap.get(uniqueCode);
            if (obj == null) {
                return null;
            }
            if (obj instanceof Date) {
                return (Date)obj;
            }
        }
        return null;
    }

    /**
     * The retro difference for the code, if there is one, is added to the result.
     */
    public void addResultValue(String uniqueCode, BigDecimal value) {
        BigDecimal diffValue = null;
        if (itemRetroResultMap != null) {
            if (itemRetroResultMap.containsKey(uniqueCode)) {
                diffValue = itemRetroResultMap.get(uniqueCode);
            }
        }
        // When the code is already stored, the new value is ignored. The difference is added to
        // the stored value only if both exist. The relation record for the current section is
        // cleared, and the stored value is sent to accumulation again; members already counted are
        // skipped by their memberUsed flags. In section mode the value sent comes from
        // itemSectionResultMap.
        if (resultMap.containsKey(uniqueCode)) {
            // 已经存在了，说明之前已经计算过了
            BigDecimal coverValue = (BigDecimal)resultMap.get(uniqueCode);
            if (diffValue != null && coverValue != null) {
                coverValue = coverValue.add(diffValue);
                resultMap.put(uniqueCode, coverValue);
            }
            removeSlAndBsItemRelData(uniqueCode, currentSectionKey);
            sumItemValueForMemberIsUpdate(uniqueCode, getResultValueAsBigDecimal(uniqueCode), "SL");
            return;
        }
        // For a new result, the difference is added: a value of 3000 with a difference of -200
        // stores 2800, and a null value with a difference of 50 stores 50. If both are null,
        // nothing is stored. This path does not clear the relation record.
        if (diffValue != null) {
            if (value == null) {
                value = diffValue;
            } else {
                value = value.add(diffValue);
            }
        }
        if (value == null) {
            return;
        }
        resultMap.put(uniqueCode, value);
        sumItemValueForMemberIsUpdate(uniqueCode, value, "SL");
    }

    /**
     * The first write wins; a later write only clears the current section's relation record. A
     * null value is stored as a present key, so it blocks later writes. Dates never feed
     * accumulators.
     */
    public void addResultValue(String uniqueCode, Date value) {
        if (resultMap.containsKey(uniqueCode)) {
            // 如果存在了则不做更新
            removeSlAndBsItemRelData(uniqueCode, currentSectionKey);
            return;
        }
        resultMap.put(uniqueCode, value);
    }

    /**
     * Same first-write-wins rule as the Date version; a stored null also blocks later writes.
     */
    public void addResultValue(String uniqueCode, String value) {
        if (resultMap.containsKey(uniqueCode)) {
            // 如果存在了则不做更新
            removeSlAndBsItemRelData(uniqueCode, currentSectionKey);
            return;
        }
        resultMap.put(uniqueCode, value);
    }

    /**
     * Always throws, which stops the formula. Messages longer than 255 characters are cut to the
     * first 255; a null or empty message is passed through as it is.
     */
    public void outputErrorMessage(String message) {
        log.info("formula output error message,salaryItem uniquecode is {}", salaryItemUniqueCode);
        // 报错信息最大长度255
        if (SWCStringUtils.isNotEmpty(message) && (message.length() > 255)) {
            message = message.substring(0, 255);
        }
        throw new KDBizException(message);
    }

    /**
     * Null or empty messages are ignored. Others are added, in call order, to the list for the
     * current salary item. messageMap must already be set.
     */
    public void outputPromptMessage(String message) {
        if (SWCStringUtils.isEmpty(message)) {
            return;
        }
        List<String> tempList = messageMap.get(salaryItemUniqueCode);
        if (tempList == null) {
            tempList = new ArrayList<>(10);
            messageMap.put(salaryItemUniqueCode, tempList);
        }
        tempList.add(message);
    }

    /**
     * The arithmetic helpers treat a null operand as zero, so plus(null, 5) is 5 and
     * multiply(null, 5) is 0.
     */
    public BigDecimal plus(BigDecimal first, BigDecimal second) {
        first = (first == null) ? BigDecimal.ZERO : first;
        second = (second == null) ? BigDecimal.ZERO : second;
        return first.add(second);
    }

    public BigDecimal subtract(BigDecimal first, BigDecimal second) {
        first = (first == null) ? BigDecimal.ZERO : first;
        second = (second == null) ? BigDecimal.ZERO : second;
        return first.subtract(second);
    }

    public BigDecimal multiply(BigDecimal first, BigDecimal second) {
        first = (first == null) ? BigDecimal.ZERO : first;
        second = (second == null) ? BigDecimal.ZERO : second;
        return first.multiply(second);
    }

    /**
     * A null divisor becomes zero and throws the checked exception, which names formulaName. The
     * quotient keeps 100 decimal places and rounds toward zero: 10/3 gives 3.333… and -10/3 gives
     * -3.333…, with the digits after place 100 dropped.
     */
    public BigDecimal divide(BigDecimal first, BigDecimal second) throws Exception {
        first = (first == null) ? BigDecimal.ZERO : first;
        second = (second == null) ? BigDecimal.ZERO : second;
        if (second.compareTo(BigDecimal.ZERO) == 0) {
            throw new Exception(ResManager.loadKDString("计算公式“{0}”中存在使用除法的表达式，在计算中除数为0，无数学意义，请调整数据后重新计算。",
                "ParentFormulaParse_0", "swc-hscs-business", new Object[] {getFormulaName()}));
        }
        return first.divide(second, 100, BigDecimal.ROUND_DOWN);
    }

    /**
     * Rounds half up, away from zero: 2.345 at scale 2 gives 2.35, and -2.345 gives -2.35. A null
     * value is treated as zero.
     */
    public BigDecimal rounding(BigDecimal value, Integer scale) {
        value = (value == null) ? BigDecimal.ZERO : value;
        return value.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Two nulls are equal. One null against a non-null value is not equal, because
     * second.equals(null) is false.
     */
    public boolean isEqual(String first, String second) {
        if (first != null) {
            return first.equals(second);
        }
        if (second != null) {
            return second.equals(first);
        }
        return true;
    }

    public boolean isEqual(BigDecimal first, BigDecimal second) {
        return isEqual(first, second, true);
    }

    /**
     * With defaults on, null counts as zero, so null equals 0.00. With defaults off, null equals
     * only null. compareTo ignores scale, so 1.0 equals 1.00.
     */
    public boolean isEqual(BigDecimal first, BigDecimal second, boolean isSetDefault) {
        if (isSetDefault) {
            first = (first == null) ? BigDecimal.ZERO : first;
            second = (second == null) ? BigDecimal.ZERO : second;
        }
        if (first == null && second == null) {
            return true;
        } else if (first != null && second != null) {
            return first.compareTo(second) == 0;
        } else {
            return false;
        }
    }

    public boolean isEqual(Date first, Date second) {
        return SWCDateUtils.isEqual(first, second);
    }

    /**
     * A boolean compared with any Object is always unequal here; the matching unEqual always
     * returns true.
     */
    public boolean isEqual(boolean first, Object second) {
        return false;
    }

    public boolean isEqual(boolean first, boolean second) {
        return first == second;
    }

    public boolean unEqual(BigDecimal first, BigDecimal second) {
        return !isEqual(first, second);
    }

    public boolean unEqual(String first, String second) {
        return !isEqual(first, second);
    }

    /**
     * Null defaults are applied first when asked, and the strict comparison is used afterward.
     */
    public boolean unEqual(BigDecimal first, BigDecimal second, boolean isSetDefault) {
        if (isSetDefault) {
            first = (first == null) ? BigDecimal.ZERO : first;
            second = (second == null) ? BigDecimal.ZERO : second;
        }
        return !isEqual(first, second, false);
    }

    public boolean unEqual(Date first, Date second) {
        return !SWCDateUtils.isEqual(first, second);
    }

    /**
     * <p>判断first是否包含second，任一为空时返回false</p>
     *
     * @param first
     * @param second
     */
    public boolean contains(String first, String second) {
        if (first != null && second != null) {
            return first.contains(second);
        }
        return false;
    }

    public boolean unEqual(boolean first, boolean second) {
        return !isEqual(first, second);
    }

    public boolean unEqual(boolean first, Object second) {
        return true;
    }

    /**
     * Returns false when either Calendar is null.
     */
    public boolean gt(Calendar first, Calendar second) {
        if (first != null && second != null) {
            return first.compareTo(second) > 0;
        }
        return false;
    }

    /**
     * The BigDecimal ordering helpers treat null as zero, so gt(null, -1) is true and lt(null, 0)
     * is false.
     */
    public boolean gt(BigDecimal first, BigDecimal second) {
        if (first == null) {
            first = new BigDecimal(0);
        }
        if (second == null) {
            second = new BigDecimal(0);
        }
        return first.compareTo(second) > 0;
    }

    public boolean gt(Date first, Date second) {
        return SWCDateUtils.after(first, second);
    }

    public boolean lt(BigDecimal first, BigDecimal second) {
        if (first == null) {
            first = new BigDecimal(0);
        }
        if (second == null) {
            second = new BigDecimal(0);
        }
        return first.compareTo(second) < 0;
    }

    public boolean lt(Date first, Date second) {
        return SWCDateUtils.before(first, second);
    }

    public boolean gtOrEqual(BigDecimal first, BigDecimal second) {
        if (first == null) {
            first = new BigDecimal(0);
        }
        if (second == null) {
            second = new BigDecimal(0);
        }
        return first.compareTo(second) >= 0;
    }

    /**
     * Returns false when either date is null; otherwise "not before" counts equal dates as true.
     */
    public boolean gtOrEqual(Date first, Date second) {
        if (first != null && second != null) {
            return !SWCDateUtils.before(first, second);
        }
        return false;
    }

    public boolean ltOrEqual(BigDecimal first, BigDecimal second) {
        if (first == null) {
            first = new BigDecimal(0);
        }
        if (second == null) {
            second = new BigDecimal(0);
        }
        return first.compareTo(second) <= 0;
    }

    /**
     * Returns false when either Calendar is null.
     */
    public boolean ltOrEqual(Calendar first, Calendar second) {
        if (first != null && second != null) {
            return first.compareTo(second) <= 0;
        }
        return false;
    }

    /**
     * Returns false when either date is null; otherwise "not after" counts equal dates as true.
     */
    public boolean ltOrEqual(Date first, Date second) {
        if (first != null && second != null) {
            return !SWCDateUtils.after(first, second);
        }
        return false;
    }

    public Map<String, AccDetailsVO> getAccDetailsMap() {
        return accDetailsMap;
    }

    /**
     * An empty map makes sumItemValueForMemberIsUpdate return early and getAccValueAsBigDecimal
     * return zero.
     */
    public void setAccDetailsMap(Map<String, AccDetailsVO> accDetailsMap) {
        if (accDetailsMap == null) {
            accDetailsMap = new HashMap<String, AccDetailsVO>(16);
        }
        this.accDetailsMap = accDetailsMap;
    }

    public Map<String, List<AccMemberInfo>> getAccMemberMap() {
        return accMemberMap;
    }

    /**
     * An empty map means no item has accumulator members, so nothing is ever accumulated.
     */
    public void setAccMemberMap(Map<String, List<AccMemberInfo>> accMemberMap) {
        if (accMemberMap == null) {
            accMemberMap = new HashMap<String, List<AccMemberInfo>>(16);
        }
        this.accMemberMap = accMemberMap;
    }

    /**
     * Must be set before any BS_ read or any strategy "3" accumulator read, because both use this
     * map without a null check.
     */
    public void setUsedBsItemMap(Map<String, BigDecimal> usedBsItemMap) {
        if (usedBsItemMap == null) {
            usedBsItemMap = new HashMap<String, BigDecimal>(16);
        }
        this.usedBsItemMap = usedBsItemMap;
    }

    public void setCalBlock(String calBlock) {
        this.calBlock = calBlock;
    }

    public String getCalBlock() {
        return calBlock;
    }

    public void setCalProration(boolean isCalProration) {
        this.isCalProration = isCalProration;
    }

    /**
     * An empty map makes every section read return null.
     */
    public void setItemSectionResultMap(Map<String, Map<String, Object>> itemSectionResultMap) {
        if (itemSectionResultMap == null) {
            itemSectionResultMap = new HashMap<String, Map<String, Object>>(16);
        }
        this.itemSectionResultMap = itemSectionResultMap;
    }

    public String getCurrentSectionKey() {
        return currentSectionKey;
    }

    public Map<String, List<String>> getMessageMap() {
        return messageMap;
    }

    public void setMessageMap(Map<String, List<String>> messageMap) {
        // Not replaced with an empty map on null, so outputPromptMessage needs a non-null map
        // here.
        this.messageMap = messageMap;
    }

    /**
     * 累计项成员动态比例值
     *
     * @return
     */
    public Map<String, BigDecimal> getAccMemberPercentMap() {
        return accMemberPercentMap;
    }

    /**
     * 设置累计项动态比例值
     *
     * @param accMemberPercentMap
     */
    public void setAccMemberPercentMap(Map<String, BigDecimal> accMemberPercentMap) {
        // An empty map makes every type "2" member fall back to a zero percent.
        if (accMemberPercentMap == null) {
            accMemberPercentMap = new HashMap<String, BigDecimal>(0);
        }
        this.accMemberPercentMap = accMemberPercentMap;
    }

    public String getFormulaName() {
        return formulaName;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

}
