/*
 * Works out, for each payroll-list person, the date ranges each salary item is calculated over. It
 * then spreads those ranges to the related BS, FT and SD items and to the numerator and
 * denominator factors of proration rules. The constructor only stores inputs and creates empty
 * maps, so dealProration must run before the getters return anything filled. dealProration first
 * loads proration record rows, which also fills slItemProrationIndexMap, and then walks persons
 * and items, merging ranges into maps keyed by calPersonId and then by unique code. Ranges are the
 * strings built by CalUtils.getDataRange.
 */
package kd.swc.hscs.business.cal.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalConvertVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.ProrationRuleVO;
import kd.swc.hscs.common.vo.SalaryItemVO;

/**
 * 计算模块-- 薪酬核算部分处理计算项按比例计算的帮助类 <br>
 *
 */
public class HandleCalProrationHelper {

    /** log */
    private static final Log logger = LogFactory.getLog(HandleCalProrationHelper.class);
    /** 计算参数 */
    private CalParamVO calParamVO;
    /** 人员id集合 */
    private List<Long> calPersonIdList;
    /** 计算项区间列表 */
    private Map<Long, Map<String, List<String>>> itemSectionMap;

    /** 各人员FT类计算项按比例计算的日期区间缓存 */
    private Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap;
    /** 各人员BS类计算项按比例计算的日期区间缓存 */
    private Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap;
    /** 各人员SD类计算项按比例计算的日期区间缓存 */
    private Map<Long, Map<String, List<String>>> sdItemProrateRangeQueryMap;
    /** 工资项目折算区间 */
    private Map<Long, Map<String, List<String>>> calConvertSectionMap;
    /** 工资项目折算关系 */
    private Map<Long, Map<String, Map<String, ProrationRuleVO>>> slItemConvertRelMap;
    /** 工资项目折算索引 */
    private Map<Long, Map<String, Map<String, Integer>>> slItemProrationIndexMap;

    /** 日志跟踪id */
    private String traceId;

    /** 构造方法 */
    public HandleCalProrationHelper(CalParamVO calParamVO, List<Long> calPersonIdList) {
        // The caller's list is kept by reference; it drives both the record query filter and the
        // per-person loop order.
        this.calParamVO = calParamVO;
        this.calPersonIdList = calPersonIdList;

        // The trace id is read once from the current request context and is used only in log
        // lines.
        traceId = RequestContext.get().getTraceId();
        itemSectionMap = new HashMap<>(16);
        ftItemProrateRangeQueryMap = new HashMap<>(16);
        bsItemProrateRangeQueryMap = new HashMap<>(16);
        sdItemProrateRangeQueryMap = new HashMap<>(16);
        calConvertSectionMap = new HashMap<>(16);
        slItemConvertRelMap = new HashMap<>(16);

        // This map is filled while record rows are read in getSalaryItemProrationRecordMap, not in
        // the per-item loop of dealProration.
        slItemProrationIndexMap = new HashMap<>(16);
    }

