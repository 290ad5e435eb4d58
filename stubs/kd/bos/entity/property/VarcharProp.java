/*
 * Stand-in for the host platform's class: a text field, usable as primary key.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class VarcharProp extends FieldProp implements ISimpleProperty {

    public VarcharProp(String name, String alias) {
        super(name, alias);
    }
}
