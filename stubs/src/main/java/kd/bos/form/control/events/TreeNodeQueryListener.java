// Stand-in for the Kingdee Cosmic platform: hears that a tree node's children are asked for (expanded).
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
