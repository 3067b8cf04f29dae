/*
 * Bundles the identifiers, dates and lookup maps that one run over a cost allocation record needs,
 * so they can be handed around as a single Serializable object. Instances are usually assembled
 * through the nested Builder: its constructor takes the allocation and allocation record ids, the
 * chained methods fill the rest, and builder() passes itself to the Builder-taking constructor,
 * which copies every field. After that the getters expose the same references. The public setters
 * let code replace any field later, so the object is mutable, and nothing checks fields for null
 * or consistency. The only logic is toString.
 */
package kd.swc.hscs.business.cost.vo;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Being Serializable, an instance can be written out only if every non-transient field's runtime
 * value is serializable too, including the DynamicObject, JSONArray and CostCfg values inside the
 * maps; otherwise ObjectOutputStream throws NotSerializableException.
 */
public class SetUpCommonInfo implements Serializable {

    /**
     * Pinned so that a serialized instance still reads back after compatible edits. Changing it
     * makes previously written instances fail to deserialize with InvalidClassException, while
     * adding or removing fields without changing it is tolerated by default serialization.
     */
    private static final long serialVersionUID = 1240405142291148979L;
    // 成本分配id
    private Long costAllocationId;
    // 成本分配记录id
    private Long costAllocationRecordId;
    // 适配器id
    private Long costAdapterId;
    // 核算任务id
    private Long calTaskId;
    // 创建组织
    private Long createOrgId;
    // 生成策略
    private String generateStrategy;
    // 核算任务截止日期
    private Date calTaskEndDate;
    // 发薪日期
    private Date payRollDate;
    // 成本结构id
    private Long costStruId;

    /**
     * Set through the builder's payrollGroupVOrgId method or setPayrollGroupVOrgId. Nothing in
     * this class reads it besides the getter and toString.
     */
    private Long payrollGroupVOrgId;
    // 薪酬项目与薪酬项目对象关联集合
    private Map<Long, DynamicObject> salaryItemInfoMap;
    // 薪酬项目与成本项目关联集合
    private Map<Long, Long> salaryItemRefCostItemMap;
    // 成本项目取数规则分录集合
    private Map<Long, Map<String, List<Map<String, Object>>>> costItemCfgMap;
    // 工资项目与质量字段集合
    private Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap;
    // 成本项目与质量字段集合
    private Map<Long, String> costCfgQualityFieldMap;
    // 薪资档案字段
    private String salaryFileField;

    /**
     * Stored and returned as the same array object, not a copy. Writing to the array returned by
     * getStorageArr therefore changes this instance and any builder or other instance that was
     * given the same array.
     */
    private int[] storageArr;
    // 必录字段集合
    private List<String> isRequiredFieldList;

    // 成本项目取数基础设置信息集合
    private Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap;

    // 已存在的取数基础设置信息，值为分录id
    private Map<String, Long> existedCostSetupConstInfoMap;

    // 管理组织结构 <number, costCfg>
    private Map<String, CostCfg> adminOrgStructNumberMap;

    /**
     * A two-level lookup: the outer Long key selects an inner map whose Long keys lead to a
     * JSONArray. A missing outer key yields null from get, so readers must check before
     * descending.
     */
    private Map<Long, Map<Long, JSONArray>> costBizObjIdAndDefaultValueMap;

    /**
     * Keyed by String with DynamicObject values; like every map here, it is shared by reference
     * with whoever supplied it.
     */
    private Map<String, DynamicObject> segmentNumberAndDimensionMap;

    /**
     * Lets an instance be created empty and filled through the setters; every reference field
     * starts as null.
     */
    public SetUpCommonInfo() {
    }

