/*
 * Stand-in for the host platform's class: a whole-number field, usable as primary key.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class LongProp extends FieldProp implements ISimpleProperty {

    public LongProp(String name, String alias) {
        super(name, alias);
    }
}
