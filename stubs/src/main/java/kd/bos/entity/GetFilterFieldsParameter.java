// Stand-in for the Kingdee Cosmic platform: which entity's fields a filter grid offers.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
