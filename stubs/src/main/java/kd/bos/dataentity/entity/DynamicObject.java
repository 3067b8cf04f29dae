/*
 * Stand-in for the platform's entity row object: a property map that accepts any property.
 * Getters resolve dotted paths through references (nested objects) and entries (first row);
 * "x_id" is the id of the reference "x"; property names are matched ignoring case. A reference
 * kept as a bare id is looked up in the stored entity named after the property ("*_<property>").
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Values;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    /** The raw property map, for the stand-in's store and launcher. */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public void set(String key, Object value) {
        String ref = refOfId(key);
        if (ref != null && !(values.get(ref) instanceof DynamicObjectCollection)) {
            DynamicObject obj = null;
            if (value != null) {
                obj = new DynamicObject(new DynamicObjectType(ref));
                obj.set("id", value);
            }
            values.put(ref, obj);
            return;
        }
        values.put(key, value);
    }

    /** The reference that an "x_id" key names, or null for other keys. */
    private String refOfId(String key) {
        return key.endsWith("_id") && key.length() > 3 && key.indexOf('.') < 0 && !values.containsKey(key)
            ? key.substring(0, key.length() - 3) : null;
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        if (key.indexOf('.') < 0) {
            String ref = refOfId(key);
            return ref == null ? null : get(ref + ".id");
        }
        List<Object> all = Values.resolveAll(this, key);
        return all.isEmpty() ? null : all.get(0);
    }

    public boolean containsProperty(String key) {
        return values.keySet().stream().anyMatch(k -> k.equalsIgnoreCase(key))
            || (refOfId(key) != null && values.containsKey(refOfId(key)));
    }

    public long getLong(String key) {
        return Values.toLong(get(key));
    }

    public int getInt(String key) {
        return Values.toLong(get(key)).intValue();
    }

    public String getString(String key) {
        return Values.toStr(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        return Values.toDecimal(get(key));
    }

    public boolean getBoolean(String key) {
        return Values.toBool(get(key));
    }

    public Date getDate(String key) {
        return Values.toDate(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject || v == null) {
            return (DynamicObject) v;
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            return rows.isEmpty() ? null : rows.get(0);
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType(key));
        ref.set("id", v);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), this);
        if (v == null && key.indexOf('.') < 0) {
            values.put(key, rows);
        }
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
