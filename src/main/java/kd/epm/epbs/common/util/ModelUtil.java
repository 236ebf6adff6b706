package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.ModelBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * 体系的应用类型等
 */
public class ModelUtil {

    /** 体系的来源应用；体系不存在时为 null */
    public static AppTypeEnum getAppType(long modelId) {
        ModelBean model = ModelCacheHelper.getModel(modelId);
        return model == null ? null : AppTypeEnum.getEnumByAppnum(model.getSrcAppNum());
    }

    /** 体系（id、来源应用等） */
    public static DynamicObjectCollection queryEpbsModel(QFilter filter) {
        return QueryServiceHelper.query("epbs_model", "id,shownumber,name,srcappnum", filter == null ? null : filter.toArray());
    }
}
