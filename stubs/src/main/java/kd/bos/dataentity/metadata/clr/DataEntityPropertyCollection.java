/*
 * Stand-in for the platform's property collection: the properties that the store's rows of an
 * entity hold, by key.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public boolean containsKey(String key) {
        return get(key) != null;
    }

    public IDataEntityProperty get(String key) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(key)) {
                return p;
            }
        }
        return null;
    }
}
