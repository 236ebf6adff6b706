/*
 * Static helpers shared by the authorization-set form and the lists it opens. They read the model
 * id from the page cache and the auth type from the custom parameters, and collect app numbers
 * from epbs_auth_bizset by auth type. They also open a list F7 for the selected tab and build the
 * dimension filter that F7 applies. openAuthSetEntryF7 writes AUTHSET_TAB_TYPE and a comma-joined
 * AUTHSET_DIM_NUMS into the list's show parameter, and getDimNumsForQF reads them back from the
 * opened view, so both must keep the same keys and format. The F7 closes back to AuthSetFormPlugin
 * with an action id built from CLOSECALLBACK.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.IDUtils;

public class AuthSetF7Helper {

    /**
     * Joined with the operation name to form the close-callback action id, e.g.
     * "commonAuthDecorator_authTypeSetOp".
     */
    public static String CLOSECALLBACK = "commonAuthDecorator";

    public static final String SELECT_MODEL_CACHE = "selectModelId";

    public static final String AUTHSET_DIM_NUMS ="authsetdimnum";

    public static final String AUTHSET_TAB_TYPE ="authset_tab_type";

    /**
     * Returns false without calling the consumer when there is no parent view or the parent is not
     * epbs_auth_set_form; otherwise passes this view's custom parameter map to the consumer and
     * returns true.
     */
    public static boolean isFormPermControl(IFormView formView,Consumer<Map<String, Object>> consumer){
        IFormView parentView = formView.getParentView();
        if(parentView == null|| !"epbs_auth_set_form".equals(parentView.getEntityId())){//不满足的不处理
            return false;
        }
        consumer.accept(formView.getFormShowParameter().getCustomParams());
        return true;
    }

    public static Long getModelId(IFormView formView) {
        return IDUtils.toLong(formView.getPageCache().get(AuthSetF7Helper.SELECT_MODEL_CACHE));
    }

    /**
     * 基于权限设置单据判断应用编码
     */
    public static Set<String> getAppNumsFromAuthSet(AuthTypeEnum authTypeEnum){
        // A null type, or one of the other types, leaves qfs null, so no filter condition is
        // added. The like patterns match only values containing the digit between commas, so
        // ",1,3," matches "%,3,%" while ",13," does not.
        QFilter[] qfs = null;
        if(authTypeEnum !=null){
            if(authTypeEnum == AuthTypeEnum.ADMIN){
                qfs =  new QFilter("type","like","%,3,%").toArray();
            }else if(authTypeEnum == AuthTypeEnum.BIZ){
                qfs =  new QFilter("type","like","%,2,%").toArray();
            }else if(authTypeEnum == AuthTypeEnum.DIM){
                qfs =  new QFilter("biztype","=","0").toArray();
            }
        }
        // Collecting into a set drops app numbers repeated across records.
        return QueryServiceHelper.query("epbs_auth_bizset","appnum",qfs)
                .stream().map(e->e.getString("appnum")).collect(Collectors.toSet());
    }

    public static void openAuthSetEntryF7(IFormView formView, TabManager<TabInfo<AuthBizBean>> tabManager) {
        // The selected tab's bean supplies the entity number that decides which list opens and
        // which branch below runs.
        AuthBizBean bean = tabManager.getSelectedTabInfo().getData();
        OpenF7(formView, bean, k -> {
            Long modelId = AuthSetF7Helper.getModelId(formView);
            AuthTypeEnum authType = AuthSetF7Helper.getAuthType(formView);
            k.setCustomParam(AUTHSET_TAB_TYPE, bean.getAuthbiz());//记录tab
            // Business-set list: limited to the model's source app and biztype "1", plus only
            // records whose type contains 3 when the tab is admin-type.
            if ("epbs_auth_bizset".equals(k.getBillFormId())) {
                QFilter qFilter = new QFilter("appnum", "=", ModelCacheHelper.getModel(modelId).getSrcAppNum());
                qFilter.and("biztype", "=", "1");
                if (bean.getAuthType() == AuthTypeEnum.ADMIN.getType()) {
                    qFilter.and("type", "like", "%,3,%");
                }
                k.setCustomParam("appnums", ModelCacheHelper.getModel(modelId).getAppNums().stream().collect(Collectors.joining(",")));
                k.getListFilterParameter().setFilter(qFilter);
            } else {
                k.setCustomParam("model", modelId);
                String dimnums = null;
                if(authType== AuthTypeEnum.DIM){//维度的话，取出已选的
                    // For dimension auth, the already chosen dimension numbers are gathered from
                    // every detail of the first tab's data and joined with commas. If that tab has
                    // no data yet, dimnums stays null.
                    AuthBizBean single= tabManager.getTabs().get(0).getData();//第一页数据
                    if(single!=null) {//已经加载过了
                        if (single.getDatas() != null) {
                            dimnums = single.getDatas().values().stream().flatMap(e -> e.getDetails().stream())
                                    .map(e -> e.getDimNumber()).collect(Collectors.joining(","));

                        }
                    }
                }
                k.setCustomParam(AUTHSET_DIM_NUMS, dimnums);//已选的维度，已选的过滤掉
                if(AuthSetF7Helper.isDefaultSet(formView)){//来自默认界面的过滤
                    k.setCustomParam("fromSource", "1");
                }
            }
        });
    }

    public static QFilter getDimNumsForQF(boolean isDefualtSet,long modelId,IFormView formView) {
        // The tab id recorded by openAuthSetEntryF7 picks one of three filtering rules below.
        Long grId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam(AUTHSET_TAB_TYPE));//实际tab
        String customParam = (String) formView.getFormShowParameter().getCustomParam(AUTHSET_DIM_NUMS);//已经选的维度
        // A missing or empty parameter gives an empty list; otherwise it is split on commas.
        Collection<String> dimnums = StringUtils.isEmpty(customParam) ? new ArrayList<>() : Arrays.stream(customParam.split(",")).collect(Collectors.toList());
        if (AuthTypeTabEnum.SINGLE_DIM.getBizId() == grId) {//已配维度不能再选
            // Single-dimension tab with nothing chosen yet returns null, meaning no extra filter.
            // Otherwise the chosen dimensions are excluded.
            if (CollectionUtils.isEmpty(dimnums)) {
                return null;
            }
            return new QFilter("number", "not in", dimnums);
        } else if (AuthTypeTabEnum.Multi_DIM.getBizId() == grId) {//只可选已选的维度
            // Multi-dimension tab allows only the chosen dimensions; an empty list yields an "in"
            // over nothing.
            return new QFilter("number", "in", dimnums);
        } else {//默认界面，取单维度设置中的维度
            // Other tabs read enabled dimension-type single-dimension settings for the source app,
            // for both model 0 and the current model, one row per entry.
            QFilter qf = new QFilter("authbiz", "=", AuthTypeTabEnum.SINGLE_DIM.getBizId());
            qf.and("appnum", "=", ModelCacheHelper.getModel(modelId).getSrcAppNum());
            qf.and("model", "in", Arrays.asList(0L, modelId));
            qf.and("enable", "=", "1");
            qf.and("authtype", "=", AuthTypeEnum.DIM.getType() + "");
            DynamicObjectCollection dys = QueryServiceHelper.query("epbs_auth_set"
                    , "id,authbiz_id,model_id,authtype,enable,entryentity.entitynumber,entryentity.dimnumber,entryentity.seq,entryentity.group,entryentity.hasperm"
                    , qf.toArray());
            // Outside the default screen the passed numbers are replaced by the current model's
            // entries. In both cases an empty result falls back to model 0 entries. Example: the
            // current model has no rows, so the model-0 dimension numbers are used.
            if (!isDefualtSet) {//非默认界面，取当前模型的设置
                dimnums = dys.stream()
                        .filter(e -> e.getLong("model_id") ==modelId)
                        .map(e -> e.getString("entryentity.dimnumber"))
                        .collect(Collectors.toList());
            }
            if(CollectionUtils.isEmpty(dimnums)) {
                dimnums = dys.stream()
                        .filter(e->e.getLong("model_id")==0)
                        .map(e -> e.getString("entryentity.dimnumber"))
                        .collect(Collectors.toList());
            }
            return new QFilter("number", "in",dimnums);
        }
    }

    public static AuthTypeEnum getAuthType(IFormView formView) {
        // The "authtype" parameter must be a string parsable as a byte; a missing or non-numeric
        // value makes Byte.parseByte throw NumberFormatException.
        return AuthTypeEnum.indexof(Byte.parseByte((String) formView.getFormShowParameter().getCustomParam("authtype")));
    }

    private static void OpenF7(IFormView formView, AuthBizBean bean, Consumer<ListShowParameter> consumer) {
        AuthTypeEnum authType = AuthSetF7Helper.getAuthType(formView);//之前选取的类型
        // Multi-select is on only for dimension auth on the multi-dimension tab, or for business
        // auth; every other case selects one row.
        boolean isMultiSelect = false;
        if (AuthTypeEnum.DIM == authType && AuthTypeTabEnum.Multi_DIM.getBizId()==bean.getAuthbiz()) {//权限维度
            isMultiSelect = true;
        } else if (AuthTypeEnum.BIZ == authType) {
            isMultiSelect = true;
        }
        // The default-screen flag picks the operation name, which becomes part of the
        // close-callback action id.
        String op = isDefaultSet(formView) ? "authTypeSetdefaultOp" : "authTypeSetOp";
        CloseCallBack closeCallBack = new CloseCallBack(AuthSetFormPlugin.class.getName(), CLOSECALLBACK+"_"+op);//回调
        ListShowParameter listShowParameter = BosListF7Utils.createListShowParameter(bean.getEntityNumber(), isMultiSelect, closeCallBack);
        // The page id is resolved from this view's page cache for the list's form id and is set
        // before the consumer runs.
        String pageIdAndCache = InteractivePageUtil.getPageIdAndCache(formView.getPageCache(), listShowParameter.getFormId(),true);//设置pageid
        listShowParameter.setPageId(pageIdAndCache);
        // The consumer runs after the base parameters are built and before showForm, so its
        // filters and custom parameters reach the opened list.
        consumer.accept(listShowParameter);//对于datamodel级别的过虑，下一层处理
        formView.showForm(listShowParameter);
    }

    public static boolean isDefaultSet(IFormView formView) {
        // Only the exact string "1" counts as coming from the default screen.
        return "1".equals(formView.getFormShowParameter().getCustomParam("fromSource"));
    }

}
