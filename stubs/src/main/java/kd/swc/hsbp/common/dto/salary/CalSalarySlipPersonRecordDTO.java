// Stand-in for the payroll base module's release result of one calc person (its salary-slip
// status). It is kept in the app cache as JSON, hence the no-arg constructor and accessor pairs.
package kd.swc.hsbp.common.dto.salary;

public class CalSalarySlipPersonRecordDTO {
    private String salaryStatus;
    private Long calPersonId;
    private Boolean needPayDetail;

    public CalSalarySlipPersonRecordDTO() {
    }

    public CalSalarySlipPersonRecordDTO(String salaryStatus, Long calPersonId) {
        this.salaryStatus = salaryStatus;
        this.calPersonId = calPersonId;
    }

    public String getSalaryStatus() {
        return salaryStatus;
    }

    public void setSalaryStatus(String salaryStatus) {
        this.salaryStatus = salaryStatus;
    }

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public Boolean getNeedPayDetail() {
        return needPayDetail;
    }

    public void setNeedPayDetail(Boolean needPayDetail) {
        this.needPayDetail = needPayDetail;
    }
}
