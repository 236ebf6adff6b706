// Stand-in for the Kingdee Cosmic platform: the tree of an entity's properties: one node a field; a basic-data field
// holds its referenced record's id (when asked), number and name.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().getLocaleValue());
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            // Entry entities are always left out here, even when the option includes child
            // entities, unlike the platform.
            if (p.isCollection() || "id".equals(p.getName())) {
                continue;
            }
            TreeNode node = new TreeNode(root.getId(), p.getName(), p.getDisplayName().getLocaleValue());
            if (p.getRefEntity() != null) {
                if (option.isIncludeBDPropPK()) {
                    node.addChild(new TreeNode(p.getName(), p.getName() + ".id", node.getText() + ".id"));
                }
                node.addChild(new TreeNode(p.getName(), p.getName() + ".number", node.getText() + ".number"));
                node.addChild(new TreeNode(p.getName(), p.getName() + ".name", node.getText() + ".name"));
            }
            root.addChild(node);
        }
        return root;
    }
}
