/*
 * Builds the management page's left tree from catalogs and entities, shows it in the tree control
 * and keeps a serialized copy in the page cache, which getCacheLefTreeRoot and getSelectedNode
 * read back. The focus and head cache keys and the control name are per instance and must be set
 * before initTree runs; the static helpers need only the plugin. Catalog descendants are found in
 * the database through the longname path rather than in the cached tree.
 */
package kd.epm.epbs.business.bd.manage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * 基础资料管理的左树：分类（epbs_basedatacatalog）为目录，基础资料实体（epbs_basedataobject）为其下的叶子。
 * 节点数据：id、parentid、name、type（catalog / dataset）、dataset_number（编码）
 */
public class ManageTreeHelper {

    /**
     * Number of the default root catalog that addCatalogRoot creates; buildTree returns the
     * catalog with this number as the tree root.
     */
    public static final String ROOT_NUMBER = "root";

    /** the page cache of the left tree: the priority form writes its tree there too */
    private static final String ROOT_CACHE = "treelist";

    /**
     * Page cache key under which initTree stores the focused node id.
     */
    private String cache_focusnodeid;

    private String cache_headnodeid;

    private String treeViewctrlName;

    public void setCache_focusnodeid(String cache_focusnodeid) {
        this.cache_focusnodeid = cache_focusnodeid;
    }

    public void setCache_headnodeid(String cache_headnodeid) {
        this.cache_headnodeid = cache_headnodeid;
    }

    public void setTreeViewctrlName(String treeViewctrlName) {
        this.treeViewctrlName = treeViewctrlName;
    }

    /**
     * 系统默认的根分类，不存在时建立
     */
    public static void addCatalogRoot() {
        // Checked by number, so an existing catalog numbered "root" is left as it is.
        if (QueryServiceHelper.exists("epbs_basedatacatalog", new QFilter("number", "=", ROOT_NUMBER).toArray())) {
            return;
        }
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject("epbs_basedatacatalog");
        root.set("number", ROOT_NUMBER);
        root.set("name", ResManager.loadKDString("基础资料", "ManageTreeHelper_0", "epm-epbs-business", new Object[0]));
        // The root's longname "0" starts the path, e.g. a child of root with id 5 is found by
        // getNodeAllChildId under "0.5".
        root.set("longname", "0");
        root.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        root.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{root});
    }

    /**
     * 重建左树，聚焦指定节点（为空或已不存在时聚焦根），并缓存树与焦点
     */
    public void initTree(String focusId, AbstractFormPlugin plugin) {
        TreeNode root = buildTree();
        TreeView treeView = plugin.getView().getControl(treeViewctrlName);
        // Old nodes are cleared first, so with no root catalog the tree stays empty and the cache
        // is not updated.
        treeView.deleteAllNodes();
        if (root == null) {
            return;
        }
        root.setIsOpened(true);
        treeView.addNode(root);
        plugin.getPageCache().put(ROOT_CACHE, ObjectSerialUtil.toByteSerialized(root));
        plugin.getPageCache().put(cache_headnodeid, root.getId());
        // A missing or stale focus id falls back to the root.
        TreeNode focus = focusId == null ? null : root.getTreeNode(focusId);
        if (focus == null) {
            focus = root;
        }
        // Walks from the focus's parent up to the root, expanding each ancestor so the focused
        // node is visible; the root check ends the walk there.
        for (TreeNode node = root.getTreeNode(focus.getParentid()); node != null; node = root.getTreeNode(node.getParentid())) {
            treeView.expand(node.getId());
            if (node == root) {
                break;
            }
        }
        treeView.focusNode(focus);
        plugin.getPageCache().put(cache_focusnodeid, focus.getId());
    }

    private static TreeNode buildTree() {
        Map<String, TreeNode> catalogs = new LinkedHashMap<>();
        TreeNode root = null;
        for (DynamicObject c : QueryServiceHelper.query("epbs_basedatacatalog", "id,number,name,parent", null, "number")) {
            String id = c.getString("id");
            String parentId = c.get("parent") == null ? "0" : c.getString("parent");
            TreeNode node = new TreeNode(parentId, id, c.getString("name"), data(id, parentId, c.getString("name"), "catalog", c.getString("number")));
            catalogs.put(id, node);
            // The root is chosen by number, not by parent, so its own parent id does not matter.
            if (ROOT_NUMBER.equals(c.getString("number"))) {
                root = node;
            }
        }
        // Linking runs after every catalog is read, so a child may come before its parent in
        // number order.
        for (TreeNode node : catalogs.values()) {
            TreeNode parent = catalogs.get(node.getParentid());
            // The root is never attached under another node; catalogs whose parent id matches no
            // catalog stay detached and so do not appear.
            if (parent != null && node != root) {
                parent.addChild(node);
            }
        }
        for (DynamicObject o : QueryServiceHelper.query("epbs_basedataobject", "id,number,name,catalog", null, "number")) {
            // Entities whose catalog id matches no catalog are left out of the tree.
            TreeNode catalog = catalogs.get(o.getString("catalog"));
            if (catalog != null) {
                String id = o.getString("id");
                // Entity leaves take their catalog as parent and type "dataset", which tells them
                // apart from catalog nodes.
                catalog.addChild(new TreeNode(catalog.getId(), id, o.getString("name"),
                        data(id, catalog.getId(), o.getString("name"), "dataset", o.getString("number"))));
            }
        }
        return root;
    }

    private static HashMap<String, String> data(String id, String parentId, String name, String type, String number) {
        HashMap<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("parentid", parentId);
        data.put("name", name);
        data.put("type", type);
        data.put("dataset_number", number);
        return data;
    }

    /**
     * 页面缓存中的左树
     */
    public static TreeNode getCacheLefTreeRoot(AbstractFormPlugin plugin) {
        String serial = plugin.getPageCache().get(ROOT_CACHE);
        // Null when initTree has not yet cached a tree on this page.
        return serial == null ? null : (TreeNode) ObjectSerialUtil.deSerializedBytes(serial);
    }

    /**
     * 左树中的节点
     */
    public static TreeNode getSelectedNode(String nodeId, AbstractFormPlugin plugin) {
        TreeNode root = getCacheLefTreeRoot(plugin);
        // Null for a missing tree, a null id, or an id not in the tree.
        return root == null || nodeId == null ? null : root.getTreeNode(nodeId);
    }

    /**
     * 分类及其全部下级分类的 id（长名称为上级长名称 + "." + 上级 id）
     */
    public static List<Long> getNodeAllChildId(String nodeId) {
        List<Long> ids = new ArrayList<>();
        DynamicObject catalog = QueryServiceHelper.queryOne("epbs_basedatacatalog", "id,longname",
                new QFilter("id", "=", Long.parseLong(nodeId)).toArray());
        if (catalog == null) {
            return ids;
        }
        ids.add(catalog.getLong("id"));
        String prefix = catalog.getString("longname") + "." + catalog.getLong("id");
        QFilter children = new QFilter("longname", "=", prefix).or(new QFilter("longname", "like", prefix + ".%"));
        QueryServiceHelper.query("epbs_basedatacatalog", "id", children.toArray()).forEach(c -> ids.add(c.getLong("id")));
        return ids;
    }
}
