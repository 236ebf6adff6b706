/*
 * Serializable parameter carrying the dimensions a multidimensional model references, each mapped
 * to its view id; LinkedHashMap keeps the dimensions in insertion order.
 */
package kd.epm.epbs.business.model.bizmodel.muitlref;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 多维模型启用的参数：模型引用的维度及其视图
 */
public class BizModelMuitlRefParam implements Serializable {

    private Map<Long, Long> dimIdAndViewIdMap = new LinkedHashMap<>();

    public Map<Long, Long> getDimIdAndViewIdMap() {
        return dimIdAndViewIdMap;
    }

    public void setDimIdAndViewIdMap(Map<Long, Long> dimIdAndViewIdMap) {
        this.dimIdAndViewIdMap = dimIdAndViewIdMap;
    }
}
