// Stand-in for the Kingdee Cosmic platform: entity types by number, built from the metadata files.
package kd.bos.entity;

import kd.bos.standin.Query;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return Query.type(entity);
    }
}
