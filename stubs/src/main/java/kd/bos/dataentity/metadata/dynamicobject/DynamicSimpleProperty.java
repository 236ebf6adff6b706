// Stand-in for the Kingdee Cosmic platform: a plain property registered on a type at run time (not stored).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {

    /**
     * The type and default value given here are dropped, so getPropertyType gives Object, unlike
     * the platform, which gives the given type.
     */
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, "object", null);
    }
}
