/*
 * Stand-in for the HR layer's background-task progress: the progress of each task is kept in
 * the entity "bos_bgtaskprogress" of the in-memory store.
 */
package kd.hr.hbp.business.bgtask;

import java.util.Collections;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();
    private static final String ENTITY = "bos_bgtaskprogress";

    private HRBackgroundTaskHelper() {
    }

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public void feedbackProgress(String taskId, int progress, String message, Object data) {
        DataStore.delete(ENTITY, new QFilter[] {new QFilter("taskid", "=", taskId)});
        DynamicObject row = (DynamicObject) EntityMetadataCache.getDataEntityType(ENTITY).createInstance();
        row.set("taskid", taskId);
        row.set("progress", progress);
        row.set("message", message);
        DataStore.save(ENTITY, Collections.singletonList(row));
    }
}
