// Stand-in for the payroll base module's result of a batch operation: total, successes and the
// failure message per id.
package kd.swc.hsbp.common.vo;

import java.util.Map;

public class SWCOperationResult {
    private final int total;
    private final int success;
    private final Map<Long, String> failMap;

    public SWCOperationResult(int total, int success, Map<Long, String> failMap) {
        this.total = total;
        this.success = success;
        this.failMap = failMap;
    }

    public int getTotal() {
        return total;
    }

    public int getSuccess() {
        return success;
    }

    public Map<Long, String> getFailMap() {
        return failMap;
    }
}
