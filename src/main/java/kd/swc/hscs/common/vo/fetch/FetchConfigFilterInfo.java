/*
 * Filter part of a fetch configuration: level, date matching, scenes, earlier periods and conditions.
 */
package kd.swc.hscs.common.vo.fetch;

import java.util.List;

/**
 * A filter holder with no logic; each setter stores its value, including list references, as
 * given.
 */
public class FetchConfigFilterInfo {

    private String selectLevel;
    /**
     * The date match fields are plain Strings, and the start and end fetch item codes are kept as
     * a separate pair; any of them may be null.
     */
    private String dateMatch;
    private String dateMatchMethod;
    private String startFetchItemCode;
    private String endFetchItemCode;
    /**
     * sceneLimit is a String stored separately from calScene; this class does not link the two.
     */
    private String sceneLimit;
    /**
     * conditionLogic and conditionLogicType are stored apart from filterEntryInfoList; nothing
     * here checks the logic string against the entries in that list.
     */
    private String conditionLogic;
    private String conditionLogicType;
    private String custPath;
    /**
     * A list of Long ids, null until set; an empty list and a null list are distinct states here.
     */
    private List<Long> calScene;
    /**
     * An int, so an unset count reads as 0, the same as an explicit 0.
     */
    private int prePeriodCount;
    /**
     * Both retro switches are Boolean, so each can be true, false or null; unboxing a null one
     * throws NullPointerException.
     */
    private Boolean containRetroResult;
    private Boolean containRetroValue;
    /**
     * Null until set, not empty.
     */
    private List<FilterEntryInfo> filterEntryInfoList;

    public String getSelectLevel() {
        return selectLevel;
    }

    public void setSelectLevel(String selectLevel) {
        this.selectLevel = selectLevel;
    }

    public String getDateMatch() {
        return dateMatch;
    }

    public void setDateMatch(String dateMatch) {
        this.dateMatch = dateMatch;
    }

    public String getDateMatchMethod() {
        return dateMatchMethod;
    }

    public void setDateMatchMethod(String dateMatchMethod) {
        this.dateMatchMethod = dateMatchMethod;
    }

    public String getStartFetchItemCode() {
        return startFetchItemCode;
    }

    public void setStartFetchItemCode(String startFetchItemCode) {
        this.startFetchItemCode = startFetchItemCode;
    }

    public String getEndFetchItemCode() {
        return endFetchItemCode;
    }

    public void setEndFetchItemCode(String endFetchItemCode) {
        this.endFetchItemCode = endFetchItemCode;
    }

    public String getSceneLimit() {
        return sceneLimit;
    }

    public void setSceneLimit(String sceneLimit) {
        this.sceneLimit = sceneLimit;
    }

    public String getConditionLogic() {
        return conditionLogic;
    }

    public void setConditionLogic(String conditionLogic) {
        this.conditionLogic = conditionLogic;
    }

    public String getConditionLogicType() {
        return conditionLogicType;
    }

    public void setConditionLogicType(String conditionLogicType) {
        this.conditionLogicType = conditionLogicType;
    }

    public String getCustPath() {
        return custPath;
    }

    public void setCustPath(String custPath) {
        this.custPath = custPath;
    }

    public List<Long> getCalScene() {
        return calScene;
    }

    public void setCalScene(List<Long> calScene) {
        this.calScene = calScene;
    }

    public int getPrePeriodCount() {
        return prePeriodCount;
    }

    public void setPrePeriodCount(int prePeriodCount) {
        this.prePeriodCount = prePeriodCount;
    }

    public Boolean getContainRetroResult() {
        return containRetroResult;
    }

    public void setContainRetroResult(Boolean containRetroResult) {
        this.containRetroResult = containRetroResult;
    }

    public Boolean getContainRetroValue() {
        return containRetroValue;
    }

    public void setContainRetroValue(Boolean containRetroValue) {
        this.containRetroValue = containRetroValue;
    }

    public List<FilterEntryInfo> getFilterEntryInfoList() {
        return filterEntryInfoList;
    }

    public void setFilterEntryInfoList(List<FilterEntryInfo> filterEntryInfoList) {
        this.filterEntryInfoList = filterEntryInfoList;
    }
}
