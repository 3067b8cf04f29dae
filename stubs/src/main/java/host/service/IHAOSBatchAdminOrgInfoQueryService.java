/*
 * Stand-in for the organisation app's (HAOS) admin-org query service. queryOrgStructToMap answers,
 * for each stored haos_adminorghrf7 row among the ids, its "structnumber" (the row's structnumber,
 * else its number) and its "longnumber": the structnumbers from the top org down to it, joined by
 * "!", following "parentorg". Keys are the org ids as text; unknown ids are left out.
 * querySubOrgByIdAndStrProIdToMap answers, for each org number, the org at the asked level
 * (1 = the top org) on its chain of "parentorg" links, as {id, name, number}, using the rows
 * effective on the given date (bsed/bsled, where the rows have them); numbers without an org at
 * that level are left out.
 */
package host.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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

    public static Object querySubOrgByIdAndStrProIdToMap(Object[] args) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        int level = ((Number) args[2]).intValue();
        Date date = (Date) args[3];
        for (Object number : (Collection<?>) args[1]) {
            List<DynamicObject> chain = new ArrayList<>();
            DynamicObject org = DataStore.find(ENTITY, new QFilter[] {new QFilter("number", "=", number)}, null, 0)
                .stream().filter(o -> effective(o, date)).findFirst().orElse(null);
            for (; org != null; org = find(org.getLong("parentorg.id"))) {
                chain.add(0, org);
            }
            if (level >= 1 && level <= chain.size()) {
                DynamicObject target = chain.get(level - 1);
                Map<String, Object> info = new HashMap<>(4);
                info.put("id", target.getLong("id"));
                info.put("name", target.getString("name"));
                info.put("number", target.getString("number"));
                result.put(String.valueOf(number), info);
            }
        }
        return result;
    }

    private static boolean effective(DynamicObject org, Date date) {
        Date bsed = org.getDate("bsed");
        Date bsled = org.getDate("bsled");
        return date == null || (bsed == null || !bsed.after(date)) && (bsled == null || !bsled.before(date));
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
