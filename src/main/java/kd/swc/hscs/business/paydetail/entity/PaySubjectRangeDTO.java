/*
 * Holds the names that describe one calculated person's administrative organisation, company,
 * department, labour relation type and status, and payroll group, plus an advanced-configuration
 * object. The constructor copies those names into a map keyed by field paths such as
 * "adminorg.name". The map is filled once, so it reflects the values passed at construction, and
 * the setters change only the fields.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 工资项应用范围实体
 */
public class PaySubjectRangeDTO {

    /**
     * 薪资核算组名称
     */
    private String payrollGroupName;

    /**
     * 人力组织名称
     */
    private String adminOrgName;

    /**
     * 公司名称
     */
    private String companyName;

    /**
     * 部门名称
     */
    private String departmentName;

    /**
     * 劳动关系类型名
     */
    private String labTypeName;

    /**
     * 劳动关系状态名
     */
    private String labStatusName;

    /**
     * 高级配置DTO
     */
    private PaySubjectAdvancedDTO paySubjectAdvanced;

    /**
     * 存放工资项应用范围数据
     */
    private Map<String, Object> dtoNameLangMap;

    /**
     * The fields must be assigned before the map is filled, because setPaySubjectMap reads them
     * through the getters. The advanced DTO is not set here and stays null until
     * setPaySubjectAdvanced is called.
     */
    public PaySubjectRangeDTO(String payrollGroupName, String adminOrgName, String companyName, String departmentName, String labTypeName, String labStatusName) {
        this.payrollGroupName = payrollGroupName;
        this.adminOrgName = adminOrgName;
        this.companyName = companyName;
        this.departmentName = departmentName;
        this.labTypeName = labTypeName;
        this.labStatusName = labStatusName;
        this.dtoNameLangMap = new HashMap<>(16);
        setPaySubjectMap();
    }

    public String getPayrollGroupName() {
        return payrollGroupName;
    }

    public void setPayrollGroupName(String payrollGroupName) {
        this.payrollGroupName = payrollGroupName;
    }

    public String getAdminOrgName() {
        return adminOrgName;
    }

    public void setAdminOrgName(String adminOrgName) {
        this.adminOrgName = adminOrgName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getLabTypeName() {
        return labTypeName;
    }

    public void setLabTypeName(String labTypeName) {
        this.labTypeName = labTypeName;
    }

    public String getLabStatusName() {
        return labStatusName;
    }

    public void setLabStatusName(String labStatusName) {
        this.labStatusName = labStatusName;
    }

    public PaySubjectAdvancedDTO getPaySubjectAdvanced() {
        return paySubjectAdvanced;
    }

    public void setPaySubjectAdvanced(PaySubjectAdvancedDTO paySubjectAdvanced) {
        this.paySubjectAdvanced = paySubjectAdvanced;
    }

    public Map<String, Object> getDtoNameLangMap() {
        return dtoNameLangMap;
    }

    /**
     * This replaces the whole map, and the name fields are not copied into the new one.
     */
    public void setDtoNameLangMap(Map<String, Object> dtoNameLangMap) {
        this.dtoNameLangMap = dtoNameLangMap;
    }

    /**
     * 将应用范围字段与对应名称放入map
     */
    private void setPaySubjectMap() {
        // Null names are stored as null values, which HashMap allows. The payroll group name goes
        // under "caltask.payrollgroupv.name", even though CalPayDetailPayService reads it from the
        // payroll group history record.
        dtoNameLangMap.put("adminorg.name", getAdminOrgName());
        dtoNameLangMap.put("empposorgrelsndet.company.name", getCompanyName());
        dtoNameLangMap.put("empposorgrelsndet.adminorg.name", getDepartmentName());
        dtoNameLangMap.put("empentrelsndet.laborreltype.name", getLabTypeName());
        dtoNameLangMap.put("empentrelsndet.laborrelstatus.name", getLabStatusName());
        dtoNameLangMap.put("caltask.payrollgroupv.name", getPayrollGroupName());
    }


}
