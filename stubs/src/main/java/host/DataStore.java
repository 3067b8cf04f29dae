/*
 * Part of the platform stand-in: the one in-memory entity store, entity number -> id -> object.
 * Queries match QFilters in memory, honour select strings (flat rows keyed by the select path,
 * one per entry row), orderBy strings and limits. Saves merge into stored rows and assign ids.
 */
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new TreeMap<>();
    private static final Set<String> WRITTEN = ConcurrentHashMap.newKeySet();
    /** Generated ids are large, like the platform's, so JSON reads them back as Long. */
    private static final AtomicLong IDS = new AtomicLong(1L << 40);

    private DataStore() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Objects that match all filters, as copies, sorted and limited (top <= 0: no limit). */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            if (test(obj, filters)) {
                found.add(copy(obj));
            }
        }
        sort(found, orderBy);
        return top > 0 && found.size() > top ? new ArrayList<>(found.subList(0, top)) : found;
    }

    /**
     * Flat rows keyed by the select paths as written, one row per entry row where an entry is selected. They are
     * sorted on the stored object (for an entry row, the object holding only that row), whatever is selected.
     */
    public static synchronized DynamicObjectCollection flatRows(String entity, String select, QFilter[] filters,
        String orderBy, int top) {
        List<String> paths = selectPaths(select);
        List<DynamicObject> sources = new ArrayList<>();
        Map<DynamicObject, DynamicObject> rows = new IdentityHashMap<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (DynamicObject obj : table(entity).values()) {
            if (!test(obj, filters)) {
                continue;
            }
            String entry = entryPrefix(obj, paths);
            if (entry == null) {
                sources.add(obj);
                rows.put(obj, flat(rowType, obj, paths, null, null));
                continue;
            }
            DynamicObjectCollection entryRows = (DynamicObjectCollection) obj.get(entry);
            if (entryRows.isEmpty()) {
                sources.add(obj);
                rows.put(obj, flat(rowType, obj, paths, entry, null));
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject view = withOnlyRow(obj, entry, entryRow);
                if (test(view, filters)) {
                    sources.add(view);
                    rows.put(view, flat(rowType, obj, paths, entry, entryRow));
                }
            }
        }
        sort(sources, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject source : top > 0 && sources.size() > top ? sources.subList(0, top) : sources) {
            result.add(rows.get(source));
        }
        return result;
    }

    public static synchronized int count(String entity, QFilter[] filters) {
        return (int) table(entity).values().stream().filter(o -> test(o, filters)).count();
    }

    /** Inserts new objects and merges existing ones by id; ids are assigned where 0. */
    public static synchronized void save(String entity, Collection<DynamicObject> objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            DynamicObject stored = copy(obj);
            Long id = Values.toLong(obj.get("id"));
            DynamicObject existing = table(entity).get(id);
            if (existing == null) {
                table(entity).put(id, stored);
            } else {
                existing.values().putAll(stored.values());
            }
        }
        WRITTEN.add(entity);
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        table(entity).forEach((id, obj) -> {
            if (test(obj, filters)) {
                ids.add(id);
            }
        });
        ids.forEach(table(entity)::remove);
        WRITTEN.add(entity);
        return ids.size();
    }

    public static synchronized int deleteIds(String entity, Collection<?> ids) {
        int n = 0;
        for (Object id : ids) {
            n += table(entity).remove(Values.toLong(id)) == null ? 0 : 1;
        }
        WRITTEN.add(entity);
        return n;
    }

    /** The stored row that a reference kept as a bare id points to: of the entity named after the property. */
    public static synchronized DynamicObject referenced(String property, Object id) {
        for (Map.Entry<String, Map<Long, DynamicObject>> table : DATA.entrySet()) {
            if (table.getKey().endsWith("_" + property) && table.getValue().containsKey(Values.toLong(id))) {
                return table.getValue().get(Values.toLong(id));
            }
        }
        return null;
    }

    /** Properties that the stored rows of an entity hold. */
    public static synchronized Set<String> propertyNames(String entity) {
        Set<String> names = new LinkedHashSet<>();
        Map<Long, DynamicObject> rows = DATA.get(entity);
        if (rows != null) {
            rows.values().forEach(o -> names.addAll(o.values().keySet()));
        }
        return names;
    }

    /** Entities written since the start, with all their rows, for the launcher's output. */
    public static synchronized Map<String, List<DynamicObject>> written() {
        Map<String, List<DynamicObject>> out = new TreeMap<>();
        for (String entity : WRITTEN) {
            out.put(entity, new ArrayList<>(table(entity).values()));
        }
        return out;
    }

    public static synchronized void clear() {
        DATA.clear();
        WRITTEN.clear();
    }

    /** Forgets which entities were written, so that the launcher lists only what the call writes. */
    public static void clearWritten() {
        WRITTEN.clear();
    }

    public static boolean test(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static List<String> selectPaths(String select) {
        List<String> paths = new ArrayList<>();
        if (select != null) {
            for (String p : select.split(",")) {
                if (!p.trim().isEmpty()) {
                    paths.add(p.trim());
                }
            }
        }
        return paths;
    }

    /** The first dotted prefix of a select path that names an entry of the object. */
    private static String entryPrefix(DynamicObject obj, List<String> paths) {
        for (String path : paths) {
            String[] parts = path.split("\\.");
            StringBuilder prefix = new StringBuilder();
            for (String part : parts) {
                prefix.append(prefix.length() == 0 ? "" : ".").append(part);
                if (obj.get(prefix.toString()) instanceof DynamicObjectCollection) {
                    return prefix.toString();
                }
            }
        }
        return null;
    }

    private static DynamicObject flat(DynamicObjectType type, DynamicObject obj, List<String> paths, String entry,
        DynamicObject entryRow) {
        DynamicObject row = new DynamicObject(type);
        for (String path : paths) {
            Object v;
            if (entry != null && path.startsWith(entry + ".")) {
                v = entryRow == null ? null : entryRow.get(path.substring(entry.length() + 1));
            } else {
                v = obj.get(path);
            }
            row.set(path, v instanceof DynamicObject ? ((DynamicObject) v).get("id") : v);
        }
        return row;
    }

    /** A shallow view of the object whose entry at the dotted path holds only one row. */
    private static DynamicObject withOnlyRow(DynamicObject obj, String entry, DynamicObject row) {
        DynamicObject view = new DynamicObject(obj.getDynamicObjectType());
        view.values().putAll(obj.values());
        int dot = entry.indexOf('.');
        if (dot < 0) {
            DynamicObjectCollection one = new DynamicObjectCollection();
            one.add(row);
            view.set(entry, one);
        } else {
            String head = entry.substring(0, dot);
            view.set(head, withOnlyRow(obj.getDynamicObject(head), entry.substring(dot + 1), row));
        }
        return view;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> one = (a, b) -> {
                Integer c = Values.compare(a.get(path), b.get(path));
                return c == null ? 0 : c;
            };
            one = desc ? one.reversed() : one;
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        if (cmp != null) {
            rows.sort(cmp);
        }
    }

    private static void assignIds(DynamicObject obj) {
        if (Values.toLong(obj.get("id")) == 0L) {
            obj.set("id", nextId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject c = new DynamicObject(obj.getDynamicObjectType());
        obj.values().forEach((k, v) -> c.set(k, copyValue(v)));
        return c;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection c = new DynamicObjectCollection(src.getDynamicObjectType(), null);
            src.forEach(row -> c.add(copy(row)));
            return c;
        }
        if (v instanceof java.util.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        return v;
    }

    /** Builds a stored object from the JSON of a world file: nested maps are references, lists of maps entries. */
    @SuppressWarnings("unchecked")
    public static DynamicObject fromJson(String entity, Map<String, Object> json) {
        DynamicObject obj = (DynamicObject) EntityMetadataCache.getDataEntityType(entity).createInstance();
        json.forEach((k, v) -> obj.set(k, fromJsonValue(k, v)));
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static Object fromJsonValue(String key, Object v) {
        if (v instanceof Map) {
            return fromJson(key, (Map<String, Object>) v);
        }
        if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(key), null);
            for (Object row : (List<?>) v) {
                rows.add(fromJson(key, (Map<String, Object>) row));
            }
            return rows;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) v).forEach(e -> list.add(fromJsonValue(key, e)));
            return list;
        }
        if (v instanceof Integer || v instanceof java.math.BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return Values.toDate(v);
        }
        return v;
    }
}
