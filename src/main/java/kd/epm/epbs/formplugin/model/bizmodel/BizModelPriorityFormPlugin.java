/*
 * Lets the user pick dimensions from a checkbox tree and arrange them into an ordered priority
 * list, then returns the chosen ids in that order to the calling form. The dimension list arrives
 * as a JSON custom parameter, and it fills both the tree and an entry grid. Ids already chosen
 * arrive as a comma-separated custom parameter and are preloaded as grid rows. Tree checks add
 * grid rows and unchecks remove them. The move, remove and clear buttons edit the grid, and the
 * tree and the page-cache list of checked ids are kept in step with it. The JSON list in the page
 * cache under "checkNodes" is the state shared across requests, so every handler that changes
 * selection reads it, updates it and writes it back.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.epm.epbs.business.bd.manage.ManageTreeHelper;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Acts as the listener for its own grid row clicks and tree check events, and implements
 * LeftTreeSearch for the left tree's search and next/previous navigation.
 */
public class BizModelPriorityFormPlugin extends AbstractBaseListPlugin implements RowClickEventListener, IMetaDataEntity, TreeNodeCheckListener, LeftTreeSearch {

    /**
     * Custom parameter key whose value is a JSON array of maps, each holding id, dimnumber_l,
     * dimname_l and dimtype_l for one dimension.
     */
    private static final String DIMLIST= "dimlist";

    public static final String TREESEARCH = "treesearch";
    public static final String ENTRYENTITY = "entryentity";
    public static final String LEFTTREE = "lefttree";
    public static final String BTN_SURE = "btn_sure";
    /**
     * Page-cache key for the JSON list of dimension ids currently checked in the tree and present
     * in the grid.
     */
    private static final String CHECK_NODES = "checkNodes";
    public static final String BTN_MOVE_UP = "btn_moveup";
    public static final String BTN_MOVE_DOWN = "btn_movedown";
    public static final String BTN_CLEAR_SELECTED = "btn_clearselected";
    public static final String BTN_REMOVE = "btn_remove";

    public static final String SEARCH_LIST = "searchlist";
    public static final String SEARCH_LIST_UP = "listup";
    public static final String SEARCH_LIST_DOWN = "listdown";

    /**
     * Wires the tree search box to searchap and the grid search box to searchapList, registers all
     * button clicks handled in click, and makes this plugin the grid row-click and tree node-check
     * listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search se = this.getControl(BizModelPriorityFormPlugin.TREESEARCH);
        if (se != null) {
            se.addEnterListener(evt -> {
                searchap(evt);
            });
        }

        Search search = this.getControl(BizModelPriorityFormPlugin.SEARCH_LIST);
        if (search != null) {
            search.addEnterListener(evt -> {
                searchapList(evt);
            });
        }
        this.addClickListeners(BizModelPriorityFormPlugin.BTN_SURE);
        this.addClickListeners("searchbefore", "searchnext", BTN_MOVE_UP, BTN_MOVE_DOWN, BTN_CLEAR_SELECTED,
                SEARCH_LIST_UP, SEARCH_LIST_DOWN, BTN_REMOVE);
        EntryGrid grid = this.getControl(BizModelPriorityFormPlugin.ENTRYENTITY);
        grid.addRowClickListener(this);
        TreeView treeView = (TreeView) this.getView().getControl(BizModelPriorityFormPlugin.LEFTTREE);
        treeView.addTreeNodeCheckListener(this);
    }


    /**
     * Enter in the grid search box always searches downward. Empty text does nothing, and no tip
     * is shown.
     */
    private void searchapList(SearchEnterEvent evt) {
        String searchTxt = evt.getText();
        if (StringUtils.isNotEmpty(searchTxt)) {
            searchList(searchTxt, true);
        }
    }

