/*
 * Turns third-party tax calculation results (hsas_taxresult records) into salary item values for
 * payroll calc persons, and keeps the usage markers on those records consistent.
 * getCatIdToItemToTrdItemMap resolves each item to a tax category and a third-party field through
 * the single active mapping scheme. fetchTrdTaxItemDataValue then loads results per employee, tax
 * unit and category. For each person it first releases the record that person used before, then
 * takes the newest instance if it is unused, writes the values into slItemResultMap, and marks the
 * record as used; all changed records are saved in one batch at the end. The rollback methods
 * clear those markers, and the order checks compare instance numbers so that results are consumed
 * and rolled back only from the highest used instance downward.
 */
package kd.swc.hscs.business.cal.fetchdata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsbp.business.newexport.datatype.BaseDataConverter;
import kd.swc.hsbp.business.util.Pair;
import kd.swc.hsbp.common.constants.SWCBaseConstants;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hscs.business.cal.rollback.helper.TaxPushHelper;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.fetch.TaxResultWrapper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 取个税计算中【第三方算税】的【第三方个税字段】涉及的薪酬项目值
 */
public class FetchTrdTaxItemDataService {

    private static final Log logger = LogFactory.getLog(FetchTrdTaxItemDataService.class);

    /**
     * 获取使用第三方个税字段的薪酬项目对应第三方个税结果
     *
     * @param trdLogo  第三方算税系统标识
     * @param fromTrdSourceItemIdToUniqueMap 薪酬项目Id to code map
     * @param fromTrdSourceItemIdToNameMap   薪酬项目id to name map
     * @return Map<Long, List<Pair<Long, Map<String, Object>>>> 个税分类下第三方项目 Id to 项目id + 第三方项目
     */
    public static Map<Long, List<Pair<Long, Map<String, Object>>>> getCatIdToItemToTrdItemMap(long trdLogo,
                                                                                               Map<Long, String> fromTrdSourceItemIdToUniqueMap,
                                                                                               Map<Long, String> fromTrdSourceItemIdToNameMap) {
        // An empty input returns before the mapping scheme is queried, so no exception is raised
        // here even when no scheme exists.
        if (MapUtils.isEmpty(fromTrdSourceItemIdToUniqueMap)) {
            logger.info("[cal]getCatIdToItemToTrdItemMap fromTrdSourceItemIdToUniqueMap is null...");
            return Maps.newHashMapWithExpectedSize(0);
        }
        logger.info("[cal]getCatIdToItemToTrdItemMap fromTrdSourceItemIdToUniqueMap："
            + "{}", fromTrdSourceItemIdToUniqueMap);
        Map<Long, List<Pair<Long, Map<String, Object>>>> catIdToItemToTrdItemMap = Maps.newHashMapWithExpectedSize(
            16);
        // 第三方个税字段映射方案中该薪酬项目对应的第三方个税分类和个税字段
        Map<Long, Pair<Long, DynamicObject>> itemIdToCatToTrdItemMap = queryTrdTaxFieldMap(trdLogo);
        // Names of unmapped items are gathered across the whole loop so that a single exception
        // reports all of them instead of only the first.
        Set<String> notRelItemNames = Sets.newHashSetWithExpectedSize(fromTrdSourceItemIdToUniqueMap.size());
        for (Entry<Long, String> entry : fromTrdSourceItemIdToUniqueMap.entrySet()) {
            Long itemId = entry.getKey();
            // 按照个税分类分组
            Pair<Long, DynamicObject> catToTrdItem = itemIdToCatToTrdItemMap.get(itemId);
            if (catToTrdItem == null) {
                notRelItemNames.add(fromTrdSourceItemIdToNameMap.get(itemId));
                logger.info("[cal]getCatIdToItemToTrdItemMap itemId:{} catToTrdItem is null", itemId);
                continue;
            }
            Long catId = catToTrdItem.getKey();
            DynamicObject trdItemDyn = catToTrdItem.getValue();
            // to [项目Id、第三方个税字段信息Map]
            List<Pair<Long, Map<String, Object>>> itemIdToTrdItemPairs = catIdToItemToTrdItemMap.computeIfAbsent(
                    catId,
                    obj -> Lists.newArrayListWithCapacity(fromTrdSourceItemIdToUniqueMap.size()));
            // Only id, accitem and datatype.id are copied from the field record;
            // matchCurrUseTaxResult reads these same keys back. Example: item 101 mapped to
            // category 7 and field 55 adds (101, {id=55, accitem, datatype.id}) to category 7's
            // list.
            Map<String, Object> trdItemInfoMap = Maps.newHashMapWithExpectedSize(16);
            trdItemInfoMap.put("id", trdItemDyn.getLong("id"));
            trdItemInfoMap.put("accitem", trdItemDyn.getBoolean("accitem"));
            trdItemInfoMap.put("datatype.id", trdItemDyn.getLong("datatype.id"));
            itemIdToTrdItemPairs.add(new Pair<>(itemId, trdItemInfoMap));
        }
        // The check runs after the loop, so the partially built map is discarded whenever any item
        // lacks a mapping; the names are joined with "、" into the message.
        if (!CollectionUtils.isEmpty(notRelItemNames)) {
            logger.info("[cal]getCatIdToItemToTrdItemMap  notRelItemNames:{}", notRelItemNames);
            throw new KDBizException(
                    ResManager.loadKDString("数据来源为“第三方算税”的薪酬项目“{0}”，在第三方个税字段映射方案中不存在，请检查数据。",
                            "FetchTrdTaxItemDataService_5", "swc-hscs-business",
                            String.join("、", notRelItemNames)));
        }
        logger.info("[cal]getCatIdToItemToTrdItemMap  catIdToItemToTrdItemMap:{}", catIdToItemToTrdItemMap);
        return catIdToItemToTrdItemMap;
    }

