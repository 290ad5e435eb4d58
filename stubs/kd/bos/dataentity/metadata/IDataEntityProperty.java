/*
 * Stand-in for the host platform's interface: one property of an entity type.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    /**
     * The field key the property is read and written under.
     */
    String getName();

    /**
     * The column name.
     */
    String getAlias();
}
