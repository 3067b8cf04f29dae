/*
 * What a data-grade (lookup table) lookup answers when no row matches, or when a condition value
 * is empty, according to the grade's fail policy ("failpolice"): stop the calculation, answer
 * every result with its default value, or answer nothing.
 */
package kd.swc.hscs.business.cal.datagrade.utils;

import java.util.List;
import java.util.Map;

public class DataGradeMatchFailUtil {

    /** Fail policy: stop the calculation of the person. */
    private static final String FAIL_POLICY_STOP = "1";

    /** Fail policy: every result takes its default value. */
    private static final String FAIL_POLICY_DEFAULT = "2";

    private DataGradeMatchFailUtil() {
    }

    /**
     * Stop puts "result"="stopCal" (FormulaParse then stops the calculation); default puts each
     * result's field id with its default value; empty ("3"), and any other policy, leave resultMap
     * as it is, so the formula gets null.
     */
    public static void matchFailAction(Map<String, Object> resultMap, String failPolicy, List<Map<String, Object>> resultDatas) {
        if (FAIL_POLICY_STOP.equals(failPolicy)) {
            resultMap.put("result", "stopCal");
            return;
        }
        if (FAIL_POLICY_DEFAULT.equals(failPolicy)) {
            for (Map<String, Object> resultData : resultDatas) {
                resultMap.put((String) resultData.get("fieldId"), resultData.get("resultVal"));
            }
        }
    }
}
