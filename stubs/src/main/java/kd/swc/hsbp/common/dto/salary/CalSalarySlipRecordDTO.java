// Stand-in for the payroll base module's result of one salary-slip release or recall batch.
// It is kept in the app cache as JSON, hence the no-arg constructor and accessor pairs.
package kd.swc.hsbp.common.dto.salary;

import java.util.List;

public class CalSalarySlipRecordDTO {
    private String recordId;
    private Long calTaskId;
    private String batchId;
    private String operationType;
    private List<CalSalarySlipPersonRecordDTO> calPersonList;
    private List<CalSalarySlipDTO> calSalarySlipList;
    private Boolean syn;

    public CalSalarySlipRecordDTO() {
    }

    public CalSalarySlipRecordDTO(String recordId, Long calTaskId, String batchId, String operationType,
            List<CalSalarySlipPersonRecordDTO> calPersonList, List<CalSalarySlipDTO> calSalarySlipList) {
        this.recordId = recordId;
        this.calTaskId = calTaskId;
        this.batchId = batchId;
        this.operationType = operationType;
        this.calPersonList = calPersonList;
        this.calSalarySlipList = calSalarySlipList;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public List<CalSalarySlipPersonRecordDTO> getCalPersonList() {
        return calPersonList;
    }

    public void setCalPersonList(List<CalSalarySlipPersonRecordDTO> calPersonList) {
        this.calPersonList = calPersonList;
    }

    public List<CalSalarySlipDTO> getCalSalarySlipList() {
        return calSalarySlipList;
    }

    public void setCalSalarySlipList(List<CalSalarySlipDTO> calSalarySlipList) {
        this.calSalarySlipList = calSalarySlipList;
    }

    public Boolean getSyn() {
        return syn;
    }

    public void setSyn(Boolean syn) {
        this.syn = syn;
    }
}
