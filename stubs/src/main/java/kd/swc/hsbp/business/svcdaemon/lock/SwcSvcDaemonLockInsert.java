/*
 * Stand-in for the payroll base module's mutex made of inserted rows: a key is locked while the
 * given entity holds a row with that "bizkey"; the row records the operation that holds it.
 */
package kd.swc.hsbp.business.svcdaemon.lock;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SwcSvcDaemonLockInsert {
    private static final Object MONITOR = new Object();

    private final String entityNumber;

    protected SwcSvcDaemonLockInsert(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** Id of the lock row of the key, or null when the key is free. */
    public Long isLockedBy(Object key) {
        DynamicObject row = lockRow(key);
        return row == null ? null : row.getLong("id");
    }

    /** Empty when the lock was taken; otherwise the key mapped to the holding operation. */
    public Map<Object, String> lockOne(Object key, String operateUuid) {
        synchronized (MONITOR) {
            DynamicObject row = lockRow(key);
            if (row != null) {
                return Collections.singletonMap(key, row.getString("operateuuid"));
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entityNumber);
            DynamicObject lock = helper.generateEmptyDynamicObject();
            lock.set("bizkey", String.valueOf(key));
            lock.set("operateuuid", operateUuid);
            lock.set("locktime", new Date());
            helper.saveOne(lock);
            return Collections.emptyMap();
        }
    }

    /** Frees the key if this operation holds it. */
    public void unlockOne(Object key, String operateUuid) {
        synchronized (MONITOR) {
            QFilter filter = new QFilter("bizkey", "=", String.valueOf(key));
            filter.and("operateuuid", "=", operateUuid);
            new SWCDataServiceHelper(entityNumber).deleteByFilter(filter.toArray());
        }
    }

    private DynamicObject lockRow(Object key) {
        return new SWCDataServiceHelper(entityNumber).queryOriginalOne("id,operateuuid",
            new QFilter("bizkey", "=", String.valueOf(key)).toArray());
    }
}
