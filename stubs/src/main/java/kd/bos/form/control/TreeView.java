// Stand-in for the Kingdee Cosmic platform: a tree, its nodes, its focused node and the plug-ins that hear its node clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();

    /** The tree's state as the client sends it: the focused node. */
    public static class TreeState {
        private Map<String, Object> focusNode;

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<TreeNodeClickListener> getListeners() {
        return listeners;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> added) {
        nodes.addAll(added);
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
    }

    public void focusNode(TreeNode node) {
        focus(node.getParentid(), node.getId(), node.getText());
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    /** The user clicks a node: it takes the focus and the listeners hear the click. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = find(nodeId);
        focus(parentId, nodeId, node == null ? null : node.getText());
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(listeners).forEach(l -> l.treeNodeClick(e));
    }

    private void focus(String parentId, String nodeId, String text) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", nodeId);
        focus.put("parentid", parentId);
        focus.put("text", text);
        treeState.focusNode = focus;
    }

    private TreeNode find(String nodeId) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The tree as the user sees it, one node a line, the focused one marked. */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        nodes.forEach(n -> lines(n, "", lines));
        return lines;
    }

    private void lines(TreeNode node, String indent, List<String> lines) {
        lines.add(indent + (node.getId().equals(treeState.getFocusNodeId()) ? "* " : "- ") + node.getText() + " (" + node.getId() + ")");
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> lines(c, indent + "  ", lines));
        }
    }
}
