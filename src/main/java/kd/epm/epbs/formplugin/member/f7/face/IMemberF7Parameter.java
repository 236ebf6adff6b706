/*
 * Loads the parameter object for the dimension-member F7 selector. It tries the copy serialized in
 * the page cache first and falls back to the JSON passed in the form's custom show parameters. It
 * then validates the object, loads its data and writes it back to the cache with a fresh version
 * id. Both sources hold the object as fastjson text plus its concrete class name, so any subclass
 * of AbstractMemberF7Parameter can be rebuilt. When the user confirms, returnSelectedDataNew
 * passes SelectedMember objects to the parent or flattens each into an eight-string list,
 * depending on isNewReturn, and then closes the view.
 */
package kd.epm.epbs.formplugin.member.f7.face;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * description: 维度成员标准F7所需的参数控制接口
 *
 */
public interface IMemberF7Parameter {

    /**
     * 初始化参数
     *  1. 首先从缓存获取
     *  2. 再从 Param 中获取
     */
    default AbstractMemberF7Parameter loadF7Parameter(@NotNull IFormView formView, @NotNull IPageCache pageCache) {

        // The cache is read first, so within one page a later call reuses the parameter that was
        // already loaded and cached.
        AbstractMemberF7Parameter f7Parameter = getF7FromCache(pageCache);
        if(f7Parameter == null) {
            f7Parameter = getF7FromPageParam(formView);
        }
        // This branch is reached only when neither source produced a parameter; the tip is shown
        // and null is returned, so callers must handle null.
        if(f7Parameter == null) {
            formView.showTipNotification(ResManager.loadKDString("维度成员f7初始化失败（参数为空）","IMemberF7Parameter_1","epm-epbs-formplugin", new Object[0]));
        } else {
            // check runs before loadData, and caching comes after both, so the cached JSON holds
            // the validated, loaded state.
            f7Parameter.check();
            f7Parameter.loadData();

            // The ids are stored as strings under their own keys so getModelIdByCache and
            // getDimensionIdByCache can read them without parsing the whole parameter.
            pageCache.put("KEY_MODEL_ID", IDUtils.toString(f7Parameter.getModelId()));
            pageCache.put("dimensionId", IDUtils.toString(f7Parameter.getDimensionId()));
            pageCache.put("dimensionNumber", f7Parameter.getDimensionNumber());

            cacheF7Parameter(pageCache, f7Parameter);
        }

        return f7Parameter;
    }

    /**
     * 从缓存中获取模型id
     */
    default Long getModelIdByCache(@NotNull IPageCache pageCache) {
        // An absent or empty value yields null instead of a parse error.
        String _modelId = pageCache.get("KEY_MODEL_ID");
        if(StringUtils.isNotEmpty(_modelId)) {
            return IDUtils.toLong(_modelId);
        }
        return null;
    }

    /**
     * 从缓存中获取维度id
     */
    default Long getDimensionIdByCache(@NotNull IPageCache pageCache) {
        String _dimensionId = pageCache.get("dimensionId");
        if(StringUtils.isNotEmpty(_dimensionId)) {
            return IDUtils.toLong(_dimensionId);
        }
        return null;
    }
    /**
     * 从缓存中获取参数
     */
    default AbstractMemberF7Parameter getF7FromCache(@NotNull IPageCache pageCache) {
        String _f7Param = pageCache.get("Member_F7_Cache");
        String _f7ParamClassName = pageCache.get("Member_F7_Cache_ClassName");
        // Both the JSON and the class name must be present; if either is missing this returns null
        // and loadF7Parameter falls back to the page parameters.
        if(_f7Param != null && _f7ParamClassName != null) {
            try {
                return (AbstractMemberF7Parameter) JSON.parseObject(_f7Param, Class.forName(_f7ParamClassName));
            } catch (ClassNotFoundException e) {
                // A stored class name that cannot be resolved becomes a business exception with an
                // empty error code.
                throw new KDBizException(e, new ErrorCode("",""));
            }
        }
        return null;
    }

    /**
     * 从参数中获取参数
     */
    default AbstractMemberF7Parameter getF7FromPageParam(@NotNull IFormView formView) {
        // Expects the opener to have set both custom params, the JSON text and the concrete class
        // name, before showing the form.
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        String _f7Param = (String) customParams.get("Member_F7_Param");
        String _f7ParamClassName = (String) customParams.get("Member_F7_Param_ClassName");
        try {
            return (AbstractMemberF7Parameter) JSON.parseObject(_f7Param, Class.forName(_f7ParamClassName));
        } catch (ClassNotFoundException e) {
            throw new KDBizException(e, new ErrorCode("",""));
        }
    }