    /**
     * 校验使用第三方算税数据的金额类薪酬项目及核算任务的币种
     *
     * @param calParamCacheInfo 核算公共数据
     */
    public static void validItemCurrency(CalParamCacheInfo calParamCacheInfo) {
        // With no item sourced from third-party tax there is nothing to check.
        Map<Long, String> fromTrdSourceItemIdMap = calParamCacheInfo.getFromTrdSourceItemIdToUniqueMap();
        if (MapUtils.isEmpty(fromTrdSourceItemIdMap)) {
            return;
        }
        Map<String, Object> calTaskMap = calParamCacheInfo.getCalTaskMap();
        // The task currency can be null; in that case only the item's output currency decides the
        // outcome.
        Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
        // 获取 itemUniqueCode + itemInfo。薪酬项目信息
        Map<String, SalaryItemVO> itemUniqueCodeMap = calParamCacheInfo.getItemUniqueCodeMap();
        if (MapUtils.isEmpty(itemUniqueCodeMap)) {
            return;
        }
        Set<String> errorItemName = Sets.newHashSetWithExpectedSize(fromTrdSourceItemIdMap.size());
        for (Entry<Long, String> entry : fromTrdSourceItemIdMap.entrySet()) {
            String itemUniqueCode = entry.getValue();
            SalaryItemVO salaryItemVO = itemUniqueCodeMap.get(itemUniqueCode);
            // Items missing from the unique-code map are skipped rather than reported.
            if (salaryItemVO == null) {
                continue;
            }
            // 非「金额」类型薪酬项目不校验币种
            if (!StringUtils.equals(salaryItemVO.getShowType(), "amount")) {
                continue;
            }
            // 薪酬项目或核算任务的币种为人民币时通过校验
            Long outputCurrencyId = salaryItemVO.getOutputCurrencyId();
            // The check fails only when both the item currency and the task currency differ from
            // CURRENCY_CNY. Example: item in another currency with the task in CURRENCY_CNY
            // passes, and so does the reverse case.
            if (SWCBaseConstants.CURRENCY_CNY.equals(outputCurrencyId)
                    || SWCBaseConstants.CURRENCY_CNY.equals(calCurrencyId)) {
                continue;
            }
            errorItemName.add(salaryItemVO.getName());
        }
        // The exception text carries no item names; those appear only in the log line.
        if (!CollectionUtils.isEmpty(errorItemName)) {
            logger.info("[cal]validItemCurrency errorItemName:{}", errorItemName);
            throw new KDBizException(ResManager.loadKDString("薪资核算使用税局扣缴数据时，薪酬项目的币种或核算任务的币种不为“人民币”。",
                    "FetchTrdTaxItemDataService_0", "swc-hscs-business"));
        }
    }

    /**
     * 获取人员对应第三方个税结果回滚数据
     *
     * @param calPersonIds 核算人员Ids
     */
    public static void rollBackTrdTaxItemData(List<Long> calPersonIds) {
        // Loads every result linked to any of the given persons, with the default field list, and
        // clears each in memory before a single save.
        DynamicObject[] taxResultDyns = queryTaxResult("", new QFilter("calpersonid", "in", calPersonIds));
        if (ArrayUtils.isEmpty(taxResultDyns)) {
            return;
        }
        // rollTaxResultDyn mutates each record in place, so the same array can be passed to
        // saveTaxResult.
        Arrays.stream(taxResultDyns).forEach(obj -> rollTaxResultDyn(obj));
        saveTaxResult(taxResultDyns);
    }

