/*
 * Calculation parameters of one calculation record and type, built once before the calculation and
 * kept in the app cache as JSON: periods, switches, the item lists and maps the formulas need, the
 * fetch configurations, accumulators, conversion and third-party tax mappings.
 */
package kd.swc.hscs.common.vo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.swc.hsbp.business.util.Pair;
import kd.swc.hscs.common.vo.acc.AccInfo;
import kd.swc.hscs.common.vo.acc.AccMemberInfo;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;

/**
 * Plain mutable holder with no logic beyond getItemCount: every field starts as null, false or 0
 * until its setter runs. Each getter hands back the stored reference itself and each setter keeps
 * the reference it is given. A caller that adds to a returned list or map therefore changes this
 * object, and anything later built from it.
 */
public class CalParamCacheInfo {

    /**
     * CalParamVO carries its own calType next to the instance of this class it holds. Nothing here
     * copies one into the other, so a caller that changes one must also set the other.
     */
    private String calType;
    /**
     * java.util.Date is mutable and is kept by reference, so calling setTime on a Date obtained
     * from any of these getters changes the value held here.
     */
    private Date startDate;
    private Date endDate;
    private Date payDate;
    private Date payrolldate;
    private Date taxStartDate;
    private Date taxEndDate;
    /**
     * Held as text, unlike the tax start and end dates beside it. Any comparison with those dates
     * needs a conversion outside this class.
     */
    private String taxBelongPeriod;
    /**
     * Primitive long, so a holder whose setter was never called reports 0, not null. Callers
     * cannot tell "unset" apart from a real 0.
     */
    private long trdLogo;
    /**
     * Values are typed Object, so every reader must cast. The map is shared by reference with
     * whoever set it.
     */
    private Map<String, Object> calTaskMap;
    private String selectLevel;
    /**
     * These five switches are primitive booleans. A holder built without calling their setters
     * reads as all switches off.
     */
    private boolean noCountAtt;
    private boolean noCountBizData;
    private boolean recordBizData;
    private boolean recordAttBizData;
    /**
     * The getter and setter use the same spelling. Bean-style property names are taken from the
     * accessors, so renaming only some of them splits the property in two.
     */
    private boolean regenTaxWihtHold;
    private String prorationCal;
    /**
     * Ids are held as strings, not Long, unlike the Long ids used in the maps further down.
     */
    private List<String> calRuleItemIdList;
    private List<String> salaryItemIdList;
    private List<String> needSaveSalaryItemList;
    /**
     * getItemCount sums this list with the bs, sp, sd and sdp lists below. The bsProp, fetch-item,
     * accumulator, rule-item and salary-item lists are not part of that sum.
     */
    private List<String> slUniqueCodeList;
    private List<String> bsUniqueCodeList;
    /**
     * Not counted by getItemCount, although it sits among the counted lists.
     */
    private List<String> bsPropUniqueCodeList;
    private List<String> spUniqueCodeList;
    private List<String> sdUniqueCodeList;
    private List<String> sdpUniqueCodeList;
    private List<String> fetchItemCodeList;
    private List<String> accUniqueCodeList;
    /**
     * Each FormulaVO carries its own execute code and calBlock text, alongside the block sets kept
     * in itemCalBlockMap.
     */
    private List<FormulaVO> formulaList;
    private Map<String, String> fcMap;
    private Map<String, Object> dmMap;
    private Map<String, Long> formulaItemRelMap;
    private Map<String, Map<String, String>> itemRelationMap;
    /**
     * Set values, so a block added twice under one key is stored once.
     */
    private Map<String, Set<String>> itemCalBlockMap;
    /**
     * Same value type as CalParamVO.uniqueCodeMap. The two are set separately, and nothing here
     * links them.
     */
    private Map<String, SalaryItemVO> itemUniqueCodeMap;
    private Map<String, List<String>> slItemRelMap;
    private Map<String, Object> spMap;
    /**
     * CalResultItem entries are mutable and their clone is shallow. Editing an entry in place
     * changes the cached one, and even a clone still shares its Date and result objects.
     */
    private Map<String, CalResultItem> spResultMap;
    /**
     * ItemInfo values give the numeric format: scale and data length, which read 0 when unset.
     */
    private Map<String, ItemInfo> spItemInfoMap;
    private Map<String, Object> bsMap;
    /**
     * Keyed by Long, while sdItemMapByUniqueCode below is keyed by String. Each has its own
     * setter, and nothing in this class keeps the two consistent when one is changed.
     */
    private Map<Long, Map<String, Object>> sdItemMap;
    private Map<String, Map<String, Object>> sdItemMapByUniqueCode;
    private Map<String, Map<String, Object>> sdPropertyMap;
    /**
     * This list and calingFetchConfigList below hold the same element type but are set
     * independently. Filling one leaves the other null.
     */
    private List<CalFetchConfigInfo> calFetchConfigList;
    private List<CalFetchConfigInfo> calingFetchConfigList;
    private String calConfigPath;
    private Map<String, Long> fetchItemCodeIdMap;
    /**
     * Lookup by String key. It is separate from the two lists above, so replacing a list does not
     * update this map.
     */
    private Map<String, CalFetchConfigInfo> fetchItemConfigMap;
    private Map<String, String> fetchItemDataTypeMap;
    private List<AccInfo> accInfoList;
    /**
     * Keyed by Long, while accInfoList above is a plain list. A new list set there is not
     * reflected here.
     */
    private Map<Long, AccInfo> preTaxAccMap;
    /**
     * CalParamVO has a field of exactly this type. Setting one does not set the other.
     */
    private Map<String, List<AccMemberInfo>> accMemberMap;
    /**
     * A List, so duplicate ids and their order are kept as given.
     */
    private List<Long> hasParamAccIdList;
    private AccCalPercentVO accCalPercent;
    private CalConvertVO calConvert;
    private Map<String, InsuranceItemMapping> insuranceItemMap;
    /**
     * For each Long key, a list of pairs, not a map. Two pairs may carry the same Long, and
     * lookups by that Long must scan the list in order.
     */
    private Map<Long, List<Pair<Long, Map<String, Object>>>> catIdToItemToTrdItemMap;
    private Map<Long, String> fromTrdSourceItemIdToUniqueMap;
    /**
     * A Set, so each Long appears at most once however often it is added.
     */
    private Set<Long> taxCatIdSet;

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public Date getPayrolldate() {
        return payrolldate;
    }

