/*
 * Stand-in for the payroll base module's data-permission filters. The stand-in world has no data
 * rules: each method answers "no restriction" in the form its callers read that way (a null
 * filter, an empty rule list, or a filter that every row meets).
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public final class SWCPermissionServiceHelper {
    private SWCPermissionServiceHelper() {
    }

    /** Null: callers add no condition for the base-data property. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber,
        String baseDataPropKey, String propAppId) {
        return null;
    }

    /** An empty list: no rule to add (a null list would mean "no permission at all"). */
    public static List<QFilter> getAuthorizedDataRuleQFilter(Long userId, String bizKey, String entityNumber,
        String appId) {
        return new ArrayList<>();
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(String bizKey, String entityNumber, String appId) {
        return new ArrayList<>();
    }

    /** A filter that every row meets, so every base-data row may be used by the org. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("1", "=", 1);
    }
}
