/*
 * Reads one calculation rule version and turns its item entries into the parameter cache a payroll
 * calculation uses: formula objects with execute code per salary item, and lists of the item codes
 * those formulas depend on. dealCalRuleDataAndCacheCalParam drives the flow. It sorts each rule
 * entry by data source and resolves which formula and data grade versions apply, taken from a
 * calculation version number if one is given and otherwise from the versions valid in the period.
 * It then fills CalParamCacheInfo through setFormulaInfo, setSourceItemInfo and
 * handleProrationRuleData, in that order, because the later steps read and append to lists and
 * maps that setFormulaInfo has just replaced. Most queries filter by bo ids and the period, sort
 * by boid asc and bsed desc, and keep the first row per boid.
 */
package kd.swc.hscs.business.cal.helper;

import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalRuleDataSourceEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.fetchdata.FetchTrdTaxItemDataService;
import kd.swc.hscs.common.vo.AccCalPercentVO;
import kd.swc.hscs.common.vo.CalConvertVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.FormulaVO;
import kd.swc.hscs.common.vo.InsuranceItemMapping;
import kd.swc.hscs.common.vo.ProrationRuleVO;

import org.apache.commons.collections.CollectionUtils;

public class HandleCalParamsHelper {

    private static final Log logger = LogFactory.getLog(HandleCalParamsHelper.class);

    /**
     * Values allowed for the datatype field of calculation version rows; getCalVersionData keeps
     * only rows whose datatype is one of these.
     */
    private static final String DATATYPEARRAY[] = { "1", "2" };

