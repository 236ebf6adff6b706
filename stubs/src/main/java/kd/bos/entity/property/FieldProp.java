// Stand-in for the Kingdee Cosmic platform: a plain field of an entity (text, number, combo, ...).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    public FieldProp(String name, String fieldType) {
        super(name, fieldType, null);
    }
}
