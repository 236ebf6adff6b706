// Stand-in for the Kingdee Cosmic platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** the caption the user sees; the stand-in's metadata names no captions, so it is the name */
    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
