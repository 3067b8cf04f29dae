/*
 * Stand-in for the platform's app-parameter key.
 */
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private Object orgId;
    private String viewType;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setOrgId(Object orgId) {
        this.orgId = orgId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
