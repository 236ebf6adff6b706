// Stand-in for the Kingdee Cosmic platform: an entity type with its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();

    /** the primary key, "id" */
    default ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) getProperties().get("id");
    }
}