    /** 处理按比例计算的核算 */
    public void dealProration() {

        logger.info("dealProration begin,calBatchId = {} ,traceId = {}", calParamVO.getCalBatchId(), traceId);

        CalParamCacheInfo calParamInfo = calParamVO.getCalParamMap();
        // The whole calculation period as one range string; it is the default section for any item
        // that has no proration record.
        String dateRange = CalUtils.getDataRange(calParamInfo.getStartDate(), calParamInfo.getEndDate());
        // Only the literal "1" enables proration; null or any other value takes this branch, which
        // fills only itemSectionMap and leaves the related-item and convert maps empty.
        if (!"1".equals(calParamInfo.getProrationCal())) {
            // 不处理按比例核算,需要把计算区间都设置为整个计算起止期间
            addNoProrationCalPersonToMap(dateRange, calParamInfo);
            logger.info("isHanderProration = {},traceId={}，calTaskId={}", calParamInfo.getProrationCal(), traceId,
                calParamVO.getCalTaskId());
            return;
        }

        CalConvertVO calConvert = calParamInfo.getCalConvert();
        Map<String, ProrationRuleVO> slRuleRelMap = null;
        Map<String, Map<String, String>> convertItemRelationMap = null;
        Map<String, String> bsConvertRelMap = null;
        Map<String, String> ftConvertRelMap = null;
        Map<String, String> sdConvertRelMap = null;
        if (calConvert != null) {
            // Collectors.toMap throws IllegalStateException if two rules share one slUniqueCode.
            slRuleRelMap = calConvert.getProrationRuleList().stream()
                .collect(Collectors.toMap(ProrationRuleVO::getSlUniqueCode, obj -> obj));
            convertItemRelationMap = calConvert.getItemRelationMap();
            // A type key that is absent yields null here; dealFtOrBsOrSdItemProratoin returns
            // early on a null map, so that case is tolerated.
            bsConvertRelMap = convertItemRelationMap.get("BS");
            ftConvertRelMap = convertItemRelationMap.get("FT");
            sdConvertRelMap = convertItemRelationMap.get("SD");
        }
        // Unlike the convert relations, this map is read without a null check on
        // calParamInfo.getItemRelationMap().
        Map<String, Map<String, String>> itemRelationMap = calParamInfo.getItemRelationMap();
        Map<String, String> bsRelMap = itemRelationMap.get("BS");
        Map<String, String> ftRelMap = itemRelationMap.get("FT");
        Map<String, String> sdRelMap = itemRelationMap.get("SD");

        // 2 获取人员计算项折算日志数据集合，按人分组
        Map<Long, Map<String, List<String>>> salaryItemProrationMap = getSalaryItemProrationRecordMap();

        Map<String, List<String>> itemDetailMap = null;
        Map<String, List<String>> itemSectionMap = null;
        // <formulaId,dataRangeList>
        Map<String, List<String>> convertSectionMap = null;
        logger.info("needSaveSalaryItemList:{}", calParamInfo.getNeedSaveSalaryItemList());
        List<String> dataRangeList = null;
        for (Long calPersonId : calPersonIdList) {
            // calPersonId是算薪名单id
            itemSectionMap = new HashMap<>(16);
            // A fresh map is stored per person and replaces any earlier one, while the other
            // result maps are merged into, so a second dealProration call resets only this map.
            this.itemSectionMap.put(calPersonId, itemSectionMap);
            // A new default map is not yet stored; it is put into calConvertSectionMap at the end
            // of the person loop, and only when a convert config exists.
            convertSectionMap = calConvertSectionMap.getOrDefault(calPersonId, new HashMap<>(16));
            // A person with no record rows at all takes the branch below, where every need-save
            // item gets the whole period.
            itemDetailMap = salaryItemProrationMap.remove(calPersonId);
            if (itemDetailMap == null) {
                addSalaryItemDataRangeForNoProration(calParamInfo.getNeedSaveSalaryItemList(), itemSectionMap,
                    dateRange);
                continue;
            }
            // 处理每个任务人员的数据,遍历算薪项目，计算项数据区间
            for (String uniqueCode : calParamInfo.getNeedSaveSalaryItemList()) {
                // Removing the entry means that after the loop itemDetailMap holds only the
                // recorded items that are not in the need-save list.
                dataRangeList = itemDetailMap.remove(uniqueCode);
                if (dataRangeList == null) {
                    // 该项目没有折算，按计算起止期间计算
                    itemSectionMap.put(uniqueCode, Collections.singletonList(dateRange));
                    continue;
                }
                // A copy is stored so this entry stays independent of dataRangeList, which is
                // passed on to the relation and convert merges below.
                itemSectionMap.put(uniqueCode, copyList(dataRangeList));
                // 该项目参与了折算，保存关联计算项对应的日期区间
                // 2.1 处理计算项关系逻辑，按计算项->关联计算项映射,保存计算项对应的日期区间
                dealFtOrBsOrSdItemProratoin(bsRelMap, dataRangeList, calPersonId, uniqueCode, "BS");
                // Each type uses its own relation map and its own per-person result map; the same
                // ranges go to every related item of every type.
                dealFtOrBsOrSdItemProratoin(ftRelMap, dataRangeList, calPersonId, uniqueCode, "FT");
                dealFtOrBsOrSdItemProratoin(sdRelMap, dataRangeList, calPersonId, uniqueCode, "SD");
                // 2.2 获取折算因子，使用分子/分母为折算因子，添加折算区间按因子分组
                if (calConvert != null && slRuleRelMap != null) {
                    // 算薪项目关联了折算规则时，为分子、分母折算因子添加区间
                    ProrationRuleVO ruleVO = slRuleRelMap.get(uniqueCode);
                    // An item with records but no rule still had its related items filled above;
                    // only the factor ranges and rule mapping are skipped.
                    if (ruleVO == null) {
                        // 没有薪酬核算项目折算规则
                        continue;
                    }
                    // Factors are keyed by their id's toString, and a factor shared by several
                    // items collects the union of their ranges. For example, [r1,r2] followed by
                    // [r2,r3] gives [r1,r2,r3].
                    addConvertSectionData(ruleVO.getDenominatorId().toString(), convertSectionMap, dataRangeList);
                    addConvertSectionData(ruleVO.getNumeratorId().toString(), convertSectionMap, dataRangeList);
                    // 处理分母的计算项的关联计算项
                    dealFtOrBsOrSdItemProratoin(bsConvertRelMap, dataRangeList, calPersonId,
                        ruleVO.getDenominatorId().toString(), "BS");
                    dealFtOrBsOrSdItemProratoin(ftConvertRelMap, dataRangeList, calPersonId,
                        ruleVO.getDenominatorId().toString(), "FT");
                    dealFtOrBsOrSdItemProratoin(sdConvertRelMap, dataRangeList, calPersonId,
                        ruleVO.getDenominatorId().toString(), "SD");
                    // 处理分子的计算项的关联计算项
                    dealFtOrBsOrSdItemProratoin(bsConvertRelMap, dataRangeList, calPersonId,
                        ruleVO.getNumeratorId().toString(), "BS");
                    dealFtOrBsOrSdItemProratoin(ftConvertRelMap, dataRangeList, calPersonId,
                        ruleVO.getNumeratorId().toString(), "FT");
                    dealFtOrBsOrSdItemProratoin(sdConvertRelMap, dataRangeList, calPersonId,
                        ruleVO.getNumeratorId().toString(), "SD");
                    // Records which rule applies to each of this item's ranges, so later steps can
                    // look the rule up by item and range.
                    addSlItemCovertRelData(uniqueCode, ruleVO, dataRangeList, calPersonId);
                }
            }
            // 算薪名单剩余未计算项目数据区间
            if (itemDetailMap.size() > 0) {
                // Recorded items outside the need-save list keep their record lists as they are,
                // without copying and without relation or convert handling.
                itemSectionMap.putAll(itemDetailMap);
            }
            // calPersonId是算薪名单id
            if (calConvert != null) {
                calConvertSectionMap.put(calPersonId, convertSectionMap);
            }
        }

        logger.info("dealProration end,calBatchId = {} ,traceId = {}", calParamVO.getCalBatchId(), traceId);
    }

