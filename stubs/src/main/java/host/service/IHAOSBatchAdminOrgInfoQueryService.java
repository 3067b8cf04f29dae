/*
 * Stand-in for the organisation app's (HAOS) admin-org query service. queryOrgStructToMap answers,
 * for each stored haos_adminorghrf7 row among the ids, its "structnumber" (the row's structnumber,
 * else its number) and its "longnumber": the structnumbers from the top org down to it, joined by
 * "!", following "parentorg". Keys are the org ids as text; unknown ids are left out.
 */
package host.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class IHAOSBatchAdminOrgInfoQueryService {
    private static final String ENTITY = "haos_adminorghrf7";

    private IHAOSBatchAdminOrgInfoQueryService() {
    }

    public static Object queryOrgStructToMap(Object[] args) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        for (Object orgId : (Collection<?>) args[0]) {
            DynamicObject org = find(orgId);
            if (org == null) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(4);
            info.put("structnumber", structNumber(org));
            StringBuilder longNumber = new StringBuilder(structNumber(org));
            for (DynamicObject parent = find(org.getLong("parentorg.id")); parent != null;
                parent = find(parent.getLong("parentorg.id"))) {
                longNumber.insert(0, structNumber(parent) + "!");
            }
            info.put("longnumber", longNumber.toString());
            result.put(String.valueOf(org.getLong("id")), info);
        }
        return result;
    }

    private static DynamicObject find(Object id) {
        if (id == null || Values.toLong(id) == 0L) {
            return null;
        }
        return DataStore.find(ENTITY, new QFilter[] {new QFilter("id", "=", Values.toLong(id))}, null, 1).stream()
            .findFirst().orElse(null);
    }

    private static String structNumber(DynamicObject org) {
        String structNumber = org.getString("structnumber");
        return structNumber == null || structNumber.isEmpty() ? org.getString("number") : structNumber;
    }
}