    /**
     *  缓存 Parameter
     */
    default void cacheF7Parameter(@NotNull IPageCache pageCache, @NotNull AbstractMemberF7Parameter f7Parameter) {
        // Each cache write gets a new global id as its version, so the version key changes on
        // every write.
        f7Parameter.setVersion(DBServiceHelper.genGlobalLongId());
        pageCache.put("Member_F7_Cache", JSON.toJSONString(f7Parameter));
        pageCache.put("Member_F7_Cache_ClassName", f7Parameter.getClass().getTypeName());

        // The version is copied to its own key so it can be read without parsing the cached JSON.
        this.cacheF7ParamVersion(pageCache, f7Parameter.getVersion().toString());
    }

    default void cacheF7ParamVersion(@NotNull IPageCache pageCache, @NotNull String version) {
        pageCache.put("Member_F7_Cache_Version", version);
    }

    default String getF7ParamVersion(@NotNull IPageCache pageCache) {
        return pageCache.get("Member_F7_Cache_Version");
    }

    default void returnSelectedDataNew(@NotNull IFormView view, @NotNull AbstractMemberF7Parameter f7Param, Map<String, SelectedMember> selectData, @NotNull Map<String, Object> dataParams) {
        // With isMustSelected set, a null or empty selection shows a tip and returns without
        // closing the view, so the user can go on choosing.
        if (f7Param.isMustSelected() && (selectData == null || selectData.isEmpty())) {
            view.showTipNotification(ResManager.loadKDString("请选择数据。","IMemberF7Parameter_2","epm-epbs-formplugin", new Object[0]));
            return;
        }

        boolean isNewReturn = f7Param.isNewReturn();

        if (!isNewReturn) {
            // In the legacy format each key maps to eight strings in a fixed order. For example,
            // member id 100 with exclude set becomes ["100", number, name, scope, type,
            // longNumber, level, "1"]. ISelectedF7Cache.selectMembersToNew parses these positions
            // by index, so the two orders must match.
            Map<String, List<String>> _selectData = new HashMap<>(16);
            if (selectData != null) {
                for (Map.Entry<String, SelectedMember> selectedMemberEntry : selectData.entrySet()) {

                    SelectedMember selectedMember = selectedMemberEntry.getValue();

                    List<String> data = new ArrayList<>(10);

                    data.add(String.valueOf(selectedMember.getId()));
                    data.add(selectedMember.getNumber());
                    data.add(selectedMember.getName());
                    data.add(String.valueOf(selectedMember.getScope()));
                    data.add(selectedMember.getType());
                    data.add(selectedMember.getLongNumber());
                    data.add(String.valueOf(selectedMember.getLevel()));
                    data.add(selectedMember.isExclude() ? "1" : "0");

                    _selectData.put(selectedMemberEntry.getKey(),data);
                }
            }
            // The default returnSelectedData ignores dataParams and f7Param and passes only the
            // list map to the parent.
            returnSelectedData(view, f7Param, _selectData, dataParams);
        } else {
            returnData(view, selectData, f7Param, dataParams);
        }
        // The view is closed on both branches, after the data has been returned.
        view.close();
    }

    /**
     * The default forwards the SelectedMember map unchanged; f7Param and dataParams are not used
     * here.
     */
    default void returnData(@NotNull IFormView view, Map<String, SelectedMember> selectData, @NotNull AbstractMemberF7Parameter f7Param, Map<String, Object> dataParams) {
        view.returnDataToParent(selectData);
    }


    /**
     * Legacy path: drops dataParams and delegates to the three-argument returnData overload, which
     * takes a map of string lists.
     */
    default  void returnSelectedData(@NotNull IFormView view, @NotNull AbstractMemberF7Parameter f7Param, Map<String,List<String>> selectData,@NotNull Map<String,Object> dataParams){
        returnData(view,selectData,f7Param);
    }

    default  void returnData(@NotNull IFormView view, Map<String,List<String>> selectData,@NotNull AbstractMemberF7Parameter f7Param) {
        view.returnDataToParent(selectData);
    }
}
