/*
 * Stand-in for the platform's data set row: values by column name, case-insensitive.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import host.Values;

public class Row {
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Long getLong(String key) {
        Object v = values.get(key);
        return v == null ? null : Values.toLong(v);
    }

    public Integer getInteger(String key) {
        Object v = values.get(key);
        return v == null ? null : Values.toLong(v).intValue();
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : Values.toStr(v);
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = values.get(key);
        return v == null ? null : Values.toDecimal(v);
    }

    public Boolean getBoolean(String key) {
        Object v = values.get(key);
        return v == null ? null : Values.toBool(v);
    }

    public Date getDate(String key) {
        return Values.toDate(values.get(key));
    }
}
