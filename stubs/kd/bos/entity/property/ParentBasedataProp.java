/*
 * Stand-in for the host platform's class: the reference from a tree node to its parent node; its
 * column holds the parent's key.
 */
package kd.bos.entity.property;

public class ParentBasedataProp extends FieldProp {

    public ParentBasedataProp(String name, String alias) {
        super(name, alias);
    }
}