    /**
     * 获取核算人员使用第三方算税数据的薪酬项目值
     *
     * @param calTaskId 核算任务id
     * @param calPersonDynMap 核算人员id to 核算人员dyn
     * @param fileHasPermItemMap 薪资档案id to 有权限的薪酬项目Ids map
     * @param calParamInfo 核算公共数据
     * @param slItemResultMap 核算人员id to 薪酬项目code to 薪酬项目值
     */
    public static void fetchTrdTaxItemDataValue(Long calTaskId, Map<Long, DynamicObject> calPersonDynMap,
                                                Map<Long, HashSet<Long>> fileHasPermItemMap,
                                                CalParamCacheInfo calParamInfo,
                                                Map<Long, Map<String, Object>> slItemResultMap) {
        if (MapUtils.isEmpty(calPersonDynMap) || calParamInfo == null) {
            logger.info("[cal]fetchTrdTaxItemDataValue calPersonDynMap || calParamInfo is empty");
            return;
        }
        // 使用第三方个税字段的项目
        Map<Long, List<Pair<Long, Map<String, Object>>>> catIdToItemToTrdItemMap = calParamInfo.getCatIdToItemToTrdItemMap();
        // itemId to UniqueCode
        Map<Long, String> fromTrdSourceItemIdToUniqueMap = calParamInfo.getFromTrdSourceItemIdToUniqueMap();
        // Both maps must already be filled on calParamInfo, for example from
        // getCatIdToItemToTrdItemMap; if either is empty, no rollback or marking happens for any
        // person.
        if (MapUtils.isEmpty(catIdToItemToTrdItemMap) || MapUtils.isEmpty(
                fromTrdSourceItemIdToUniqueMap)) {
            logger.info("[cal]fetchTrdTaxItemDataValue catIdToItemToTrdItemMap:{} || "
                    + "fromTrdSourceItemIdToUniqueMap:{} is empty",
                catIdToItemToTrdItemMap, fromTrdSourceItemIdToUniqueMap);
            return;
        }
        // 获取每个人员各个税分类下的算税结果
        Map<String, Map<Long, List<TaxResultWrapper>>> perBizKeyToCatToTaxResultMap =
                queryBizKeyToTaxResultDynMap(calParamInfo, calPersonDynMap);
        // Keys are "employeeId_taxUnitId"; each value maps a tax category to its results, newest
        // instance first.
        if (MapUtils.isEmpty(perBizKeyToCatToTaxResultMap)) {
            logger.info("[cal]fetchTrdTaxItemDataValue perBizKeyToCatToTaxResultMap is empty");
            return;
        }
        // A null permission map becomes empty, and with empty permissions matchCurrUseTaxResult
        // returns null for every category, so no values are written.
        fileHasPermItemMap = fileHasPermItemMap == null ? Maps.newHashMapWithExpectedSize(0) : fileHasPermItemMap;
        // Collects both rolled-back and newly marked records so that everything changed is
        // persisted in one save after the loop.
        Set<DynamicObject> updateTaxResultDyns = Sets.newHashSetWithExpectedSize(calPersonDynMap.size());
        // 该对象只用来定位核算任务
        DynamicObject taskDyn = getEmptyDynamicObject("hsas_calpayrolltask", calTaskId);
        logger.info("[cal]fetchTrdTaxItemDataValue calTaskId:{},fileHasPermItemMap:{},catIdToItemToTrdItemMap:{}",
                calTaskId, fileHasPermItemMap, catIdToItemToTrdItemMap);
        // 遍历每个核算人员，只修改数据，后续统一保存
        for (Map.Entry<Long, DynamicObject> calPersonEntry : calPersonDynMap.entrySet()) {
            Long calPersonId = calPersonEntry.getKey();
            DynamicObject calPersonDyn = calPersonEntry.getValue();
            // 获取人员薪资档案有权限的薪酬项目
            long salFileId = calPersonDyn.getLong("salaryfile.id");
            // Permissions are looked up by salary file id, so persons sharing a file share the
            // same allowed items.
            HashSet<Long> hasPermItemIds = fileHasPermItemMap.get(salFileId);
            hasPermItemIds = hasPermItemIds == null ? Sets.newHashSetWithExpectedSize(0) : hasPermItemIds;
            // Values are written into the caller's slItemResultMap in place; the person's inner
            // map is created on first use.
            Map<String, Object> salItemValueMap = slItemResultMap.computeIfAbsent(
                    calPersonId,
                    ob -> Maps.newHashMapWithExpectedSize(catIdToItemToTrdItemMap.size()));
            // Built exactly as in queryBizKeyToTaxResultDynMap so the lookup matches. Example:
            // employee 1001 with tax unit 20 gives "1001_20".
            String personBizKey = buildPersonBizKey(calPersonDyn.getLong("employee.id"),
                    calPersonDyn.getLong("employeetaxcnsndet.taxunit.id"));
            Map<Long, List<TaxResultWrapper>> catIdToTaxResultMap = perBizKeyToCatToTaxResultMap.get(personBizKey);
            catIdToTaxResultMap = catIdToTaxResultMap == null ? Maps.newHashMapWithExpectedSize(0) :
                    catIdToTaxResultMap;
            // Every mapped category is visited even if the person has no result for it; then the
            // list is null and both rollback and match return null.
            for (Entry<Long, List<Pair<Long, Map<String, Object>>>> taxCatEntry : catIdToItemToTrdItemMap.entrySet()) {
                Long taxCatId = taxCatEntry.getKey();
                List<TaxResultWrapper> taxResultWrapperList = catIdToTaxResultMap.get(taxCatId);
                // 先回滚该个税分类下当前核算人员已使用的算税结果
                DynamicObject rollTaxResult = rollBackTrdTaxItemData(taxResultWrapperList, calPersonId);
                if (rollTaxResult != null) {
                    updateTaxResultDyns.add(rollTaxResult);
                }
                List<Pair<Long, Map<String, Object>>> itemToTrdItemList = taxCatEntry.getValue();
                // Because the rollback above already reset this person's earlier record to unused,
                // recalculating the same person does not count its own prior usage. A newest
                // record used by someone else still blocks the match.
                TaxResultWrapper currUseTaxResultWrapper =
                        matchCurrUseTaxResult(itemToTrdItemList, hasPermItemIds, taxResultWrapperList);
                // Null means no permitted items, no results, or a newest result that is already
                // used; the person gets no third-party values for this category.
                if (currUseTaxResultWrapper == null) {
                    continue;
                }
                Map<Long, Object> salItemValMap = currUseTaxResultWrapper.getSalItemValMap();
                if (MapUtils.isEmpty(salItemValMap)) {
                    continue;
                }
                // 将第三方薪酬值给计算人员
                for (Entry<Long, Object> salItemValEntry : salItemValMap.entrySet()) {
                    // Converts the item id back to the unique code, because slItemResultMap is
                    // keyed by that code.
                    String itemUniCode = fromTrdSourceItemIdToUniqueMap.get(salItemValEntry.getKey());
                    salItemValueMap.put(itemUniCode, salItemValEntry.getValue());
                }
                // 更新当前算税结果数据
                DynamicObject taxResultDyn = currUseTaxResultWrapper.getTaxResultDyn();
                if (taxResultDyn != null) {
                    // Links the record to this task and person so that a later rollback for the
                    // same person can find it by calpersonid.
                    markUseTaxResultDyn(taxResultDyn, taskDyn, calPersonId);
                    updateTaxResultDyns.add(taxResultDyn);
                }
            }
        }
        // Single batch save of all changed records after every person and category has been
        // processed.
        if (!CollectionUtils.isEmpty(updateTaxResultDyns)) {
            saveTaxResult(updateTaxResultDyns.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 定位单据id
     *
     * @param entityName entityName
     * @param calTaskId calTaskId
     * @return DynamicObject
     */
    private static DynamicObject getEmptyDynamicObject(String entityName, Long calTaskId) {
        // Only the id is set; the object serves as the reference value for the payrolltask field,
        // so the task does not have to be loaded.
        DynamicObject dynamicObject = new HRBaseServiceHelper(entityName).generateEmptyDynamicObject();
        dynamicObject.set("id", calTaskId);
        return dynamicObject;
    }

    /**
     * 回滚算税结果
     *
     * @param rollTaxResultDyn 回滚算税结果
     */
    public static DynamicObject rollTaxResultDyn(DynamicObject rollTaxResultDyn) {
        // Returning null lets rollBackTrdTaxItemData pass a "no match" result through without a
        // separate check.
        if (rollTaxResultDyn == null) {
            return null;
        }
        // Clearing task, person, usestatus and every entry's usevalue frees the record, so
        // matching can select it again and stops subtracting its use value.
        rollTaxResultDyn.set("payrolltask", null);
        rollTaxResultDyn.set("calpersonid", null);
        // 回滚需去掉使用状态
        rollTaxResultDyn.set("usestatus", "0");
        for (DynamicObject itemDyn : rollTaxResultDyn.getDynamicObjectCollection("entryentity")) {
            itemDyn.set("usevalue", "");
        }
        return rollTaxResultDyn;
    }

    private static void saveTaxResult(DynamicObject[] taxResultDyns) {
        // An empty array performs no save call.
        if (!ArrayUtils.isEmpty(taxResultDyns)) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_taxresult");
            helper.save(taxResultDyns);
        }
    }

    /**
     * 个税结果中是否存在当前有权限的薪酬项目值
     *
     * @param itemToTrdItemList 薪酬项目Ids TO 个税项目信息
     * @param hasPermItemIds 薪酬项目Ids
     * @param taxResultWrapperList 结果
     * @return TaxResultWrapper 薪酬项目Id TO 项目值、当前使用的算税结果DynamicObject
     */
    private static TaxResultWrapper matchCurrUseTaxResult(List<Pair<Long, Map<String, Object>>> itemToTrdItemList,
                                                          HashSet<Long> hasPermItemIds,
                                                          List<TaxResultWrapper> taxResultWrapperList) {
        // Any empty input yields null, which the caller treats as "nothing to apply for this
        // category".
        if (CollectionUtils.isEmpty(itemToTrdItemList) || CollectionUtils.isEmpty(hasPermItemIds) ||
                CollectionUtils.isEmpty(taxResultWrapperList)) {
            logger.info("matchCurrUseTaxResult itemToTrdItemList:{} || hasPermItemIds:{} || "
                            + "taxResultWrapperList:{} is empty.", itemToTrdItemList, hasPermItemIds,
                    taxResultWrapperList);
            return null;
        }
        // 取最新实例的算税结果
        TaxResultWrapper newestResultWrapper = taxResultWrapperList.get(0);
        // Index 0 is the newest instance because queryTaxResult sorts by instance descending.
        DynamicObject newestTaxResultDyn = newestResultWrapper.getTaxResultDyn();
        // usestatus is stored as "1"/"0" by markUseTaxResultDyn and rollTaxResultDyn and is read
        // back as a boolean here.
        boolean newestHasUse = newestTaxResultDyn.getBoolean("usestatus");
        if (newestHasUse) {
            // 最新结果已使用则略过
            logger.info("matchCurrUseTaxResult newestHasUse is true.");
            return null;
        }
        // The newest wrapper itself is returned and mutated: its value map and per-field use
        // values are set on it and read by the caller.
        TaxResultWrapper currUseTaxResultWrapper = newestResultWrapper;
        Map<Long, Object> salItemValMap = Maps.newHashMapWithExpectedSize(itemToTrdItemList.size());
        // 薪酬项目Id TO 核算值
        currUseTaxResultWrapper.setSalItemValMap(salItemValMap);

        for (Pair<Long, Map<String, Object>> itemToTrdItemPair : itemToTrdItemList) {
            Long itemId = itemToTrdItemPair.getKey();
            // Items the person's salary file has no permission for are left out, even when the
            // result holds a value for them.
            if (!hasPermItemIds.contains(itemId)) {
                continue;
            }
            Map<String, Object> trdItemInfoMap = itemToTrdItemPair.getValue();
            long trdItemId = MapUtils.getLong(trdItemInfoMap, "id");
            // 非计提项、计提项
            Object noAccItemVal = null;
            BigDecimal accItemVal = null;
            DynamicObject newestTaxItemResultDyn = newestResultWrapper.getTrdItemDyn(trdItemId);
            // A field missing from the newest result contributes nothing, even when older results
            // contain it.
            if (newestTaxItemResultDyn == null) {
                continue;
            }
            // 计提项：最新值减去已使用结果的使用值；非计提项：直接取最新值
            boolean isAccItem = MapUtils.getBoolean(trdItemInfoMap, "accitem");
            if (!isAccItem) {
                // Numeric and amount types become BigDecimal, dates become Date, and any other
                // type keeps the raw string.
                noAccItemVal = getItemValByType(newestTaxItemResultDyn.getString("value"),
                        MapUtils.getLong(trdItemInfoMap, "datatype.id"));
            } else {
                // Example: newest value 1000, with two older used results whose use values are 300
                // and 400, gives 1000 - 300 - 400 = 300. The newest record is in the list too, but
                // it is unused at this point, so it is skipped.
                accItemVal = getBigDecimalVal(newestTaxItemResultDyn.getString("value"));
                for (TaxResultWrapper resultWrapper : taxResultWrapperList) {
                    boolean oldHasUse = resultWrapper.getTaxResultDyn().getBoolean("usestatus");
                    DynamicObject oldTaxItemResultDyn = resultWrapper.getTrdItemDyn(trdItemId);
                    if (!oldHasUse || oldTaxItemResultDyn == null) {
                        continue;
                    }
                    // 减去已使用的值
                    BigDecimal useValue = getBigDecimalVal(oldTaxItemResultDyn.getString("usevalue"));
                    if (useValue == null) {
                        continue;
                    }
                    // When the newest value is empty, subtraction starts from zero.
                    accItemVal = accItemVal == null ? BigDecimal.ZERO : accItemVal;
                    accItemVal = accItemVal.subtract(useValue);
                }
            }
            // 值为空时无需保存到核算人员数据
            Object salItemVal = isAccItem ? accItemVal : noAccItemVal;
            // Null values are neither written to the person nor recorded as a use value on the
            // record.
            if (salItemVal != null) {
                salItemValMap.put(itemId, salItemVal);
                // 更新薪酬项目本次记录的使用值
                currUseTaxResultWrapper.setTrdItemUseValue(trdItemId, isAccItem, accItemVal);
            }
        }
        // Returned even when no item got a value; the caller then skips it because the value map
        // is empty.
        return currUseTaxResultWrapper;
    }

    /**
     * 标记使用的算税结果
     *
     * @param taxResultDyn 算税结果
     * @param calTaskDyn 核算任务
     * @param calPersonId 核算人员
     */
    private static void markUseTaxResultDyn(DynamicObject taxResultDyn, DynamicObject calTaskDyn, Long calPersonId) {
        if (taxResultDyn != null) {
            // 用作判断算税结果是否使用
            taxResultDyn.set("usestatus", "1");
            taxResultDyn.set("payrolltask", calTaskDyn);
            taxResultDyn.set("calpersonid", calPersonId);
        }
    }

    private static BigDecimal getBigDecimalVal(String value) {
        // NUMBERIC routes into the BigDecimal branch of getItemValByType, which is what makes this
        // cast line up.
        return (BigDecimal) getItemValByType(value, DataTypeEnum.NUMBERIC.getDbId());
    }

    private static Object getItemValByType(String value, long typeId) {
        // Numeric and amount types are converted identically.
        if (DataTypeEnum.NUMBERIC.getDbId() == typeId || DataTypeEnum.AMOUNT.getDbId() == typeId) {
            return BaseDataConverter.convert(value, BigDecimal.class);
        } else if (DataTypeEnum.DATE.getDbId() == typeId) {
            return BaseDataConverter.convert(value, Date.class);
        }
        // Types other than numeric, amount and date pass the stored string through unchanged.
        return value;
    }

    /**
     * 回滚第三方个税数据
     *
     * @param taxResultWrapperList 个税分类下的算税结果数据
     * @param currCalPersonId 核算人员id
     */
    public static DynamicObject rollBackTrdTaxItemData(List<TaxResultWrapper> taxResultWrapperList,
                                                       Long currCalPersonId) {
        // An empty list or a person id of 0 means nothing can be linked to the person, so null is
        // returned.
        if (CollectionUtils.isEmpty(taxResultWrapperList) || currCalPersonId.longValue() == 0L) {
            return null;
        }
        DynamicObject rollTaxResultDyn = null;
        for (TaxResultWrapper taxResultWrapper : taxResultWrapperList) {
            // 回滚当前核算人员使用的数据
            DynamicObject taxResultDyn = taxResultWrapper.getTaxResultDyn();
            long calPersonId = taxResultDyn.getLong("calpersonid");
            // Compares by value, since the Long parameter is unboxed against the primitive.
            if (calPersonId == currCalPersonId) {
                // 只需回滚一个
                rollTaxResultDyn = taxResultDyn;
                // Because the list is ordered newest first, the match is the highest-instance
                // record linked to this person.
                break;
            }
        }
        // A null here is a no-op, so the method returns null when nothing matched.
        rollTaxResultDyn(rollTaxResultDyn);
        return rollTaxResultDyn;
    }

    /**
     * 构造个税分类下的算税结果数据集合
     *
     * @return 人员业务键 to 个税分类id to 算税结果
     */
    private static Map<String, Map<Long, List<TaxResultWrapper>>> queryBizKeyToTaxResultDynMap(
            CalParamCacheInfo calParamInfo, Map<Long, DynamicObject> calPersonDynMap) {
        long trdLogo = calParamInfo.getTrdLogo();
        // Categories, period and trdLogo narrow the query to the current calculation; employees
        // and tax units come from the persons.
        Set<Long> taxCatIdSet = calParamInfo.getTaxCatIdSet();
        String belongPeriod = calParamInfo.getTaxBelongPeriod();
        Set<Long> empIds = Sets.newHashSetWithExpectedSize(calPersonDynMap.size());
        Set<Long> taxUnitIds = Sets.newHashSetWithExpectedSize(calPersonDynMap.size());
        calPersonDynMap.entrySet().forEach(obj -> {
            empIds.add(obj.getValue().getLong("employee.id"));
            taxUnitIds.add(obj.getValue().getLong("employeetaxcnsndet.taxunit.id"));
        });
        // Employees and tax units are filtered independently, so cross combinations are also
        // loaded. Example: persons (E1,T1) and (E2,T2) also fetch (E1,T2); these are grouped but
        // never looked up.
        QFilter bizFilter = new QFilter("employee", "in", empIds);
        bizFilter.and("taxunit", "in", taxUnitIds);
        bizFilter.and("taxcategory", "in", taxCatIdSet);
        bizFilter.and("belongperiod", "in", belongPeriod);
        bizFilter.and("trdlogo", "=", trdLogo);
        // The instance-descending order from queryTaxResult carries into each per-category list,
        // which the newest-first logic relies on.
        DynamicObject[] taxResultDyns = queryTaxResult("", bizFilter);
        Map<String, Map<Long, List<TaxResultWrapper>>> perBizKeyToCatToTaxResultMap =
                Maps.newHashMapWithExpectedSize(empIds.size());
        for (DynamicObject taxResult : taxResultDyns) {
            long catId = taxResult.getLong("taxcategory.id");
            String perBizKey = buildPersonBizKey(taxResult.getLong("employee.id"),
                    taxResult.getLong("taxunit.id"));
            Map<Long, List<TaxResultWrapper>> catToTaxResultMap = perBizKeyToCatToTaxResultMap.computeIfAbsent(
                    perBizKey, ob -> Maps.newHashMapWithExpectedSize(16));
            List<TaxResultWrapper> taxResultWrappers = catToTaxResultMap.computeIfAbsent(
                    catId, obj -> Lists.newArrayListWithCapacity(16));
            // Each wrapper indexes its entry rows by third-party field id for getTrdItemDyn
            // lookups.
            taxResultWrappers.add(buildTaxResultWrapper(taxResult));
        }
        return perBizKeyToCatToTaxResultMap;
    }

    private static DynamicObject[] queryTaxResult(String select, QFilter bizFilter) {
        if (StringUtils.isEmpty(select)) {
            // The default field list includes the entry fields needed by buildTaxResultWrapper and
            // by rollTaxResultDyn.
            select = "crdtype,employee,taxunit,payrolltask,calpersonid,taxcategory,belongperiod,instance,usestatus,"
                    + "isnewest,entryentity.trdtaxfield,entryentity.value,entryentity.usevalue,modifier,modifytime";
        }
        // 按实例倒序
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_taxresult");
        return helper.load(select, new QFilter[]{bizFilter}, "instance desc");
    }

    private static DynamicObjectCollection queryOriginalTaxResult(String fields, QFilter filter, String orderBy) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_taxresult");
        // Returns plain rows rather than loaded entities; the order checks below only read these
        // rows.
        return helper.queryOriginalCollection(fields, new QFilter[]{filter}, orderBy);
    }

    private static TaxResultWrapper buildTaxResultWrapper(DynamicObject taxResult) {
        // 获取算税结果数据
        DynamicObjectCollection itemEntry = taxResult.getDynamicObjectCollection("entryentity");
        Map<Long, DynamicObject> itemMap = itemEntry.stream()
                .collect(Collectors.toMap(ob -> ob.getLong("trdtaxfield.id"), ob -> ob));
        return new TaxResultWrapper(taxResult, itemMap);
    }

    public static String buildPersonBizKey(long empId, long taxUnitId) {
        // Example: 1001 and 20 give "1001_20".
        return empId + "_" + taxUnitId;
    }

    /**
     * 查询各薪酬项目对应的第三方个税字段Map
     *
     * @return itemIdToCatToTrdItemMap itemId to 第三方个税分类 、第三方个税字段
     */
    public static Map<Long, Pair<Long, DynamicObject>> queryTrdTaxFieldMap(Long trdLogo) {
        DynamicObject dyn = queryTrdTaxFieldMapDyn(trdLogo);
        if (dyn == null) {
            throw new KDBizException(ResManager.loadKDString("个税计算失败：不存在有效的第三方个税字段映射方案，请联系管理员。",
                    "FetchTrdTaxItemDataService_3", "swc-hscs-business"));
        }
        // Each mapping row becomes one entry keyed by salary item id; if an item appears in two
        // rows, the later row replaces the earlier.
        DynamicObjectCollection taxEntry = dyn.getDynamicObjectCollection("taxmapentry");
        Map<Long, Pair<Long, DynamicObject>> itemIdToCatToTrdItemMap = Maps.newHashMapWithExpectedSize(
                taxEntry.size());
        taxEntry.forEach(obj -> itemIdToCatToTrdItemMap.put(obj.getLong("salaryitem.id"),
                        new Pair<>(obj.getLong("taxcategory.id"), obj.getDynamicObject("trdtaxfield"))));
        logger.info("[cal]FetchTrdTaxItemDataService queryTrdTaxFieldMap itemIdToCatToTrdItemMap:{}",
                itemIdToCatToTrdItemMap);
        return itemIdToCatToTrdItemMap;
    }

    private static DynamicObject queryTrdTaxFieldMapDyn(Long trdLogo) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsbs_trdtaxfieldmap");
        // A scheme must match trdLogo and all of the state flags below.
        QFilter filter = new QFilter("trdlogo", "=", trdLogo);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("iscurrentversion", "=", "0");
        filter.and("datastatus", "=", "1");
        String select = "id,taxmapentry.salaryitem,taxmapentry.trdtaxfield,taxmapentry.taxcategory";
        DynamicObject[] dyns = serviceHelper.load(select, new QFilter[]{filter});
        // Null tells queryTrdTaxFieldMap to raise the "no valid scheme" error.
        if (dyns == null || dyns.length == 0) {
            return null;
        }
        // Ambiguity is an error rather than a choice of the first scheme.
        if (dyns.length > 1) {
            logger.info("[cal]FetchTrdTaxItemDataService queryTrdTaxFieldMapDyn trdLogo:{} query mul dyn...", trdLogo);
            throw new KDBizException(ResManager.loadKDString("个税计算时匹配到多个第三方个税字段映射方案，请联系管理员。",
                    "FetchTrdTaxItemDataService_4", "swc-hscs-business"));
        }
        return dyns[0];
    }

