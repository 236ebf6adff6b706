// Stand-in for the Kingdee Cosmic platform: a tree node was clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private final Object parentNodeId;
    private final Object nodeId;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    private int rowKey;

    /** a node of a tree entry grid: its row */
    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId, int rowKey) {
        this(source, parentNodeId, nodeId);
        this.rowKey = rowKey;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    private boolean cancel;

    /** a plug-in refuses the click (the node is not selected) */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