    /** 工资项目折算关系,按数据区间记录折算规则 */
    private void addSlItemCovertRelData(String uniqueCode, ProrationRuleVO ruleVO, List<String> dataRangeList,
        Long calPersonId) {
        // getOrDefault followed by the puts at the end creates the nested maps on first use. A
        // range string seen again for the same item is overwritten, so the last rule wins.
        Map<String, Map<String, ProrationRuleVO>> itemCovertRelMap =
            slItemConvertRelMap.getOrDefault(calPersonId, new HashMap<>(16));
        Map<String, ProrationRuleVO> dataRangeMap = itemCovertRelMap.getOrDefault(uniqueCode, new HashMap<>(16));
        for (String dataRange : dataRangeList) {
            dataRangeMap.put(dataRange, ruleVO);
        }
        itemCovertRelMap.put(uniqueCode, dataRangeMap);
        slItemConvertRelMap.put(calPersonId, itemCovertRelMap);
    }

    /** 添加当个人员折算数据，折算项目日志区间拆分并集
     * @param formulaId 折算因子id
     * @param convertSectionMap 当前人员的折算因子区间
     * @param dataRangeList 计算项日志区间
     * */
    private void addConvertSectionData(String formulaId, Map<String, List<String>> convertSectionMap,
        List<String> dataRangeList) {
        // A factor's list is created empty on first use so the merge below always has a target.
        List<String> tempList = convertSectionMap.get(formulaId);
        if (tempList == null) {
            tempList = new ArrayList<>(10);
            convertSectionMap.put(formulaId, tempList);
        }
        // Merges in place, keeping first-seen order and skipping ranges already present.
        removeRepateData(tempList, dataRangeList);
    }

