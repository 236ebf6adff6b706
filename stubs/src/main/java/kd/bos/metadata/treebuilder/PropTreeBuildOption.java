// Stand-in for the Kingdee Cosmic platform: what a property tree of an entity holds.
package kd.bos.metadata.treebuilder;

/**
 * Stores the tree-building flags; only includeBDPropPK can be read back, the other setters just
 * store.
 */
public class PropTreeBuildOption {
    private String currentEntity;
    private boolean includeChildEntity;
    private boolean includeBDPropPK;
    private boolean includeEntryEntityAsKeyPrefix;

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }
}
