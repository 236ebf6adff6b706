// Stand-in for the Kingdee Cosmic platform: a node of a tree control, with its children and the data it carries.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Children stay null until the first addChild, and isLeaf treats null and empty alike; getTreeNode
 * returns the first depth-first match, checks only this node at depth 0, and finds nothing for a
 * null id, while iterate copies each child list so the visitor may change it.
 */
public class TreeNode implements Serializable {
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private List<TreeNode> children;
    private boolean isOpened;
    private boolean disabled;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    private String icon;

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isLeaf() {
        return getChildren() == null || getChildren().isEmpty();
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** the children, or null for a leaf */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isOpened() {
        return isOpened;
    }

    /** this node or a descendant by id */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** this node or a descendant by id, looking at most depth levels down */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** visits this node and its descendants, depth first, at most depth levels down */
    public void iterate(int depth, Consumer<TreeNode> visitor) {
        visitor.accept(this);
        if (children != null && depth > 0) {
            new ArrayList<>(children).forEach(c -> c.iterate(depth - 1, visitor));
        }
    }

    /**
     * Deeper levels are searched only when no direct child here had the id.
     */
    public void deleteChildNode(String nodeId) {
        if (children != null && !children.removeIf(c -> nodeId.equals(c.getId()))) {
            children.forEach(c -> c.deleteChildNode(nodeId));
        }
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