    /**
     * Copies each builder field reference one to one. The maps, list and array are not cloned, so
     * the new object and the builder share them, but a later builder call that replaces a field
     * does not affect objects already built. Passing null throws NullPointerException on the first
     * field read.
     */
    public SetUpCommonInfo(Builder builder) {
        costAllocationId = builder.costAllocationId;
        costAllocationRecordId = builder.costAllocationRecordId;
        costAdapterId = builder.costAdapterId;
        calTaskId = builder.calTaskId;
        createOrgId = builder.createOrgId;
        generateStrategy = builder.generateStrategy;
        calTaskEndDate = builder.calTaskEndDate;
        payRollDate = builder.payRollDate;
        salaryItemInfoMap = builder.salaryItemInfoMap;
        salaryItemRefCostItemMap = builder.salaryItemRefCostItemMap;
        costStruId = builder.costStruId;
        payrollGroupVOrgId = builder.payrollGroupVOrgId;
        costItemCfgMap = builder.costItemCfgMap;
        costSalaryItemAndQualityCfgMap = builder.costSalaryItemAndQualityCfgMap;
        costCfgQualityFieldMap = builder.costCfgQualityFieldMap;
        salaryFileField = builder.salaryFileField;
        storageArr = builder.storageArr;
        isRequiredFieldList = builder.isRequiredFieldList;
        costBasicCfgInfoMap = builder.costBasicCfgInfoMap;
        existedCostSetupConstInfoMap = builder.existedCostSetupConstInfoMap;
        adminOrgStructNumberMap = builder.adminOrgStructNumberMap;
        costBizObjIdAndDefaultValueMap = builder.costBizObjIdAndDefaultValueMap;
        segmentNumberAndDimensionMap = builder.segmentNumberAndDimensionMap;
    }

    /**
     * A mutable, unsynchronized fluent builder. Each method stores its argument and returns this
     * so calls can be chained, and any field never set stays null in the built object. Calling a
     * method twice keeps only the last value.
     */
    public static class Builder implements Serializable {
        /**
         * Gives the builder its own stream identity, separate from the outer class, since the
         * builder is Serializable in its own right.
         */
        private static final long serialVersionUID = 1240405142293687458L;
        private Long costAllocationId;
        private Long costAllocationRecordId;
        private Long costAdapterId;
        private Long calTaskId;
        // 创建组织
        private Long createOrgId;
        // 生成策略
        private String generateStrategy;
        // 核算任务截止日期
        private Date calTaskEndDate;

        private Date payRollDate;
        // 成本结构id
        private Long costStruId;

        private Long payrollGroupVOrgId;
        // 薪酬项目与薪酬项目对象关联集合
        private Map<Long, DynamicObject> salaryItemInfoMap;
        // 薪酬项目与成本项目关联集合
        private Map<Long, Long> salaryItemRefCostItemMap;
        // 成本项目取数规则分录集合
        private Map<Long, Map<String, List<Map<String, Object>>>> costItemCfgMap;
        // 工资项目与质量字段集合
        private Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap;
        // 成本项目与质量字段集合
        private Map<Long, String> costCfgQualityFieldMap;

        private String salaryFileField;

        private int[] storageArr;

        private List<String> isRequiredFieldList;

        private Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap;

        private Map<String, Long> existedCostSetupConstInfoMap;

        private Map<String, CostCfg> adminOrgStructNumberMap;

        private Map<Long, Map<Long, JSONArray>> costBizObjIdAndDefaultValueMap;

        private Map<String, DynamicObject> segmentNumberAndDimensionMap;

        /**
         * Leaves costAllocationId and costAllocationRecordId null. The builder has no chained
         * method for these two, so with this constructor they can only be set afterwards on the
         * built object through setCostAllocationId and setCostAllocationRecordId.
         */
        public Builder() {
        }

        /**
         * This is the only way to give the builder the allocation and allocation record ids.
         */
        public Builder(Long costAllocationId, Long costAllocationRecordId) {
            this.costAllocationId = costAllocationId;
            this.costAllocationRecordId = costAllocationRecordId;
        }

        /**
         * Call this method, costAdaterId, to fill the costAdapterId field; the builder has no
         * method with the field's exact name.
         */
        public Builder costAdaterId(Long costAdapterId) {
            this.costAdapterId = costAdapterId;
            return this;
        }

