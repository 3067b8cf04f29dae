// Stand-in for the payroll base module's payroll task data used when releasing salary slips. It
// travels in-process in the batch release message; only the properties read there have getters.
package kd.swc.hsbp.common.dto.salary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalTaskInfo {
    private Long taskId;
    private Long calCurrencyId;
    private int calCurrencyScale;
    private Long calrulevId;
    private Date payrollDate;
    private Long calCount;
    private Date startDate;
    private Date endDate;
    private Date payDate;
    private Long payrollgroupId;
    private String taskType;
    private List<Long> salarySlipSumViewList = new ArrayList<>();
    private Long totalSalaryItemId;
    private Long netSalaryItemId;
    private Set<Long> payItemIdSet = new HashSet<>();

    public CalTaskInfo() {
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setCalCurrencyId(Long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
    }

    public int getCalCurrencyScale() {
        return calCurrencyScale;
    }

    public void setCalCurrencyScale(int calCurrencyScale) {
        this.calCurrencyScale = calCurrencyScale;
    }

    public void setCalrulevId(Long calrulevId) {
        this.calrulevId = calrulevId;
    }

    public Date getPayrollDate() {
        return payrollDate;
    }

    public void setPayrollDate(Date payrollDate) {
        this.payrollDate = payrollDate;
    }

    public Long getCalCount() {
        return calCount;
    }

    public void setCalCount(Long calCount) {
        this.calCount = calCount;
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

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public void setPayrollgroupId(Long payrollgroupId) {
        this.payrollgroupId = payrollgroupId;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public List<Long> getSalarySlipSumViewList() {
        return salarySlipSumViewList;
    }

    public void setSalarySlipSumViewList(List<Long> salarySlipSumViewList) {
        this.salarySlipSumViewList = salarySlipSumViewList;
    }

    public Long getTotalSalaryItemId() {
        return totalSalaryItemId;
    }

    public void setTotalSalaryItemId(Long totalSalaryItemId) {
        this.totalSalaryItemId = totalSalaryItemId;
    }

    public Long getNetSalaryItemId() {
        return netSalaryItemId;
    }

    public void setNetSalaryItemId(Long netSalaryItemId) {
        this.netSalaryItemId = netSalaryItemId;
    }

    public Set<Long> getPayItemIdSet() {
        return payItemIdSet;
    }

    public void setPayItemIdSet(Set<Long> payItemIdSet) {
        this.payItemIdSet = payItemIdSet;
    }
}
