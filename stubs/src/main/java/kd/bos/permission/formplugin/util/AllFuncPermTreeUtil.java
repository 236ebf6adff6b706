// Stand-in for the Kingdee Cosmic platform: the function-permission tree: clouds, their apps, the apps' entities
// (bos_entityobject, t_meta_entitydesign) that have permission items (perm_functionperm), and the items, loaded as
// nodes open; node ids "<cloud>#cloud", "<app>#app", "<entity id>|<entity>@<app>#entity", "<entity>|<item>@<app>#permitem".
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class AllFuncPermTreeUtil {
    public static final String ROOT = "root#FIRST";

    private final TreeView treeView;
    private final String appNum;
    private final Boolean ifShowPermItemNode;

    public AllFuncPermTreeUtil(TreeView treeView, String appNum, String dimension, Boolean ifShowPermItemNode, Map<String, Object> param) {
        this.treeView = treeView;
        this.appNum = appNum;
        this.ifShowPermItemNode = ifShowPermItemNode;
    }

    /** The root and the clouds of the apps shown. */
    public TreeNode rootNode() {
        TreeNode root = new TreeNode(null, ROOT, "全部");
        for (DynamicObject cloud : Query.load("bos_devportal_bizcloud", null, "number")) {
            if (!apps(cloud.getString("id")).isEmpty()) {
                root.addChild(new TreeNode(ROOT, cloud.getString("id") + "#cloud", cloud.getString("name")));
            }
        }
        return root;
    }

    public void queryTreeNodeChildren(TreeNodeEvent e) {
        String nodeId = String.valueOf(e.getNodeId());
        String base = nodeId.substring(0, Math.max(nodeId.indexOf('#'), 0));
        if (nodeId.endsWith("#cloud")) {
            addAppNode(base, nodeId);
        } else if (nodeId.endsWith("#app")) {
            addEntityNode(base);
        } else if (nodeId.endsWith("#entity")) {
            addPermItemNode(base);
        }
    }

    private List<DynamicObject> apps(String cloudId) {
        Set<String> filter = getFilterAppIds();
        return Query.load("bos_devportal_bizapp", new QFilter("bizcloud", "=", cloudId).toArray(), "number").stream()
                .filter(a -> filter.isEmpty() || filter.contains(a.getString("id"))).collect(Collectors.toList());
    }

    public void addAppNode(String cloudId, String nodeId) {
        treeView.addNodes(apps(cloudId).stream().map(a -> new TreeNode(cloudId + "#cloud", a.getString("id") + "#app", a.getString("name")))
                .collect(Collectors.toList()));
    }

    public void addEntityNode(String appId) {
        addEntityNode(appId, null);
    }

    public void addEntityNode(String appId, Object[] customParam) {
        treeView.addNodes(entityNodes(appId));
    }

    private List<TreeNode> entityNodes(String appId) {
        Set<String> withItems = Query.load("perm_functionperm", null, null).stream().map(p -> p.getString("entitytypeid")).collect(Collectors.toSet());
        Map<String, String> skip = getIfSkipMap();
        return Query.load("bos_entityobject", new QFilter("bizappid", "=", appId).toArray(), "number").stream()
                .filter(en -> withItems.contains(en.getString("number")) && !"false".equals(skip.get(en.getString("number"))))
                .map(en -> new TreeNode(appId + "#app", en.getString("id") + "|" + en.getString("number") + "@" + appId + "#entity", en.getString("name")))
                .collect(Collectors.toList());
    }

    /** @param entityNode an entity node's id without "#entity" */
    public void addPermItemNode(String entityNode) {
        if (Boolean.TRUE.equals(ifShowPermItemNode)) {
            treeView.addNodes(itemNodes(entityNode + "#entity"));
        }
    }

    private List<TreeNode> itemNodes(String entityNodeId) {
        String entity = getEntityNumFromNodeId(entityNodeId);
        String appId = entityNodeId.substring(entityNodeId.indexOf('@') + 1, entityNodeId.indexOf('#'));
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject perm : Query.load("perm_functionperm", new QFilter("entitytypeid", "=", entity).toArray(), "permitemid")) {
            DynamicObject item = Query.load("perm_permitem", new QFilter("id", "=", perm.getString("permitemid")).toArray(), null)
                    .stream().findFirst().orElse(null);
            nodes.add(new TreeNode(entityNodeId, entity + "|" + perm.getString("permitemid") + "@" + appId + "#permitem",
                    item == null ? perm.getString("permitemid") : item.getString("name")));
        }
        return nodes;
    }

    /** The items ("entity|item@app") under a node of the tree: an item, an entity's, an app's or a cloud's. */
    public List<String> itemsUnder(String nodeId) {
        List<String> items = new ArrayList<>();
        String base = nodeId.substring(0, Math.max(nodeId.indexOf('#'), 0));
        if (nodeId.endsWith("#permitem")) {
            items.add(base);
        } else if (nodeId.endsWith("#entity")) {
            itemNodes(nodeId).forEach(n -> items.add(n.getId().substring(0, n.getId().indexOf('#'))));
        } else if (nodeId.endsWith("#app")) {
            entityNodes(base).forEach(n -> items.addAll(itemsUnder(n.getId())));
        } else if (nodeId.endsWith("#cloud")) {
            apps(base).forEach(a -> items.addAll(itemsUnder(a.getString("id") + "#app")));
        }
        return items;
    }

    /** The ids of the apps shown (all when the form names none). */
    public Set<String> getFilterAppIds() {
        Set<String> ids = new LinkedHashSet<>();
        if (appNum != null && !appNum.isEmpty()) {
            for (String num : appNum.split(",")) {
                String id = AppMetadataCache.getAppInfo(num).getId();
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public Set<String> getFilterEntNums() {
        return new LinkedHashSet<>();
    }

    /** Entities whose permissions are not controlled: "false" (none here). */
    public Map<String, String> getIfSkipMap() {
        return new HashMap<>();
    }

    public String getEntityNumFromNodeId(String nodeId) {
        int pipe = nodeId.indexOf('|');
        int at = nodeId.indexOf('@');
        return pipe < 0 || at < pipe ? null : nodeId.substring(pipe + 1, at);
    }

    /** The whole tree down to the items whose entity or item name holds the text. */
    public TreeNode searchAllFuncPermTreeByText(String searchText, List<String> filterAppIdList) {
        TreeNode root = new TreeNode(null, ROOT, "全部");
        root.setChildren(new ArrayList<>());
        for (DynamicObject cloud : Query.load("bos_devportal_bizcloud", null, "number")) {
            TreeNode cloudNode = new TreeNode(ROOT, cloud.getString("id") + "#cloud", cloud.getString("name"));
            cloudNode.setChildren(new ArrayList<>());
            for (DynamicObject app : apps(cloud.getString("id"))) {
                String appId = app.getString("id");
                TreeNode appNode = new TreeNode(cloudNode.getId(), appId + "#app", app.getString("name"));
                appNode.setChildren(new ArrayList<>());
                for (TreeNode entityNode : entityNodes(appId)) {
                    List<TreeNode> items = itemNodes(entityNode.getId());
                    boolean entityMatches = entityNode.getText() != null && entityNode.getText().contains(searchText);
                    List<TreeNode> shown = entityMatches ? items
                            : items.stream().filter(i -> i.getText() != null && i.getText().contains(searchText)).collect(Collectors.toList());
                    if (!shown.isEmpty()) {
                        entityNode.setChildren(new ArrayList<>(shown));
                        appNode.addChild(entityNode);
                    }
                }
                if (!appNode.getChildren().isEmpty()) {
                    cloudNode.addChild(appNode);
                }
            }
            if (!cloudNode.getChildren().isEmpty()) {
                root.addChild(cloudNode);
            }
        }
        return root;
    }
}
