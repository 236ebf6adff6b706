/*
 * Serializable record of one dimension referenced by a business model: its sequence number and a
 * mutable list of view ids that callers fill through the getter.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 业务模型引用的维度（epbs_dimmodelref）：顺序号与所用视图
 */
public class BizModelDimBean implements Serializable {

    private final long dimensionId;

    /**
     * Boxed type, so it may be null when no sequence is set.
     */
    private final Integer dseq;

    private final List<Long> viewIds = new ArrayList<>();

    public BizModelDimBean(long dimensionId, Integer dseq) {
        this.dimensionId = dimensionId;
        this.dseq = dseq;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public Integer getDseq() {
        return dseq;
    }

    public List<Long> getViewIds() {
        return viewIds;
    }
}
