/*
 * Builds the query filters and default picks for a member selection dialog that is scoped to a
 * model and, optionally, to a business model. The dimension and view filters always restrict by
 * model or dimension, and they narrow further to the business model's own dimensions or views when
 * it is found in the model cache. The default-id methods run these filters against the cached
 * metadata entities and take the first row. When nothing matches, they return 0.
 */
package kd.epm.epbs.formplugin.model.memberf7.face;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDimBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;

public interface IEpbsMemberTree {

    /**
     * Starts from all dimensions of the model. When a business model id is set and resolves in the
     * cache, it adds an "id in" clause over that business model's dimension ids. An empty
     * dimension set adds nothing, so the filter then covers the whole model.
     */
    default QFilter getDimensionFilter(MemberF7Parameter parameter){
        QFilter filter_model=new QFilter("model","=",parameter.getModelId());
        if(IDUtils.isNotNull(parameter.getBizModelId())){
            EpbsModelCache cache= EpbsModelCacheHelper.get(parameter.getModelId());
            BizModelBean bizModelBean=cache.getBizModelById(parameter.getBizModelId());
            if(bizModelBean!=null){
                Set<Long> dimIds=new HashSet<>(bizModelBean.getDimensions());
                if(CollectionUtils.isNotEmpty(dimIds)){
                    filter_model.and("id","in",dimIds);
                }
            }
        }
        return filter_model;
    }

    default QFilter getViewFilter(MemberF7Parameter parameter){
        Long dimId= parameter.getDimensionId();
        QFilter filter_dim=new QFilter("dimension","=",dimId)
                .and("isgroup","=", false);
        // Each "in" clause is ANDed on, so when both this list and the business model's view ids
        // apply, only views present in both lists pass.
        if(parameter.getViewFilterList()!=null){
            filter_dim.and("id","in", parameter.getViewFilterList());
        }
        if(IDUtils.isNotNull(parameter.getBizModelId())){
            EpbsModelCache cache= EpbsModelCacheHelper.get(parameter.getModelId());
            BizModelBean bizModelBean=cache.getBizModelById(parameter.getBizModelId());
            if(bizModelBean!=null){
                Map<Long, BizModelDimBean> dimMap=bizModelBean.getDimMap();
                if(dimMap!=null){
                    BizModelDimBean bizModelDimBean=dimMap.get(dimId);
                    if(bizModelDimBean!=null){
                        List<Long> viewIds=new ArrayList<>(bizModelDimBean.getViewIds());
                        if(CollectionUtils.isNotEmpty(viewIds)){
                            filter_dim.and("id","in", viewIds);
                        }
                    }
                }
            }
        }
        return filter_dim;
    }

    /**
     * Dimensions are sorted by dseq, so the lowest-sequence dimension allowed by the filter is
     * returned.
     */
    default long getDefaultDimensionId(MemberF7Parameter parameter){
        EpbsModelCache cache= EpbsModelCacheHelper.get(parameter.getModelId());
        DynamicObjectCollection dimensions= QueryServiceHelper.query(cache.getMetaDataEntity("epbs_dimension"),
                "id",getDimensionFilter(parameter).toArray(),"dseq");
        if(!dimensions.isEmpty()){
            return dimensions.get(0).getLong("id");
        }
        return 0L;
    }

    /**
     * Views are sorted by createtime, and the earliest is the fallback. If a row for the selected
     * ids has a view among the allowed ones, that view wins. For example, with allowed views [5,
     * 9], a selected row on view 9 gives 9, while one on view 7 gives 5.
     */
    default long getDefaultViewId(MemberF7Parameter parameter){
        EpbsModelCache cache= EpbsModelCacheHelper.get(parameter.getModelId());
        DynamicObjectCollection views= QueryServiceHelper.query(cache.getMetaDataEntity("epbs_struct_view"),
                "id",getViewFilter(parameter).toArray(),"createtime");
        if(!views.isEmpty()){
            Map<Long, Integer> selectedData=parameter.getSelectedData();
            if(selectedData!=null){
                // Only one row is read for all selected ids, so the preference follows whichever
                // selected member's row comes back.
                DynamicObject selectedData_obj= QueryServiceHelper.queryOne(parameter.getEntityNumber(), "view",
                        new QFilter("id","in", selectedData.keySet()).toArray());
                if(selectedData_obj!=null){
                    long selectedData_obj_view=selectedData_obj.getLong("view");
                    List<Long> viewIds=views.stream().map(x->x.getLong("id")).collect(Collectors.toList());
                    if(viewIds.contains(selectedData_obj_view)){
                        return selectedData_obj_view;
                    }
                }
            }
            return views.get(0).getLong("id");
        }
        return 0L;
    }
}