    /** 处理指定计算项的关联计算项对应的计算项数据区间
     * @param slUniqueCode 算薪项目uniqueCode
     * @param dataRangeList 关联计算项日志区间
     * @param itemRelMap 计算项关联计算项
     * @param itemType 计算项类型
     * */
    private void dealFtOrBsOrSdItemProratoin(Map<String, String> itemRelMap, List<String> dataRangeList,
        Long calPersonId, String slUniqueCode, String itemType) {
        // A null or empty map means this type has no relations, so nothing is recorded.
        if (itemRelMap == null || itemRelMap.size() == 0) {
            return;
        }
        // 算薪项目的关联计算项
        String uniqueCodeStr = itemRelMap.get(slUniqueCode);
        if (SWCStringUtils.isEmpty(uniqueCodeStr)) {
            return;
        }
        // The relation value is a comma-separated list of related item codes. For example, "a,b"
        // gives both a and b the same ranges.
        String[] itemUniqueArray = uniqueCodeStr.split(",");
        Map<String, List<String>> itemRangeMap = null;
        // Any itemType other than BS or FT is treated as SD.
        if ("BS".equals(itemType)) {
            itemRangeMap = bsItemProrateRangeQueryMap.getOrDefault(calPersonId, new HashMap<>(16));
        } else if ("FT".equals(itemType)) {
            itemRangeMap = ftItemProrateRangeQueryMap.getOrDefault(calPersonId, new HashMap<>(16));
        } else {
            itemRangeMap = sdItemProrateRangeQueryMap.getOrDefault(calPersonId, new HashMap<>(16));
        }
        List<String> tempList = null;
        for (String uniqueCode : itemUniqueArray) {
            tempList = itemRangeMap.get(uniqueCode);
            if (tempList == null) {
                // On first sight the related item gets its own mutable copy; later items that
                // point to it merge into that copy.
                itemRangeMap.put(uniqueCode, copyList(dataRangeList));
            } else {
                removeRepateData(tempList, dataRangeList);
            }
        }
        // Writing the map back is needed because a default from getOrDefault is not stored in the
        // field map.
        if ("BS".equals(itemType)) {
            bsItemProrateRangeQueryMap.put(calPersonId, itemRangeMap);
        } else if ("FT".equals(itemType)) {
            ftItemProrateRangeQueryMap.put(calPersonId, itemRangeMap);
        } else {
            sdItemProrateRangeQueryMap.put(calPersonId, itemRangeMap);
        }
    }

    /** 复制集合 */
    private List<String> copyList(List<String> dataRangeList) {
        // Always returns a new mutable ArrayList, even for an empty input, so callers may later
        // append to it.
        List<String> result = new ArrayList<>(10);
        dataRangeList.forEach(obj -> result.add(obj));
        return result;
    }

    /** 去除重复数据 */
    private void removeRepateData(List<String> tempList, List<String> dataRangeList) {
        // Despite the name, nothing is removed: missing ranges are appended to tempList. contains
        // is a linear scan, so cost grows with list length times input length.
        dataRangeList.forEach(obj -> {
            if (!tempList.contains(obj)) {
                tempList.add(obj);
            }
        });
    }

    /** 处理没有按比例计算的核算项目 */
    private void addSalaryItemDataRangeForNoProration(List<String> slUniqueCodeList,
        Map<String, List<String>> itemSectionMap, String dateRange) {
        // Every listed item gets a one-element immutable list holding the full period, overwriting
        // any existing entry.
        for (String uniqueCode : slUniqueCodeList) {
            itemSectionMap.put(uniqueCode, Collections.singletonList(dateRange));
        }
    }

