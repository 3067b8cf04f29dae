// Stand-in for the payroll base module's log row of a tax direct-connect task
// (hsas_taxdirecttaskrecord).
package kd.swc.hsbp.business.cntax.entity;

import java.util.Date;

public class TaxDirectTaskRecordEntity {
    private String taskStatus;
    private String taskType;
    private String description;
    private Long taskId;
    private Long taxUnitId;
    private String belongPeriod;
    private Date startTime;
    private Date endTime;
    private String reciveId;

    public TaxDirectTaskRecordEntity() {
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getTaxUnitId() {
        return taxUnitId;
    }

    public void setTaxUnitId(Long taxUnitId) {
        this.taxUnitId = taxUnitId;
    }

    public String getBelongPeriod() {
        return belongPeriod;
    }

    public void setBelongPeriod(String belongPeriod) {
        this.belongPeriod = belongPeriod;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getReciveId() {
        return reciveId;
    }

    public void setReciveId(String reciveId) {
        this.reciveId = reciveId;
    }
}
