/*
 * Stand-in for the platform's job description.
 */
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
    private String taskClassname;
    private Map<String, Object> params;
    private long runByUserId;

    public void setAppId(String appId) {
        // one app in the stand-in
    }

    public void setJobType(String jobType) {
        // every job runs at once
    }

    public void setName(String name) {
        // not used by the stand-in
    }

    public void setRunByLang(Lang lang) {
        // one language in the stand-in
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }
}
