/*
 * Stand-in for the platform's property metadata: a key and its stored column alias.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();
}
