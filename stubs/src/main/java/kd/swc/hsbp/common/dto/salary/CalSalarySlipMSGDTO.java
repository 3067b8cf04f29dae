// Stand-in for the payroll base module's message settings of a salary slip: template scene and
// notify channel.
package kd.swc.hsbp.common.dto.salary;

public class CalSalarySlipMSGDTO {
    private String tplScenel;
    private String notifyType;

    public CalSalarySlipMSGDTO() {
    }

    public String getTplScenel() {
        return tplScenel;
    }

    public void setTplScenel(String tplScenel) {
        this.tplScenel = tplScenel;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }
}
