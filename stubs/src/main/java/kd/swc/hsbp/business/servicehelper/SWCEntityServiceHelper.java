/*
 * Stand-in for the payroll base module's entity utilities: the selectable properties of an entity
 * (those that its rows in the stand-in store hold), filling a multi-select base-data field, and
 * copying an object's properties to another.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class SWCEntityServiceHelper {
    private SWCEntityServiceHelper() {
    }

    /**
     * "id" and every property that the entity's stored rows hold, each followed by a comma, e.g.
     * "id,number,enable,": a property p is in the list exactly when it contains "," + p + ",".
     */
    public static String getSelectProperties(String entityNumber) {
        Set<String> names = new LinkedHashSet<>();
        names.add("id");
        names.addAll(DataStore.propertyNames(entityNumber));
        return String.join(",", names) + ",";
    }

    /**
     * Replaces the field's rows by one row per id. Each row holds the base-data id as its own id,
     * as "fbasedataid_id" and as the reference "fbasedataid", so "field.id" paths reach the ids.
     */
    public static void setMulBaseDataFieldValue(DynamicObject obj, String mulBaseDataField, List<Long> ids) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(mulBaseDataField), obj);
        for (Long id : ids) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(mulBaseDataField));
            DynamicObject ref = new DynamicObject(new DynamicObjectType(mulBaseDataField));
            ref.set("id", id);
            row.set("id", id);
            row.set("fbasedataid_id", id);
            row.set("fbasedataid", ref);
            rows.add(row);
        }
        obj.set(mulBaseDataField, rows);
    }

    /** Copies all properties but the ignored ones, references and entry rows as copies. */
    public static void transferDynamicObject(DynamicObject src, DynamicObject target, Set<String> ignoreFields,
        Object extParam) {
        DynamicObject copy = DataStore.copy(src);
        copy.values().forEach((k, v) -> {
            if (ignoreFields == null || !ignoreFields.contains(k)) {
                target.set(k, v);
            }
        });
    }
}
