// Stand-in for the payroll base module's salary-slip view settings: the view and its version, the
// caption and remark, the salary items shown in order, the notices to send and the encryption of
// the slips. It is kept in the app cache as JSON, hence the no-arg constructor and accessor pairs.
package kd.swc.hsbp.common.dto.salary;

import java.util.ArrayList;
import java.util.List;

public class CalSalarySlipViewDTO {
    private String encryptType;
    private String encryptLevel;
    private Long salaryViewId;
    private Long salaryViewVId;
    private String caption;
    private String remark;
    private List<Long> itemIdList = new ArrayList<>();
    private List<CalSalarySlipMSGDTO> msgdtos = new ArrayList<>();

    public CalSalarySlipViewDTO() {
    }

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public String getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(String encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public Long getSalaryViewId() {
        return salaryViewId;
    }

    public void setSalaryViewId(Long salaryViewId) {
        this.salaryViewId = salaryViewId;
    }

    public Long getSalaryViewVId() {
        return salaryViewVId;
    }

    public void setSalaryViewVId(Long salaryViewVId) {
        this.salaryViewVId = salaryViewVId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<Long> getItemIdList() {
        return itemIdList;
    }

    public void setItemIdList(List<Long> itemIdList) {
        this.itemIdList = itemIdList;
    }

    public List<CalSalarySlipMSGDTO> getMsgdtos() {
        return msgdtos;
    }

    public void setMsgdtos(List<CalSalarySlipMSGDTO> msgdtos) {
        this.msgdtos = msgdtos;
    }
}