    /**
     * calType must already be set on calParamCacheInfo, since it selects which calculation blocks
     * are read. The start and end dates must be set too, because every period-bound query uses
     * them. When calVersionNo is empty, the formula and data grade versions are picked per period
     * instead of from the stored calculation version. countryId and orgId only select the
     * insurance scheme.
     */
    public static void dealCalRuleDataAndCacheCalParam(CalParamCacheInfo calParamCacheInfo, Long calRuleVid, String calVersionNo, long countryId,
                                                       long orgId) {
        logger.info("dealCalRuleDataAndCacheCalParam start\uff0ccalVersionNo={},calType={}", calVersionNo, calParamCacheInfo.getCalType());
        DynamicObjectCollection calRuleData = getCalRuleHisData(calRuleVid, calParamCacheInfo.getCalType());
        // Unique codes of every salary item whose value is saved. Every data source handled below
        // adds to it; rows of any other source only reach formulaMap and calRuleItemIdList.
        List<String> needSaveSalaryItemList = new ArrayList<>(10);
        List<String> insuranaceSalaryItemList = new ArrayList<>(10);
        // Keyed by salary item id. It is a LinkedHashMap so that the formula list later set on the
        // cache keeps the row order of getCalRuleHisData: calculation block ascending, then entry
        // seq. A repeated salary item id replaces the earlier FormulaVO but keeps its first
        // position.
        Map<Long, FormulaVO> formulaMap = new LinkedHashMap<>(16);
        // Maps proration rule id to the unique codes of the salary items converted by it, and rule
        // id to their calculation blocks. Both maps are filled only by addDataToRuleRelMap, always
        // together.
        Map<Long, List<String>> ruleSlItemRelMap = new HashMap<>(16);
        // Holds formula bo ids, not version ids: getCalVersionData and getFormulaDataForConvert
        // both filter on boid with this set.
        Set<Long> formulaIdSet = new HashSet<>(calRuleData.size());
        List<String> salaryItemIdList = new ArrayList<>(16);
        List<String> calRuleItemIdList = new ArrayList<>(calRuleData.size());
        Map<String, Long> formulaItemRelMap = new HashMap<>(calRuleData.size());
        Map<Long, Set<String>> ruleBlockMap = new HashMap<>(16);
        // Map salary item id to unique code, and to number plus name, for items of the TRDTAXITEM
        // source. Both are handed to FetchTrdTaxItemDataService at the end.
        Map<Long, String> fromTrdSourceItemIdToUniqueMap = new HashMap<>(16);
        Map<Long, String> fromTrdSourceItemIdToNameMap = new HashMap<>(16);
        Set<Long> taxCatIds = Sets.newHashSetWithExpectedSize(16);
        FormulaVO formulaInfo = null;
        Long salaryItemId = null;
        // Rows of the STANDARDITEM and BIZITEM sources, kept for setSourceItemInfo. That method
        // must run after setFormulaInfo has reset the lists it appends to.
        List<DynamicObject> sourceItemRows = new ArrayList<>(calRuleData.size());
        // Each row is one rule entry. Every row gets a FormulaVO with its unique code and
        // calculation block, even when no branch below matches; the branches only decide the
        // execute code and which lists the item joins.
        for (DynamicObject entry : calRuleData) {
            salaryItemId = entry.getLong("calruleitementry.salaryitem.id");
            String slUniqueCode = entry.getString("calruleitementry.salaryitem.uniquecode");
            String dataSource = entry.getString("calruleitementry.datasource");
            calRuleItemIdList.add(String.valueOf(salaryItemId));
            formulaInfo = new FormulaVO();
            formulaInfo.setSalaryItemUniuqeCode(slUniqueCode);
            formulaInfo.setCalBlock(entry.getString("calruleitementry.salaryitem.calblock"));
            formulaMap.put(salaryItemId, formulaInfo);
            // For formula items, no execute code is set here; setFormulaInfo takes it from the
            // formula version. The formula id is recorded for the version lookup, and the item may
            // join a proration rule.
            if (CalRuleDataSourceEnum.FORMULA.getCode().equals(dataSource)) {
                needSaveSalaryItemList.add(slUniqueCode);
                formulaItemRelMap.put(slUniqueCode, entry.getLong("calruleitementry.formula.id"));
                salaryItemIdList.add(String.valueOf(salaryItemId));
                formulaIdSet.add(entry.getLong("calruleitementry.formula.id"));
                addDataToRuleRelMap(entry, ruleSlItemRelMap, ruleBlockMap);
            } else if (CalRuleDataSourceEnum.RESULTCOVER.getCode().equals(dataSource) || "5".equals(dataSource)) {
                // Result-cover items and the source coded "5" share the same handling: they are
                // saved, and given the result-cover execute code if the item is amount or numeric.
                needSaveSalaryItemList.add(slUniqueCode);
                setFormulaExcuteExp(formulaInfo, entry);
            } else if (CalRuleDataSourceEnum.INSURANCECLOUDSERVICE.getCode().equals(dataSource)) {
                // Insurance service items are also listed separately, so that handleInsuranceData
                // can look up their scheme entries.
                needSaveSalaryItemList.add(slUniqueCode);
                insuranaceSalaryItemList.add(slUniqueCode);
                setFormulaExcuteExp(formulaInfo, entry);
            } else if (CalRuleDataSourceEnum.TRDTAXITEM.getCode().equals(dataSource)) {
                // Third-party tax items fill the id maps that FetchTrdTaxItemDataService receives.
                // Their tax category ids become the cache's tax category set.
                fromTrdSourceItemIdToUniqueMap.put(salaryItemId, slUniqueCode);
                //{item number}{item name}
                fromTrdSourceItemIdToNameMap.put(salaryItemId, entry.getString("calruleitementry.salaryitem.number")
                        + entry.getString("calruleitementry.salaryitem.name"));
                needSaveSalaryItemList.add(slUniqueCode);
                setFormulaExcuteExp(formulaInfo, entry);
                // Duplicate categories collapse, since taxCatIds is a set.
                taxCatIds.add(entry.getLong("calruleitementry.salaryitem.taxcategory.id"));
            } else if (CalRuleDataSourceEnum.STANDARDITEM.getCode().equals(dataSource)
                    || CalRuleDataSourceEnum.BIZITEM.getCode().equals(dataSource)) {
                //set need save salaryitems
                needSaveSalaryItemList.add(slUniqueCode);
                //set formulaExcuteExp
                setFormulaExcuteExpForStandardItemOrBizItem(formulaInfo, entry);
                // Standard and business items can be proration-converted too, just like formula
                // items.
                addDataToRuleRelMap(entry, ruleSlItemRelMap, ruleBlockMap);
                sourceItemRows.add(entry);
            }
        }
        // These four values are final at this point. The code lists that follow are still rebuilt
        // by setFormulaInfo and the later merges.
        calParamCacheInfo.setNeedSaveSalaryItemList(needSaveSalaryItemList);
        calParamCacheInfo.setFormulaItemRelMap(formulaItemRelMap);
        calParamCacheInfo.setSalaryItemIdList(salaryItemIdList);
        calParamCacheInfo.setCalRuleItemIdList(calRuleItemIdList);
        // query the insurance calculation service mapping
        handleInsuranceData(calParamCacheInfo, countryId, orgId, insuranaceSalaryItemList);
        // Stays null when no formula depends on a data grade in the period branch. In that case,
        // and when the list is empty, setFormulaInfo sets a null dmMap.
        List<Long> dataGradeVidList = null;
        Set<Long> formulaVidList = new HashSet<>(formulaIdSet.size());
        // With a calculation version number, the stored formula and data grade version ids are
        // used as they are, with no period check. Rows whose data grade id is zero are dropped, so
        // only real versions are loaded.
        if (SWCStringUtils.isNotEmpty(calVersionNo)) {
            DynamicObjectCollection calVersionData = getCalVersionData(calVersionNo, calRuleVid, formulaIdSet);
            dataGradeVidList =
                    calVersionData.stream().filter(obj -> obj.getLong("datagradev.id") != 0).map(obj -> obj.getLong("datagradev.id"))
                            .collect(Collectors.toList());
            // Version ids of the formulas; setFormulaInfo queries hsas_formula by these ids
            // directly.
            formulaVidList = calVersionData.stream().map(obj -> obj.getLong("formulav.id")).collect(Collectors.toSet());
        } else {
            // no calculation version: use the formula versions valid in the period
            String field = "id,dependondatagrade,boid";
            // Returns one row per formula bo id: the version with the latest bsed among those
            // valid in the period. Its id is the version id that setFormulaInfo uses.
            List<DynamicObject> formulaData = getFormulaDataForConvert(calParamCacheInfo, formulaIdSet, field);
            List<String> dmUniqueCodeSet = new ArrayList<>(10);
            for (DynamicObject obj : formulaData) {
                formulaVidList.add(obj.getLong("id"));
                // Data grade codes gathered here are resolved to version ids the same way: the
                // latest version valid in the period, per data grade.
                CalOperationHelper.addItemCodeToList(obj.getString("dependondatagrade"), dmUniqueCodeSet);
            }
            dataGradeVidList = getDataGradeVersionIdList(dmUniqueCodeSet, calParamCacheInfo);
        }
        // Order matters here. setFormulaInfo replaces the code lists, relation map and block map
        // on the cache with new ones. setSourceItemInfo appends source item codes to those, and
        // handleProrationRuleData merges the proration formulas' codes last. Moving setFormulaInfo
        // after either of the others would drop what they added.
        setFormulaInfo(formulaMap, calParamCacheInfo, formulaVidList, dataGradeVidList);
        setSourceItemInfo(sourceItemRows, calParamCacheInfo);
        handleProrationRuleData(calParamCacheInfo, ruleSlItemRelMap, ruleBlockMap);
        // These are set after all the steps above; none of those steps read them.
        calParamCacheInfo.setTaxCatIdSet(taxCatIds);
        calParamCacheInfo.setFromTrdSourceItemIdToUniqueMap(fromTrdSourceItemIdToUniqueMap);

        // Reads the trd logo already on the cache; nothing in this method sets it, so it must be
        // in place before the call.
        calParamCacheInfo.setCatIdToItemToTrdItemMap(FetchTrdTaxItemDataService.getCatIdToItemToTrdItemMap(calParamCacheInfo.getTrdLogo(),
                fromTrdSourceItemIdToUniqueMap, fromTrdSourceItemIdToNameMap));
        logger.info("dealCalRuleDataAndCacheCalParam end");
    }

