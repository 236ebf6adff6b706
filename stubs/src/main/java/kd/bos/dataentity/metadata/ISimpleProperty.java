// Stand-in for the Kingdee Cosmic platform: a simple (non-reference) property, e.g. an entity's primary key.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    Class<?> getPropertyType();
}