    public void setPayrolldate(Date payrolldate) {
        this.payrolldate = payrolldate;
    }

    public Date getTaxStartDate() {
        return taxStartDate;
    }

    public void setTaxStartDate(Date taxStartDate) {
        this.taxStartDate = taxStartDate;
    }

    public Date getTaxEndDate() {
        return taxEndDate;
    }

    public void setTaxEndDate(Date taxEndDate) {
        this.taxEndDate = taxEndDate;
    }

    public String getTaxBelongPeriod() {
        return taxBelongPeriod;
    }

    public void setTaxBelongPeriod(String taxBelongPeriod) {
        this.taxBelongPeriod = taxBelongPeriod;
    }

    public long getTrdLogo() {
        return trdLogo;
    }

    public void setTrdLogo(long trdLogo) {
        this.trdLogo = trdLogo;
    }

    /**
     * Returns the live map, not a copy: puts made through it are seen by every holder of this
     * object.
     */
    public Map<String, Object> getCalTaskMap() {
        return calTaskMap;
    }

    public void setCalTaskMap(Map<String, Object> calTaskMap) {
        this.calTaskMap = calTaskMap;
    }

    public String getSelectLevel() {
        return selectLevel;
    }

    public void setSelectLevel(String selectLevel) {
        this.selectLevel = selectLevel;
    }

    public boolean isNoCountAtt() {
        return noCountAtt;
    }

    public void setNoCountAtt(boolean noCountAtt) {
        this.noCountAtt = noCountAtt;
    }

    public boolean isNoCountBizData() {
        return noCountBizData;
    }

