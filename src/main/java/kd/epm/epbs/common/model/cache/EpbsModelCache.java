/*
 * Caches one model and, lazily, its dimensions, views and business models, each in its own
 * concurrent map keyed by id. A lookup by id reads the map first. On a miss it queries the entity
 * named by getMetaDataEntity, stores the bean and returns it; a row that is not found returns null
 * and is not stored. Dimension types are not held here but come from the shared DimTypeCache. The
 * instance lives in the common cache through EpbsModelCacheHelper, so whatever it stores is shared
 * by every caller of the same model.
 */
package kd.epm.epbs.common.model.cache;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.ModelBean;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDimBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.RelationFieldBean;
import kd.epm.epbs.common.model.bean.ViewBean;

/**
 * 体系缓存：体系与它的维度、维度类型、视图和业务模型；未缓存的按id从库中读取
 */
public class EpbsModelCache implements Serializable {

    private final ModelBean model;

    private final Map<Long, DimensionBean> dimensions = new ConcurrentHashMap<>();

    private final Map<Long, ViewBean> views = new ConcurrentHashMap<>();

    private final Map<Long, BizModelBean> bizModels = new ConcurrentHashMap<>();

    public EpbsModelCache(DynamicObject model) {
        this.model = new ModelBean(model);
    }

    public ModelBean getModel() {
        return model;
    }

    /** 体系所属应用使用的实体：应用配置 entity.&lt;实体&gt; 指定，未指定时为EPBS的实体 */
    public String getMetaDataEntity(String entity) {
        // When the model has no source app, the plain EPBS entity is used and no configuration is
        // read.
        String appNum = model.getSrcAppNum();
        if (appNum == null || appNum.isEmpty()) {
            return entity;
        }
        // Example: for app "ABC" and entity "epbs_dimension", the key "entity.epbs_dimension" is
        // read from the configuration of "abc". If that key is absent, "epbs_dimension" is
        // returned.
        return ConfigurationContext.INSTANCE.loadByAppNum(appNum.toLowerCase()).getOrDefault("entity." + entity, entity);
    }

    public DimensionBean getDimensionById(long dimensionId) {
        DimensionBean bean = dimensions.get(dimensionId);
        if (bean == null) {
            // The model filter means an id from another model is not found and yields null.
            DynamicObject dimension = QueryServiceHelper.queryOne(getMetaDataEntity("epbs_dimension"),
                    "id,number,name,shortnumber,description,dtypeid,refid,dseq",
                    new QFilter("id", "=", dimensionId).and("model", "=", model.getId()).toArray());
            if (dimension == null) {
                return null;
            }
            bean = new DimensionBean(dimension);
            dimensions.put(dimensionId, bean);
        }
        return bean;
    }

    /** 体系的全部维度，按顺序号 */
    public Map<Long, DimensionBean> getDimensionMap() {
        Map<Long, DimensionBean> result = new LinkedHashMap<>();
        // Always queries, and refreshes the per-id map with every row returned. The result map
        // keeps the dseq order.
        QueryServiceHelper.query(getMetaDataEntity("epbs_dimension"), "id,number,name,shortnumber,description,dtypeid,refid,dseq",
                new QFilter("model", "=", model.getId()).toArray(), "dseq").forEach(d -> {
            DimensionBean bean = new DimensionBean(d);
            dimensions.put(bean.getId(), bean);
            result.put(bean.getId(), bean);
        });
        return result;
    }

    public DimTypeBean getDimTypeById(long dimTypeId) {
        return DimTypeCacheHelper.get().getDimTypeById(dimTypeId);
    }

    /**
     * Null when the dimension or its type cannot be found.
     */
    public DimTypeBean getDimTypeByDimensionId(long dimensionId) {
        DimensionBean dimension = getDimensionById(dimensionId);
        return dimension == null ? null : getDimTypeById(dimension.getDimTypeId());
    }

    public String getMemberTreeModelByDimensionId(long dimensionId) {
        DimTypeBean dimType = getDimTypeByDimensionId(dimensionId);
        return dimType == null ? null : dimType.getMemberTreemodel();
    }

    public ViewBean getViewById(long viewId) {
        ViewBean bean = views.get(viewId);
        if (bean == null) {
            // Views are looked up by id alone, without a model filter.
            DynamicObject view = QueryServiceHelper.queryOne(getMetaDataEntity("epbs_struct_view"),
                    "id,number,name,dimension,parent,isgroup,periodtype", new QFilter("id", "=", viewId).toArray());
            if (view == null) {
                return null;
            }
            bean = new ViewBean(view);
            views.put(viewId, bean);
        }
        return bean;
    }

    /** 维度的缺省视图：最早建立的公共视图 */
    public ViewBean getDefaultView(long dimensionId) {
        // Only non-group views of type "1" are considered, ordered by createtime and then id. The
        // earliest view wins, and id breaks ties. The result goes through getViewById and is
        // therefore cached.
        DynamicObjectCollection views = QueryServiceHelper.query(getMetaDataEntity("epbs_struct_view"), "id",
                new QFilter("dimension", "=", dimensionId).and("isgroup", "=", false).and("type", "=", "1").toArray(), "createtime,id");
        return views.isEmpty() ? null : getViewById(views.get(0).getLong("id"));
    }

    /** 业务模型与它引用的维度（epbs_dimmodelref）及所用视图 */
    public BizModelBean getBizModelById(long bizModelId) {
        BizModelBean bean = bizModels.get(bizModelId);
        if (bean == null) {
            // The business model bean is filled completely before it is put into the map, so the
            // map only ever holds finished beans.
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, getMetaDataEntity("epbs_bizmodel"));
            if (bizModel == null) {
                return null;
            }
            bean = new BizModelBean(bizModel);
            // References are read in dseq order. Each one adds its dimension, with the ids of its
            // views, to the dim map keyed by dimension id.
            for (DynamicObject ref : BusinessDataServiceHelper.load(getMetaDataEntity("epbs_dimmodelref"), "dimension,dseq,dimviews",
                    new QFilter("bizmodel", "=", bizModelId).toArray(), "dseq")) {
                long dimensionId = ref.getLong("dimension.id");
                BizModelDimBean dim = new BizModelDimBean(dimensionId, ref.getInt("dseq"));
                ref.getDynamicObjectCollection("dimviews").forEach(v -> dim.getViewIds().add(v.getLong("view.id")));
                bean.getDimMap().put(dimensionId, dim);
            }
            // Relation fields are also read in dseq order and keyed by their own id.
            for (DynamicObject field : BusinessDataServiceHelper.load(getMetaDataEntity("epbs_relationmodelentity"), "number,dimensionid,dimmembers",
                    new QFilter("bizmodel", "=", bizModelId).toArray(), "dseq")) {
                bean.getRelationFieldMap().put(field.getLong("id"), new RelationFieldBean(field));
            }
            bizModels.put(bizModelId, bean);
        }
        return bean;
    }
}