    /** 获取核算的日志数据,得到以(人员id, uniqueCode 算薪项目uniqueCode, 区间list)
     * @return Map<Long, Map<String, List<String>>> 人员id, uniqueCode 算薪项目uniqueCode,区间list
     * */
    private Map<Long, Map<String, List<String>>> getSalaryItemProrationRecordMap() {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_slprorationrecord");
        // Only rows for persons in this batch and for items in the item unique-code map are read.
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        CalParamCacheInfo calParamCacheInfo = calParamVO.getCalParamMap();
        Map<String, SalaryItemVO> slItemMap = calParamCacheInfo.getItemUniqueCodeMap();
        filter.and("salaryitem.uniquecode", "in", slItemMap.keySet());
        String fields = "calpersonid,salaryitem.uniquecode,startdate,enddate";
        DynamicObjectCollection data =
            helper.queryOriginalCollection(fields, new QFilter[] {filter}, "calpersonid asc,salaryitem.id asc,startdate asc");
        Map<Long, Map<String, List<String>>> salaryItemProrationMap = new HashMap<>(data.size());

        // 获取算薪明细对应的日志索引
        Map<String, Map<String, Integer>> prorationIndexMap = null;
        Map<String, Integer> rangeIndexMap = null;
        Map<String, List<String>> itemDetailMap = null;
        List<String> dataRangeList = null;
        for (DynamicObject obj : data) {
            itemDetailMap = salaryItemProrationMap.get(obj.getLong("calpersonid"));
            if (itemDetailMap == null) {
                itemDetailMap = new HashMap<>(16);
                salaryItemProrationMap.put(obj.getLong("calpersonid"), itemDetailMap);
            }
            dataRangeList = itemDetailMap.get(obj.getString("salaryitem.uniquecode"));
            if (dataRangeList == null) {
                dataRangeList = new ArrayList<>(10);
                itemDetailMap.put(obj.getString("salaryitem.uniquecode"), dataRangeList);
            }
            // Each row adds one range, so an item with two record rows ends with a two-element
            // list.
            dataRangeList.add(CalUtils.getDataRange(obj.getDate("startdate"), obj.getDate("enddate")));
            // 获取算薪明细对应的日志索引
            prorationIndexMap = slItemProrationIndexMap.getOrDefault(obj.getLong("calpersonid"), new HashMap<>(16));
            rangeIndexMap = prorationIndexMap.getOrDefault(obj.getString("salaryitem.uniquecode"), new HashMap<>(16));
            // The index is the 1-based position of the range within the person and item: the first
            // row gets 1 and the second gets 2. A repeated range string keeps one key and is
            // renumbered, so {r1=1} followed by r1 again gives {r1=2}, while dataRangeList holds
            // r1 twice.
            rangeIndexMap.put(CalUtils.getDataRange(obj.getDate("startdate"), obj.getDate("enddate")),
                rangeIndexMap.size() + 1);
            prorationIndexMap.put(obj.getString("salaryitem.uniquecode"), rangeIndexMap);
            // Both levels are written back each row because the defaults from getOrDefault are not
            // stored otherwise.
            slItemProrationIndexMap.put(obj.getLong("calpersonid"), prorationIndexMap);
        }
        return salaryItemProrationMap;
    }

    /** 处理无比例核算的算薪人员 算薪项目都存在计算起止期间 */
    private void addNoProrationCalPersonToMap(String dateRange, CalParamCacheInfo calParamInfo) {
        Map<String, List<String>> itemSectionMap = null;
        // Used when proration is off: every person gets the whole period for every need-save item.
        for (Long tempId : calPersonIdList) {
            itemSectionMap = new HashMap<>(16);
            this.itemSectionMap.put(tempId, itemSectionMap);
            addSalaryItemDataRangeForNoProration(calParamInfo.getNeedSaveSalaryItemList(), itemSectionMap, dateRange);
        }
    }

    /**
     * These getters return the live internal maps, not copies, so changes made by callers alter
     * the helper's results.
     */
    public Map<Long, Map<String, List<String>>> getItemSectionMap() {
        return itemSectionMap;
    }

    public Map<Long, Map<String, List<String>>> getFtItemProrateRangeQueryMap() {
        return ftItemProrateRangeQueryMap;
    }

    public Map<Long, Map<String, List<String>>> getBsItemProrateRangeQueryMap() {
        return bsItemProrateRangeQueryMap;
    }

    public Map<Long, Map<String, List<String>>> getCalConvertSectionMap() {
        return calConvertSectionMap;
    }

    public Map<Long, Map<String, Map<String, ProrationRuleVO>>> getSlItemConvertRelMap() {
        return slItemConvertRelMap;
    }

    public Map<Long, Map<String, Map<String, Integer>>> getSlItemProrationIndexMap() {
        return slItemProrationIndexMap;
    }

    public Map<Long, Map<String, List<String>>> getSdItemProrateRangeQueryMap() {
        return sdItemProrateRangeQueryMap;
    }

    public void setSdItemProrateRangeQueryMap(Map<Long, Map<String, List<String>>> sdItemProrateRangeQueryMap) {
        // Replaces the SD result map. A later dealProration merges SD ranges into the map set
        // here, so it must be mutable and non-null.
        this.sdItemProrateRangeQueryMap = sdItemProrateRangeQueryMap;
    }

}
