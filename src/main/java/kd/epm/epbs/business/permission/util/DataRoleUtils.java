/*
 * Converts between the left tree, the right-hand tabs and the entry rows while a data role is
 * edited. Tree node data is built as tree id plus separator plus entity by the first
 * genTreeNodeData and split back by its TreeNode overload; getEpbsModelId walks parents using the
 * entity part. processAuthBizBean turns queried authorization settings into one TabManagerBean per
 * authorization group, and createTabManagerBean picks one group from them.
 * createModelTabManagerCache uses that to rebuild each node's tab manager from saved assignment
 * rows, then writes it to the page cache under TabManagerHelper.cacheKey, where TabManagerHelper
 * later reads it.
 */
package kd.epm.epbs.business.permission.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据角色编辑：体系树节点数据、右侧页签（一级页签为权限类型，二级页签为授权分组）与分录行的转换
 */
public class DataRoleUtils {

    public static final Log LOG = LogFactory.getLog(DataRoleUtils.class);

    public static final String ASSIGN = "epbs_dataperm_assign";

    /**
     * Separator between tree record id and entity. String.split treats it as a regex, where this
     * character has no special meaning.
     */
    private static final String SPLIT = "＆";

    /** 一级页签与权限类型 */
    private static final Map<String, AuthTypeEnum> FIRST_LEVEL_TABS = new LinkedHashMap<>();

    static {
        // Insertion order of the LinkedHashMap fixes the order firstLevelTabs returns: admin,
        // dimension, business.
        FIRST_LEVEL_TABS.put("tab_mange", AuthTypeEnum.ADMIN);
        FIRST_LEVEL_TABS.put("tab_dimension", AuthTypeEnum.DIM);
        FIRST_LEVEL_TABS.put("tab_business", AuthTypeEnum.BIZ);
    }

    /**
     * Returns null for any key not among the three tab keys.
     */
    public static AuthTypeEnum getAuthType(String firstLevelTabKey) {
        return FIRST_LEVEL_TABS.get(firstLevelTabKey);
    }

    public static AuthTypeEnum firstLevelTab2AuthTypeEnum(String firstLevelTabKey) {
        return getAuthType(firstLevelTabKey);
    }

    public static String firstLevelTab(AuthTypeEnum authType) {
        // Reverse lookup over the map's entries; returns null for null or for any type not mapped
        // to a tab.
        return FIRST_LEVEL_TABS.entrySet().stream().filter(e -> e.getValue() == authType).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public static List<String> firstLevelTabs() {
        // A new list, so callers changing it do not touch the map.
        return new ArrayList<>(FIRST_LEVEL_TABS.keySet());
    }

    /** 树节点数据：树记录id＆实体 */
    public static String genTreeNodeData(long treeId, String entityNumber) {
        // For example, tree id 10 and entity "epbs_model" give "10＆epbs_model".
        return treeId + SPLIT + entityNumber;
    }

    /** 树节点数据的树记录id与实体；根节点为空 */
    public static Pair<String, String> genTreeNodeData(TreeNode node) {
        // The root, or any node without data, yields a pair of two nulls.
        if (node == null || node.getData() == null) {
            return new Pair<>(null, null);
        }
        String[] split = String.valueOf(node.getData()).split(SPLIT, 2);
        // Limit 2 splits only at the first separator, so "10＆epbs_model" gives ("10",
        // "epbs_model"), and data without a separator gives (whole text, null).
        return new Pair<>(split[0], split.length > 1 ? split[1] : null);
    }

    /** 树的焦点节点（无焦点时为根） */
    public static TreeNode getFocusTreeNode(TreeView treeView) {
        TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);
        String focusId = treeView.getTreeState().getFocusNodeId();
        // Falls back to the root when there is no focus id or the focused id is not found in the
        // cached tree; the result is null only when the root is.
        TreeNode node = root == null || focusId == null ? null : root.getTreeNode(focusId);
        return node == null ? root : node;
    }

    /** 节点所在的体系：自节点向上第一个体系节点的id */
    public static long getEpbsModelId(TreeNode root, TreeNode node) {
        TreeNode current = node;
        // Climbs from node through parents until it reaches the root, matched by identity or id;
        // the root itself is never tested. A parent id missing from the tree makes current null
        // and ends the loop with 0.
        while (current != null && current != root && !Objects.equals(current.getId(), root.getId())) {
            if ("epbs_model".equals(genTreeNodeData(current).p2)) {
                return IDUtils.toLong(current.getId());
            }
            current = root.getTreeNode(current.getParentid());
        }
        return 0L;
    }

    /** 授权设置的每个授权分组（行）一个二级页签，名称为其维度名称 */
    public static List<TabManagerBean> processAuthBizBean(List<AuthBizBean> authBizBeans, long selectModelId) {
        List<TabManagerBean> beans = new ArrayList<>();
        // Null input gives an empty list, not null.
        if (authBizBeans == null) {
            return beans;
        }
        for (AuthBizBean authBizBean : authBizBeans) {
            // One bean per entry of the group map, in that map's iteration order.
            authBizBean.getDatas().forEach((groupId, row) -> {
                TabManagerBean bean = new TabManagerBean();
                bean.setAuthType(authBizBean.getAuthType());
                bean.setBizId(authBizBean.getAuthbiz());
                bean.setGroupId(groupId);
                bean.setBizModelId(selectModelId);
                bean.setAuthSetRowBean(row);
                // Each detail contributes its name, or its dimension number when the name is null,
                // so details "Entity" and an unnamed "ACC" give "Entity;ACC".
                bean.setName(row.getDetails().stream().map(d -> StringUtils.defaultString(d.getName(), d.getDimNumber()))
                        .collect(Collectors.joining(";")));
                beans.add(bean);
            });
        }
        return beans;
    }

