// Stand-in for the payroll base module's error row of pay-detail creation (task, file, employee,
// message). It is put in the app cache as JSON (and read back only as plain maps), hence the getters.
package kd.swc.hsbp.common.vo;

public class CalPayDetailErrorRow {
    private final String taskNumber;
    private final String taskName;
    private final String fileNumber;
    private final String employeeName;
    private final String errorMsg;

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

    public String getTaskName() {
        return taskName;
    }

    public String getFileNumber() {
        return fileNumber;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
