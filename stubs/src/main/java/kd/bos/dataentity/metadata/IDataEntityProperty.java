// Stand-in for the Kingdee Cosmic platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    /** the position of the property in its type */
    default int getOrdinal() {
        return -1;
    }

    /** the property's value in a record */
    default Object getValueFast(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(getName());
    }

    /** the caption the user sees; the stand-in's metadata names no captions, so it is the name */
    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
