// Stand-in for the payroll base module's progress of refreshing a payroll task's calc persons
// (status 0 init, 1 running, 2 finished; progress 0-100). The id sets stay null until set. It is
// kept in the app cache as JSON, hence the no-arg constructor and accessor pairs for what is read
// back; properties only written have setters alone.
package kd.swc.hsbp.business.refreshperson.entity;

import java.util.Date;
import java.util.Set;

public class CalPersonRefreshProgressInfo {
    private int status;
    private int progress;
    private boolean showInProgress;
    private Date startDate;
    private Set<Long> addIds;
    private Set<Long> delIds;
    private Set<Long> updateIds;
    private int updateTotal;
    private int updateFinish;

    public CalPersonRefreshProgressInfo() {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setShowInProgress(boolean showInProgress) {
        this.showInProgress = showInProgress;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Set<Long> getAddIds() {
        return addIds;
    }

    public void setAddIds(Set<Long> addIds) {
        this.addIds = addIds;
    }

    public Set<Long> getDelIds() {
        return delIds;
    }

    public void setDelIds(Set<Long> delIds) {
        this.delIds = delIds;
    }

    public Set<Long> getUpdateIds() {
        return updateIds;
    }

    public void setUpdateIds(Set<Long> updateIds) {
        this.updateIds = updateIds;
    }

    public int getUpdateTotal() {
        return updateTotal;
    }

    public void setUpdateTotal(int updateTotal) {
        this.updateTotal = updateTotal;
    }

    public int getUpdateFinish() {
        return updateFinish;
    }

    public void setUpdateFinish(int updateFinish) {
        this.updateFinish = updateFinish;
    }
}
