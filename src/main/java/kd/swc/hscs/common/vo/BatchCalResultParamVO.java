/*
 * Result of calculating one batch of persons, handed to the saving step as JSON: per-person records,
 * salary item results, item values and their links, messages, accumulator values, the business and
 * attendance data used, insurance and special deduction data, and retro results. The result lists
 * start empty. The two id maps keep Long values whatever number type JSON reading gives.
 */
package kd.swc.hscs.common.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.acc.AccInfo;

/**
 * The eight result lists start as empty lists, so a new instance can be appended to without null
 * checks; the id sets, the item entry map, the retro list and the two id maps start null, and
 * itemCount starts at 0.
 */
public class BatchCalResultParamVO {

    /**
     * The capacity of 10 is only a sizing hint; the list still grows past it.
     */
    private List<CalRecordVO> calRecordList = new ArrayList<>(10);
    private List<CalResultVO> calResultList = new ArrayList<>(10);
    private List<CalResultItem> calResultItemList = new ArrayList<>(10);
    private List<CalResultItemRel> calResultItemRelList = new ArrayList<>(10);
    private List<CalMessage> calMessageList = new ArrayList<>(10);
    private List<AccDetailsVO> accDetailsList = new ArrayList<>(10);
    private List<AccInfo> accInfoList = new ArrayList<>(10);
    private List<CalTipMessage> calTipMessageList = new ArrayList<>(10);
    private int itemCount;
    /**
     * Unlike the result lists, the four id sets have no default and read null until set, so
     * readers must check for null.
     */
    private Set<Long> recurBizDataIdSet;
    private Set<Long> nonRecurBizDataIdSet;
    private Set<Long> attBizDataSummaryIdSet;
    private Set<Long> attBizDataDetailIdSet;
    /**
     * Keyed by a Long id, each value a list of string-keyed maps; null until set.
     */
    private Map<Long, List<Map<String, Object>>> personItemEntryMap;
    /**
     * Null until set; each entry is a string-keyed map.
     */
    private List<Map<String, Object>> retroResultList;
    /**
     * Both id maps are filled only through their setters, which store a converted copy built by
     * toLongValues.
     */
    private Map<Long, Long> insuranceCalpersonMap;
    private Map<Long, Long> personTaxDeductMap;

    public List<CalRecordVO> getCalRecordList() {
        return calRecordList;
    }

    /**
     * List setters store the given list itself; passing null replaces the empty default, so the
     * getter can then return null.
     */
    public void setCalRecordList(List<CalRecordVO> calRecordList) {
        this.calRecordList = calRecordList;
    }

    public List<CalResultVO> getCalResultList() {
        return calResultList;
    }

    public void setCalResultList(List<CalResultVO> calResultList) {
        this.calResultList = calResultList;
    }

    public List<CalResultItem> getCalResultItemList() {
        return calResultItemList;
    }

    public void setCalResultItemList(List<CalResultItem> calResultItemList) {
        this.calResultItemList = calResultItemList;
    }

    public List<CalResultItemRel> getCalResultItemRelList() {
        return calResultItemRelList;
    }

    public void setCalResultItemRelList(List<CalResultItemRel> calResultItemRelList) {
        this.calResultItemRelList = calResultItemRelList;
    }

    public List<CalMessage> getCalMessageList() {
        return calMessageList;
    }

    public void setCalMessageList(List<CalMessage> calMessageList) {
        this.calMessageList = calMessageList;
    }

    public List<AccDetailsVO> getAccDetailsList() {
        return accDetailsList;
    }

    public void setAccDetailsList(List<AccDetailsVO> accDetailsList) {
        this.accDetailsList = accDetailsList;
    }

    public List<AccInfo> getAccInfoList() {
        return accInfoList;
    }

    public void setAccInfoList(List<AccInfo> accInfoList) {
        this.accInfoList = accInfoList;
    }

    public List<CalTipMessage> getCalTipMessageList() {
        return calTipMessageList;
    }

    public void setCalTipMessageList(List<CalTipMessage> calTipMessageList) {
        this.calTipMessageList = calTipMessageList;
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Plain counter with no link to the list sizes; it holds whatever the caller sets.
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public Set<Long> getRecurBizDataIdSet() {
        return recurBizDataIdSet;
    }

    public void setRecurBizDataIdSet(Set<Long> recurBizDataIdSet) {
        this.recurBizDataIdSet = recurBizDataIdSet;
    }

    public Set<Long> getNonRecurBizDataIdSet() {
        return nonRecurBizDataIdSet;
    }

    public void setNonRecurBizDataIdSet(Set<Long> nonRecurBizDataIdSet) {
        this.nonRecurBizDataIdSet = nonRecurBizDataIdSet;
    }

    public Set<Long> getAttBizDataSummaryIdSet() {
        return attBizDataSummaryIdSet;
    }

    public void setAttBizDataSummaryIdSet(Set<Long> attBizDataSummaryIdSet) {
        this.attBizDataSummaryIdSet = attBizDataSummaryIdSet;
    }

    public Set<Long> getAttBizDataDetailIdSet() {
        return attBizDataDetailIdSet;
    }

    public void setAttBizDataDetailIdSet(Set<Long> attBizDataDetailIdSet) {
        this.attBizDataDetailIdSet = attBizDataDetailIdSet;
    }

    public Map<Long, List<Map<String, Object>>> getPersonItemEntryMap() {
        return personItemEntryMap;
    }

    public void setPersonItemEntryMap(Map<Long, List<Map<String, Object>>> personItemEntryMap) {
        this.personItemEntryMap = personItemEntryMap;
    }

    public List<Map<String, Object>> getRetroResultList() {
        return retroResultList;
    }

    public void setRetroResultList(List<Map<String, Object>> retroResultList) {
        this.retroResultList = retroResultList;
    }

    /**
     * Returns the converted copy, not the map given to the setter, so later changes to the
     * caller's map are not seen here.
     */
    public Map<Long, Long> getInsuranceCalpersonMap() {
        return insuranceCalpersonMap;
    }

    /**
     * Accepts a map of any value type; for example {5L=7 as Integer} is stored as {5L=7L}. A null
     * map stores null.
     */
    public void setInsuranceCalpersonMap(Map<Long, ?> insuranceCalpersonMap) {
        this.insuranceCalpersonMap = toLongValues(insuranceCalpersonMap);
    }

    public Map<Long, Long> getPersonTaxDeductMap() {
        return personTaxDeductMap;
    }

    public void setPersonTaxDeductMap(Map<Long, ?> personTaxDeductMap) {
        this.personTaxDeductMap = toLongValues(personTaxDeductMap);
    }

    /**
     * Builds a new HashMap sized to the input and copies every key unchanged; a null value stays
     * null.
     */
    private static Map<Long, Long> toLongValues(Map<Long, ?> map) {
        if (map == null) {
            return null;
        }
        Map<Long, Long> result = new HashMap<>(map.size());
        // longValue drops any fraction, so a Double 12.9 becomes 12L; a value that is not a Number
        // fails the cast with ClassCastException, and since the assignment in the setter never
        // runs, the field keeps its old value.
        map.forEach((key, value) -> result.put(key, value == null ? null : ((Number) value).longValue()));
        return result;
    }
}
