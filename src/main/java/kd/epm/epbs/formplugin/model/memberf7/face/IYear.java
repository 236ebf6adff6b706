/*
 * Loads one year member's id, number, show number and name. It finds the member entity from the
 * dimension type of the parameter's year dimension in the model cache, then queries it by the
 * parsed year id.
 */
package kd.epm.epbs.formplugin.model.memberf7.face;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.f7.PeriodMemberF7Parameter;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public interface IYear {

    default DynamicObject getYear(PeriodMemberF7Parameter f7Param, String yearIdStr){
        // A non-numeric string makes parseLong throw NumberFormatException before any lookup.
        long yearId=Long.parseLong(yearIdStr);
        EpbsModelCache cache= EpbsModelCacheHelper.get(f7Param.getModelId());
        long yearDimId=f7Param.getYearDimId();
        DimTypeBean dimTypeBean= cache.getDimTypeByDimensionId(yearDimId);
        return QueryServiceHelper.queryOne(dimTypeBean.getMemberTreemodel(),"id,number,shownumber,name",
                new QFilter[]{new QFilter("id","=",yearId)});
    }
}
