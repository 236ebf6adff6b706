/*
 * Pushes dimension members into the OLAP cubes of business models with the saveCube command on the
 * model's data source. updateOLAPBase sends one dimension's full member list to every
 * already-built cube that references it. initOLAPBase creates a business model's cube with all the
 * dimensions it references, in dseq order and without members.
 */
package kd.epm.epbs.business.model.bizmodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.OlapManagerHelper;

/**
 * 业务模型的 OLAP 立方体
 */
public class BizModelInitHelper {

    /** 维度的成员变了：引用该维度的业务模型，其已建立的立方体得到维度的全部成员 */
    public static void updateOLAPBase(long modelId, long dimensionId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DimensionBean dimension = modelCache.getDimensionById(dimensionId);
        // An id unknown to the model cache ends the call without touching any cube.
        if (dimension == null) {
            return;
        }
        // Members come from the member tree entity that the cache maps to this dimension, taking
        // every number regardless of view.
        List<String> members = QueryServiceHelper.query(modelCache.getMemberTreeModelByDimensionId(dimensionId), "number",
                new QFilter("dimension", "=", dimensionId).toArray()).stream().map(m -> m.getString("number")).collect(Collectors.toList());
        for (DynamicObject ref : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_dimmodelref"), "bizmodel.cubenumber cube",
                new QFilter("dimension", "=", dimensionId).toArray())) {
            String cube = ref.getString("cube");
            // Cubes not yet built are skipped, so this method only updates existing cubes and
            // never creates one.
            if (OlapServiceHelper.isExistCube(cube, modelId)) {
                Map<String, Object> args = new HashMap<>(4);
                args.put("cube", cube);
                // Only this dimension is sent, mapped to its complete list of member numbers.
                args.put("dimensions", java.util.Collections.singletonMap(dimension.getNumber(), members));
                OlapManagerHelper.execute(DataConnectCacheUtil.getDataSourceByModel(modelId), "saveCube", args);
            }
        }
    }

    /** 多维模型启用：在体系的数据源上建立模型的立方体，含模型引用的维度 */
    public static void initOLAPBase(long bizModelId, EpbsModelCache modelCache) {
        long modelId = modelCache.getModel().getId();
        DynamicObject bizModel = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_bizmodel"), "cubenumber",
                new QFilter("id", "=", bizModelId).toArray());
        // A LinkedHashMap keeps the dseq order of the query in the argument.
        Map<String, Object> dimensions = new java.util.LinkedHashMap<>(8);
        for (DynamicObject ref : QueryServiceHelper.query(modelCache.getMetaDataEntity("epbs_dimmodelref"), "dimension.number number",
                new QFilter("bizmodel", "=", bizModelId).toArray(), "dseq")) {
            // Each dimension is added with an empty member list, so the cube is created with its
            // dimensions but no members.
            dimensions.put(ref.getString("number"), java.util.Collections.emptyList());
        }
        Map<String, Object> args = new HashMap<>(4);
        args.put("cube", bizModel.getString("cubenumber"));
        args.put("dimensions", dimensions);
        OlapManagerHelper.execute(DataConnectCacheUtil.getDataSourceByModel(modelId), "saveCube", args);
    }
}
