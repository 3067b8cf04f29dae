/*
 * Stand-in for the HR layer's entity data helper, bound to one entity, over the platform
 * stand-in's in-memory store.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import host.DataStore;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return DataStore.flatRows(entityName, fields, filters, null, 0);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        return DataStore.flatRows(entityName, fields, filters, orderBy, 0);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        return queryOriginalOne(fields, filters, null);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = DataStore.flatRows(entityName, fields, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return queryOriginalOne(fields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null, 0);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return query(fields, filters, orderBy, 0);
    }

    /**
     * The fields argument is ignored in this stub, and whole stored objects come back, unlike the
     * platform, which loads only the named properties.
     */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        return DataStore.find(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(Object[] pks) {
        return loadDynamicObjectArray(pks);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return queryOne(fields, filters, null);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = DataStore.find(entityName, filters, orderBy, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return queryOne(fields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("", pk);
    }

    public DynamicObject[] load(String fields, QFilter[] filters) {
        return query(fields, filters);
    }

    public DynamicObject[] load(String fields, QFilter[] filters, String orderBy) {
        return query(fields, filters, orderBy);
    }

    public DynamicObject loadOne(String fields, QFilter[] filters, String orderBy) {
        return queryOne(fields, filters, orderBy);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query("", new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))});
    }

    public DataSet queryDataSet(String fields, QFilter[] filters, String orderBy, WithDistinctable distinct) {
        List<Map<String, Object>> rows = new ArrayList<>(new LinkedHashSet<>(maps(fields, filters, orderBy)));
        return new DataSet(rows);
    }

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBy) {
        return new DataSet(maps(fields, filters, orderBy));
    }

    private List<Map<String, Object>> maps(String fields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : DataStore.flatRows(entityName, fields, filters, orderBy, 0)) {
            rows.add(new LinkedHashMap<>(row.values()));
        }
        return rows;
    }

    public int count(QFilter[] filters) {
        return DataStore.count(entityName, filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    /** A new row of the parent's entry; like the platform, it is not added to the entry. */
    public DynamicObject generateEmptyEntryDynamicObject(DynamicObject parent, String entryKey) {
        return new DynamicObject(parent.getDynamicObjectCollection(entryKey).getDynamicObjectType());
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entryKey), null).addNew();
    }

    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryKey) {
        return parent.getDynamicObjectCollection(entryKey);
    }

    public Object[] save(DynamicObject[] objs) {
        DataStore.save(entityName, Arrays.asList(objs));
        return objs;
    }

    public Object[] save(DynamicObjectCollection objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject obj) {
        return save(new DynamicObject[] {obj})[0];
    }

    public void update(DynamicObject[] objs) {
        save(objs);
    }

    public void updateOne(DynamicObject obj) {
        save(new DynamicObject[] {obj});
    }

    public int deleteByFilter(QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }

    public void delete(Object[] pks) {
        DataStore.deleteIds(entityName, Arrays.asList(pks));
    }
}