    public void setNoCountBizData(boolean noCountBizData) {
        this.noCountBizData = noCountBizData;
    }

    public boolean isRecordBizData() {
        return recordBizData;
    }

    public void setRecordBizData(boolean recordBizData) {
        this.recordBizData = recordBizData;
    }

    public boolean isRecordAttBizData() {
        return recordAttBizData;
    }

    public void setRecordAttBizData(boolean recordAttBizData) {
        this.recordAttBizData = recordAttBizData;
    }

    public boolean isRegenTaxWihtHold() {
        return regenTaxWihtHold;
    }

    public void setRegenTaxWihtHold(boolean regenTaxWihtHold) {
        this.regenTaxWihtHold = regenTaxWihtHold;
    }

    public String getProrationCal() {
        return prorationCal;
    }

    public void setProrationCal(String prorationCal) {
        this.prorationCal = prorationCal;
    }

    public List<String> getCalRuleItemIdList() {
        return calRuleItemIdList;
    }

    public void setCalRuleItemIdList(List<String> calRuleItemIdList) {
        this.calRuleItemIdList = calRuleItemIdList;
    }

    public List<String> getSalaryItemIdList() {
        return salaryItemIdList;
    }

    public void setSalaryItemIdList(List<String> salaryItemIdList) {
        this.salaryItemIdList = salaryItemIdList;
    }

    public List<String> getNeedSaveSalaryItemList() {
        return needSaveSalaryItemList;
    }

    public void setNeedSaveSalaryItemList(List<String> needSaveSalaryItemList) {
        this.needSaveSalaryItemList = needSaveSalaryItemList;
    }

    public List<String> getSlUniqueCodeList() {
        return slUniqueCodeList;
    }

    public void setSlUniqueCodeList(List<String> slUniqueCodeList) {
        this.slUniqueCodeList = slUniqueCodeList;
    }

    public List<String> getBsUniqueCodeList() {
        return bsUniqueCodeList;
    }

    public void setBsUniqueCodeList(List<String> bsUniqueCodeList) {
        this.bsUniqueCodeList = bsUniqueCodeList;
    }

    public List<String> getBsPropUniqueCodeList() {
        return bsPropUniqueCodeList;
    }

    public void setBsPropUniqueCodeList(List<String> bsPropUniqueCodeList) {
        this.bsPropUniqueCodeList = bsPropUniqueCodeList;
    }

    public List<String> getSpUniqueCodeList() {
        return spUniqueCodeList;
    }

    public void setSpUniqueCodeList(List<String> spUniqueCodeList) {
        this.spUniqueCodeList = spUniqueCodeList;
    }

    public List<String> getSdUniqueCodeList() {
        return sdUniqueCodeList;
    }

    public void setSdUniqueCodeList(List<String> sdUniqueCodeList) {
        this.sdUniqueCodeList = sdUniqueCodeList;
    }

    public List<String> getSdpUniqueCodeList() {
        return sdpUniqueCodeList;
    }

    public void setSdpUniqueCodeList(List<String> sdpUniqueCodeList) {
        this.sdpUniqueCodeList = sdpUniqueCodeList;
    }

    public List<String> getFetchItemCodeList() {
        return fetchItemCodeList;
    }

    public void setFetchItemCodeList(List<String> fetchItemCodeList) {
        this.fetchItemCodeList = fetchItemCodeList;
    }

    public List<String> getAccUniqueCodeList() {
        return accUniqueCodeList;
    }

    public void setAccUniqueCodeList(List<String> accUniqueCodeList) {
        this.accUniqueCodeList = accUniqueCodeList;
    }

    public List<FormulaVO> getFormulaList() {
        return formulaList;
    }

    public void setFormulaList(List<FormulaVO> formulaList) {
        this.formulaList = formulaList;
    }

    public Map<String, String> getFcMap() {
        return fcMap;
    }

    public void setFcMap(Map<String, String> fcMap) {
        this.fcMap = fcMap;
    }

    public Map<String, Object> getDmMap() {
        return dmMap;
    }

    public void setDmMap(Map<String, Object> dmMap) {
        this.dmMap = dmMap;
    }

