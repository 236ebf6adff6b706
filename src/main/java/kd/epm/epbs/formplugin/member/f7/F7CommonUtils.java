/*
 * Shared helpers for member F7 forms. They tell the member tree from the property tree, clear a
 * selection from the page cache, the tree checks and the entry grid, and show a selected/total
 * label. They also turn search text into a number/name filter. Cleaned search text is split on
 * spaces into OR groups, each group on & into AND terms, and each term matches number or name with
 * like.
 */
package kd.epm.epbs.formplugin.member.f7;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * <p>主要用于f7插件的一些通用方法(除树节点选中缓存外的)</p>
 *
 */
public class F7CommonUtils implements ISelectedF7Cache {


    public final static Log log = LogFactory.getLog(F7CommonUtils.class);


    public static F7CommonUtils get() {
        return new F7CommonUtils();
    }


    /**
     * <p>获取数据类型</p>
     * <p>未控制,暂解决成员和属性之间的区分</p>
     */
    public String getDataType(@NotNull final Control control) {
        String controlKey = control.getKey();
        // Any key other than treeproperty yields type 1, so member is the default.
        String dataType = "1";
        if ("lefttree".equals(controlKey)) {
            dataType = "1";
        } else if ("treeproperty".equals(controlKey)) {
            dataType = "2";
        }
        return dataType;
    }

    /**
     * <p>清除选中的成员</p>
     */
    public void clearMemberRange(@NotNull final IFormView view,
                                 @NotNull final IDataModel dataModel,
                                 @NotNull final IPageCache pageCache) {

        // The cache is read before it is reset, since unClearTreeNode needs each node's stored
        // type to choose which tree to uncheck. Only then are the cache and all entryentity rows
        // cleared.
        Map<String, SelectedMember> selectData = getSelectedIdsFromCache(pageCache);
        unClearTreeNode(view, new ArrayList<>(selectData.keySet()), selectData);
        cacheSelectMemberNew(pageCache, null);
        dataModel.deleteEntryData("entryentity");
    }


    /**
     * <p><b>清除选中的树节点</b></p>
     *
     * @param nodes 要取消勾选的节点id
     */
    public void unClearTreeNode(@NotNull final IFormView view,
                                List<String> nodes,
                                Map<String, SelectedMember> selectData) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        List<String> memberIds = Lists.newArrayListWithExpectedSize(nodes.size());
        List<String> propIds = Lists.newArrayListWithExpectedSize(nodes.size());
        // Type 2 nodes are unchecked in the property tree and all others in the member tree. A
        // node with no entry in selectData goes into both lists.
        for (String nodeId : nodes) {
            SelectedMember selectedMember = selectData.get(nodeId);
            if (selectedMember != null) {
                final String type = selectedMember.getType();
                if ("2".equals(type)) {
                    propIds.add(nodeId);
                } else {
                    memberIds.add(nodeId);
                }
            } else {
                //成员/属性列表都刷新下
                memberIds.add(nodeId);
                propIds.add(nodeId);
            }
        }
        TreeView treeView = (TreeView) view.getControl("lefttree");
        if (treeView != null && !memberIds.isEmpty()) {
            treeView.uncheckNodes(memberIds);
        }
        TreeView propView = (TreeView) view.getControl("treeproperty");
        if (propView != null && !propIds.isEmpty()) {
            propView.uncheckNodes(propIds);
        }

    }

    /**
     * <p>显示选中成员数量</p>
     *
     * @param selectedSize 表格实体中选中的成员数量
     */
    public void showSelectedSize(@NotNull final IFormView view,
                                 @NotNull final IPageCache pageCache,
                                 int selectedSize) {
        String cacheAllSize = pageCache.get("CACHE_TREE_ALL");
        // A missing CACHE_TREE_ALL value shows the total as 0; for example, 3 selected gives
        // (3/0).
        int allSize = StringUtils.isNotEmpty(cacheAllSize) ? Integer.parseInt(cacheAllSize) : 0;
        Label labSelected = (Label) view.getControl("selected");
        if (labSelected != null) {
            labSelected.setText(String.format("(%d/%d)", selectedSize, allSize));
        }
    }

    /**
     * <p>根据搜索值构建查询过滤条件</p>
     * <p>空格分隔为或关系, &分隔为和关系</p>
     */
    public static QFilter getSearchFilter(String searchText) {
        // Null or empty text returns null, which means no search filter.
        if (StringUtils.isEmpty(searchText)) {
            return null;
        }
        String _searchText = searchText.trim();

        _searchText = filterIllegality(_searchText);

        // Spaces are tried first. For "a&b c", the a&b part becomes an AND of two terms, then is
        // ORed with c. If neither separator appears after position 0, the whole text becomes one
        // like term.
        QFilter searchFilter = getSearchFilter(_searchText, " ", true);
        if (searchFilter == null) {
            searchFilter = getSearchFilter(_searchText, "&", false);
        }
        if (searchFilter == null) {
            searchFilter = new QFilter("number", "like", "%" + _searchText + "%")
                    .or("name", "like", "%" + _searchText + "%");
        }

        return searchFilter;
    }

    /**
     * Maps regex keys to replacements. Full-width space and ampersand become ASCII, and % is
     * removed. The words and/or between spaces are dropped case-insensitively, so "a and b"
     * becomes "ab".
     */
    private final static HashMap<String, String> replaceArgs = new HashMap<>();

    static {
        //全角空格
        replaceArgs.put("　", " ");
        //全角&符号
        replaceArgs.put("＆", "&");
        //百分号
        replaceArgs.put("%", "");
        //去除and 语法关键字(不区分大小写)
        replaceArgs.put("(?i) and ", "");
        //去除or 语法关键字(不区分大小写)
        replaceArgs.put("(?i) or ", "");

    }

    private static String filterIllegality(String searchText) {

        if (StringUtils.isEmpty(searchText)) {
            return searchText;
        }
        for (Map.Entry<String, String> entry : replaceArgs.entrySet()) {
            // Each key is applied as a regular expression, not as literal text.
            searchText = searchText.replaceAll(entry.getKey(), entry.getValue());
        }

        return searchText;
    }

    private static QFilter getSearchFilter(String searchText, String SEP_MARK, boolean isOr) {
        QFilter searchFilter = null;
        // 判断是否包含连结符
        if (searchText.indexOf(SEP_MARK) > 0) {
            String[] tmpStr = searchText.split(SEP_MARK);
            for (String str : tmpStr) {
                //去空格
                String _tmpStr = str.trim();
                // 查询子串
                QFilter tmpFilter = getSearchFilter(_tmpStr, "&", false);
                if (tmpFilter == null) {
                    tmpFilter = new QFilter("number", "like", "%" + _tmpStr + "%")
                            .or("name", "like", "%" + _tmpStr + "%");
                }
                if (searchFilter == null) {
                    searchFilter = tmpFilter;
                } else {
                    if (isOr) {
                        searchFilter.or(tmpFilter);
                    } else {
                        searchFilter.and(tmpFilter);
                    }
                }
            }
        }
        return searchFilter;
    }

}
