/*
 * Stand-in for the payroll base module's salary-adjustment fetch helper: the data type of each
 * property of the adjustment records (entity "hcdm_decadjrecord"), taken from the values that its
 * rows in the stand-in store hold: a date is "date", a number "num", a text "text". References,
 * entries and flags have no fetchable type. The stand-in has no combo metadata, so fieldMap (the
 * combo properties by key) is left as given.
 */
package kd.swc.hsbp.business.adjfetch;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class AdjFetchHelper {
    private AdjFetchHelper() {
    }

    /** {"codeMap": property key -> data type}. */
    public static Map<String, Object> getPropertyClassMap(Map<String, IDataEntityProperty> fieldMap) {
        Map<String, String> codeMap = new HashMap<>(16);
        for (DynamicObject row : DataStore.find("hcdm_decadjrecord", null, null, 0)) {
            row.values().forEach((key, value) -> {
                String type = value instanceof Date ? "date" : value instanceof Number ? "num"
                    : value instanceof String ? "text" : null;
                if (type != null) {
                    codeMap.putIfAbsent(key, type);
                }
            });
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("codeMap", codeMap);
        return result;
    }
}