    /**
     * Finds the next matching grid row after, or before, the cursor stored under
     * CACHE_LIST_ROW_INDEX, selects it and moves the cursor there. With no cursor or an unparsable
     * one, the search starts at row 0 going down or at the last row going up. There is no
     * wrap-around, and a miss leaves the cursor unchanged. Example: with 5 rows and cursor 3, down
     * scans rows 4 onward, and up scans rows 2 to 0.
     */
    protected void searchList(String searchTxt, boolean isDown) {
        DynamicObjectCollection selMembers = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Integer> selectRows = new ArrayList<>();
        if (selMembers != null && !selMembers.isEmpty()) {
            int selRowIndex = -1;
            String _selRowIndex = this.getPageCache().get("CACHE_LIST_ROW_INDEX");
            if (StringUtils.isNotEmpty(_selRowIndex)) {
                try {
                    selRowIndex = Integer.parseInt(_selRowIndex);
                } catch (Exception exception) {

                }
            }
            if (isDown) {
                int rowIndex = selRowIndex != -1 ? selRowIndex + 1 : 0;
                for (int i = rowIndex, in = selMembers.size(); i < in; i++) {
                    DynamicObject selMember = selMembers.get(i);
                    if (selMember != null && equalsSearchText(selMember, searchTxt)) {
                        this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(i));
                        selectRows.add(i);
                        break;
                    }
                }
            } else {
                // The min keeps an upward start in range after rows were removed: a cursor of 7
                // with 5 rows starts at row 4.
                int rowIndex = selRowIndex != -1 ? Math.min(selRowIndex, selMembers.size()) - 1 : selMembers.size() - 1;
                for (int i = rowIndex; i >= 0; i--) {
                    DynamicObject selMember = selMembers.get(i);
                    if (selMember != null && equalsSearchText(selMember, searchTxt)) {
                        this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(i));
                        selectRows.add(i);
                        break;
                    }
                }
            }
        }

        if (selectRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "BizModelPriorityFormPlugin_1", "epm-epbs-formplugin", new Object[0]), 1000);
        } else {
            EntryGrid entry = this.getControl(ENTRYENTITY);
            if (entry != null) {
                // At most one index is ever added to the list, so the selection holds only the
                // matched row.
                int[] rows = selectRows.stream().mapToInt(x -> x).toArray();
                entry.selectRows(rows, 0);
            }
        }
    }

    /**
     * Matches when the dimnumber_l1 value contains the text exactly as typed, case-sensitive, or
     * when the dimname_l1 value contains it ignoring case. Empty values never match.
     */
    public static boolean equalsSearchText(@NotNull DynamicObject member, @NotNull String searchTxt) {
        String name = member.getString("dimnumber_l1");
        String number = member.getString("dimname_l1");
        String _searchTxt = searchTxt.toLowerCase();
        return (StringUtils.isNotEmpty(name) && name.contains(searchTxt))
                || (StringUtils.isNotEmpty(number) && number.toLowerCase().contains(_searchTxt));
    }

    /**
     * Trims and lowercases the typed text, then searches the tree root that ManageTreeHelper reads
     * from the page cache.
     */
    private void searchap(SearchEnterEvent evt) {
        String text = evt.getText().trim().toLowerCase();
        TreeNode root = ManageTreeHelper.getCacheLefTreeRoot(this);
        TreeView treeView = (TreeView) this.getView().getControl(BizModelPriorityFormPlugin.LEFTTREE);
        this.leftSearch(treeView, root, text);
    }

    /**
     * Reads the dimension list and the earlier priority ids, then preloads grid rows in that saved
     * order. It builds the tree with those rows checked and stores the checked ids as the starting
     * page-cache state.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String dimlistStr = (String) this.getView().getFormShowParameter().getCustomParam(DIMLIST);
        // Comma-separated ids. A LinkedHashSet keeps their order, which becomes the row order, and
        // drops repeated ids.
        String cacheStr =(String) this.getView().getFormShowParameter().getCustomParam("priority_cache");
        List<String> checkNodeIds = new ArrayList<>(16);
        Set<String> cacheStrSet = new LinkedHashSet<>(16);
        if (StringUtils.isNotEmpty(cacheStr)) {
            cacheStrSet = new LinkedHashSet<>(Arrays.asList(cacheStr.split(",")));
        }

        // Must run before initTree because it fills checkNodeIds, which initTree uses to decide
        // which tree nodes start checked.
        this.setSelectEntryentity(dimlistStr,cacheStrSet,checkNodeIds);
        this.initTree(dimlistStr, checkNodeIds);
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodeIds));
        // Marks the preloaded rows as unchanged so opening the form does not count as a user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * Keeps grid rows in step with tree checks under a lock on the plugin, reading the checked-id
     * list from the page cache each time. Checking root adds every child not yet selected and
     * checks them all in the tree. Unchecking root clears everything. Other nodes add or remove a
     * single row.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        boolean checked = evt.getChecked();
        Object nodeId = evt.getNodeId();
        if (nodeId == null) {
            return;
        }
        if (evt.getSource() instanceof TreeView) {
            synchronized(this) {
                List<String> checkNodes = SerializationUtils.fromJsonString(this.getPageCache().get(CHECK_NODES), List.class);
                if (checked) {
                    // The helper writes the list back to the cache after each child, so later
                    // events see the updated state.
                    if ("root".equals(nodeId)) {
                        TreeNode treeNode = ManageTreeHelper.getSelectedNode(nodeId.toString(), this);
                        List<TreeNode> children = treeNode.getChildren();
                        children.forEach((c) -> {
                            this.selectedNode(String.valueOf(c.getId()), checkNodes);
                        });
                        TreeView tree=this.getControl(LEFTTREE);
                        tree.checkNodes(children);
                    } else if (!checkNodes.contains(nodeId)) {
                        TreeView treeView = (TreeView)evt.getSource();
                        List<Map<String, Object>> nodes = treeView.getTreeState().getCheckedNodes();
                        Map<String, Object> node = null;

                        // Looks the node up in the tree's current checked state by id. If it is
                        // not there, nothing is added.
                        for (Map<String, Object> _node : nodes) {
                            if (nodeId.equals(_node.get("id"))) {
                                node = _node;
                                break;
                            }
                        }

                        if (node != null) {
                            this.selectedNode(String.valueOf(node.get("id")), checkNodes);
                        }
                    }
                } else if ("root".equals(nodeId)) {
                    this.clearSelected(null);
                } else {
                    this.unSelectedNode(nodeId.toString(), checkNodes);
                }
            }
        }
    }
    /**
     * Deletes the grid row whose id matches, removes the id from the checked list, unchecks the
     * tree node and saves the list to the page cache.
     */
    private void unSelectedNode(String nodeId, List<String> checkNodes ){

        DynamicObjectCollection selDims = this.getModel().getEntryEntity(ENTRYENTITY);
        for(int i=0;i<selDims.size();i++){
            DynamicObject dynamicObject=selDims.get(i);
            if(nodeId.equals(dynamicObject.getString("id"))){
                this.getModel().deleteEntryRow(ENTRYENTITY,i);
                checkNodes.remove(nodeId);
                TreeView tree=this.getControl(LEFTTREE);
                tree.uncheckNode(nodeId);
                this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodes));
            }
        }
    }
    /**
     * Looks up the tree node by id and adds a grid row from its data only when the id is not yet
     * in the checked list. The list is re-saved whenever the node carries data. The root node's
     * data holds only "type" and is non-empty, so a guard on root rests on the callers, which pass
     * only child ids.
     */
    private void selectedNode(String id, @NotNull List<String> checkNodes) {
        TreeNode treeNode = ManageTreeHelper.getSelectedNode(id, this);
        Map<String, String> dataMap = (Map)treeNode.getData();
        if (dataMap.size() > 0) {
            if (!checkNodes.contains(id)) {
                this.fillBillList(dataMap);
                checkNodes.add(id);
            }
            this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodes));
        }

    }

    /**
     * Appends one grid row, copying the tree data keys (dimnumber_l, dimname_l, dimtype_l) into
     * the grid fields with the "1" suffix, and refreshes the grid.
     */
    protected void fillBillList(@NotNull Map<String, String> dataMap) {
        int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY);
        this.getModel().setValue("id", dataMap.get("id"), rowIndex);
        this.getModel().setValue("dimnumber_l1", dataMap.get("dimnumber_l"), rowIndex);
        this.getModel().setValue("dimname_l1", dataMap.get("dimname_l"), rowIndex);
        this.getModel().setValue("dimtype_l1", dataMap.get("dimtype_l"), rowIndex);
        this.getView().updateView(ENTRYENTITY);
    }
    /**
     * Fills grid rows for the saved priority ids in the order of cacheStrSet. It also records each
     * id in checkNodeIds so the tree can check them.
     */
    private void setSelectEntryentity(String dimlistStr,Set<String> cacheStrSet,List<String> checkNodeIds) {
        if(StringUtils.isNotEmpty(dimlistStr)) {
            List<Map> entryEntity = SerializationUtils.fromJsonString(dimlistStr, List.class);
            if (entryEntity != null && entryEntity.size() > 0 && cacheStrSet.size()>0) {
                Set<String> finalCacheStrSet = cacheStrSet;
                // Indexes the dimension maps by id, keeping the first map when an id repeats in
                // the dimension list.
                Map<String, Map> selectedMap = entryEntity.stream().filter(c -> finalCacheStrSet.contains(c.get("id").toString())).collect(Collectors.toMap((x) -> x.get("id").toString(), Function.identity(), (k1, k2) -> k1));
                // One row is created for every saved id before any is filled, so row i matches the
                // i-th id in the set. Example: saved "b,a" gives row 0 = b and row 1 = a.
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, cacheStrSet.size());
                DynamicObjectCollection refDynamicObjects = getModel().getEntryEntity(ENTRYENTITY);

                // its size is the index of the row being filled
                List countList =new ArrayList<>();
                cacheStrSet.forEach(c->{
                    Map dimRef = selectedMap.get(c);
                    DynamicObject entry = refDynamicObjects.get(countList.size());
                    if(dimRef.size()>0){
                        checkNodeIds.add(String.valueOf(dimRef.get("id")));
                        entry.set("id", dimRef.get("id"));
                        entry.set("dimnumber_l1", dimRef.get("dimnumber_l"));
                        entry.set("dimname_l1", dimRef.get("dimname_l"));
                        entry.set("dimtype_l1", dimRef.get("dimtype_l"));
                    }
                    // Advances the row index whether or not the row was filled.
                    countList.add("");
                });
            }
            this.getView().updateView(ENTRYENTITY);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Refreshes the grid after every form operation so the client shows the model's current
        // rows.
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        Search search = this.getControl(BizModelPriorityFormPlugin.SEARCH_LIST);

        String searchTxt = search.getSearchKey();
        switch (key) {
            case SEARCH_LIST_UP:
                if(StringUtils.isEmpty(search.getSearchKey())){ return;}

                searchList( searchTxt, false);
                break;
            case SEARCH_LIST_DOWN:
                if(StringUtils.isEmpty(search.getSearchKey())){ return;}

                searchList( searchTxt, true);
                break;
            // Returns the grid's ids to the parent, joined by commas in grid order, then closes
            // the form. Example: rows 11, 7, 42 become "11,7,42".
            case "btn_sure":

                Map<String, Object> returnData = new HashMap(16);
                Map<String, List<String>> selectedMembers = this.getRefRows();
                Set<String> keySet = selectedMembers.keySet();
                String selectData = String.join(",", keySet);
                returnData.put("selectData", selectData);
                this.getView().returnDataToParent(returnData);
                this.getView().close();

                break;
            case "searchbefore":
            case "searchnext":
                TreeView treeView = (TreeView) this.getView().getControl(BizModelPriorityFormPlugin.LEFTTREE);
                TreeNode root = ManageTreeHelper.getCacheLefTreeRoot(this);

                // Passes true to search forward for "searchnext" and false for "searchbefore".
                this.leftSearchNext(treeView, root, "searchnext".equals(key));

                break;
            case BTN_MOVE_UP:
                this.click_moveUp(evt);
                break;
            case BTN_MOVE_DOWN:
                this.click_moveDown(evt);
                break;
            case BTN_CLEAR_SELECTED:
                this.clearSelected(evt);
                break;
            case BTN_REMOVE:
                this.click_remove(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Deletes all grid rows and unchecks their tree nodes plus root, then resets the cached
     * checked list to empty. The event argument is not read, so treeNodeCheck calls it with null.
     */
    protected void clearSelected(EventObject evt) {
        List<String> ids = getModel().getEntryEntity(ENTRYENTITY).stream().map(e -> e.getString("id")).collect(Collectors.toList());
        ids.add("root");
        this.getModel().deleteEntryData(ENTRYENTITY);
        TreeView tree = this.getControl(LEFTTREE);
        tree.uncheckNodes(ids);
        this.getView().updateView(ENTRYENTITY);
        List<String> checkNodes = new ArrayList(16);
        this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodes));
    }

    /**
     * Maps each row's id to (id, name, row index as text, null, "1"). The linked map keeps grid
     * order, and a repeated id keeps its first position while taking the later row's values.
     */
    private Map<String, List<String>> getRefRows() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        Map<String, List<String>> selectedIds = Maps.newLinkedHashMapWithExpectedSize(entryEntity.size());

        for(int i=0;i<entryEntity.size();i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            String id = IDUtils.toString(dynamicObject.get("id"));
            String name = dynamicObject.getString("dimname_l1");
            selectedIds.put(id, Arrays.asList(id, name, i+"", null, "1"));
        }
        return selectedIds;
    }

    /**
     * Builds a fresh tree from the dimension list under a single root "root", and stores it in the
     * page cache as base64 under "treelist". It then replaces all nodes in the tree control and
     * checks those whose ids were preselected.
     */
    public void initTree(String dimlistStr,List<String> checkNodeIds) {
        List<TreeNode> checkNodes = Lists.newArrayListWithExpectedSize(checkNodeIds.size());
        String headId = "root";
        TreeNode root = new TreeNode();
        root.setId(headId);
        root.setParentid("");
        root.setText(ResManager.loadKDString("维度", "BizModelPriorityFormPlugin_2", "epm-epbs-formplugin", new Object[0]));
        // Root data carries only a type marker, unlike child nodes, whose data is the full
        // dimension map.
        Map<String, String> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("type", "root");
        root.setData(dataMap);
        this.createNode(dimlistStr,root, headId, checkNodeIds, checkNodes);
        root.setIsOpened(true);
        this.getPageCache().put("treelist", SerializationUtils.serializeToBase64(root));
        TreeView tree = this.getControl(LEFTTREE);
        tree.deleteAllNodes();
        tree.addNode(root);
        if (checkNodes.size() > 0) {
            tree.checkNodes(checkNodes);
        }
    }

    /**
     * Adds one child under root for each dimension map, labelled with its number and name. Nodes
     * whose id is in checkNodeIds are collected into checkNodes for initTree to check.
     */
    public void createNode(String dimlistStr,TreeNode root, String headId, List<String> checkNodeIds, List<TreeNode> checkNodes) {
        if(StringUtils.isNotEmpty(dimlistStr)) {
            List<Map> entryEntity = SerializationUtils.fromJsonString(dimlistStr, List.class);
            if (entryEntity != null && entryEntity.size() > 0) {
                List<TreeNode> children = new ArrayList<>(entryEntity.size());
                if (entryEntity != null && entryEntity.size() > 0) {
                    for (int i = 0; i < entryEntity.size(); i++) {
                        Map dimRef = entryEntity.get(i);
                        TreeNode entry = new TreeNode();
                        String id = dimRef.get("id").toString();
                        entry.setParentid(headId);
                        entry.setId(id);
                        entry.setText(dimRef.get("dimnumber_l") + " " + dimRef.get("dimname_l"));
                        // The dimension map itself becomes the node data, and selectedNode later
                        // reads it back to fill the grid row.
                        entry.setData(dimRef);
                        if (checkNodeIds.contains(id)) {
                            checkNodes.add(entry);
                        }
                        children.add(entry);
                    }
                    root.setChildren(children);
                }
            }
        }
    }
    /**
     * Moves the selected grid rows up one position, or shows a tip when nothing is selected.
     */
    protected void click_moveUp(EventObject evt) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        if (entryGrid != null) {

            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length != 0) {
                Arrays.stream(rows).forEach(rowIndex -> {
                    if (rowIndex == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据已经处于第一行，无法继续上移","BizModelPriorityFormPlugin_4","epm-epbs-formplugin", new Object[0]));
                        // This return ends only the current lambda call. The tip appears for a
                        // selected first row, and the move below runs in every case.
                        return;
                    }
                });
                this.getModel().moveEntryRowsUp(ENTRYENTITY, rows);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度。","BizModelPriorityFormPlugin_3","epm-epbs-formplugin", new Object[0]));
            }
        }

    }
    /**
     * Mirror of click_moveUp: row count - 1 is the last index, and the tip appears for it while
     * the move still runs.
     */
    protected void click_moveDown(EventObject evt) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length != 0) {
                int count = this.getModel().getEntryRowCount(ENTRYENTITY);
                Arrays.stream(rows).forEach(rowIndex -> {
                    if (rowIndex == count - 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据已经处于最后一行，无法继续下移。","BizModelPriorityFormPlugin_5","epm-epbs-formplugin", new Object[0]));
                        return;
                    }
                });
                this.getModel().moveEntryRowsDown(ENTRYENTITY, rows);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度。","BizModelPriorityFormPlugin_3","epm-epbs-formplugin", new Object[0]));
            }
        }

    }
    /**
     * Removes the selected rows from the grid and unchecks their tree nodes. The ids are read
     * before any row is deleted, because deletion shifts the row indexes.
     */
    protected void click_remove(EventObject evt) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        if (entryGrid != null) {
            int[] rows = entryGrid.getSelectRows();
            if (rows != null && rows.length != 0) {
                List<String> unCheckedIds = new ArrayList(rows.length);

                for (int row : rows) {
                    DynamicObject member = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
                    if (member != null) {
                        unCheckedIds.add(member.getString("id"));
                    }
                }
                // Reads, updates and writes the cached checked list under the same lock
                // treeNodeCheck uses.
                synchronized(this) {
                    List<String> checkNodes = SerializationUtils.fromJsonString(this.getPageCache().get(CHECK_NODES), List.class);
                    TreeView tree = this.getControl(LEFTTREE);
                    tree.uncheckNodes(unCheckedIds);
                    unCheckedIds.forEach((c) -> {
                        checkNodes.remove(c);
                    });
                    this.getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(checkNodes));
                    this.getModel().deleteEntryRows(ENTRYENTITY, rows);
                    int sourceSize = this.getModel().getEntryEntity(ENTRYENTITY) == null ? 0 : this.getModel().getEntryEntity(ENTRYENTITY).size();
                    // With no rows left, root is unchecked so the tree shows nothing selected.
                    if (sourceSize == 0) {
                        tree.uncheckNode("root");
                    }
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度。","BizModelPriorityFormPlugin_3","epm-epbs-formplugin", new Object[0]));
            }
        }
    }

}
