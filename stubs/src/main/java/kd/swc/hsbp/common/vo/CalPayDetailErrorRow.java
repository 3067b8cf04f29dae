// Stand-in for the payroll base module's error row of pay-detail creation (task, file, employee,
// message). It is kept in the app cache as JSON, hence the no-arg constructor and accessor pairs.
package kd.swc.hsbp.common.vo;

public class CalPayDetailErrorRow {
    private String taskNumber;
    private String taskName;
    private String fileNumber;
    private String employeeName;
    private String errorMsg;

    public CalPayDetailErrorRow() {
    }

    public CalPayDetailErrorRow(String taskNumber, String taskName, String fileNumber, String employeeName,
            String errorMsg) {
        this.taskNumber = taskNumber;
        this.taskName = taskName;
        this.fileNumber = fileNumber;
        this.employeeName = employeeName;
        this.errorMsg = errorMsg;
    }

    public String getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getFileNumber() {
        return fileNumber;
    }

    public void setFileNumber(String fileNumber) {
        this.fileNumber = fileNumber;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
