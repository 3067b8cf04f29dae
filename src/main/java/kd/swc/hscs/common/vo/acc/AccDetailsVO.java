/*
 * Accumulator value of one calculation person in a calculation: initial and current value, the
 * members already counted (member key to calculation block) and the percentages they used.
 */
package kd.swc.hscs.common.vo.acc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Mutable per-person state: the getters hand out the live maps, so a caller that changes a
 * returned map changes this object.
 */
public class AccDetailsVO {

    private Long accId;
    private Long accResultId;
    private Long calPersonId;
    private Long currencyId;
    private int index;
    private BigDecimal initValue;
    /**
     * Starts at BigDecimal.ZERO so adding to it needs no null check, while initValue stays null
     * until set.
     */
    private BigDecimal currentValue = BigDecimal.ZERO;
    private AccInfo accInfo;
    /**
     * Kept separately from AccInfo.onlyFormulaUse; setting one does not change the other.
     */
    private boolean onlyFormulaUse;
    /**
     * Unlike the two maps below it has no initializer, so getParamPercentValMap returns null until
     * a map is set.
     */
    private Map<String, BigDecimal> paramPercentValMap;
    /**
     * Maps a member key to the calculation block it was counted in; its key set is what
     * isMemberUsed checks.
     */
    private Map<String, String> memberInfo = new HashMap<>(16);
    /**
     * Percentages are stored as Strings here, whereas paramPercentValMap holds BigDecimal values.
     */
    private Map<String, String> memberPercentMap = new HashMap<>(16);

    public Long getAccId() {
        return accId;
    }

    public void setAccId(Long accId) {
        this.accId = accId;
    }

    public Long getAccResultId() {
        return accResultId;
    }

    public void setAccResultId(Long accResultId) {
        this.accResultId = accResultId;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public BigDecimal getInitValue() {
        return initValue;
    }

    public void setInitValue(BigDecimal initValue) {
        this.initValue = initValue;
    }

    public BigDecimal getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(BigDecimal currentValue) {
        this.currentValue = currentValue;
    }

    public AccInfo getAccInfo() {
        return accInfo;
    }

    public void setAccInfo(AccInfo accInfo) {
        this.accInfo = accInfo;
    }

    public boolean isOnlyFormulaUse() {
        return onlyFormulaUse;
    }

    public void setOnlyFormulaUse(boolean onlyFormulaUse) {
        this.onlyFormulaUse = onlyFormulaUse;
    }

    public Map<String, BigDecimal> getParamPercentValMap() {
        return paramPercentValMap;
    }

    public void setParamPercentValMap(Map<String, BigDecimal> paramPercentValMap) {
        this.paramPercentValMap = paramPercentValMap;
    }

    public Map<String, String> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, String> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public Map<String, String> getMemberPercentMap() {
        return memberPercentMap;
    }

    public void setMemberPercentMap(Map<String, String> memberPercentMap) {
        this.memberPercentMap = memberPercentMap;
    }

    /**
     * A null map, possible after setMemberInfo(null), reads as not used instead of throwing.
     */
    public boolean isMemberUsed(String memberKey) {
        return memberInfo != null && memberInfo.containsKey(memberKey);
    }

    /**
     * Recreates the map if it was set to null. A second call for the same key replaces the block,
     * e.g. memberUsed("1_1001", "A") then memberUsed("1_1001", "B") leaves "B", and
     * isMemberUsed("1_1001") is true either way.
     */
    public void memberUsed(String memberKey, String calBlock) {
        if (memberInfo == null) {
            memberInfo = new HashMap<>(16);
        }
        memberInfo.put(memberKey, calBlock);
    }

    /**
     * Same lazy creation as memberUsed; a repeated key keeps only the last percent.
     */
    public void addAccMemberPercentValue(String memberKey, String percent) {
        if (memberPercentMap == null) {
            memberPercentMap = new HashMap<>(16);
        }
        memberPercentMap.put(memberKey, percent);
    }
}
