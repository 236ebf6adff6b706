/*
 * Keeps dimension types read from epbs_dimtype. Lookups by id are cached per id in a concurrent
 * map, which is filled from the database on a miss. The by-app and full-map queries always go to
 * the database and never read or fill the map.
 */
package kd.epm.epbs.common.model.cache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.DimTypeBean;

/**
 * 维度类型缓存（epbs_dimtype）；未缓存的按id从库中读取
 */
public class DimTypeCache {

    private static final String ENTITY = "epbs_dimtype";

    private static final String FIELDS = "id,number,name,shortnumber,type,appnumber,membertreemodel,membertreefrom,basemembermodel,isshowview";

    private final Map<Long, DimTypeBean> dimTypes = new ConcurrentHashMap<>();

    /**
     * A miss queries one row. If no row is found, null is returned and nothing is cached, so the
     * next call queries again. Two threads that miss at the same time may both query, and the
     * later put wins.
     */
    public DimTypeBean getDimTypeById(long dimTypeId) {
        DimTypeBean bean = dimTypes.get(dimTypeId);
        if (bean == null) {
            DynamicObject dimType = QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter("id", "=", dimTypeId).toArray());
            if (dimType == null) {
                return null;
            }
            bean = new DimTypeBean(dimType);
            dimTypes.put(dimTypeId, bean);
        }
        return bean;
    }

    /** 应用的已启用维度类型 */
    public List<DimTypeBean> getDimTypeByApp(String appNum) {
        // Only rows with status "1" are returned, ordered by number.
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter("appnumber", "=", appNum).and("status", "=", "1").toArray(), "number")
                .stream().map(DimTypeBean::new).collect(Collectors.toList());
    }

    /** 全部维度类型：id -> 维度类型 */
    public Map<Long, DimTypeBean> getDimTypeMap() {
        Map<Long, DimTypeBean> result = new LinkedHashMap<>();
        QueryServiceHelper.query(ENTITY, FIELDS, null, "number").forEach(d -> result.put(d.getLong("id"), new DimTypeBean(d)));
        return result;
    }
}
