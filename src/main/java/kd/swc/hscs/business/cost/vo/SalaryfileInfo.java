/*
 * Holds, for one salary file id, the employee, position and department CostCfg values, a
 * String-keyed map of department defaults, and optional employee, post, department and salary item
 * ids. It is a plain mutable holder with no logic. Callers choose a constructor by which ids they
 * already know and fill the rest through setters.
 */
package kd.swc.hscs.business.cost.vo;

import java.util.Map;

public class SalaryfileInfo {
    private String salaryfileId;

    // 岗位取数规则
    private CostCfg posCostCfg;
    // 部门取数规则
    private CostCfg deptCostCfg;
    // 员工取数规则
    private CostCfg empCostCfg;
    // 部门默认取数规则
    private Map<String, Object> deptDefaultCostCfgMap;

    // 薪酬项目
    private Long salaryItemId;
    // 部门ID
    private Long deptId;
    // 岗位ID
    private Long postId;
    // 员工ID
    private Long empId;

    /**
     * Leaves empId, postId, deptId and salaryItemId null. The argument order is employee,
     * position, department, which differs from the field order, and all three share one type, so
     * swapped arguments still compile.
     */
    public SalaryfileInfo(String salaryFileId, CostCfg empCostCfg, CostCfg posCostCfg,
                          CostCfg deptCostCfg, Map<String, Object> deptDefaultCostCfgMap) {
        this.empCostCfg = empCostCfg;
        this.salaryfileId = salaryFileId;
        this.deptCostCfg = deptCostCfg;
        this.posCostCfg = posCostCfg;
        this.deptDefaultCostCfgMap = deptDefaultCostCfgMap;
    }

    /**
     * Same as the five-argument form but also sets the three ids. Neither constructor sets
     * salaryItemId, so it stays null until setSalaryItemId is called. The map is kept by
     * reference, so later changes by the caller show through getDeptDefaultCostCfgMap.
     */
    public SalaryfileInfo(String salaryfileId, CostCfg empCostCfg, CostCfg posCostCfg,
                          CostCfg deptCostCfg, Map<String, Object> deptDefaultCostCfgMap,
                          Long empId, Long postId, Long deptId) {
        this.empCostCfg = empCostCfg;
        this.salaryfileId = salaryfileId;
        this.deptCostCfg = deptCostCfg;
        this.posCostCfg = posCostCfg;
        this.deptDefaultCostCfgMap = deptDefaultCostCfgMap;
        this.empId = empId;
        this.postId = postId;
        this.deptId = deptId;
    }

    public String getSalaryfileId() {
        return salaryfileId;
    }

    public void setSalaryfileId(String salaryfileId) {
        this.salaryfileId = salaryfileId;
    }

    public CostCfg getEmpCostCfg() {
        return empCostCfg;
    }

    public void setEmpCostCfg(CostCfg empCostCfg) {
        this.empCostCfg = empCostCfg;
    }

    public CostCfg getPosCostCfg() {
        return posCostCfg;
    }

    public void setPosCostCfg(CostCfg posCostCfg) {
        this.posCostCfg = posCostCfg;
    }

    public CostCfg getDeptCostCfg() {
        return deptCostCfg;
    }

    public void setDeptCostCfg(CostCfg deptCostCfg) {
        this.deptCostCfg = deptCostCfg;
    }

    public Map<String, Object> getDeptDefaultCostCfgMap() {
        return deptDefaultCostCfgMap;
    }

    public void setDeptDefaultCostCfgMap(Map<String, Object> deptDefaultCostCfgMap) {
        this.deptDefaultCostCfgMap = deptDefaultCostCfgMap;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getPostId() {
        return postId;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
    }

    public Long getEmpId() {
        return empId;
    }

    public void setEmpId(Long empId) {
        this.empId = empId;
    }

}
