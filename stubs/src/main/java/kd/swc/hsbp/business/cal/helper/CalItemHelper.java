/*
 * Stand-in for the payroll base module's item helper: the combo (drop-down) fields of an entity,
 * as the platform stand-in's metadata describes them. That metadata is made from the stored rows
 * and holds no combo fields, so the answer is an empty map.
 */
package kd.swc.hsbp.business.cal.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;

public final class CalItemHelper {
    private CalItemHelper() {
    }

    /** Combo properties of the entity by property key; empty when it has none. */
    public static Map<String, ComboProp> getComboItemDataByEntityNumber(String entityNumber) {
        Map<String, ComboProp> combos = new HashMap<>(16);
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            if (prop instanceof ComboProp) {
                combos.put(prop.getName(), (ComboProp) prop);
            }
        }
        return combos;
    }
}
