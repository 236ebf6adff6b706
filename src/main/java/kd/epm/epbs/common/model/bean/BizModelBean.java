/*
 * Serializable snapshot of a business model row, holding its id, number, cube number and
 * unique-check value. The dimension and relation-field maps start empty and are filled by callers
 * through the returned live maps.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务模型：立方与它引用的维度
 */
public class BizModelBean implements Serializable {

    private final long id;

    private final String number;

    private final String cube;

    private final String uniquecheck;

    /**
     * Insertion order is kept, so getDimensions lists dimension ids in the order they were put.
     */
    private final Map<Long, BizModelDimBean> dimMap = new LinkedHashMap<>();

    private final Map<Long, RelationFieldBean> relationFieldMap = new LinkedHashMap<>();

    public BizModelBean(DynamicObject bizModel) {
        this.id = bizModel.getLong("id");
        this.number = bizModel.getString("number");
        this.cube = bizModel.getString("cubenumber");
        this.uniquecheck = bizModel.getString("uniquecheck");
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** 立方编码 */
    public String getCube() {
        return cube;
    }

    public String getUniquecheck() {
        return uniquecheck;
    }

    /** 维度id -> 引用的维度 */
    public Map<Long, BizModelDimBean> getDimMap() {
        return dimMap;
    }

    /**
     * Returns a new list, so changing it does not touch the map.
     */
    public List<Long> getDimensions() {
        return new ArrayList<>(dimMap.keySet());
    }

    /** 关系模型：字段id -> 字段与它已保存的成员范围 */
    public Map<Long, RelationFieldBean> getRelationFieldMap() {
        return relationFieldMap;
    }
}
