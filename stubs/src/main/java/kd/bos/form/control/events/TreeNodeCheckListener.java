// Stand-in for the Kingdee Cosmic platform: hears tree node checks.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    default void treeNodeCheck(TreeNodeCheckEvent evt) {
    }
}
