// Stand-in for the Kingdee Cosmic platform: a tree, its nodes, its focused and checked nodes and the plug-ins that hear its node clicks, checks and expansions.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * Keeps the whole tree in memory: top nodes with their children, the expanded and checked node
 * ids, and a TreeState holding the focused node and one id/parentid/text map for each checked
 * node. The user actions (treeNodeClick, treeNodeCheck, expandByUser) update this state first and
 * then notify a copy of the matching listener list. lines() renders the tree one node per line,
 * marking the focused node with an asterisk and checked nodes with [x].
 */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final Map<String, Object> customProperties = new HashMap<>();
    private final TreeState treeState = new TreeState();
    private boolean multi = true;

    /** The tree's state as the client sends it: the focused node and the checked nodes. */
    public static class TreeState {
        private Map<String, Object> focusNode;
        private final List<Map<String, Object>> checkedNodes = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return checkedNodes;
        }

        /** the nodes the user picked: the checked ones */
        public List<Map<String, Object>> getSelectedNodes() {
            return checkedNodes;
        }

        public List<String> getCheckedNodeIds() {
            List<String> ids = new ArrayList<>();
            checkedNodes.forEach(n -> ids.add((String) n.get("id")));
            return ids;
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

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        if (!checkListeners.contains(listener)) {
            checkListeners.add(listener);
        }
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        if (!queryListeners.contains(listener)) {
            queryListeners.add(listener);
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void setRootVisible(boolean rootVisible) {
        customProperties.put("rootVisible", rootVisible);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    /** Adds nodes: each under the node it names as parent when the tree holds it (children loaded on demand), else at the top. */
    public void addNodes(List<TreeNode> added) {
        for (TreeNode node : added) {
            TreeNode parent = find(node.getParentid());
            if (parent == null) {
                nodes.add(node);
            } else if (parent.getChildren() == null || parent.getChildren().stream().noneMatch(c -> c.getId().equals(node.getId()))) {
                parent.addChild(node);
            }
        }
    }

    /** the top nodes, with their children (what the tree shows) */
    public List<TreeNode> getRootNodes() {
        return nodes;
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
        checked.clear();
        treeState.checkedNodes.clear();
        treeState.focusNode = null;
    }

    public void focusNode(TreeNode node) {
        focus(node.getParentid(), node.getId(), node.getText());
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void checkNodes(List<TreeNode> checkedNodes) {
        checkedNodes.forEach(n -> setChecked(n.getId(), true));
    }

    public void uncheckNode(String nodeId) {
        setChecked(nodeId, false);
    }

    public void deleteNode(String nodeId) {
        setChecked(nodeId, false);
        nodes.removeIf(n -> n.getId().equals(nodeId));
        nodes.forEach(n -> n.deleteChildNode(nodeId));
    }

    public void deleteNodes(List<String> nodeIds) {
        nodeIds.forEach(this::deleteNode);
    }

    public void collapse(String nodeId) {
        expanded.remove(nodeId);
    }

    public void uncheckNodes(List<String> ids) {
        ids.forEach(id -> setChecked(id, false));
    }

    private void setChecked(String nodeId, boolean check) {
        if (check ? checked.add(nodeId) : checked.remove(nodeId)) {
            treeState.checkedNodes.removeIf(n -> nodeId.equals(n.get("id")));
            if (check) {
                TreeNode node = find(nodeId);
                Map<String, Object> m = new HashMap<>();
                m.put("id", nodeId);
                m.put("parentid", node == null ? null : node.getParentid());
                m.put("text", node == null ? null : node.getText());
                treeState.checkedNodes.add(m);
            }
        }
    }

    /** The user clicks a node: it takes the focus and the listeners hear the click. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = find(nodeId);
        focus(parentId, nodeId, node == null ? null : node.getText());
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(listeners).forEach(l -> l.treeNodeClick(e));
    }

    /** The user ticks or clears a node's check box: the check listeners hear it. */
    public void treeNodeCheck(String nodeId, boolean check) {
        setChecked(nodeId, check);
        TreeNode node = find(nodeId);
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, node == null ? null : node.getParentid(), nodeId, check);
        new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(e));
    }

    /** The user expands a node: the listeners load its children. */
    public void expandByUser(String nodeId) {
        expanded.add(nodeId);
        TreeNode node = find(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        new ArrayList<>(queryListeners).forEach(l -> l.queryTreeNodeChildren(e));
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

    /** The tree as the user sees it, one node a line, the focused one marked, checked ones ticked. */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        nodes.forEach(n -> lines(n, "", lines));
        return lines;
    }

    private void lines(TreeNode node, String indent, List<String> lines) {
        lines.add(indent + (node.getId().equals(treeState.getFocusNodeId()) ? "* " : "- ") + node.getText() + " (" + node.getId() + ")"
                + (checked.contains(node.getId()) ? " [x]" : ""));
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> lines(c, indent + "  ", lines));
        }
    }
}
