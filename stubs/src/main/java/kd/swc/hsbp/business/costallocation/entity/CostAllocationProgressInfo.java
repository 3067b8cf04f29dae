// Stand-in for the payroll base module's progress of cost allocation for a payroll task (status 1
// running, 2 finished). It is kept in the app cache as JSON, hence the no-arg constructor and
// accessor pairs for what is read back; the status is only written.
package kd.swc.hsbp.business.costallocation.entity;

public class CostAllocationProgressInfo {
    private int total;
    private int finish;
    private int fail;
    private int status;

    public CostAllocationProgressInfo() {
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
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
}
