// Stand-in for the payroll base module's progress of adding calc persons to a payroll task (status
// 1 running, 2 finished). It is kept in the app cache as JSON, hence the no-arg constructor and
// accessor pairs for what is read back; properties only written have setters alone.
package kd.swc.hsbp.business.addperson.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalPersonAddProgressInfo {
    private int total;
    private int success;
    private int fail;
    private int finish;
    private int remain;
    private int pageSize;
    private int status;
    private Date startDate;
    private Date endDate;
    private List<Long> fileIds = new ArrayList<>();
    private Map<Long, String> failMap = new HashMap<>();
    private Map<String, List<Long>> failIds = new HashMap<>();

    public CalPersonAddProgressInfo() {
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

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }

    public Map<Long, String> getFailMap() {
        return failMap;
    }

    public void setFailMap(Map<Long, String> failMap) {
        this.failMap = failMap;
    }

    public Map<String, List<Long>> getFailIds() {
        return failIds;
    }

    public void setFailIds(Map<String, List<Long>> failIds) {
        this.failIds = failIds;
    }
}
