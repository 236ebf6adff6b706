// Stand-in for the Kingdee Cosmic platform: the runtime metadata of a deployed form: the entity it edits.
package kd.bos.metadata.form;

public class FormMetadata {
    private final String entityId;

    public FormMetadata(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