    /** 体系启用的授权设置中授权分组 groupId 的二级页签；分组已不存在时为 null */
    public static TabManagerBean createTabManagerBean(AuthTypeEnum authType, long modelId, long bizModelId, long groupId) {
        List<AuthBizBean> authBizBeans = AuthSetUtils.queryAuthSets(authType, modelId, 2, null);
        // Only bizModelId is set by processAuthBizBean, so modelId is added on the match; null
        // when no group has this id.
        return processAuthBizBean(authBizBeans, bizModelId).stream().filter(b -> b.getGroupId() == groupId).findFirst()
                .map(b -> {
                    b.setModelId(modelId);
                    return b;
                }).orElse(null);
    }

    /** 分录的一行转为页签的行：权限值为勾选的权限项各位之和，各维度的成员 */
    public static TabRowBean transfer2TabRowBean(TabManagerBean data, DynamicObject entry, int rowNo) {
        TabRowBean row = new TabRowBean();
        row.setPkId(entry.getLong("id"));
        // Each DataPermValEnum constant whose lower-cased name is a checked boolean on the entry
        // is ORed in, so checked values 1 and 4 would give 5.
        int permVal = 0;
        for (DataPermValEnum value : DataPermValEnum.values()) {
            // Locale.ENGLISH keeps the lower-casing independent of the server's default locale.
            if (entry.getBoolean(value.name().toLowerCase(Locale.ENGLISH))) {
                permVal |= value.getVal();
            }
        }
        row.setPermVal(permVal);
        List<AuthSetDetailBean> details = data.getAuthSetRowBean().getDetails();
        // The entry carries field sets suffixed 0 to n-1, one per dimension detail of the group,
        // so the i-th member pairs with the i-th detail.
        for (int i = 0; i < details.size(); i++) {
            PermMemberBean member = new PermMemberBean();
            member.setInfoDim(entry.getString("info_dim" + i));
            member.setDimnumber(entry.getString("number_dim" + i));
            member.setName(entry.getString("name_dim" + i));
            // A range that is not positive becomes scope 0.
            member.setScope(IDUtils.toLong(entry.get("range_dim" + i)) > 0 ? (int) IDUtils.toLong(entry.get("range_dim" + i)) : 0);
            member.setViewName(entry.getString("view_dim" + i));
            row.getPermMemberBeanList().add(member);
        }
        return row;
    }

    /**
     * 把角色已分配的数据权限（epbs_dataperm_assign）按左树节点、一级页签、授权分组放到编辑界面的页面缓存
     */
    public static void createModelTabManagerCache(long roleId, IPageCache pageCache) {
        // Role id 0 writes nothing to the cache.
        if (roleId == 0L) {
            return;
        }
        Map<String, TabManager<TabInfo<TabManagerBean>>> managers = new LinkedHashMap<>();
        // Keyed by cache key plus "#" plus group id; a null value records a group already looked
        // up and not found, so the settings query runs once per group.
        Map<String, TabManagerBean> groups = new LinkedHashMap<>();
        // Ordering by seq keeps rows in saved order, and each group's tab is added when its first
        // row is met.
        for (DynamicObject row : QueryServiceHelper.query(ASSIGN, "id,model,bizmodel,authtype,authgroup,perm,rowinfo,seq",
                new QFilter("role", "=", roleId).toArray(), "seq")) {
            AuthTypeEnum authType = AuthTypeEnum.indexof(Integer.parseInt(row.getString("authtype")));
            // For example, bizmodel 100 and type BIZ give "100tab_business".
            String key = TabManagerHelper.cacheKey(row.getLong("bizmodel"), firstLevelTab(authType));
            String groupKey = key + "#" + IDUtils.toLong(row.get("authgroup"));
            TabManagerBean bean = groups.get(groupKey);
            // containsKey separates a group stored as null (already missing) from one not yet
            // looked up.
            if (bean == null && !groups.containsKey(groupKey)) {
                bean = createTabManagerBean(authType, row.getLong("model"), row.getLong("bizmodel"), IDUtils.toLong(row.get("authgroup")));
                groups.put(groupKey, bean);
                if (bean != null) {
                    TabInfo<TabManagerBean> tabInfo = new TabInfo<>(bean.getTabKey(), new kd.bos.dataentity.entity.LocaleString(bean.getName()));
                    tabInfo.setData(bean);
                    TabManager<TabInfo<TabManagerBean>> manager = managers.computeIfAbsent(key, k -> new TabManager<>());
                    // Only the first tab added to a manager starts selected.
                    tabInfo.setSelected(manager.getTabs().isEmpty());
                    manager.addTabInfo(tabInfo);
                }
            }
            if (bean == null) {
                // 授权分组已不在体系的授权设置中
                continue;
            }
            TabRowBean tabRow = new TabRowBean();
            tabRow.setPkId(row.getLong("id"));
            // perm is stored as text and parsed to int; rowinfo holds a JSON array of members,
            // copied into an ArrayList so the row's list can be changed.
            tabRow.setPermVal(Integer.parseInt(row.getString("perm")));
            tabRow.setPermMemberBeanList(new ArrayList<>(JSON.parseArray(row.getString("rowinfo"), PermMemberBean.class)));
            bean.getTabRowBeans().add(tabRow);
        }
        // Only nodes and first-level tabs with at least one usable row get a cache entry; other
        // cache keys are left as they are.
        managers.forEach((key, manager) -> pageCache.put(key, kd.epm.epbs.common.util.ObjectSerialUtil.toByteSerialized(manager)));
    }
}
