/*
 * Immutable snapshot of one dimension row. Each column is copied from a DynamicObject, so the bean
 * can be cached and serialized without holding the entity.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度
 */
public class DimensionBean implements Serializable {

    private final long id;

    private final String number;

    private final String name;

    private final String shortNumber;

    private final String desc;

    private final long dimTypeId;

    private final long refId;

    private final int dseq;

    /**
     * The DynamicObject must carry id, number, name, shortnumber, description, dtypeid, refid and
     * dseq. EpbsModelCache queries exactly these columns.
     */
    public DimensionBean(DynamicObject dimension) {
        this.id = dimension.getLong("id");
        this.number = dimension.getString("number");
        this.name = dimension.getString("name");
        this.shortNumber = dimension.getString("shortnumber");
        this.desc = dimension.getString("description");
        this.dimTypeId = dimension.getLong("dtypeid");
        this.refId = dimension.getLong("refid");
        this.dseq = dimension.getInt("dseq");
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same name field as getName.
     */
    public String getNameString() {
        return name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Id of the dimension type. EpbsModelCache resolves it to a DimTypeBean through the shared
     * dimension type cache.
     */
    public long getDimTypeId() {
        return dimTypeId;
    }

    public long getRefId() {
        return refId;
    }

    public int getDseq() {
        return dseq;
    }
}
