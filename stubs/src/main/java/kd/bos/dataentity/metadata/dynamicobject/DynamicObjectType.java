/*
 * Stand-in for the platform's runtime entity type: a name that creates empty objects; its
 * properties are those that the store's rows of the entity hold.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        for (String key : DataStore.propertyNames(name)) {
            props.add(new IDataEntityProperty() {
                public String getName() {
                    return key;
                }

                public String getAlias() {
                    return "f" + key;
                }
            });
        }
        return props;
    }
}