    /**
     * Adds the source item of each standard or business row to the cache: its code goes to the SD
     * or BS code list, the salary-to-source link goes under the "SD" or "BS" key of the relation
     * map, and the salary item's block goes under the source item's code. The lists and maps are
     * read from the cache and changed in place, so setFormulaInfo must have installed them first.
     * Unlike addItemCalBlockData, blocks are recorded for every calType.
     */
    private static void setSourceItemInfo(List<DynamicObject> sourceItemRows, CalParamCacheInfo calParamCacheInfo) {
        List<String> bsUniqueCodeList = calParamCacheInfo.getBsUniqueCodeList();
        List<String> sdUniqueCodeList = calParamCacheInfo.getSdUniqueCodeList();
        Map<String, Map<String, String>> itemRelationMap = calParamCacheInfo.getItemRelationMap();
        Map<String, Set<String>> itemCalBlockMap = calParamCacheInfo.getItemCalBlockMap();
        for (DynamicObject row : sourceItemRows) {
            String dataSource = row.getString("calruleitementry.datasource");
            String salaryItemUniqueCode = row.getString("calruleitementry.salaryitem.uniquecode");
            String sourceItemUniqueCode = null;
            if (CalRuleDataSourceEnum.STANDARDITEM.getCode().equals(dataSource)) {
                sourceItemUniqueCode = row.getString("calruleitementry.standarditem.uniquecode");
                sdUniqueCodeList.add(sourceItemUniqueCode);
                // computeIfAbsent keeps any SD map that setFormulaInfo already created for formula
                // dependencies. Both kinds of entries share it, keyed by salary item unique code.
                Map<String, String> relationMap = itemRelationMap.computeIfAbsent("SD", key -> new HashMap<>(16));
                relationMap.put(salaryItemUniqueCode, sourceItemUniqueCode);
            } else if (CalRuleDataSourceEnum.BIZITEM.getCode().equals(dataSource)) {
                sourceItemUniqueCode = row.getString("calruleitementry.bizitem.uniquecode");
                bsUniqueCodeList.add(sourceItemUniqueCode);
                Map<String, String> relationMap = itemRelationMap.computeIfAbsent("BS", key -> new HashMap<>(16));
                relationMap.put(salaryItemUniqueCode, sourceItemUniqueCode);
            } else {
                continue;
            }
            String calBlock = row.getString("calruleitementry.salaryitem.calblock");
            // The code lists may get duplicates here. The block set per source item collects each
            // distinct block only once.
            Set<String> itemCalBlockSet = itemCalBlockMap.computeIfAbsent(sourceItemUniqueCode, key -> new HashSet<>(16));
            itemCalBlockSet.add(calBlock);
        }
    }

    /**
     * Builds the fetch expression for salary items taken from a standard item or a business item.
     * 
     * @param formulaInfo
     * @param entry
     */
    private static void setFormulaExcuteExpForStandardItemOrBizItem(FormulaVO formulaInfo, DynamicObject entry) {
        String dataSource = entry.getString("calruleitementry.datasource");
        // MessageFormat fills this pattern with the salary item code, the source item code, and
        // the data type id followed by L, so the generated call passes a long. Example: codes
        // "SL01" and "BS07" with data type "3" give fetchDataFromItem("SL01", "BS07", 3L);. The
        // pattern holds no single quotes, which MessageFormat would treat as quoting.
        String executeCode = "fetchDataFromItem(\"{0}\", \"{1}\", {2}L);";

        String salaryItemUniqueCode = entry.getString("calruleitementry.salaryitem.uniquecode");
        String dataTypeId = entry.getString("calruleitementry.salaryitem.datatype.id");
        String sourceItemUniqueCode = null;
        if (CalRuleDataSourceEnum.STANDARDITEM.getCode().equals(dataSource)) {
            sourceItemUniqueCode = entry.getString("calruleitementry.standarditem.uniquecode");
        } else if (CalRuleDataSourceEnum.BIZITEM.getCode().equals(dataSource)) {
            sourceItemUniqueCode = entry.getString("calruleitementry.bizitem.uniquecode");
        } else {
            // Any other data source leaves the FormulaVO's execute code unchanged.
            return;
        }
        // dataTypeId is a String, so MessageFormat inserts it as is. A numeric argument such as
        // 1000 would be formatted with grouping as "1,000".
        executeCode = MessageFormat.format(executeCode, salaryItemUniqueCode, sourceItemUniqueCode, dataTypeId);
        formulaInfo.setExecuteCode(executeCode);
        logger.info("setFormulaExcuteExpForStandardItemOrBizItem {}", executeCode);
    }

    /**
     * Records an item under its custom proration rule, collecting the rule's calculation blocks
     * and the unique codes of the items it converts. Items failing the check below are skipped, so
     * a rule id becomes a key only when at least one item uses it. handleProrationRuleData returns
     * early when no rule was recorded.
     */
    private static void addDataToRuleRelMap(DynamicObject entry, Map<Long, List<String>> ruleSlItemRelMap, Map<Long, Set<String>> ruleBlockMap) {
        // only items whose proration-converted result overrides the item itself
        if (!"2".equals(entry.getString("calruleitementry.isconvert"))) {
            return;
        }
        Long ruleId = entry.getLong("calruleitementry.customprorationrule.id");
        Set<String> blockSet = ruleBlockMap.get(ruleId);
        if (blockSet == null) {
            blockSet = new HashSet<>(16);
            ruleBlockMap.put(ruleId, blockSet);
        }
        // Blocks from every item of the rule are merged, so a rule used in both blocks carries
        // both. getRuleList later copies this set onto the rule's numerator and denominator
        // formulas.
        blockSet.add(entry.getString("calruleitementry.salaryitem.calblock"));

        List<String> tempItemIdList = ruleSlItemRelMap.get(ruleId);
        if (tempItemIdList == null) {
            tempItemIdList = new ArrayList<>(10);
            ruleSlItemRelMap.put(ruleId, tempItemIdList);
        }
        // Duplicates are kept: an item listed twice under one rule gets two ProrationRuleVO
        // objects in getRuleList.
        tempItemIdList.add(entry.getString("calruleitementry.salaryitem.uniquecode"));
    }

