/*
 * Stand-in for the platform's metadata cache: a type for any entity name, with no metadata files.
 */
package kd.bos.entity;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }
}
