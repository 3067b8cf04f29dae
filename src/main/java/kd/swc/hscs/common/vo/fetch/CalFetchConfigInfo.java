/*
 * Fetch configuration used by a calculation. Select type "0" reads a fetch source, "1" reads
 * calculation results, "2" is a custom fetch through a path. Holds the fields, sorting, filter,
 * matched result items and the proration and summing switches.
 */
package kd.swc.hscs.common.vo.fetch;

import java.util.List;

/**
 * A mutable configuration holder; the argument constructors fill the identity fields, and the
 * lists, filter and proration fields are filled later by setters.
 */
public class CalFetchConfigInfo {

    private Long configId;
    private String fetchNumber;
    private String selectType;
    private String fetchSourceId;
    /**
     * A Boolean, not boolean: the argument constructors always set it, but after the no-argument
     * constructor it is null and unboxing getCalculationfetch() throws NullPointerException.
     */
    private Boolean calculationfetch;
    private String dimensionality;
    private String fetchPath;
    private List<FetchFieldInfo> fieldInfoList;
    private List<FetchSortedInfo> sortedInfoList;
    private FetchConfigFilterInfo filterInfo;
    private List<CalResultMatchItemInfo> resultMatchItemInfo;
    /**
     * proration and sumFetch default to false; prorationStartField and prorationEndField are field
     * names kept as Strings and stay null unless set.
     */
    private boolean proration;
    private String prorationStartField;
    private String prorationEndField;
    private boolean sumFetch;

    /**
     * Leaves every field at its default, with ids, strings, lists and filterInfo null and the two
     * flags false, so every value must come through setters.
     */
    public CalFetchConfigInfo() {
    }

    /**
     * Normal fetch from a fetch source. The fetch method is not kept: nothing reads it.
     */
    public CalFetchConfigInfo(long configId, String fetchNumber, String selectType, String fetchSourceId,
        boolean calculationfetch, String dimensionality, String fetchMethod) {
        // Delegates to the five-argument constructor first, then adds fetchSourceId; fetchPath
        // stays null on this path.
        this(configId, fetchNumber, selectType, calculationfetch, dimensionality);
        this.fetchSourceId = fetchSourceId;
    }

    /**
     * The shared base: the long configId is boxed into the Long field, so objects built here never
     * start with a null configId, and fetchSourceId and fetchPath stay null.
     */
    public CalFetchConfigInfo(long configId, String fetchNumber, String selectType, boolean calculationfetch,
        String dimensionality) {
        this.configId = configId;
        this.fetchNumber = fetchNumber;
        this.selectType = selectType;
        this.calculationfetch = calculationfetch;
        this.dimensionality = dimensionality;
    }

    /**
     * Same base fields plus fetchPath, leaving fetchSourceId null; e.g. (7L, "F01", "2", false,
     * "d", "p") gives configId 7 and fetchPath "p".
     */
    public CalFetchConfigInfo(long configId, String fetchNumber, String selectType, boolean calculationfetch,
        String dimensionality, String fetchPath) {
        this(configId, fetchNumber, selectType, calculationfetch, dimensionality);
        this.fetchPath = fetchPath;
    }

    public Long getConfigId() {
        return configId;
    }

    /**
     * Accepts null, so configId can become null after construction even though the argument
     * constructors always set it.
     */
    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public String getFetchNumber() {
        return fetchNumber;
    }

    public void setFetchNumber(String fetchNumber) {
        this.fetchNumber = fetchNumber;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getFetchSourceId() {
        return fetchSourceId;
    }

    public void setFetchSourceId(String fetchSourceId) {
        this.fetchSourceId = fetchSourceId;
    }

    public Boolean getCalculationfetch() {
        return calculationfetch;
    }

    /**
     * Accepts null, restoring the unset state that the no-argument constructor leaves.
     */
    public void setCalculationfetch(Boolean calculationfetch) {
        this.calculationfetch = calculationfetch;
    }

    public String getDimensionality() {
        return dimensionality;
    }

    public void setDimensionality(String dimensionality) {
        this.dimensionality = dimensionality;
    }

    public String getFetchPath() {
        return fetchPath;
    }

    public void setFetchPath(String fetchPath) {
        this.fetchPath = fetchPath;
    }

    public List<FetchFieldInfo> getFieldInfoList() {
        return fieldInfoList;
    }

    public void setFieldInfoList(List<FetchFieldInfo> fieldInfoList) {
        this.fieldInfoList = fieldInfoList;
    }

    public List<FetchSortedInfo> getSortedInfoList() {
        return sortedInfoList;
    }

    public void setSortedInfoList(List<FetchSortedInfo> sortedInfoList) {
        this.sortedInfoList = sortedInfoList;
    }

    public FetchConfigFilterInfo getFilterInfo() {
        return filterInfo;
    }

    public void setFilterInfo(FetchConfigFilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public List<CalResultMatchItemInfo> getResultMatchItemInfo() {
        return resultMatchItemInfo;
    }

    /**
     * Stores the list reference as given; later changes to that list show through
     * getResultMatchItemInfo.
     */
    public void setResultMatchItemInfo(List<CalResultMatchItemInfo> resultMatchItemInfo) {
        this.resultMatchItemInfo = resultMatchItemInfo;
    }

    public boolean isProration() {
        return proration;
    }

    public void setProration(boolean proration) {
        this.proration = proration;
    }

    public String getProrationStartField() {
        return prorationStartField;
    }

    public void setProrationStartField(String prorationStartField) {
        this.prorationStartField = prorationStartField;
    }

    public String getProrationEndField() {
        return prorationEndField;
    }

    public void setProrationEndField(String prorationEndField) {
        this.prorationEndField = prorationEndField;
    }

    public boolean isSumFetch() {
        return sumFetch;
    }

    public void setSumFetch(boolean sumFetch) {
        this.sumFetch = sumFetch;
    }
}
