// Stand-in for the Kingdee Cosmic platform: the role editor's plug-in: the function-permission tree (opened node by node,
// searched), the role's items ticked in it, and on save the ticked items written to the role's perm_roleperm.
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RoleEditNewPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {
    /** the role's items as "entity|item@app" */
    private static final String ITEMS = "roleedit_items";

    protected AllFuncPermTreeUtil allFuncPermTreeUtil;
    protected TreeView allFuncPermTreeView;
    protected PermPageCacheUtil permPageCacheUtil;

    @Override
    public void initialize() {
        initialVariable();
        allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, permPageCacheUtil.get("FormShowParam_appNum"), "bos_org", Boolean.TRUE, new HashMap<>());
        addListener();
        initializeDataPermCache();
    }

    public void initialVariable() {
        allFuncPermTreeView = getControl("tree_funcperm");
        permPageCacheUtil = new PermPageCacheUtil(getView());
    }

    public void addListener() {
        allFuncPermTreeView.addTreeNodeClickListener(this);
        Search search = getControl("searchap");
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    /** (the data-permission tab, which these forms hide) */
    protected void initializeDataPermCache() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        Set<String> items = new LinkedHashSet<>();
        DynamicObject rolePerm = rolePerm();
        if (rolePerm != null) {
            rolePerm.getDynamicObjectCollection("entryentity").forEach(d ->
                    items.add(d.getString("entitytypeid") + "|" + d.getString("permitemid") + "@" + d.getString("bizappid")));
        }
        getPageCache().put(ITEMS, SerializationUtils.toJsonString(items));
        allFuncPermTreeView.deleteAllNodes();
        allFuncPermTreeView.addNode(allFuncPermTreeUtil.rootNode());
    }

    private DynamicObject rolePerm() {
        Object roleId = getModel().getDataEntity().getPkValue();
        return roleId == null ? null : BusinessDataServiceHelper.loadSingleFromCache("perm_roleperm", new QFilter("roleid", "=", roleId.toString()).toArray());
    }

    @SuppressWarnings("unchecked")
    private Set<String> items() {
        return new LinkedHashSet<>(SerializationUtils.fromJsonString(getPageCache().get(ITEMS), List.class));
    }

    /** The role's items shown in the tree are ticked. */
    private void tickItems(List<TreeNode> shown) {
        Set<String> items = items();
        allFuncPermTreeView.checkNodes(shown.stream().filter(n -> n.getId().endsWith("#permitem")
                && items.contains(n.getId().substring(0, n.getId().length() - "#permitem".length()))).collect(Collectors.toList()));
    }

    /** A node opens: its children load; an entity's items of the role are ticked. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        allFuncPermTreeUtil.queryTreeNodeChildren(e);
        String nodeId = String.valueOf(e.getNodeId());
        String entity = allFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
        if (nodeId.endsWith("#entity") && entity != null) {
            String app = nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
            items().stream().filter(i -> i.startsWith(entity + "|") && i.endsWith("@" + app))
                    .forEach(i -> allFuncPermTreeView.checkNodes(List.of(new TreeNode(nodeId, i + "#permitem", ""))));
        }
    }

    @Override
    public void search(SearchEnterEvent e) {
        TreeNode found = allFuncPermTreeUtil.searchAllFuncPermTreeByText(e.getText(), new ArrayList<>());
        allFuncPermTreeView.deleteAllNodes();
        allFuncPermTreeView.addNode(found);
        List<TreeNode> all = new ArrayList<>();
        found.iterate(Integer.MAX_VALUE, all::add);
        tickItems(all);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    /** After a save: the items shown in the tree are the role's as ticked; the others stay as they were. */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (!"save".equals(e.getOperateKey()) || e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        Set<String> items = items();
        List<TreeNode> shown = new ArrayList<>();
        allFuncPermTreeView.getRootNodes().forEach(root -> root.iterate(Integer.MAX_VALUE, n -> {
            if (n.getId().endsWith("#permitem")) {
                shown.add(n);
            }
        }));
        Set<String> ticked = allFuncPermTreeView.getTreeState().getCheckedNodes().stream().map(n -> String.valueOf(n.get("id"))).collect(Collectors.toSet());
        for (TreeNode node : shown) {
            String item = node.getId().substring(0, node.getId().length() - "#permitem".length());
            if (ticked.contains(node.getId())) {
                items.add(item);
            } else {
                items.remove(item);
            }
        }
        DynamicObject rolePerm = rolePerm();
        if (rolePerm == null) {
            rolePerm = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
            rolePerm.set("roleid", getModel().getDataEntity().getPkValue().toString());
        }
        rolePerm.getDynamicObjectCollection("entryentity").clear();
        for (String item : items) {
            DynamicObject row = rolePerm.getDynamicObjectCollection("entryentity").addNew();
            row.set("entitytypeid", item.substring(0, item.indexOf('|')));
            row.set("permitemid", item.substring(item.indexOf('|') + 1, item.lastIndexOf('@')));
            row.set("bizappid", item.substring(item.lastIndexOf('@') + 1));
        }
        SaveServiceHelper.save(new DynamicObject[]{rolePerm});
        getPageCache().put(ITEMS, SerializationUtils.toJsonString(items));
    }
}