        public Builder calTaskId(Long calTaskId) {
            this.calTaskId = calTaskId;
            return this;
        }

        public Builder createOrgId(Long createOrgId) {
            this.createOrgId = createOrgId;
            return this;
        }

        public Builder generateStrategy(String generateStrategy) {
            this.generateStrategy = generateStrategy;
            return this;
        }

        public Builder calTaskEndDate(Date calTaskEndDate) {
            this.calTaskEndDate = calTaskEndDate;
            return this;
        }

        public Builder payRollDate(Date payRollDate) {
            this.payRollDate = payRollDate;
            return this;
        }

        public Builder costStruId(Long costStruId) {
            this.costStruId = costStruId;
            return this;
        }

        public Builder payrollGroupVOrgId(Long payrollGroupVOrgId) {
            this.payrollGroupVOrgId = payrollGroupVOrgId;
            return this;
        }

        public Builder salaryItemInfoMap(Map<Long, DynamicObject> salaryItemInfoMap) {
            this.salaryItemInfoMap = salaryItemInfoMap;
            return this;
        }

        public Builder salaryItemRefCostItemMap(Map<Long, Long> salaryItemRefCostItemMap) {
            this.salaryItemRefCostItemMap = salaryItemRefCostItemMap;
            return this;
        }

        /**
         * The outer key is a Long, then a String key, then a list of String-keyed maps. The
         * builder stores the nested structure as given, so later changes at any level by the
         * caller remain visible in the built object.
         */
        public Builder costItemCfgMap(Map<Long, Map<String, List<Map<String, Object>>>> costItemCfgMap) {
            this.costItemCfgMap = costItemCfgMap;
            return this;
        }

        public Builder costCfgQualityFieldMap(Map<Long, String> costCfgQualityFieldMap) {
            this.costCfgQualityFieldMap = costCfgQualityFieldMap;
            return this;
        }

        public Builder salaryFileField(String salaryFileField) {
            this.salaryFileField = salaryFileField;
            return this;
        }

        /**
         * Unlike costItemCfgMap, the outer key here is a String; the inner shape is the same.
         */
        public Builder costSalaryItemAndQualityCfgMap(Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap) {
            this.costSalaryItemAndQualityCfgMap = costSalaryItemAndQualityCfgMap;
            return this;
        }

        /**
         * The array is kept as given, so the caller should not reuse and overwrite it after
         * building unless the change is meant to reach the built object.
         */
        public Builder storageArr(int[] storageArr) {
            this.storageArr = storageArr;
            return this;
        }

        public Builder isRequiredFieldList(List<String> isRequiredFieldList) {
            this.isRequiredFieldList = isRequiredFieldList;
            return this;
        }

        public Builder costBasicCfgInfoMap(Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap) {
            this.costBasicCfgInfoMap = costBasicCfgInfoMap;
            return this;
        }

        public Builder existedCostSetupConstInfoMap(Map<String, Long> existedCostSetupConstInfoMap) {
            this.existedCostSetupConstInfoMap = existedCostSetupConstInfoMap;
            return this;
        }

        public Builder adminOrgStructNumberMap(Map<String, CostCfg> adminOrgStructNumberMap) {
            this.adminOrgStructNumberMap = adminOrgStructNumberMap;
            return this;
        }

        public Builder costBizObjIdAndDefaultValueMap(Map<Long, Map<Long, JSONArray>> costBizObjIdAndDefaultValueMap) {
            this.costBizObjIdAndDefaultValueMap = costBizObjIdAndDefaultValueMap;
            return this;
        }

        public Builder segmentNumberAndDimensionMap(Map<String, DynamicObject> segmentNumberAndDimensionMap) {
            this.segmentNumberAndDimensionMap = segmentNumberAndDimensionMap;
            return this;
        }