    /**
     * Handles the data of custom proration rules.
     * 
     * @param calParamCacheInfo
     * @param ruleSlItemRelMap
     * @param ruleBlockMap
     */
    private static void handleProrationRuleData(CalParamCacheInfo calParamCacheInfo, Map<Long, List<String>> ruleSlItemRelMap,
                                                Map<Long, Set<String>> ruleBlockMap) {
        logger.info("handleProrationRuleData begin");
        // Runs only when the prorationCal flag on the cache is "1" and at least one item is
        // converted. Otherwise no CalConvertVO is set, and the cache lists stay as setFormulaInfo
        // and setSourceItemInfo left them.
        if (!"1".equals(calParamCacheInfo.getProrationCal()) || ruleSlItemRelMap.size() == 0) {
            return;
        }
        // This is the block map that setFormulaInfo placed on the cache. It is extended in place
        // below and set back at the end.
        Map<String, Set<String>> itemCalBlockMap = calParamCacheInfo.getItemCalBlockMap();
        CalConvertVO calConvert = new CalConvertVO();
        // Holds every rule version row that overlaps the period, sorted by boid asc and bsed desc.
        // getRuleList keeps the first row per rule, so the latest valid version wins.
        DynamicObjectCollection ruleResult = getProrationRuleData(calParamCacheInfo, ruleSlItemRelMap);
        Set<Long> formulaIdSet = new HashSet<>(16);
        Map<Long, Set<String>> formulaBlockMap = new HashMap<>(16);
        // As side effects, fills formulaIdSet with the numerator and denominator formula bo ids,
        // and formulaBlockMap with the blocks of the items each formula serves.
        List<ProrationRuleVO> ruleList = getRuleList(ruleSlItemRelMap, ruleResult, formulaIdSet, ruleBlockMap, formulaBlockMap);
        calConvert.setProrationRuleList(ruleList);
        String field =
                "id,boid,executeexp,dependonfunc,dependonbsitem,dependonftitem,name,number,dependondatagrade,bsitemprop,dependonsditem,dependonadjproperty";
        // Latest valid version of each numerator or denominator formula. Their execute expressions
        // feed CalConvertVO, not the salary items' FormulaVOs.
        List<DynamicObject> formulaData = getFormulaDataForConvert(calParamCacheInfo, formulaIdSet, field);
        List<String> fcUniqueCodeList = new ArrayList<>(10);
        List<String> bsUniqueCodeList = new ArrayList<>(10);
        List<String> bsPropUniqueCodeList = new ArrayList<>(10);
        List<String> sdUniqueCodeList = new ArrayList<>(10);
        List<String> sdpUniqueCodeList = new ArrayList<>(10);
        List<String> fetchItemCodeList = new ArrayList<>(10);
        List<String> dmUniqueCodeSet = new ArrayList<>(10);
        // Unlike in setFormulaInfo, this relation map is keyed by the formula bo id as a string,
        // because these formulas belong to rules rather than to a single salary item.
        Map<String, Map<String, String>> itemRelationMap = new HashMap<>(formulaData.size());
        List<FormulaVO> convertFormulaList = new ArrayList<>(formulaData.size());
        FormulaVO formulaObj = null;
        for (DynamicObject formulaTemp : formulaData) {
            formulaObj = new FormulaVO();
            formulaObj.setName(formulaTemp.getString("name"));
            formulaObj.setExecuteCode(formulaTemp.getString("executeexp"));
            convertFormulaList.add(formulaObj);
            String formulaIdStr = String.valueOf(formulaTemp.getLong("boid"));
            handleItemData(bsUniqueCodeList, itemRelationMap, formulaTemp.getString("dependonbsitem"), formulaIdStr, "BS");
            handleItemData(fetchItemCodeList, itemRelationMap, formulaTemp.getString("dependonftitem"), formulaIdStr, "FT");
            handleItemData(sdUniqueCodeList, itemRelationMap, formulaTemp.getString("dependonsditem"), formulaIdStr, "SD");
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonfunc"), fcUniqueCodeList);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependondatagrade"), dmUniqueCodeSet);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("bsitemprop"), bsPropUniqueCodeList);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonadjproperty"), sdpUniqueCodeList);
            // record the calculation blocks of the dependent items
            addProrationItemBlockData(formulaBlockMap.get(formulaTemp.getLong("boid")), calParamCacheInfo.getCalType(),
                    formulaTemp.getString("dependonbsitem"), itemCalBlockMap);
            addProrationItemBlockData(formulaBlockMap.get(formulaTemp.getLong("boid")), calParamCacheInfo.getCalType(),
                    formulaTemp.getString("dependonftitem"), itemCalBlockMap);
        }
        Map<String, String> fcMap = CalOperationHelper.getFuncMap(fcUniqueCodeList);
        // Data grades used by the proration formulas are resolved separately. Their map goes only
        // into CalConvertVO, never into the cache's own dmMap.
        List<Long> dataGradeVidList = getDataGradeVersionIdList(dmUniqueCodeSet, calParamCacheInfo);
        if (CollectionUtils.isNotEmpty(dataGradeVidList)) {
            Map<String, Object> dmMap = CalOperationHelper.getDataGradeMap(dataGradeVidList);
            calConvert.setDmMap(dmMap);
        }
        calConvert.setFormulaList(convertFormulaList);
        calConvert.setFcMap(fcMap);
        calConvert.setItemRelationMap(itemRelationMap);
        calConvert.setBsUniqueCodeList(bsUniqueCodeList);
        calConvert.setFetchItemCodeList(fetchItemCodeList);
        calConvert.setSdItemCodeList(sdUniqueCodeList);
        calParamCacheInfo.setCalConvert(calConvert);
        // Merges the proration formulas' codes into the cache lists without duplicates, so the
        // fetch steps also load these items. Function codes and data grades are not merged; they
        // stay inside CalConvertVO.
        calParamCacheInfo.setBsUniqueCodeList(filterRepeatDataAndAdd(calParamCacheInfo.getBsUniqueCodeList(), bsUniqueCodeList));
        calParamCacheInfo.setSdUniqueCodeList(filterRepeatDataAndAdd(calParamCacheInfo.getSdUniqueCodeList(), sdUniqueCodeList));
        calParamCacheInfo.setSdpUniqueCodeList(filterRepeatDataAndAdd(calParamCacheInfo.getSdpUniqueCodeList(), sdpUniqueCodeList));
        calParamCacheInfo.setFetchItemCodeList(filterRepeatDataAndAdd(calParamCacheInfo.getFetchItemCodeList(), fetchItemCodeList));
        calParamCacheInfo.setBsPropUniqueCodeList(filterRepeatDataAndAdd(calParamCacheInfo.getBsPropUniqueCodeList(), bsPropUniqueCodeList));
        calParamCacheInfo.setItemCalBlockMap(itemCalBlockMap);
        logger.info("handleProrationRuleData end");
    }

    /**
     * Handles the formulas of the accumulated percent calculation.
     * 
     * @param formulaIdSet
     * @param calParamCacheInfo
     */
    public static void handleAccFormulaData(Set<Long> formulaIdSet, CalParamCacheInfo calParamCacheInfo) {
        logger.info("handleAccFormulaData start");
        // formulaIdSet holds formula bo ids. A null or empty set leaves the cache untouched, and
        // no AccCalPercentVO is set.
        if (formulaIdSet == null || formulaIdSet.isEmpty()) {
            logger.info("not need deal acc formula");
            return;
        }
        AccCalPercentVO accCalPercent = new AccCalPercentVO();
        String field =
                "id,boid,executeexp,dependonfunc,dependonbsitem,dependonftitem,name,number,dependondatagrade,bsitemprop,dependonsditem,dependonadjproperty";
        // One row per bo id: the latest version valid in the cache's period.
        List<DynamicObject> formulaData = getFormulaDataForConvert(calParamCacheInfo, formulaIdSet, field);
        List<String> fcUniqueCodeList = new ArrayList<>(10);
        List<String> bsUniqueCodeList = new ArrayList<>(10);
        List<String> bsPropUniqueCodeList = new ArrayList<>(10);
        List<String> sdUniqueCodeList = new ArrayList<>(10);
        List<String> sdpUniqueCodeList = new ArrayList<>(10);
        List<String> fetchItemCodeList = new ArrayList<>(10);
        List<String> dmUniqueCodeSet = new ArrayList<>(10);
        List<FormulaVO> formulaList = new ArrayList<>(formulaData.size());
        FormulaVO formulaObj = null;
        for (DynamicObject formulaTemp : formulaData) {
            formulaObj = new FormulaVO();
            formulaObj.setName(formulaTemp.getString("name"));
            formulaObj.setExecuteCode(formulaTemp.getString("executeexp"));
            // The bo id is kept on each FormulaVO here; the proration path does not store it.
            formulaObj.setBoId(formulaTemp.getLong("boid"));
            formulaList.add(formulaObj);
            // Dependencies go straight into the lists. No item relation map and no calculation
            // block data are recorded for these formulas.
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonbsitem"), bsUniqueCodeList);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonftitem"), fetchItemCodeList);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonsditem"), sdUniqueCodeList);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonfunc"), fcUniqueCodeList);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependondatagrade"), dmUniqueCodeSet);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("bsitemprop"), bsPropUniqueCodeList);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonadjproperty"), sdpUniqueCodeList);
        }
        Map<String, String> fcMap = CalOperationHelper.getFuncMap(fcUniqueCodeList);
        List<Long> dataGradeVidList = getDataGradeVersionIdList(dmUniqueCodeSet, calParamCacheInfo);
        if (CollectionUtils.isNotEmpty(dataGradeVidList)) {
            Map<String, Object> dmMap = CalOperationHelper.getDataGradeMap(dataGradeVidList);
            accCalPercent.setDmMap(dmMap);
        }
        accCalPercent.setFormulaList(formulaList);
        accCalPercent.setFcMap(fcMap);
        accCalPercent.setBsUniqueCodeList(bsUniqueCodeList);
        accCalPercent.setSdItemCodeList(sdUniqueCodeList);
        accCalPercent.setFetchItemCodeList(fetchItemCodeList);
        // Merged into the cache lists in place. dealCalRuleDataAndCacheCalParam installs new lists
        // through setFormulaInfo, so codes merged before it runs would be replaced.
        calParamCacheInfo.setBsUniqueCodeList(filterRepeatDataAndAdd(calParamCacheInfo.getBsUniqueCodeList(), bsUniqueCodeList));
        calParamCacheInfo.setSdUniqueCodeList(filterRepeatDataAndAdd(calParamCacheInfo.getSdUniqueCodeList(), sdUniqueCodeList));
        calParamCacheInfo.setSdpUniqueCodeList(filterRepeatDataAndAdd(calParamCacheInfo.getSdpUniqueCodeList(), sdpUniqueCodeList));
        calParamCacheInfo.setFetchItemCodeList(filterRepeatDataAndAdd(calParamCacheInfo.getFetchItemCodeList(), fetchItemCodeList));
        calParamCacheInfo.setBsPropUniqueCodeList(filterRepeatDataAndAdd(calParamCacheInfo.getBsPropUniqueCodeList(), bsPropUniqueCodeList));
        calParamCacheInfo.setAccCalPercent(accCalPercent);
        logger.info("handleAccFormulaData end");
    }

    /**
     * Adds every block in blockSet to each code of the comma-separated string, only for the "cal"
     * calculation type. Example: blockSet {"0","1"} with "BS1,BS2" adds "0" and "1" to whatever
     * blocks both codes already had. Codes are not trimmed, so a space after a comma becomes part
     * of the code.
     */
    private static void addProrationItemBlockData(Set<String> blockSet, String calType, String itemUniqueCodeStr,
                                                  Map<String, Set<String>> itemCalBlockMap) {
        if (!"cal".equals(calType) || SWCStringUtils.isEmpty(itemUniqueCodeStr)) {
            return;
        }
        String[] dataArr = itemUniqueCodeStr.split(",");
        Set<String> tempSet = null;
        for (String uniqueCode : dataArr) {
            tempSet = itemCalBlockMap.get(uniqueCode);
            if (tempSet == null) {
                tempSet = new HashSet<>(16);
                itemCalBlockMap.put(uniqueCode, tempSet);
            }
            tempSet.addAll(blockSet);
        }

    }

    /**
     * Adds the codes not yet contained to the list.
     * 
     * @param uniqueCodeList
     * @param codeList
     * @return
     */
    public static List<String> filterRepeatDataAndAdd(List<String> uniqueCodeList, List<String> codeList) {
        // Appends the codes of codeList that are missing from uniqueCodeList, changing
        // uniqueCodeList in place and returning it. Example: [A, B] and [B, C] give [A, B, C]. An
        // empty codeList returns uniqueCodeList unchanged; an empty uniqueCodeList returns
        // codeList itself, so the caller then holds that same list object. Duplicates within
        // codeList are dropped only when both lists are non-empty, and each contains check scans
        // the whole list.
        if (SWCListUtils.isEmpty(codeList)) {
            return uniqueCodeList;
        }
        if (SWCListUtils.isEmpty(uniqueCodeList)) {
            return codeList;
        }
        codeList.forEach(obj -> {
            if (!uniqueCodeList.contains(obj)) {
                uniqueCodeList.add(obj);
            }
        });
        return uniqueCodeList;
    }

    /**
     * Resolves data grade unique codes to version ids. For each data grade bo id, the boid asc,
     * bsed desc sort plus the keep-first loop picks the latest version overlapping the period.
     * Example: boid 5 with rows (id 52, newer bsed) and (id 51, older) keeps 52. Returns null, not
     * an empty list, when no code is given, and an empty list when nothing matches.
     */
    private static List<Long> getDataGradeVersionIdList(List<String> dmUniqueCodeSet, CalParamCacheInfo calParamCacheInfo) {
        if (SWCListUtils.isEmpty(dmUniqueCodeSet)) {
            return null;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_datagrade");

        QFilter qFilter = new QFilter("uniquecode", "in", dmUniqueCodeSet);
        addHisVerFilter(calParamCacheInfo, qFilter);
        DynamicObjectCollection result = helper.queryOriginalCollection("id,boid", new QFilter[] {qFilter}, "boid asc,bsed desc");
        Map<Long, Long> dataGradeMap = new HashMap<>(result.size());
        for (DynamicObject grade : result) {
            if (dataGradeMap.containsKey(grade.getLong("boid"))) {
                continue;
            }
            dataGradeMap.put(grade.getLong("boid"), grade.getLong("id"));
        }
        return dataGradeMap.values().stream().collect(Collectors.toList());
    }

    /**
     * Adds the history version conditions to qFilter in place: BaseDataHisHelper's version filter,
     * a valid data status, and overlap with the cache period (bsed no later than the end date,
     * bsled no earlier than the start date). A version covering only part of the period also
     * passes, so several versions of one bo can match; callers keep the first per boid.
     */
    private static void addHisVerFilter(CalParamCacheInfo calParamCacheInfo, QFilter qFilter) {
        BaseDataHisHelper.addHisVerFilter(qFilter);
        qFilter.and("bsed", "<=", calParamCacheInfo.getEndDate());
        qFilter.and("bsled", ">=", calParamCacheInfo.getStartDate());
        qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
    }

    /**
     * Builds one ProrationRuleVO per rule and converted salary item, using only the first row of
     * each rule boid. The sort in getProrationRuleData makes that row the latest valid version.
     * Example: rule 9 with items [SL1, SL2] and blocks {"0"} yields two VOs sharing numerator and
     * denominator ids, and both formulas map to {"0"}.
     */
    private static List<ProrationRuleVO> getRuleList(Map<Long, List<String>> ruleSlItemRelMap, DynamicObjectCollection ruleResult,
                                                     Set<Long> formulaIdSet, Map<Long, Set<String>> ruleBlockMap,
                                                     Map<Long, Set<String>> formulaBlockMap) {
        Set<Long> ruleIdSet = new HashSet<>(ruleResult.size());
        ProrationRuleVO ruleVO = null;
        Set<String> tempSet = null;
        List<ProrationRuleVO> ruleList = new ArrayList<>(10);
        for (DynamicObject rule : ruleResult) {
            if (ruleIdSet.contains(rule.getLong("boid"))) {
                continue;
            }
            tempSet = formulaBlockMap.get(rule.getLong("numerator.id"));
            if (tempSet == null) {
                tempSet = new HashSet<>(16);
                formulaBlockMap.put(rule.getLong("numerator.id"), tempSet);
            }
            // ruleBlockMap has an entry for every rule boid returned, because getProrationRuleData
            // filters on ruleSlItemRelMap's keys and addDataToRuleRelMap fills both maps together.
            tempSet.addAll(ruleBlockMap.get(rule.getLong("boid")));

            tempSet = formulaBlockMap.get(rule.getLong("denominator.id"));
            if (tempSet == null) {
                tempSet = new HashSet<>(16);
                formulaBlockMap.put(rule.getLong("denominator.id"), tempSet);
            }
            tempSet.addAll(ruleBlockMap.get(rule.getLong("boid")));
            ruleIdSet.add(rule.getLong("boid"));
            formulaIdSet.add(rule.getLong("numerator.id"));
            formulaIdSet.add(rule.getLong("denominator.id"));
            for (String slUniqueCode : ruleSlItemRelMap.get(rule.getLong("boid"))) {
                ruleVO = new ProrationRuleVO();
                ruleVO.setSlUniqueCode(slUniqueCode);
                ruleVO.setRuleId(rule.getLong("boid"));
                ruleVO.setDenominatorId(rule.getLong("denominator.id"));
                ruleVO.setNumeratorId(rule.getLong("numerator.id"));
                ruleVO.setDataPrecisionId(rule.getLong("dataprecision.id"));
                ruleVO.setDataRoundId(rule.getLong("dataround.id"));
                ruleList.add(ruleVO);
            }
        }
        return ruleList;
    }

    /**
     * Returns the latest period-valid version of each formula bo id, with the requested fields.
     * field must include boid, which the dedup loop reads. The result comes from a HashMap's
     * values, so its order follows no sort.
     */
    public static List<DynamicObject> getFormulaDataForConvert(CalParamCacheInfo calParamCacheInfo, Set<Long> formulaIdSet, String field) {
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        QFilter qFilter = new QFilter("boid", "in", formulaIdSet);
        addHisVerFilter(calParamCacheInfo, qFilter);
        DynamicObjectCollection resultData =
                formulaHelper.queryOriginalCollection(field, new QFilter[] {qFilter}, "boid asc,bsed desc");
        Map<Long, DynamicObject> formulaMap = new HashMap<>(resultData.size());
        for (DynamicObject formula : resultData) {
            if (formulaMap.containsKey(formula.getLong("boid"))) {
                continue;
            }
            formulaMap.put(formula.getLong("boid"), formula);
        }
        return formulaMap.values().stream().collect(Collectors.toList());
    }

    /**
     * Returns every version row of the rules that overlaps the period, not just one per rule;
     * getRuleList does the keep-first step. The sort order here is what makes that step pick the
     * latest bsed.
     */
    private static DynamicObjectCollection getProrationRuleData(CalParamCacheInfo calParamCacheInfo, Map<Long, List<String>> ruleSlItemRelMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_prorationrule");
        QFilter filter = new QFilter("boid", "in", ruleSlItemRelMap.keySet());
        addHisVerFilter(calParamCacheInfo, filter);
        String fields = "id,boid,numerator.id,denominator.id,dataprecision.id,dataround.id";
        return helper.queryOriginalCollection(fields, new QFilter[] {filter}, "boid asc,bsed desc");
    }

    /**
     * Queries the insurance service mapping of the salary items.
     * 
     * @param calParamCacheInfo
     * @param countryId
     * @param orgId
     * @param insuranaceSalaryItemList
     */
    private static void handleInsuranceData(CalParamCacheInfo calParamCacheInfo, long countryId, long orgId, List<String> insuranaceSalaryItemList) {
        // The map is set on the cache even when no scheme is found, so the cache then holds an
        // empty map rather than null.
        Map<String, InsuranceItemMapping> insuranceItemMap = new HashMap<>(insuranaceSalaryItemList.size());
        queryInsuranceRelation(countryId, orgId, insuranaceSalaryItemList, insuranceItemMap);
        calParamCacheInfo.setInsuranceItemMap(insuranceItemMap);
    }

    /**
     * Loads one insurance scheme for the country and organization, under the status, enable and
     * current-version conditions below. Each listed salary item code is then mapped to its entry's
     * insurance item, deal method, withhold type and salary item id. Codes with no entry in the
     * scheme get no mapping.
     */
    private static void queryInsuranceRelation(long countryId, long orgId, List<String> insuranaceSalaryItemList,
                                               Map<String, InsuranceItemMapping> insuranceItemMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_insurproscheme");

        QFilter qFilter =
                new QFilter("country.id", "=", countryId).and("org.id", "=", orgId).and("status", "=", "C").and("enable", "=", "1");
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObject scheme = helper.queryOne("entityentity.withholdtype,entityentity.insuranceitem,"
                + "entityentity.salaryitem,entityentity.salaryitem.id,entityentity.salaryitem.uniquecode,entityentity.dealmethod",
                qFilter.toArray());

        if (scheme == null) {
            return;
        }
        DynamicObjectCollection entitys = scheme.getDynamicObjectCollection("entityentity");
        // Keyed by salary item unique code. When two entries share a code, the merge function
        // keeps the first, which avoids the IllegalStateException that toMap throws on a duplicate
        // key.
        Map<String, DynamicObject> insuranceitemMap =
                entitys.stream().collect(Collectors.toMap(obj -> obj.getString("salaryitem.uniquecode"), obj -> obj, (key1, key2) -> key1));
        for (String unicode : insuranaceSalaryItemList) {
            DynamicObject entry = insuranceitemMap.get(unicode);
            if (entry != null) {
                long insuranceitemId = entry.getLong("insuranceitem");
                String dealmethod = entry.getString("dealmethod");
                String withholdtype = entry.getString("withholdtype");
                InsuranceItemMapping map = new InsuranceItemMapping();
                map.setUnicode(unicode);
                map.setInsuranceItemId(insuranceitemId);
                map.setMethod(dealmethod);
                map.setWithholdtype(withholdtype);
                map.setSalaryItemId(entry.getLong("salaryitem.id"));
                insuranceItemMap.put(unicode, map);
            }
        }
    }

    /**
     * Locale.ROOT keeps the formatting independent of the default locale. Example: "SL09" gives
     * updateAccValueForResultCover("SL09"); with a leading space. Items of any other data type
     * keep whatever execute code the FormulaVO already had.
     */
    private static void setFormulaExcuteExp(FormulaVO formulaInfo, DynamicObject entry) {
        long dataTypeId = entry.getLong("calruleitementry.salaryitem.datatype.id");
        String uniqueCode = entry.getString("calruleitementry.salaryitem.uniquecode");
        // amount and numeric items are overwritten directly from the result
        if (dataTypeId == DataTypeEnum.AMOUNT.getDbId() || dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
            formulaInfo.setExecuteCode(String.format(Locale.ROOT, " updateAccValueForResultCover(\"%s\");", uniqueCode));
        }
    }

    /**
     * Reads the rule version calRuleVid, flattened to one row per item entry, with the fields the
     * other methods read. The afterTaxCal kinds keep only calblock "1" and the preTaxCal kinds
     * only calblock "0"; any other calType, such as "cal", reads all blocks. Rows are sorted by
     * block and then by entry seq, which fixes the order of the cached formula list.
     */
    private static DynamicObjectCollection getCalRuleHisData(long calRuleVid, String calType) {
        QFilter qFilter = new QFilter("id", "=", calRuleVid);
        // restrict the items to the calculation block of the calculation stage
        if (SWCStringUtils.equals(calType, "afterTaxCal") || SWCStringUtils.equals(calType, "reAfterTaxCal")) {
            qFilter.and("calruleitementry.salaryitem.calblock", "=", "1");
        } else if (SWCStringUtils.equals(calType, "preTaxCal") || SWCStringUtils.equals(calType, "onlyPreTaxCal")) {
            qFilter.and("calruleitementry.salaryitem.calblock", "=", "0");
        }
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        String fields = "name,calruleitementry.formula.id,calruleitementry.datasource,calruleitementry.isconvert"
                + ",calruleitementry.customprorationrule.id,calruleitementry.salaryitem.id,calruleitementry.seq,"
                + "calruleitementry.salaryitem.uniquecode,calruleitementry.salaryitem.name,calruleitementry.salaryitem.calblock"
                + ",calruleitementry.salaryitem.datatype.id,calruleitementry.salaryitem.taxcategory.id,calruleitementry.salaryitem.number"
                + ",calruleitementry.standarditem.uniquecode,calruleitementry.bizitem.uniquecode";
        DynamicObjectCollection calRuleHisData =
                calRuleHisHelper.queryOriginalCollection(fields, new QFilter[] {qFilter}, "calruleitementry.salaryitem.calblock asc,"
                        + "calruleitementry.seq asc");
        return calRuleHisData;
    }

    /**
     * Fills the formula objects of formula-sourced items from the versions in formulaVidSet, and
     * rebuilds the cache's dependency lists from them, replacing any the cache held before. Each
     * version row is matched to its FormulaVO by salary item id, so the formula's salary item must
     * be one of the rule's items. The formula list set on the cache holds every item of the rule,
     * in rule order.
     */
    private static void setFormulaInfo(Map<Long, FormulaVO> formulaMap, CalParamCacheInfo calParamCacheInfo, Set<Long> formulaVidSet,
                                       List<Long> dataGradeVidList) {
        List<String> spUniqueCodeList = new ArrayList<>(10);
        List<String> slUniqueCodeList = new ArrayList<>(10);
        List<String> fcUniqueCodeList = new ArrayList<>(10);
        List<String> sdUniqueCodeList = new ArrayList<>(10);
        List<String> sdpUniqueCodeList = new ArrayList<>(10);
        List<String> bsUniqueCodeList = new ArrayList<>(10);
        List<String> bsPropUniqueCodeList = new ArrayList<>(10);
        List<String> fetchItemCodeList = new ArrayList<>(10);
        List<String> accUniqueCodeList = new ArrayList<>(10);
        Map<String, Map<String, String>> itemRelationMap = new HashMap<>(formulaVidSet.size());
        // Maps a salary item code to the salary item codes its formula depends on, split from the
        // comma-separated dependonsitem string.
        Map<String, List<String>> slItemRelMap = new HashMap<>(formulaVidSet.size());
        // calculation blocks of each dependent item
        Map<String, Set<String>> itemCalBlockMap = new HashMap<>(16);
        FormulaVO formulaObj = null;
        DynamicObject[] formulaArray = getFormulaData(formulaVidSet);
        for (DynamicObject formulaTemp : formulaArray) {
            formulaObj = formulaMap.get(formulaTemp.getLong("salaryitem.id"));
            formulaObj.setName(formulaTemp.getString("name"));
            formulaObj.setExecuteCode(formulaTemp.getString("executeexp"));
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonsitem"), slUniqueCodeList);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonspitem"), spUniqueCodeList);
            // Relation entries are keyed by the code of the salary item that owns the formula and
            // hold the raw dependency string. A later formula for the same item overwrites the
            // entry.
            handleItemData(bsUniqueCodeList, itemRelationMap, formulaTemp.getString("dependonbsitem"),
                    formulaObj.getSalaryItemUniuqeCode(), "BS");
            handleItemData(fetchItemCodeList, itemRelationMap, formulaTemp.getString("dependonftitem"),
                    formulaObj.getSalaryItemUniuqeCode(), "FT");
            handleItemData(sdUniqueCodeList, itemRelationMap, formulaTemp.getString("dependonsditem"),
                    formulaObj.getSalaryItemUniuqeCode(), "SD");
            handleItemData(sdpUniqueCodeList, itemRelationMap, formulaTemp.getString("dependonadjproperty"),
                    formulaObj.getSalaryItemUniuqeCode(), "SDP");
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonfunc"), fcUniqueCodeList);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("dependonacc"), accUniqueCodeList);
            CalOperationHelper.addItemCodeToList(formulaTemp.getString("bsitemprop"), bsPropUniqueCodeList);
            // salary items the formula's salary item depends on
            if (SWCStringUtils.isNotEmpty(formulaTemp.getString("dependonsitem"))) {
                slItemRelMap.put(formulaTemp.getString("salaryitem.uniquecode"),
                        Arrays.asList(formulaTemp.getString("dependonsitem").split(",")));
            }
            // record the calculation blocks of the dependent items
            addItemCalBlockData(calParamCacheInfo.getCalType(), itemCalBlockMap, formulaTemp.getString("dependonbsitem"),
                    formulaTemp.getString("salaryitem.calblock"));
            addItemCalBlockData(calParamCacheInfo.getCalType(), itemCalBlockMap, formulaTemp.getString("dependonftitem"),
                    formulaTemp.getString("salaryitem.calblock"));
            addItemCalBlockData(calParamCacheInfo.getCalType(), itemCalBlockMap, formulaTemp.getString("dependonspitem"),
                    formulaTemp.getString("salaryitem.calblock"));
            addItemCalBlockData(calParamCacheInfo.getCalType(), itemCalBlockMap, formulaTemp.getString("dependonsditem"),
                    formulaTemp.getString("salaryitem.calblock"));
            addItemCalBlockData(calParamCacheInfo.getCalType(), itemCalBlockMap, formulaTemp.getString("dependonadjproperty"),
                    formulaTemp.getString("salaryitem.calblock"));
        }
        Map<String, String> fcMap = CalOperationHelper.getFuncMap(fcUniqueCodeList);
        Map<String, Object> dmMap = null;
        if (CollectionUtils.isNotEmpty(dataGradeVidList)) {
            dmMap = CalOperationHelper.getDataGradeMap(dataGradeVidList);
        }
        // Built from formulaMap values, so it follows the LinkedHashMap order of the rule rows.
        calParamCacheInfo.setFormulaList(formulaMap.values().stream().collect(Collectors.toList()));
        calParamCacheInfo.setFcMap(fcMap);
        // dmMap is set even when it is null, which clears any earlier data grade map on the cache.
        calParamCacheInfo.setDmMap(dmMap);
        calParamCacheInfo.setSlUniqueCodeList(slUniqueCodeList);
        calParamCacheInfo.setBsUniqueCodeList(bsUniqueCodeList);
        calParamCacheInfo.setSpUniqueCodeList(spUniqueCodeList);
        calParamCacheInfo.setFetchItemCodeList(fetchItemCodeList);
        calParamCacheInfo.setAccUniqueCodeList(accUniqueCodeList);
        calParamCacheInfo.setBsPropUniqueCodeList(bsPropUniqueCodeList);
        calParamCacheInfo.setSdUniqueCodeList(sdUniqueCodeList);
        calParamCacheInfo.setSdpUniqueCodeList(sdpUniqueCodeList);
        calParamCacheInfo.setItemRelationMap(itemRelationMap);
        calParamCacheInfo.setSlItemRelMap(slItemRelMap);
        calParamCacheInfo.setItemCalBlockMap(itemCalBlockMap);
    }

    /**
     * Adds calBlock to the block set of each code in the comma-separated string. Example:
     * "BS1,FT2" with block "1" puts "1" under both BS1 and FT2. An item used by formulas in both
     * blocks therefore ends up with both blocks.
     */
    private static void addItemCalBlockData(String calType, Map<String, Set<String>> itemCalBlockMap, String itemUniqueCodeStr,
                                            String calBlock) {
        // only the period calculation records the calculation blocks of the items
        if (!"cal".equals(calType) || SWCStringUtils.isEmpty(itemUniqueCodeStr)) {
            return;
        }
        String[] itemUniqueArray = itemUniqueCodeStr.split(",");
        Set<String> blockSet = null;
        for (String uniqueCode : itemUniqueArray) {
            blockSet = itemCalBlockMap.get(uniqueCode);
            if (blockSet == null) {
                blockSet = new HashSet<>(16);
                itemCalBlockMap.put(uniqueCode, blockSet);
            }
            blockSet.add(calBlock);
        }

    }

    /**
     * Adds the codes of itemStr to uniqueCodeList and stores itemStr whole under
     * itemRelationMap[itemType][slUniqueCode]. Example: type "BS", key "SL1" and "BS1,BS2" store
     * "BS1,BS2" under SL1 in the BS map. An empty itemStr changes nothing, so no empty type map is
     * created.
     */
    private static void handleItemData(List<String> uniqueCodeList, Map<String, Map<String, String>> itemRelationMap, String itemStr,
                                       String slUniqueCode, String itemType) {
        if (SWCStringUtils.isEmpty(itemStr)) {
            return;
        }
        CalOperationHelper.addItemCodeToList(itemStr, uniqueCodeList);
        Map<String, String> itemMap = itemRelationMap.get(itemType);
        if (null == itemMap) {
            itemMap = new HashMap<>(3);
            itemRelationMap.put(itemType, itemMap);
        }
        itemMap.put(slUniqueCode, itemStr);
    }

    /**
     * Queries formula rows by version id with no period or status filter, since the ids are
     * already resolved. The fields include the salary item id, code and block that setFormulaInfo
     * needs.
     */
    private static DynamicObject[] getFormulaData(Set<Long> formulaVidSet) {
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        String fields =
                "id,executeexp,dependonfunc,dependonsitem,dependonacc,dependonbsitem,dependonspitem,dependonftitem,name,number,salaryitem.id,salaryitem.uniquecode,salaryitem.calblock,"
                        + "dependondatagrade,bsitemprop,dependonsditem,dependonadjproperty";
        DynamicObject[] formulaArray = formulaHelper.queryOriginalArray(fields, new QFilter[] {new QFilter("id", "in", formulaVidSet)});
        return formulaArray;
    }

    /**
     * Reads the version ids stored for a calculation version number, limited to this rule version,
     * the DATATYPEARRAY values and the rule's formula bo ids. There is no sort and no dedup, so
     * one formula can contribute several version ids, and a data grade version can repeat in the
     * list built from the result.
     */
    private static DynamicObjectCollection getCalVersionData(String calVersionNo, Long calRuleVid, Set<Long> formulaIdSet) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
        QFilter filter = new QFilter("calversionno", "=", calVersionNo);
        filter.and("calrulev.id", "=", calRuleVid);
        filter.and("datatype", "in", DATATYPEARRAY);
        filter.and("formulav.boid", "in", formulaIdSet);
        String selectFields = "calversionno,formulav.id,datagradev.id";
        return helper.queryOriginalCollection(selectFields, new QFilter[] {filter});
    }

}
