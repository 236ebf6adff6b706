/*
 * Base tree options, kept Serializable. SimpleDynamicTreeBuilder.root reads rootName and multiRoot
 * to decide whether to add a synthetic root; the focus id and first-child switch are plain values
 * held for builders.
 */
package kd.epm.epbs.common.tree;

import java.io.Serializable;

/**
 * 构建左树的上下文：要聚焦的节点、根节点名称、多根与点击首个子节点的开关
 */
public class TreeContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String focusTreeId;

    /**
     * Any non-null name, even an empty one, forces a synthetic root above a single top node.
     */
    private String rootName;

    /**
     * NoParentDynamicTreeBuilder sets this to true on the context it is given, so the flag stays
     * set for later builds that use the same context.
     */
    private boolean multiRoot;

    private boolean clickFirstChild;

    public TreeContext() {
    }

    public TreeContext(String focusTreeId) {
        this.focusTreeId = focusTreeId;
    }

    public String getFocusTreeId() {
        return focusTreeId;
    }

    public void setFocusTreeId(String focusTreeId) {
        this.focusTreeId = focusTreeId;
    }

    public String getRootName() {
        return rootName;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    public boolean isMultiRoot() {
        return multiRoot;
    }

    public void setMultiRoot(boolean multiRoot) {
        this.multiRoot = multiRoot;
    }

    public boolean isClickFirstChild() {
        return clickFirstChild;
    }

    public void setClickFirstChild(boolean clickFirstChild) {
        this.clickFirstChild = clickFirstChild;
    }
}
