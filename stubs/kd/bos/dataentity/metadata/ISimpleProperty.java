/*
 * Stand-in for the host platform's interface: a property holding a plain value, such as a key.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
