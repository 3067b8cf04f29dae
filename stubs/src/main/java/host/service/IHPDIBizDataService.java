/*
 * Stand-in for the data-intake app's (HPDI) service that receives the usage counters of its
 * business data: each reported row is kept in the store as an "hpdi_bizdatausage" row, one per
 * business data code, with the counters last reported.
 */
package host.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class IHPDIBizDataService {
    private IHPDIBizDataService() {
    }

    public static Object updateBizDataCount(Object[] args) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) args[0];
        List<DynamicObject> saved = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            List<DynamicObject> found = DataStore.find("hpdi_bizdatausage",
                new QFilter[] {new QFilter("bizdatacode", "=", row.get("bizdatacode"))}, null, 1);
            DynamicObject usage = found.isEmpty() ? DataStore.fromJson("hpdi_bizdatausage", Map.of("id", 0L)) : found.get(0);
            row.forEach(usage::set);
            saved.add(usage);
        }
        DataStore.save("hpdi_bizdatausage", saved);
        return null;
    }
}
