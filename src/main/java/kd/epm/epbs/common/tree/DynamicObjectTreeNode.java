/*
 * A node of a grid tree. It holds either a data map or a DynamicObject, depending on which
 * constructor built it, and collects its children in insertion order.
 */
package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 表格树的节点：记录id、上级id、行数据与下级节点
 */
public class DynamicObjectTreeNode {

    private final long id;

    private final long pid;

    private Map<String, Object> data;

    private DynamicObject dynamicObject;

    private final List<DynamicObjectTreeNode> children = new ArrayList<>();

    public DynamicObjectTreeNode(long id, long pid, Map<String, Object> data) {
        this.id = id;
        this.pid = pid;
        this.data = data;
    }

    /**
     * data stays null on this path. The map constructor leaves dynamicObject null instead.
     */
    public DynamicObjectTreeNode(long id, long pid, DynamicObject dynamicObject) {
        this.id = id;
        this.pid = pid;
        this.dynamicObject = dynamicObject;
    }

    public long getId() {
        return id;
    }

    public long getPid() {
        return pid;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public List<DynamicObjectTreeNode> getChildren() {
        return children;
    }

    /**
     * No check is made for duplicates or for a matching parent id.
     */
    public void addChild(DynamicObjectTreeNode child) {
        children.add(child);
    }
}