    public Map<String, Long> getFormulaItemRelMap() {
        return formulaItemRelMap;
    }

    public void setFormulaItemRelMap(Map<String, Long> formulaItemRelMap) {
        this.formulaItemRelMap = formulaItemRelMap;
    }

    public Map<String, Map<String, String>> getItemRelationMap() {
        return itemRelationMap;
    }

    public void setItemRelationMap(Map<String, Map<String, String>> itemRelationMap) {
        this.itemRelationMap = itemRelationMap;
    }

    public Map<String, Set<String>> getItemCalBlockMap() {
        return itemCalBlockMap;
    }

    public void setItemCalBlockMap(Map<String, Set<String>> itemCalBlockMap) {
        this.itemCalBlockMap = itemCalBlockMap;
    }

    public Map<String, SalaryItemVO> getItemUniqueCodeMap() {
        return itemUniqueCodeMap;
    }

    public void setItemUniqueCodeMap(Map<String, SalaryItemVO> itemUniqueCodeMap) {
        this.itemUniqueCodeMap = itemUniqueCodeMap;
    }

    public Map<String, List<String>> getSlItemRelMap() {
        return slItemRelMap;
    }

    public void setSlItemRelMap(Map<String, List<String>> slItemRelMap) {
        this.slItemRelMap = slItemRelMap;
    }

    public Map<String, Object> getSpMap() {
        return spMap;
    }

    public void setSpMap(Map<String, Object> spMap) {
        this.spMap = spMap;
    }

    public Map<String, CalResultItem> getSpResultMap() {
        return spResultMap;
    }

    public void setSpResultMap(Map<String, CalResultItem> spResultMap) {
        this.spResultMap = spResultMap;
    }

    public Map<String, ItemInfo> getSpItemInfoMap() {
        return spItemInfoMap;
    }

    public void setSpItemInfoMap(Map<String, ItemInfo> spItemInfoMap) {
        this.spItemInfoMap = spItemInfoMap;
    }

    public Map<String, Object> getBsMap() {
        return bsMap;
    }

    public void setBsMap(Map<String, Object> bsMap) {
        this.bsMap = bsMap;
    }

    public Map<Long, Map<String, Object>> getSdItemMap() {
        return sdItemMap;
    }

    public void setSdItemMap(Map<Long, Map<String, Object>> sdItemMap) {
        this.sdItemMap = sdItemMap;
    }

    public Map<String, Map<String, Object>> getSdItemMapByUniqueCode() {
        return sdItemMapByUniqueCode;
    }

    public void setSdItemMapByUniqueCode(Map<String, Map<String, Object>> sdItemMapByUniqueCode) {
        this.sdItemMapByUniqueCode = sdItemMapByUniqueCode;
    }

    public Map<String, Map<String, Object>> getSdPropertyMap() {
        return sdPropertyMap;
    }

    public void setSdPropertyMap(Map<String, Map<String, Object>> sdPropertyMap) {
        this.sdPropertyMap = sdPropertyMap;
    }

    public List<CalFetchConfigInfo> getCalFetchConfigList() {
        return calFetchConfigList;
    }

    public void setCalFetchConfigList(List<CalFetchConfigInfo> calFetchConfigList) {
        this.calFetchConfigList = calFetchConfigList;
    }

    public List<CalFetchConfigInfo> getCalingFetchConfigList() {
        return calingFetchConfigList;
    }

    public void setCalingFetchConfigList(List<CalFetchConfigInfo> calingFetchConfigList) {
        this.calingFetchConfigList = calingFetchConfigList;
    }

    public String getCalConfigPath() {
        return calConfigPath;
    }

    public void setCalConfigPath(String calConfigPath) {
        this.calConfigPath = calConfigPath;
    }

    public Map<String, Long> getFetchItemCodeIdMap() {
        return fetchItemCodeIdMap;
    }

    public void setFetchItemCodeIdMap(Map<String, Long> fetchItemCodeIdMap) {
        this.fetchItemCodeIdMap = fetchItemCodeIdMap;
    }

