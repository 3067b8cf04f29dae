/*
 * Stand-in for the platform's query entity type.
 */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name) {
        super(name);
    }

    public String getEntityName() {
        return getName();
    }
}
