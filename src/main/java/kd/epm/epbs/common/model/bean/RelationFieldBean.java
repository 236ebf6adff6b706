/*
 * Holds one relation-model field with the member ranges saved on it. Each dimmembers row becomes a
 * RelationFieldDimsBean when the bean is built.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 关系模型的字段（epbs_relationmodelentity）与它已保存的成员范围
 */
public class RelationFieldBean implements Serializable {

    private final long id;

    private final String number;

    private final long dimensionId;

    private final List<RelationFieldDimsBean> dimMembers = new ArrayList<>();

    public RelationFieldBean(DynamicObject field) {
        this.id = field.getLong("id");
        this.number = field.getString("number");
        this.dimensionId = field.getLong("dimensionid");
        // Entries keep the order of the dimmembers collection.
        field.getDynamicObjectCollection("dimmembers").forEach(m -> dimMembers.add(new RelationFieldDimsBean(m)));
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    /**
     * Returns the live list, so a caller that changes it changes the cached bean as well.
     */
    public List<RelationFieldDimsBean> getDimMembers() {
        return dimMembers;
    }
}
