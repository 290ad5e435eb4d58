/*
 * Stand-in for the host platform's class: one row of an entity type, holding values by property name.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObject {

    private final IDataEntityType dataEntityType;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * A base-data reference, such as the parent, is held as a DynamicObject of its own.
     */
    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public Object getPkValue() {
        return get(dataEntityType.getPrimaryKey().getName());
    }
}
