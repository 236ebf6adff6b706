// Stand-in for the Kingdee Cosmic platform: the plug-in of the user's direct permissions: the models (orglist) of the
// user, the user's items in the chosen model (tree_userperm), the function-permission tree (tree_allfunctionperm) whose
// ticked nodes btn_addnode adds and btn_delnode takes off, and save (baritem_save), run as a task whose end calls back
// "taskcloseback", writing the user's perm_userperm rows in the model as the platform keeps them (the model's dimension
// type, the app's id).
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Database;
import kd.bos.standin.FormModel;
import kd.bos.standin.Query;

public class UserDirectAssignPermPlugin extends AbstractFormPlugin {
    /** the user's items in the chosen model, "entity|item@app" */
    private static final String ITEMS = "userperm_items";
    /** the dimension the page's orgs are: the models */
    private static final String DIMENSION = "DIM_EPBS_MODEL";

    protected AllFuncPermTreeUtil allFuncPermTreeUtil;
    protected TreeView allFuncPermTreeView;
    protected PermPageCacheUtil permPageCacheUtil;

    @Override
    public void initialize() {
        initialVariable();
        allFuncPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent e) {
                allFuncPermTreeUtil.queryTreeNodeChildren(e);
            }
        });
        EntryGrid models = getControl("orglist");
        models.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(kd.bos.form.control.events.RowClickEvent evt) {
                showModel(evt.getRow());
            }
        });
        addClickListeners("btn_addnode", "btn_delnode");
        addItemClickListeners("tbmain");
    }

    public void initialVariable() {
        allFuncPermTreeView = getControl("tree_allfunctionperm");
        permPageCacheUtil = new PermPageCacheUtil(getView());
        allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, permPageCacheUtil.get("FormShowParam_appNum"), DIMENSION, Boolean.TRUE, new HashMap<>());
    }

    /** The user the form opens with (userId) and the models. */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject data = getModel().getDataEntity();
        data.set("user", FormModel.convert(data.getDynamicObjectType().getProperty("user"), getView().getFormShowParameter().getCustomParam("userId")));
        DynamicObjectCollection rows = getModel().getEntryEntity("orglist");
        for (DynamicObject model : Query.load("epbs_model", null, "id")) {
            DynamicObject row = rows.addNew();
            row.set("org", model);
            row.set("org_id", String.valueOf(model.getPkValue()));
        }
    }

    /** A model chosen: the tree of the model's kind, the user's items in it. */
    private void showModel(int row) {
        initialVariable();
        showTreeView("tree_allfunctionperm", allFuncPermTreeUtil.rootNode());
        String modelId = getModel().getEntryEntity("orglist").get(row).getString("org_id");
        Set<String> items = new LinkedHashSet<>();
        DynamicObject user = (DynamicObject) getModel().getValue("user");
        if (user != null) {
            for (DynamicObject perm : QueryServiceHelper.query("perm_userperm", "entity,permitem,app",
                    new QFilter("user", "=", user.getPkValue()).and("org", "=", Long.valueOf(modelId)).toArray())) {
                items.add(perm.getString("entity") + "|" + perm.getString("permitem") + "@" + perm.getString("app"));
            }
        }
        getPageCache().put("userperm_model", modelId);
        showItems(items);
    }

    private void showItems(Set<String> items) {
        getPageCache().put(ITEMS, SerializationUtils.toJsonString(items));
        TreeNode root = new TreeNode(null, "userperm#root", "已分配");
        for (String i : items) {
            String entity = i.substring(0, i.indexOf('|'));
            String item = i.substring(i.indexOf('|') + 1, i.lastIndexOf('@'));
            String entityName = Query.load("bos_entityobject", new QFilter("number", "=", entity).toArray(), null).stream().map(en -> en.getString("name")).findFirst().orElse(entity);
            String itemName = Query.load("perm_permitem", new QFilter("id", "=", item).toArray(), null).stream().map(en -> en.getString("name")).findFirst().orElse(item);
            root.addChild(new TreeNode("userperm#root", i + "#permitem", entityName + " " + itemName));
        }
        showTreeView("tree_userperm", root);
    }

    @SuppressWarnings("unchecked")
    private Set<String> items() {
        String items = getPageCache().get(ITEMS);
        return items == null ? new LinkedHashSet<>() : new LinkedHashSet<>(SerializationUtils.fromJsonString(items, List.class));
    }

    protected TreeView showTreeView(String treeKey, TreeNode tn) {
        TreeView tree = getControl(treeKey);
        tree.deleteAllNodes();
        tree.addNode(tn);
        return tree;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (getPageCache().get("userperm_model") == null) {
            return;
        }
        Set<String> items = items();
        if ("btn_addnode".equals(key)) {
            allFuncPermTreeView.getTreeState().getCheckedNodes().forEach(n -> items.addAll(allFuncPermTreeUtil.itemsUnder(String.valueOf(n.get("id")))));
            allFuncPermTreeView.uncheckNodes(allFuncPermTreeView.getTreeState().getCheckedNodes().stream().map(n -> String.valueOf(n.get("id"))).collect(Collectors.toList()));
        } else if ("btn_delnode".equals(key)) {
            TreeView userTree = getControl("tree_userperm");
            userTree.getTreeState().getCheckedNodes().forEach(n -> items.remove(String.valueOf(n.get("id")).replace("#permitem", "")));
        } else {
            return;
        }
        showItems(items);
    }

    /** Save: the user's items in the model become its perm_userperm rows; the task's end calls back. */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String modelId = getPageCache().get("userperm_model");
        DynamicObject user = (DynamicObject) getModel().getValue("user");
        if (!"baritem_save".equals(evt.getItemKey()) || modelId == null || user == null) {
            return;
        }
        QFilter mine = new QFilter("user", "=", user.getPkValue()).and("org", "=", Long.valueOf(modelId));
        Database.delete(Query.type("perm_userperm"), Query.load("perm_userperm", mine.toArray(), null).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        for (String item : items()) {
            DynamicObject perm = new DynamicObject(Query.type("perm_userperm"));
            perm.set("user", user);
            perm.set("org", FormModel.convert(perm.getDynamicObjectType().getProperty("org"), modelId));
            perm.set("dimtype", DIMENSION);
            perm.set("app", item.substring(item.lastIndexOf('@') + 1));
            perm.set("entity", item.substring(0, item.indexOf('|')));
            perm.set("permitem", item.substring(item.indexOf('|') + 1, item.lastIndexOf('@')));
            Database.save(perm);
        }
        getView().showSuccessNotification("保存成功。");
        TaskInfo task = new TaskInfo();
        task.setTaskEnd(true);
        task.setData(SerializationUtils.toJsonString(java.util.Collections.singletonMap("msgType", "successNotice")));
        Map<String, Object> result = new HashMap<>();
        result.put("taskinfo", SerializationUtils.toJsonString(task));
        taskCallBack(result);
    }

    /** The save task ended: its page closes and returns the task's state. */
    protected void taskCallBack(Map<String, Object> result) {
        closedCallBack(new ClosedCallBackEvent(getView(), "taskcloseback", result));
    }

    public void clientCallBack(ClientCallBackEvent e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }
}
