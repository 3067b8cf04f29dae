/*
 * Definition of an accumulator used in a calculation: period, update strategy, dimensions, start date
 * rule, data type and its members.
 */
package kd.swc.hscs.common.vo.acc;

import java.util.Date;
import java.util.List;

/**
 * A definition holder with no logic: every field is set from outside and read back unchanged, and
 * the two lists are stored by reference as given.
 */
public class AccInfo {

    private Long id;
    private String uniqueCode;
    private String periodType;
    private String updateStrategy;
    /**
     * bsedStrategy is a String kept beside updateStrategy; nothing here checks either value.
     */
    private String bsedStrategy;
    private String accDimension;
    /**
     * A single item code held apart from dimensionInfoList, so it is not counted among those
     * dimensions.
     */
    private String reAccDimensionItemCode;
    /**
     * startDateType sits beside the other start fields (a Date, an item code, and a month and
     * day); this class does not tie one type to one field, so several may be set at once.
     */
    private String startDateType;
    /**
     * A mutable Date stored by reference, so changing the passed Date later changes this
     * definition too.
     */
    private Date startDate;
    private String startDateItemCode;
    /**
     * startMonth is a String while startDay is an int that defaults to 0 when unset.
     */
    private String startMonth;
    private int startDay;
    /**
     * Data type, precision and rounding are ids, null when unset; the rounding getter is
     * getDataRoundId, spelled unlike SalaryItemVO.getDataroundId.
     */
    private Long dataTypeId;
    private Long dataPrecisionId;
    private Long dataRoundId;
    /**
     * Separate from AccDetailsVO.onlyFormulaUse; nothing here copies one into the other.
     */
    private boolean onlyFormulaUse;
    /**
     * Both lists are null until set, not empty, so code that iterates them must handle null.
     * Members are told apart by AccMemberInfo.getMemberKey, e.g. "1_1001".
     */
    private List<AccMemberInfo> memberInfoList;
    private List<AccDimensionInfo> dimensionInfoList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public String getUpdateStrategy() {
        return updateStrategy;
    }

    public void setUpdateStrategy(String updateStrategy) {
        this.updateStrategy = updateStrategy;
    }

    public String getBsedStrategy() {
        return bsedStrategy;
    }

    public void setBsedStrategy(String bsedStrategy) {
        this.bsedStrategy = bsedStrategy;
    }

    public String getAccDimension() {
        return accDimension;
    }

    public void setAccDimension(String accDimension) {
        this.accDimension = accDimension;
    }

    public String getReAccDimensionItemCode() {
        return reAccDimensionItemCode;
    }

    public void setReAccDimensionItemCode(String reAccDimensionItemCode) {
        this.reAccDimensionItemCode = reAccDimensionItemCode;
    }

    public String getStartDateType() {
        return startDateType;
    }

    public void setStartDateType(String startDateType) {
        this.startDateType = startDateType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getStartDateItemCode() {
        return startDateItemCode;
    }

    public void setStartDateItemCode(String startDateItemCode) {
        this.startDateItemCode = startDateItemCode;
    }

    public String getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(String startMonth) {
        this.startMonth = startMonth;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getDataPrecisionId() {
        return dataPrecisionId;
    }

    public void setDataPrecisionId(Long dataPrecisionId) {
        this.dataPrecisionId = dataPrecisionId;
    }

    public Long getDataRoundId() {
        return dataRoundId;
    }

    public void setDataRoundId(Long dataRoundId) {
        this.dataRoundId = dataRoundId;
    }

    public boolean isOnlyFormulaUse() {
        return onlyFormulaUse;
    }

    public void setOnlyFormulaUse(boolean onlyFormulaUse) {
        this.onlyFormulaUse = onlyFormulaUse;
    }

    public List<AccMemberInfo> getMemberInfoList() {
        return memberInfoList;
    }

    public void setMemberInfoList(List<AccMemberInfo> memberInfoList) {
        this.memberInfoList = memberInfoList;
    }

    public List<AccDimensionInfo> getDimensionInfoList() {
        return dimensionInfoList;
    }

    public void setDimensionInfoList(List<AccDimensionInfo> dimensionInfoList) {
        this.dimensionInfoList = dimensionInfoList;
    }
}