    /**
     * 取消核算时校验第三方算税系统回滚是否满足回滚顺序
     *
     * @param allCalPersonArr
     *            核算人员数组
     * @param calTask
     *            核算任务
     * @param hasTaxResultPersonIdList
     *            有算税结果的核算人员idlist
     * @param calDetailList
     *            取消核算失败核算人员明细list
     * @param calRecordId
     *            核算记录id
     * @return DynamicObject[] 满足回滚顺序的核算人员dyn数组
     */
    public static DynamicObject[] checkTrdTaxConsumeOrderForCancelCal(DynamicObject[] allCalPersonArr,
                                                                      DynamicObject calTask,
                                                                      List<Long> hasTaxResultPersonIdList,
                                                                      DynamicObjectCollection calDetailList,
                                                                      Long calRecordId) {
        // Tasks that do not use third-party tax calculation skip the check and get the input array
        // back unchanged.
        if (!calTask.getBoolean("calrulev.istrdtaxcal")) {
            return allCalPersonArr;
        }
        // Persons that fail are removed from this map and recorded as failed detail rows, so only
        // passing persons are returned.
        Map<Long, DynamicObject> calPersonMap = new HashMap<>(allCalPersonArr.length);
        for (DynamicObject obj : allCalPersonArr) {
            calPersonMap.put(obj.getLong("id"), obj);
        }
        // key:核算人员ID，value:错误信息
        Map<Long, String> checkNoPassMap = checkTrdTaxResultConsumeOrder(calPersonMap, calTask, "cancelcal",
            hasTaxResultPersonIdList);
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        for (Map.Entry<Long, String> entry : checkNoPassMap.entrySet()) {
            // remove both fetches the person for the detail row and excludes it from the returned
            // array.
            DynamicObject calPerson = calPersonMap.remove(entry.getKey());
            if (calPerson == null) {
                continue;
            }
            calDetailList.add(TaxPushHelper.createCalDetail(type, calPerson, entry.getValue(),
                calRecordId, FailureTypeEnum.CHECK_FAIL.getCode(), CalStatusEnum.FAIL.getCode()));
        }
        // The returned array follows HashMap iteration order, not the input order.
        DynamicObject[] newCalPersonArray = new DynamicObject[calPersonMap.size()];
        calPersonMap.values().toArray(newCalPersonArray);
        return newCalPersonArray;
    }

