/*
 * Shared helpers for permission pages. initFormShowParameter, used on a pre-open event, stores the
 * app numbers from getAppNums and the model dimension on the show parameter. getAppNums chooses
 * the apps and the models the user may manage from the page's app id, and writes a no-permission
 * tip and model-scope filter parameters. addPermByModel loads or creates the user's perm_userperm
 * record for one model, appends permission-item rows it lacks for each entity type, and saves it.
 */
package kd.epm.epbs.formplugin.permission.fun;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.AppUtils;

import org.apache.commons.collections4.CollectionUtils;

/**公共权限管理相关的函数封装
 */
public interface CommonPermService {


    /**
     * getAppNums also writes its own custom parameters, so this call sets both groups.
     */
    default void initFormShowParameter(PreOpenFormEventArgs e) {
        e.getFormShowParameter().setCustomParam("FormShowParam_appNum", String.join(",", getAppNums(e)));
        e.getFormShowParameter().setCustomParam("FormShowParam_dimension", "DIM_EPBS_MODEL");
    }

    /** 根据appId确定应用范围，并设置权限相关的界面参数
     */
    default Collection<String> getAppNums(PreOpenFormEventArgs e) {
        String appId = e.getFormShowParameter().getAppId();
        AppTypeEnum appType = AppTypeEnum.getEnumByAppnum(appId);
        // 是否为系统管理员
        boolean isAdmin = true;
        Set<Long> modelScope = null;
        Collection<String> appNums;
        switch (appType) {
            case RPT:
                // Report app: its own app number only, with scope from the models limited for RPT
                // and CM.
                appNums = Lists.newArrayList(appId);
                // 报表汇聚—查找出有操作权限的体系
                modelScope = ModelPermHelper.getLimitedModelListByUser(AppTypeEnum.RPT,AppTypeEnum.CM);
                break;
            case EPBS:
                // EPBS: every cached app except CM and EB apps, plus EPBS, minus RPT. The list
                // built by Collectors.toList is then changed in place.
                appNums = AppUtils.getAppNumsByMetadataCache().stream().filter(a->!AppTypeEnum.isCMApp(a) && !AppTypeEnum.isEbApp(a)).collect(Collectors.toList());
                appNums.add(AppTypeEnum.EPBS.getAppNum());
                appNums.remove(AppTypeEnum.RPT.getAppNum());
                AppTypeEnum[] array = appNums.stream().map(a -> AppTypeEnum.getEnumByAppnum(a)).toArray(AppTypeEnum[]::new);
                modelScope = ModelPermHelper.getLimitedModelListByUser(array);
                // 将EPBS应用放到首位
                Collections.swap((List<String>) appNums, ((List<String>) appNums).indexOf(AppTypeEnum.EPBS.getAppNum()), 0);
                break;
            default:
                // Other apps get no app numbers and a null scope, which leads to the no-permission
                // tip below.
                appNums = Collections.emptyList();
                break;
        }
        // 用户无管理体系权限，界面整体不可操作
        String tip = CollectionUtils.isNotEmpty(modelScope) ? null : ResManager.loadKDString("该用户不是体系管理员，无权限操作","CommonPermService_1","epm-epbs-formplugin");
        e.getFormShowParameter().setCustomParam("formShowParm_show_unableInfo", tip);
        e.getFormShowParameter().setCustomParam("FormShowParam_ShowForSpecialUser",Boolean.toString(isAdmin));
        // Scope parameters are set only for a non-empty scope. The ids go in as JSON and as a
        // comma-joined string, so {5,9} gives "5,9" or "9,5", since set order is not fixed.
        if(modelScope!=null && !modelScope.isEmpty()){
            Set<String> set = modelScope.stream().map(Object::toString).collect(Collectors.toSet());
            // 体系管理员通过公共基础的参数进行数据过滤，控制查看哪些体系
            e.getFormShowParameter().setCustomParam("CustomFilter_DimObjIds", SerializationUtils.toJsonString(modelScope));
            e.getFormShowParameter().setCustomParam("FormShowParam_dimensionObjIds", String.join(",", set));
            e.getFormShowParameter().setCustomParam("FormShowParam_curDimNullShow", "0");
        }
        return appNums;
    }

    /**
     * The map goes from entity type id to permission item ids. modelId and userId must parse as
     * longs, or Long.valueOf throws NumberFormatException.
     */
    default boolean addPermByModel(String modelId,Map<String,List<String>> entityPermItemMap,String userId) {
        DynamicObjectCollection old = QueryServiceHelper.query("perm_userperm",
                "id",new QFilter[] {new QFilter("org", "=",Long.valueOf(modelId)),new QFilter("user","=",Long.valueOf(userId))});
        // 已经有数据则加载已有数据
        DynamicObject userPermObj = null;
        // If several records match, only the first one is loaded and updated.
        if (old != null && old.size() > 0) {
            String id = old.get(0).getString("id");
            userPermObj = BusinessDataServiceHelper.loadSingle(id,"perm_userperm");
        } else {	
            // 没有数据则新增
            userPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
            userPermObj.set("org",modelId);
            userPermObj.set("user",userId);
        }

        DynamicObjectCollection entryentity = userPermObj.getDynamicObjectCollection("entryentity");
        for (Map.Entry<String, List<String>> entry : entityPermItemMap.entrySet()) {
            // Works on a copy, so removals leave the caller's lists untouched.
            List<String> pitems = new ArrayList<>(entry.getValue());
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject dynamicObject = entryentity.get(i);
                // Example: for entity E with items [a,b,c] and existing rows (E,a) and (E,c), a
                // and c are removed and only b is added.
                if(entry.getKey().equals(dynamicObject.getString("entitytype.id")) && pitems.contains(dynamicObject.getString("permitem.id"))) {
                    
                    // Removes one occurrence per matching row, so an item id listed twice still
                    // adds a row if only one exists.
                    pitems.remove(pitems.indexOf(dynamicObject.getString("permitem.id")));
                    if(pitems.size()==0) {
                        break;
                    }
                }
            }
            for (String permitemId : pitems) {

                DynamicObject newRow = new DynamicObject(entryentity.getDynamicObjectType());  
                newRow.set("entitytype", entry.getKey());
                newRow.set("permitem", permitemId);
                // New rows get control mode "10"; existing rows keep their own mode.
                newRow.set("controlmode", "10");
                entryentity.add(newRow);
            }  
        }
        // Saves once after all entries and returns true whatever was added.
        SaveServiceHelper.save(new DynamicObject[] { userPermObj });
        return true;
    }
}
