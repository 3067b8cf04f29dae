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
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, Object> getAllEntities() {
        Map<String, Object> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (DynamicObject row : DataStore.find(getName(), null, null, 1)) {
            row.values().forEach((k, v) -> {
                if (v instanceof DynamicObjectCollection) {
                    all.put(k, new DynamicObjectType(k));
                }
            });
        }
        return all;
    }

    public IDataEntityProperty getProperty(String key) {
        return getProperties().get(key);
    }
}