    public Map<String, CalFetchConfigInfo> getFetchItemConfigMap() {
        return fetchItemConfigMap;
    }

    public void setFetchItemConfigMap(Map<String, CalFetchConfigInfo> fetchItemConfigMap) {
        this.fetchItemConfigMap = fetchItemConfigMap;
    }

    public Map<String, String> getFetchItemDataTypeMap() {
        return fetchItemDataTypeMap;
    }

    public void setFetchItemDataTypeMap(Map<String, String> fetchItemDataTypeMap) {
        this.fetchItemDataTypeMap = fetchItemDataTypeMap;
    }

    public List<AccInfo> getAccInfoList() {
        return accInfoList;
    }

    public void setAccInfoList(List<AccInfo> accInfoList) {
        this.accInfoList = accInfoList;
    }

    public Map<Long, AccInfo> getPreTaxAccMap() {
        return preTaxAccMap;
    }

    public void setPreTaxAccMap(Map<Long, AccInfo> preTaxAccMap) {
        this.preTaxAccMap = preTaxAccMap;
    }

    public Map<String, List<AccMemberInfo>> getAccMemberMap() {
        return accMemberMap;
    }

    public void setAccMemberMap(Map<String, List<AccMemberInfo>> accMemberMap) {
        this.accMemberMap = accMemberMap;
    }

    public List<Long> getHasParamAccIdList() {
        return hasParamAccIdList;
    }

    public void setHasParamAccIdList(List<Long> hasParamAccIdList) {
        this.hasParamAccIdList = hasParamAccIdList;
    }

    public AccCalPercentVO getAccCalPercent() {
        return accCalPercent;
    }

    public void setAccCalPercent(AccCalPercentVO accCalPercent) {
        this.accCalPercent = accCalPercent;
    }

    public CalConvertVO getCalConvert() {
        return calConvert;
    }

    public void setCalConvert(CalConvertVO calConvert) {
        this.calConvert = calConvert;
    }

    public Map<String, InsuranceItemMapping> getInsuranceItemMap() {
        return insuranceItemMap;
    }

    public void setInsuranceItemMap(Map<String, InsuranceItemMapping> insuranceItemMap) {
        this.insuranceItemMap = insuranceItemMap;
    }

    public Map<Long, List<Pair<Long, Map<String, Object>>>> getCatIdToItemToTrdItemMap() {
        return catIdToItemToTrdItemMap;
    }

    public void setCatIdToItemToTrdItemMap(Map<Long, List<Pair<Long, Map<String, Object>>>> catIdToItemToTrdItemMap) {
        this.catIdToItemToTrdItemMap = catIdToItemToTrdItemMap;
    }

    public Map<Long, String> getFromTrdSourceItemIdToUniqueMap() {
        return fromTrdSourceItemIdToUniqueMap;
    }

    public void setFromTrdSourceItemIdToUniqueMap(Map<Long, String> fromTrdSourceItemIdToUniqueMap) {
        this.fromTrdSourceItemIdToUniqueMap = fromTrdSourceItemIdToUniqueMap;
    }

    public Set<Long> getTaxCatIdSet() {
        return taxCatIdSet;
    }

    public void setTaxCatIdSet(Set<Long> taxCatIdSet) {
        this.taxCatIdSet = taxCatIdSet;
    }

    /**
     * Items calculated per person (salary, business, support, standard items and properties).
     * Derived from the item lists, so it has no setter and JSON reading skips it.
     */
    public int getItemCount() {
        // Null lists count as 0 through size. For example, lists of 3, null, 2, empty and 1 give
        // 3+0+2+0+1 = 6. An empty list and a null list add the same amount.
        return size(slUniqueCodeList) + size(bsUniqueCodeList) + size(spUniqueCodeList) + size(sdUniqueCodeList)
            + size(sdpUniqueCodeList);
    }

    /**
     * Null guard shared by the five terms above, so getItemCount never throws when a list was
     * never set.
     */
    private static int size(List<String> list) {
        return list == null ? 0 : list.size();
    }
}
