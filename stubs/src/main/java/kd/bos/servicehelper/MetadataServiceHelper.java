// Stand-in for the Kingdee Cosmic platform: entity types from the metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Metadata;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return Metadata.entityType(entity);
    }
}
