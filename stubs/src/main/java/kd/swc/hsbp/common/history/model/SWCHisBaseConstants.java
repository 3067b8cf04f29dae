/*
 * Stand-in for the payroll base module's history-model constants: the data statuses of version
 * rows. Valid are "0", "1" and "2" (as the code also writes them out); "-1" and "-2" mark
 * discarded and deleted versions.
 */
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public final class SWCHisBaseConstants {
    private SWCHisBaseConstants() {
    }

    public static List<String> getValidStatus() {
        return Arrays.asList("0", "1", "2");
    }

    public static List<String> getInValidStatus() {
        return Arrays.asList("-1", "-2");
    }
}
