/*
 * Holds the settings for a tree-list selector: the base entity id kept by the parent context, the
 * bill form id, the records already chosen, a tree builder class name, and a flag for querying
 * every child of the root. Lombok generates the getters and setters, and the flag has its own
 * accessors.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.Collection;

import kd.epm.epbs.common.tree.DynamicTreeContext;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class TreeListF7Context extends DynamicTreeContext {

    /**
     * 基础子报表单id
     */
    private  String      billFormId;
    /**
     * 已选中的记录 单据id 集合 or 对应实体pk 值集合
     */
    private  Collection<Object>    selectRecords;

    /**
     * 树构建实现类
     */
    private  String      treeBuilderClazz;
    /**
     * Read by TreeListSelectedF7Helper.genListQFilter: when true and the focused node is the root,
     * the filter covers the nodes reached from the root instead of the root alone.
     */
    private  boolean      isRootQueryAllChilds;

    public TreeListF7Context(String baseEntityId) {
        super(baseEntityId);
    }

    public TreeListF7Context(String baseEntityId, String billFormId) {
        this(baseEntityId);
        this.billFormId = billFormId;
    }

    public void setRootQueryAllChilds(boolean enable) {
        this.isRootQueryAllChilds = enable;
    }

    public boolean isRootQueryAllChilds() {
        return isRootQueryAllChilds;
    }
}
