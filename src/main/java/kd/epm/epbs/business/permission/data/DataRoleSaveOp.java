/*
 * Saves the data-role editor: checks code and name, then writes the role, rebuilds all its
 * epbs_dataperm_tree records from the left tree and all its epbs_dataperm_assign records from
 * every node's tab caches. save drives the flow and updates the page cache; saveRole writes the
 * role and wipes its old tree and assignment records; saveNodes walks the tree depth first saving
 * one tree record per node; collectAssigns turns each cached tab row into an assignment pointing
 * to that node's tree record.
 */
package kd.epm.epbs.business.permission.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.permission.util.TabManagerHelper;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.TXUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 保存数据角色编辑界面：角色（epbs_dataperm_role）、左树的体系（epbs_dataperm_tree）与右侧页签缓存中的数据权限（epbs_dataperm_assign）
 */
public class DataRoleSaveOp {

    private static final String ROLE = "epbs_dataperm_role";

    private static final String TREE = "epbs_dataperm_tree";

    /** 数据角色的类型值（用户、用户组的直接数据权限见 ModelUserTypeEnum） */
    private static final String ROLE_TYPE = "0";

    private final IFormView view;

    public DataRoleSaveOp(IFormView view) {
        this.view = view;
    }

    /**
     * 保存；成功后界面记下角色id。isExit 为保存后关闭界面时
     */
    public boolean save(boolean isExit) {
        IDataModel model = view.getModel();
        IPageCache cache = view.getPageCache();
        String number = (String) model.getValue("role_number");
        Object name = model.getValue("role_name");
        // The name may be a LocaleString or text; both are checked through toString.
        if (StringUtils.isBlank(number) || name == null || StringUtils.isBlank(name.toString())) {
            view.showTipNotification(ResManager.loadKDString("请填写角色编码和名称。", "DataRoleSaveOp_1", "epm-epbs-business", new Object[0]));
            return false;
        }
        // saveRole treats roleId 0 as a new role; the id != roleId clause lets an existing role
        // keep its own code.
        long roleId = IDUtils.toLong(cache.get("roleId"));
        if (QueryServiceHelper.exists(ROLE, new QFilter("number", "=", number).and("id", "!=", roleId).toArray())) {
            view.showTipNotification(String.format(ResManager.loadKDString("编码“%s”已存在。", "DataRoleSaveOp_2", "epm-epbs-business", new Object[0]), number));
            return false;
        }
        TreeView treeView = view.getControl("treeviewap");
        TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);
        // A one-element array lets the lambda hand the saved id back out.
        long[] saved = new long[1];
        // Role, tree and assignment writes all happen inside the TXUtils.required callback.
        TXUtils.required(tx -> saved[0] = saveRole(roleId, number, name, root));
        // Caching the id makes the next save update this role instead of creating another.
        cache.put("roleId", String.valueOf(saved[0]));
        // Cached again because saveNodes rewrote each node's data with its new tree record id.
        AbstractTreeBuilder.cacheRoot(treeView, root);
        cache.remove("DATA_CHANGED");
        model.setDataChanged(false);
        view.showSuccessNotification(ResManager.loadKDString("保存成功。", "DataRoleSaveOp_3", "epm-epbs-business", new Object[0]));
        if (!isExit) {
            view.returnDataToParent(saved[0]);
        }
        return true;
    }

    private long saveRole(long roleId, String number, Object name, TreeNode root) {
        IDataModel model = view.getModel();
        DynamicObject role = roleId == 0L ? BusinessDataServiceHelper.newDynamicObject(ROLE) : BusinessDataServiceHelper.loadSingle(roleId, ROLE);
        // An empty type means an ordinary data role, "0".
        String type = StringUtils.defaultIfEmpty((String) model.getValue("type"), ROLE_TYPE);
        ModelUserTypeEnum userType = ModelUserTypeEnum.indexOfVal(type);
        // For a new role whose type maps to ModelUserTypeEnum, the id is read from the form field
        // named by the enum constant in lower case, e.g. USER reads field "user".
        if (roleId == 0L && userType != null) {
            // 用户、用户组的直接数据权限以其id为数据角色id
            role.set("id", IDUtils.toLong(model.getValue(userType.name().toLowerCase(Locale.ENGLISH))));
        }
        role.set("number", number);
        // Plain text is wrapped in a LocaleString; a LocaleString is stored as it is.
        role.set("name", name instanceof LocaleString ? name : new LocaleString(name.toString()));
        DynamicObject group = (DynamicObject) model.getValue("role_group");
        role.set("group", group == null ? null : group.getPkValue());
        role.set("description", model.getValue("role_description"));
        role.set("type", type);
        SaveServiceHelper.save(new DynamicObject[]{role});
        long id = role.getLong("id");

        // 体系树与数据权限整体重写
        DeleteServiceHelper.delete(DataRoleUtils.ASSIGN, new QFilter("role", "=", id).toArray());
        DeleteServiceHelper.delete(TREE, new QFilter("role", "=", id).toArray());
        List<DynamicObject> assigns = new ArrayList<>();
        // Without a cached tree or children the role ends with no tree or assignment records.
        if (root != null && root.getChildren() != null) {
            saveNodes(id, root, root, root.getChildren(), assigns);
        }
        // Assignments from all nodes are saved in one batch after every tree record exists.
        SaveServiceHelper.save(assigns.toArray(new DynamicObject[0]));
        return id;
    }

    private void saveNodes(long roleId, TreeNode root, TreeNode parent, List<TreeNode> nodes, List<DynamicObject> assigns) {
        // dseq counts from 0 within each sibling list.
        int seq = 0;
        for (TreeNode node : nodes) {
            String entityNumber = DataRoleUtils.genTreeNodeData(node).p2;
            DynamicObject tree = BusinessDataServiceHelper.newDynamicObject(TREE);
            tree.set("role", roleId);
            tree.set("model", IDUtils.toLong(node.getId()));
            tree.set("entitynumber", entityNumber);
            // Top-level nodes store parent 0; deeper ones store the parent node's id, the same
            // value saved as that parent's model.
            tree.set("parent", parent == root ? 0L : IDUtils.toLong(parent.getId()));
            tree.set("dseq", seq++);
            // Saved on its own so its generated id is available for the node data and the
            // assignments below.
            SaveServiceHelper.save(new DynamicObject[]{tree});
            long treeId = tree.getLong("id");
            // The node data now carries the new tree id, which save caches again with the tree.
            node.setData(DataRoleUtils.genTreeNodeData(treeId, entityNumber));
            // Assignments are collected before the children, so their seq follows depth-first
            // order.
            collectAssigns(roleId, treeId, DataRoleUtils.getEpbsModelId(root, node), node.getId(), assigns);
            if (node.getChildren() != null) {
                saveNodes(roleId, root, node, node.getChildren(), assigns);
            }
        }
    }

    /** 节点各一级页签缓存中的页签行 */
    private void collectAssigns(long roleId, long treeId, long modelId, String nodeId, List<DynamicObject> assigns) {
        // Each first-level tab of this node has its own cached TabManager.
        for (String firstLevelTab : DataRoleUtils.firstLevelTabs()) {
            TabManager<TabInfo<TabManagerBean>> manager = TabManagerHelper.<TabManagerBean>getInstance(view.getPageCache(), nodeId)
                    .getTabManager(view.getPageCache(), firstLevelTab);
            for (TabInfo<TabManagerBean> tab : manager.getTabs()) {
                TabManagerBean bean = tab.getData();
                for (TabRowBean row : bean.getTabRowBeans()) {
                    DynamicObject assign = BusinessDataServiceHelper.newDynamicObject(DataRoleUtils.ASSIGN);
                    assign.set("role", roleId);
                    assign.set("permtree", treeId);
                    assign.set("model", modelId);
                    assign.set("bizmodel", IDUtils.toLong(nodeId));
                    // authtype comes from the first-level tab, not from the bean.
                    assign.set("authtype", DataRoleUtils.getAuthType(firstLevelTab).getType() + "");
                    assign.set("authbiz", bean.getBizId());
                    // authgroup is stored as text, the same string form AuthSetUtils.groupCheck
                    // matches on.
                    assign.set("authgroup", String.valueOf(bean.getGroupId()));
                    assign.set("perm", String.valueOf(row.getPermVal()));
                    assign.set("rowinfo", JSON.toJSONString(row.getPermMemberBeanList()));
                    // seq is a running count across the whole save, starting at 0, not per tab.
                    assign.set("seq", assigns.size());
                    assigns.add(assign);
                }
            }
        }
    }
}
