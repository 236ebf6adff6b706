package kd.epm.epbs.common.model.cache;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 体系缓存
 */
public class EpbsModelCache implements Serializable {

    private final DynamicObject model;

    public EpbsModelCache(DynamicObject model) {
        this.model = model;
    }

    public DynamicObject getModel() {
        return model;
    }
}
