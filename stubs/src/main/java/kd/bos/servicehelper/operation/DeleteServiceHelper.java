/*
 * Stand-in for the platform's delete service, over the in-memory store.
 */
package kd.bos.servicehelper.operation;

import host.DataStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }
}
