/*
 * Stand-in for the platform's main entity type: its entries and properties are those that the
 * store's rows of the entity hold.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The entries of stored rows; an entry that no stored row holds yet is typed on demand. */
    public Map<String, Object> getAllEntities() {
        Map<String, Object> all = new LinkedHashMap<String, Object>() {
            @Override
            public Object get(Object key) {
                return containsKey(key) || !(key instanceof String) ? super.get(key) : new EntityType((String) key);
            }
        };
        all.put(getName(), this);
        for (DynamicObject row : DataStore.find(getName(), null, null, 1)) {
            row.values().forEach((k, v) -> {
                if (v instanceof DynamicObjectCollection) {
                    all.put(k, new EntityType(k));
                }
            });
        }
        return all;
    }

    public IDataEntityProperty getProperty(String key) {
        return getProperties().get(key);
    }
}
