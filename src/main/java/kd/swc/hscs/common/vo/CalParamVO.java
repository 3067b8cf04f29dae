/*
 * Parameters of one calculation batch: record, batch and task ids, calculation type, the cached
 * calculation parameters and the per-batch maps built from them.
 */
package kd.swc.hscs.common.vo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.swc.hscs.common.vo.acc.AccMemberInfo;

/**
 * Mutable holder passed per batch. The field getters return stored references directly, and
 * booleans default to false when unset.
 */
public class CalParamVO {

    /**
     * The three ids are held as text. A Long id from elsewhere must be converted before it is
     * compared with them.
     */
    private String recordId;
    private String calBatchId;
    private String calTaskId;
    private String calType;
    /**
     * Holds a CalParamCacheInfo object, not a java.util.Map, despite its accessor names. It can be
     * null until setCalParamMap runs.
     */
    private CalParamCacheInfo calParamMap;
    /**
     * Same type as CalParamCacheInfo.itemUniqueCodeMap, but a separate reference. Replacing one
     * does not replace the other.
     */
    private Map<String, SalaryItemVO> uniqueCodeMap;
    /**
     * Mirrors the field of the same name and type in CalParamCacheInfo. Each is set on its own.
     */
    private Map<String, List<AccMemberInfo>> accMemberMap;
    /**
     * Each Long key maps to a list, so one key can hold several messages. Each message also
     * carries its own calPersonId.
     */
    private Map<Long, List<CalTipMessage>> calTipMessageMap;
    private Set<Long> removedCoverItemIds;
    /**
     * The getter is named getResultCheck rather than isResultCheck, unlike the other boolean flags
     * here.
     */
    private boolean resultCheck;
    private boolean retroCal;
    private boolean resetProration;
    private boolean reloadUsedProration;

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getCalBatchId() {
        return calBatchId;
    }

    public void setCalBatchId(String calBatchId) {
        this.calBatchId = calBatchId;
    }

    public String getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(String calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public CalParamCacheInfo getCalParamMap() {
        return calParamMap;
    }

    public void setCalParamMap(CalParamCacheInfo calParamMap) {
        this.calParamMap = calParamMap;
    }

    public Map<String, SalaryItemVO> getUniqueCodeMap() {
        return uniqueCodeMap;
    }

    public void setUniqueCodeMap(Map<String, SalaryItemVO> uniqueCodeMap) {
        this.uniqueCodeMap = uniqueCodeMap;
    }

    public Map<String, List<AccMemberInfo>> getAccMemberMap() {
        return accMemberMap;
    }

    public void setAccMemberMap(Map<String, List<AccMemberInfo>> accMemberMap) {
        this.accMemberMap = accMemberMap;
    }

    public Map<Long, List<CalTipMessage>> getCalTipMessageMap() {
        return calTipMessageMap;
    }

    public void setCalTipMessageMap(Map<Long, List<CalTipMessage>> calTipMessageMap) {
        this.calTipMessageMap = calTipMessageMap;
    }

    public Set<Long> getRemovedCoverItemIds() {
        return removedCoverItemIds;
    }

    public void setRemovedCoverItemIds(Set<Long> removedCoverItemIds) {
        this.removedCoverItemIds = removedCoverItemIds;
    }

    public boolean getResultCheck() {
        return resultCheck;
    }

    public void setResultCheck(boolean resultCheck) {
        this.resultCheck = resultCheck;
    }

    public boolean isRetroCal() {
        return retroCal;
    }

    public void setRetroCal(boolean retroCal) {
        this.retroCal = retroCal;
    }

    public boolean isResetProration() {
        return resetProration;
    }

    public void setResetProration(boolean resetProration) {
        this.resetProration = resetProration;
    }

    public void setReloadUsedProration(boolean reloadUsedProration) {
        this.reloadUsedProration = reloadUsedProration;
    }
}
