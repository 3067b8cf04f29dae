// Stand-in for the payroll base module's result of a batch operation: total, successes and the
// failure message per id.
package kd.swc.hsbp.common.vo;

import java.util.HashMap;
import java.util.Map;

public class SWCOperationResult {
    private int total;
    private int success;
    private Map<Long, String> failMap = new HashMap<>();

    public SWCOperationResult() {
    }

    public SWCOperationResult(int total, int success, Map<Long, String> failMap) {
        this.total = total;
        this.success = success;
        this.failMap = failMap;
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

    public Map<Long, String> getFailMap() {
        return failMap;
    }

    public void setFailMap(Map<Long, String> failMap) {
        this.failMap = failMap;
    }
}
