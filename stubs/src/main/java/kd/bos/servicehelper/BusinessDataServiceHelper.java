/*
 * Stand-in for the platform's business data service: new objects and reference loading. The
 * stand-in store keeps references as nested objects, so they are already loaded.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entity).createInstance();
    }

    public static void loadRefence(DynamicObject[] objs, IDataEntityType type) {
        // references are nested objects in the stand-in store
    }
}