    /**
     * 核算前检验第三方算税系统拉取数据是否满足顺序
     *
     * @param calPersonMap
     *            核算人员Map
     * @param calTask
     *            核算任务
     * @param errorMap
     *            错误信息
     */
    public static void checkTrdTaxConsumeOrderForCal(Map<Long, DynamicObject> calPersonMap, DynamicObject calTask,
                                                     Map<Long, String> errorMap) {
        // "cal" selects the recalculation message; the pass list is not needed here, so a fresh
        // list is passed.
        Map<Long, String> checkNoPassMap =
                checkTrdTaxResultConsumeOrder(calPersonMap, calTask, "cal", new ArrayList<>());
        // Failing persons are removed from the caller's map in place, and their messages are
        // copied to errorMap.
        for (Map.Entry<Long, String> entry : checkNoPassMap.entrySet()) {
            errorMap.put(entry.getKey(), entry.getValue());
            calPersonMap.remove(entry.getKey());
        }
    }

    private static Map<Long, String> checkTrdTaxResultConsumeOrder(Map<Long, DynamicObject> calPersonMap,
                                                                  DynamicObject calTask, String type,
                                                                  List<Long> hasTaxResultPersonIdList) {
        // key:核算人员ID，value:错误信息
        Map<Long, String> errorMap = new HashMap<>(16);
        // Loads every result linked to the persons, newest instance first, with only the fields
        // the order check needs.
        String fields = "employee.id,taxunit.id,calpersonid,instance,isnewest,taxcategory.id";
        DynamicObjectCollection taxResultList = queryOriginalTaxResult(fields,
                new QFilter("calpersonid", "in", calPersonMap.keySet()), "instance desc");
        // No linked results means no errors, and hasTaxResultPersonIdList is left untouched.
        if (taxResultList.isEmpty()) {
            return errorMap;
        }
        // key:核算人员ID，value:算税结果集合
        Map<Long, List<DynamicObject>> taxResultMap =
                taxResultList.stream().collect(Collectors.groupingBy(ob -> ob.getLong("calpersonid")));
        Set<Long> employeeIdSet = new HashSet<>(16);
        Set<Long> taxUnitIdSet = new HashSet<>(16);
        Set<Long> categoryIdSet = new HashSet<>(16);
        // minimum is the smallest instance among non-newest results across all persons and becomes
        // the lower bound of the later query. Example: A has 5 (newest) and 3, B has 4 (not
        // newest), giving 3.
        Integer minimum = null;
        Integer tmpInt = null;
        Iterator<Entry<Long, List<DynamicObject>>> iterator = taxResultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Long, List<DynamicObject>> entry = iterator.next();
            boolean isNewEst = true;
            for (DynamicObject taxResult : entry.getValue()) {
                // 个税结果不是最新的，收集后续查询要用的数据及最小实例
                if (!taxResult.getBoolean("isnewest")) {
                    isNewEst = false;
                    employeeIdSet.add(taxResult.getLong("employee.id"));
                    taxUnitIdSet.add(taxResult.getLong("taxunit.id"));
                    categoryIdSet.add(taxResult.getLong("taxcategory.id"));
                    if (minimum == null) {
                        minimum = taxResult.getInt("instance");
                    } else {
                        tmpInt = taxResult.getInt("instance");
                        minimum = minimum < tmpInt ? minimum : tmpInt;
                    }
                }
            }
            // Persons whose linked results are all newest pass at once and are removed so the
            // second loop does not check them.
            if (isNewEst) {
                hasTaxResultPersonIdList.add(entry.getKey());
                iterator.remove();
            }
        }
        String msg;
        if ("cal".equals(type)) {
            msg = ResManager.loadKDString(
                "核算人员在多个核算任务中进行了薪资计算，只能重新计算最近一个使用税局扣缴数据的核算任务“{0}”，或者先回滚该核算任务后才能在当前核算任务中再计算。",
                "FetchTrdTaxItemDataService_1", "swc-hscs-business");
        } else {
            msg = ResManager.loadKDString(
                "核算人员在多个核算任务中进行了薪资计算，请按计算的先后顺序倒序进行回滚，最近一个使用税局扣缴数据的核算任务为“{0}”。",
                "FetchTrdTaxItemDataService_2", "swc-hscs-business");
        }
        // If every person passed above, the id sets are empty and the lookup returns before
        // minimum, which would still be null, is used.
        Map<String, DynamicObject> maxUsedInstanceDataMap =
                getMaxUsedInstanceDataMap(employeeIdSet, taxUnitIdSet, categoryIdSet, minimum, calTask);
        String mapKey = null;
        DynamicObject maxUsedObj = null;
        // A person fails on the first non-newest result whose employee, tax unit and category key
        // has a higher instance used by another task. Example: own instance 3 against a used
        // instance 5 fails; against a used instance 2 it passes.
        for (Entry<Long, List<DynamicObject>> entry : taxResultMap.entrySet()) {
            boolean isCheckPass = true;
            for (DynamicObject obj : entry.getValue()) {
                if (obj.getBoolean("isnewest")) {
                    continue;
                }
                // Key format must match the one built in getMaxUsedInstanceDataMap.
                mapKey = obj.getString("employee.id") + "@" + obj.getString("taxunit.id") + "@"
                    + obj.getString("taxcategory.id");
                maxUsedObj = maxUsedInstanceDataMap.get(mapKey);
                // 该核算人员相关数据有被其它核算任务使用过且实例大于当前算税结果的实例
                if (maxUsedObj != null && maxUsedObj.getInt("instance") > obj.getInt("instance")) {
                    // The message names the task that holds the highest used instance.
                    errorMap.put(entry.getKey(), MessageFormat.format(msg, maxUsedObj.getString("payrolltask.name")));
                    isCheckPass = false;
                    break;
                }
            }
            if (isCheckPass) {
                hasTaxResultPersonIdList.add(entry.getKey());
            }
        }
        return errorMap;
    }

    private static Map<String, DynamicObject> getMaxUsedInstanceDataMap(Set<Long> employeeIdSet, Set<Long> taxUnitIdSet,
                                                                        Set<Long> categoryIdSet, Integer minimum,
                                                                        DynamicObject calTask) {
        // An empty set means no non-newest results were found, so no query is needed.
        if (employeeIdSet.isEmpty()) {
            return new HashMap<>(0);
        }
        // 核算任务个税开始日期所在期间
        String belongPeriod = SWCDateTimeUtils.format(calTask.getDate("taxstartdate"), "yyyyMM");
        // The period comes from the task's taxstartdate formatted as yyyyMM, so only that period
        // is compared.
        QFilter filter = new QFilter("employee.id", "in", employeeIdSet);
        filter.and(new QFilter("taxunit.id", "in", taxUnitIdSet));
        filter.and(new QFilter("belongperiod", "=", belongPeriod));
        filter.and(new QFilter("taxcategory.id", "in", categoryIdSet));
        // Only instances above the smallest candidate instance can block any person.
        filter.and(new QFilter("instance", ">", minimum));
        filter.and(new QFilter("usestatus", "=", "1"));
        // 去除当前核算任务
        filter.and(new QFilter("payrolltask.id", "!=", calTask.getLong("id")));
        // payrolltask.name is fetched only for the error message.
        String fields = "employee.id,taxunit.id,instance,taxcategory.id,payrolltask.name";
        // Results are sorted by instance descending, so the first row seen for each key is its
        // highest used instance.
        DynamicObjectCollection taxResultList = queryOriginalTaxResult(fields, filter, "instance desc");
        // key:人员&单元&分类，value:算税结果
        Map<String, DynamicObject> maxUsedInstanceDataMap = new HashMap<>(taxResultList.size());
        String mapKey = null;
        for (DynamicObject obj : taxResultList) {
            mapKey =
                obj.getString("employee.id") + "@" + obj.getString("taxunit.id") + "@" + obj.getString("taxcategory.id");
            // Keeps only that first, highest row per key; later lower rows are ignored.
            if (!maxUsedInstanceDataMap.containsKey(mapKey)) {
                maxUsedInstanceDataMap.put(mapKey, obj);
            }
        }
        return maxUsedInstanceDataMap;
    }
}
