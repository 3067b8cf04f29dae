// Stand-in for the payroll base module's payroll task view read when adding calc persons: task type
// and whether adding persons is limited.
package kd.swc.hsbp.common.vo;

public class CalPayRollTaskVO {
    private Long id;
    private String taskType;
    private boolean islimitadd;

    public CalPayRollTaskVO() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public boolean isIslimitadd() {
        return islimitadd;
    }

    public void setIslimitadd(boolean islimitadd) {
        this.islimitadd = islimitadd;
    }
}
