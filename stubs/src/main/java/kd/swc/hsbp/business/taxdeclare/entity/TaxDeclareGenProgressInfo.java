// Stand-in for the payroll base module's progress of generating tax declaration data for a payroll
// task. It is kept in the app cache as JSON, hence the no-arg constructor and accessor pairs for
// what is read back; status and start date are only written.
package kd.swc.hsbp.business.taxdeclare.entity;

import java.util.Date;

public class TaxDeclareGenProgressInfo {
    private int total;
    private int success;
    private int fail;
    private int status;
    private Date startDate;
    private Long recordDetailId;

    public TaxDeclareGenProgressInfo() {
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Long getRecordDetailId() {
        return recordDetailId;
    }

    public void setRecordDetailId(Long recordDetailId) {
        this.recordDetailId = recordDetailId;
    }
}
