/*
 * Stand-in for the platform's ORM, used for ids only.
 */
package kd.bos.orm;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(IDataEntityType type) {
        return DB.genLongId(type.getName());
    }

    public long[] genLongIds(String name, int count) {
        return DB.genLongIds(name, count);
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return DB.genLongIds(type.getName(), count);
    }
}