        /**
         * Each call creates a new SetUpCommonInfo from the builder's current fields, so one
         * builder can produce several objects. All of them share the same map, list and array
         * instances.
         */
        public SetUpCommonInfo builder() {
            return new SetUpCommonInfo(this);
        }
    }

    public Long getCostAllocationId() {
        return costAllocationId;
    }

    public Long getCostAllocationRecordId() {
        return costAllocationRecordId;
    }

    public Long getCostAdapterId() {
        return costAdapterId;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public String getGenerateStrategy() {
        return generateStrategy;
    }

    public Date getCalTaskEndDate() {
        return calTaskEndDate;
    }

    public Date getPayRollDate() {
        return payRollDate;
    }

    public Long getCostStruId() {
        return costStruId;
    }

    public Long getPayrollGroupVOrgId() {
        return payrollGroupVOrgId;
    }

    public Map<Long, DynamicObject> getSalaryItemInfoMap() {
        return salaryItemInfoMap;
    }

    public Map<Long, Long> getSalaryItemRefCostItemMap() {
        return salaryItemRefCostItemMap;
    }

    public Map<Long, Map<String, List<Map<String, Object>>>> getCostItemCfgMap() {
        return costItemCfgMap;
    }

    public Map<String, Map<String, List<Map<String, Object>>>> getCostSalaryItemAndQualityCfgMap() {
        return costSalaryItemAndQualityCfgMap;
    }

    public Map<Long, String> getCostCfgQualityFieldMap() {
        return costCfgQualityFieldMap;
    }

    public String getSalaryFileField() {
        return salaryFileField;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public int[] getStorageArr() {
        return storageArr;
    }

    public List<String> getIsRequiredFieldList() {
        return isRequiredFieldList;
    }

    public Map<Long, Map<String, CostCfg>> getCostBasicCfgInfoMap() {
        return costBasicCfgInfoMap;
    }

    public Map<String, Long> getExistedCostSetupConstInfoMap() {
        return existedCostSetupConstInfoMap;
    }

    public Map<String, CostCfg> getAdminOrgStructNumberMap() {
        return adminOrgStructNumberMap;
    }

    public Map<Long, Map<Long, JSONArray>> getCostBizObjIdAndDefaultValueMap() {
        return costBizObjIdAndDefaultValueMap;
    }

    public Map<String, DynamicObject> getSegmentNumberAndDimensionMap() {
        return segmentNumberAndDimensionMap;
    }

    /**
     * Together with the setters below, lets fields be replaced after building, including
     * costAllocationId and costAllocationRecordId, which the builder accepts only in its
     * constructor.
     */
    public void setSalaryItemInfoMap(Map<Long, DynamicObject> salaryItemInfoMap) {
        this.salaryItemInfoMap = salaryItemInfoMap;
    }

    public void setSegmentNumberAndDimensionMap(Map<String, DynamicObject> segmentNumberAndDimensionMap) {
        this.segmentNumberAndDimensionMap = segmentNumberAndDimensionMap;
    }

    public void setCostAllocationId(Long costAllocationId) {
        this.costAllocationId = costAllocationId;
    }

    public void setCostAllocationRecordId(Long costAllocationRecordId) {
        this.costAllocationRecordId = costAllocationRecordId;
    }

    public void setCostAdapterId(Long costAdapterId) {
        this.costAdapterId = costAdapterId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public void setGenerateStrategy(String generateStrategy) {
        this.generateStrategy = generateStrategy;
    }

    public void setCalTaskEndDate(Date calTaskEndDate) {
        this.calTaskEndDate = calTaskEndDate;
    }

    public void setPayRollDate(Date payRollDate) {
        this.payRollDate = payRollDate;
    }

    public void setCostStruId(Long costStruId) {
        this.costStruId = costStruId;
    }

    public void setPayrollGroupVOrgId(Long payrollGroupVOrgId) {
        this.payrollGroupVOrgId = payrollGroupVOrgId;
    }

    public void setSalaryItemRefCostItemMap(Map<Long, Long> salaryItemRefCostItemMap) {
        this.salaryItemRefCostItemMap = salaryItemRefCostItemMap;
    }

    public void setCostItemCfgMap(Map<Long, Map<String, List<Map<String, Object>>>> costItemCfgMap) {
        this.costItemCfgMap = costItemCfgMap;
    }

    public void setCostSalaryItemAndQualityCfgMap(Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap) {
        this.costSalaryItemAndQualityCfgMap = costSalaryItemAndQualityCfgMap;
    }

    public void setCostCfgQualityFieldMap(Map<Long, String> costCfgQualityFieldMap) {
        this.costCfgQualityFieldMap = costCfgQualityFieldMap;
    }

    public void setSalaryFileField(String salaryFileField) {
        this.salaryFileField = salaryFileField;
    }

    public void setStorageArr(int[] storageArr) {
        this.storageArr = storageArr;
    }

    public void setIsRequiredFieldList(List<String> isRequiredFieldList) {
        this.isRequiredFieldList = isRequiredFieldList;
    }

    public void setCostBasicCfgInfoMap(Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap) {
        this.costBasicCfgInfoMap = costBasicCfgInfoMap;
    }

    public void setExistedCostSetupConstInfoMap(Map<String, Long> existedCostSetupConstInfoMap) {
        this.existedCostSetupConstInfoMap = existedCostSetupConstInfoMap;
    }

    public void setAdminOrgStructNumberMap(Map<String, CostCfg> adminOrgStructNumberMap) {
        this.adminOrgStructNumberMap = adminOrgStructNumberMap;
    }

    public void setCostBizObjIdAndDefaultValueMap(Map<Long, Map<Long, JSONArray>> costBizObjIdAndDefaultValueMap) {
        this.costBizObjIdAndDefaultValueMap = costBizObjIdAndDefaultValueMap;
    }

    /**
     * Lists every field and expands storageArr with Arrays.toString, because an array's own
     * toString prints only its type and identity hash. Maps and lists print through their own
     * toString, so nested DynamicObject and JSONArray content appears as those classes render it.
     */
    @Override
    public String toString() {
        // generateStrategy and salaryFileField are wrapped in single quotes, so a null prints as
        // 'null' and looks like the text null; the other fields print unquoted.
        return "SetUpCommonInfo{" +
                "costAllocationId=" + costAllocationId +
                ", costAllocationRecordId=" + costAllocationRecordId +
                ", costAdapterId=" + costAdapterId +
                ", calTaskId=" + calTaskId +
                ", createOrgId=" + createOrgId +
                ", generateStrategy='" + generateStrategy + '\'' +
                ", calTaskEndDate=" + calTaskEndDate +
                ", payRollDate=" + payRollDate +
                ", costStruId=" + costStruId +
                ", payrollGroupVOrgId=" + payrollGroupVOrgId +
                ", salaryItemInfoMap=" + salaryItemInfoMap +
                ", salaryItemRefCostItemMap=" + salaryItemRefCostItemMap +
                ", costItemCfgMap=" + costItemCfgMap +
                ", costSalaryItemAndQualityCfgMap=" + costSalaryItemAndQualityCfgMap +
                ", costCfgQualityFieldMap=" + costCfgQualityFieldMap +
                ", salaryFileField='" + salaryFileField + '\'' +
                ", storageArr=" + Arrays.toString(storageArr) +
                ", isRequiredFieldList=" + isRequiredFieldList +
                ", costBasicCfgInfoMap=" + costBasicCfgInfoMap +
                ", existedCostSetupConstInfoMap=" + existedCostSetupConstInfoMap +
                ", adminOrgStructNumberMap=" + adminOrgStructNumberMap +
                ", costBizObjIdAndDefaultValueMap=" + costBizObjIdAndDefaultValueMap +
                ", segmentNumberAndDimensionMap=" + segmentNumberAndDimensionMap +
                '}';
    }
}
