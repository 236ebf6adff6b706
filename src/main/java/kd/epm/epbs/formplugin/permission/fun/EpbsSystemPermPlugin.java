/*
 * Drives a report form that lists function permissions for users or for roles within one selected
 * model. The form's events toggle whether the user or the role picker is visible, and they pass
 * the app id and the query mode to the report query. F7 pickers for permission items, users, roles
 * and the model are narrowed by filters built from the selected model and the current app.
 * verifyQuery stores the model id in the page cache, and the union-report tab opened from the
 * toolbar reads it from there, so that tab gets a model only after a query has passed validation.
 * Successful queries and Excel exports are written to the operation log.
 */
package kd.epm.epbs.formplugin.permission.fun;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.configuration.register.PermItemListRegister;
import kd.epm.epbs.common.configuration.register.PropRegisterFactory;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.permission.admin.ModelAdminAssignHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the before-F7 listener for its own pickers, so one beforeF7Select handles
 * all of them by control key.
 */
public class EpbsSystemPermPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    private static final String PERMITEMSEL = "permitemsel";
    private static final String USERS = "users";
    private static final String ID = "id";
    private static final String MODEL = "model";

    /**
     * QUERYSELECT holds either BYUSER or BYROLE; that string picks the visible picker and is also
     * sent to the query as ISBYUSER.
     */
    private static final String QUERYSELECT = "queryselect";
    private static final String BYUSER = "byuser";
    private static final String ISBYUSER = "isbyuser";
    private static final String ROLES = "roles";
    private static final String USER_ID = "user.id";
    private static final String BCM_MODEL = "bcm_model";
    private static final String EPBS_MODEL = "epbs_model";
    private static final String ORG_ID = "org.id";
    private static final String APPID = "appid";
    private static final String BYROLE = "byrole";
    private static final String REPORTLISTAP = "reportlistap";
    private static final String PERM_USERPERM = "perm_userperm";
    private static final String PERM_USERROLE = "perm_userrole";
    private static final String TOOLBARAP = "toolbarap";
    private static final String DIMTYPEID = "dimtypeid";
    private static final String UNIONREPORT = "unionreport";
    private static final String FUNCTIONPERMLOG = "functionpermlog";
    private static final String BCM_UNIONPERMREPORT = "bcm_unionperm_report";
    private static final String ISINCLUDEALLSUB = "isIncludeAllSub";
    private static final String BIZDOMAIN = "bizdomain";
    private static final String FORMSHOWPARAM_DIMENSION = "FormShowParam_dimension";
    private static final String RPT = "rpt";
    private static final String REPORTTYPE = "ReportType";
    private static final String EXPORTEXCEL = "exportexcel";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认: 按人员查询
        this.getView().setVisible(true, USERS);
        this.getView().setVisible(false, ROLES);
        this.getModel().setValue(QUERYSELECT, BYUSER);

        // A preset model is set again by id only when it is in the current user's limited model
        // list. Otherwise the value is left as it is. Long.parseLong needs the id string to be
        // numeric.
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
        if (null != model) {
            String modelId = model.getString(ID);
            Set<Long> modelIds = ModelPermHelper.getLimitedModelListByUser(AppTypeEnum.values());
            if (modelIds.contains(Long.parseLong(modelId))) {
                this.getModel().setValue(MODEL, Long.valueOf(modelId));
            }
        }
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        String queryselect = (String) this.getModel().getValue(QUERYSELECT);
        if (StringUtils.equals(BYUSER, queryselect)) {
            this.getView().setVisible(Boolean.TRUE, USERS);
            this.getView().setVisible(Boolean.FALSE, ROLES);
        } else if (StringUtils.equals(BYROLE, queryselect)) {
            this.getView().setVisible(Boolean.FALSE, USERS);
            this.getView().setVisible(Boolean.TRUE, ROLES);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The permitemsel, users and roles controls must exist on the form because they are cast
        // and used directly. Only the model control is null-checked.
        BasedataEdit permitemsel = (BasedataEdit) this.getControl(PERMITEMSEL);
        permitemsel.addBeforeF7SelectListener(this);

        BasedataEdit users = (BasedataEdit) this.getControl(USERS);
        users.addBeforeF7SelectListener(this);

        BasedataEdit roles = (BasedataEdit) this.getControl(ROLES);
        roles.addBeforeF7SelectListener(this);

        BasedataEdit basedataEdit = this.getControl(MODEL);
        if (null != basedataEdit) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.equals(UNIONREPORT, key)) {
            IFormView mainPageView = this.getView().getMainView();
            IFormView parentView = this.getView().getParentView();
            String pageId = this.getView().getPageId() + BCM_UNIONPERMREPORT;
            //判断该界面是否已经打开过,若没有打开过则创建界面并打开，已打开则激活
            if (mainPageView.getView(pageId) == null) {
                ReportShowParameter form = new ReportShowParameter();
                form.setFormId(BCM_UNIONPERMREPORT);
                form.setPageId(pageId);
                form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                form.getOpenStyle().setTargetKey("_submaintab_");
                // The model comes from the page cache, which verifyQuery fills, rather than from
                // the form field, so it reflects the last validated query.
                form.setCustomParam(MODEL, this.getPageCache().get(MODEL));
                parentView.showForm(form);
                // Pushes the queued show-form action out through the parent view, which owns the
                // new tab.
                this.getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }
        }else if(StringUtils.equals(FUNCTIONPERMLOG, key)){
            IFormView mainPageView = this.getView().getMainView();
            IFormView parentView = this.getView().getParentView();
            DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
            // The log list needs a model id, so it reads the live form field and stops with a
            // notice when no model is chosen.
            if(model == null){
                this.getView().showTipNotification(ModelListHelper.getDelMessage());
                return;
            }
            String pageId = this.getView().getPageId() + "epbs_functionpermlog_list";
            //判断该界面是否已经打开过,若没有打开过则创建界面并打开，已打开则激活
            if (mainPageView.getView(pageId) == null) {
                FormShowParameter form = new FormShowParameter();
                form.setFormId("epbs_functionpermlog_list");
                form.setPageId(pageId);
                form.setCustomParam("KEY_MODEL_ID", model.getString(ID));
                form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                form.getOpenStyle().setTargetKey("_submaintab_");
                parentView.showForm(form);
                this.getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        Map<String, Object> customParam = new HashMap(10);
        String appNumber = this.getView().getFormShowParameter().getAppId();

        if (StringUtils.isNotEmpty(appNumber)) {
            String appId = AppMetadataCache.getAppInfo(appNumber).getId();
            if (StringUtils.isNotEmpty(appId)) {
                customParam.put(APPID, appId);
            }
        }

        customParam.put(ISBYUSER, this.getModel().getValue(QUERYSELECT));
        queryParam.setCustomParam(customParam);
    }

    /**
     * Collects the "id" of each row in iteration order. An empty collection yields an empty list.
     */
    private List<Long> getIdList(DynamicObjectCollection objList) {
        List<Long> idList = new ArrayList<>(objList.size());
        Iterator it = objList.iterator();

        while (it.hasNext()) {
            DynamicObject object = (DynamicObject) it.next();
            idList.add(object.getLong("id"));
        }

        return idList;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        if(StringUtils.isEmpty(filterInfo.getString("model")) || getModel().getValue("model") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效体系后进行操作。", "EpbsSystemPermPlugin_1", "epm-epbs-formplugin", new Object[0]));
            //做简单校验
            return false;
        }
        if(StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) || StringUtils.isEmpty(AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId())) {
            this.getView().showTipNotification(ResManager.loadKDString("appid为空，请刷新界面重试", "EpbsSystemPermPlugin_2", "epm-epbs-formplugin", new Object[0]));
            //做简单校验
            return false;
        }
        // Assumes the filter's model value is a DynamicObject. Its id string is cached so the
        // union-report tab can receive it later.
        this.getPageCache().put(MODEL, ((DynamicObject) filterInfo.getValue("model")).getString(ID));
        return super.verifyQuery(queryParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // 模型变更时，清空已选的用户/角色/权限项
        if (MODEL.equals(key)) {
            this.getModel().setValue(USERS, null);
            this.getModel().setValue(ROLES, null);
            this.getModel().setValue(PERMITEMSEL, null);
            // The union-report button is shown only for models whose source app is a CM app. When
            // the model is cleared, the button keeps its current visibility.
            if (getModel().getValue(MODEL) != null) {
                String appNum = getModel2AppNum();
                getView().setVisible(AppTypeEnum.isCMApp(appNum), UNIONREPORT);
            }
        }

        if (StringUtils.equals(QUERYSELECT, key)) {
            String queryselect = (String) this.getModel().getValue(QUERYSELECT);
            if (StringUtils.equals(BYUSER, queryselect)) {
                this.getView().setVisible(true, USERS);
                this.getView().setVisible(false, ROLES);
            } else if (StringUtils.equals(BYROLE, queryselect)) {
                this.getView().setVisible(false, USERS);
                this.getView().setVisible(true, ROLES);
            }
            // Switching the mode simulates a click on the toolbar's refresh item, so the report
            // runs again with the new ISBYUSER value. The report list view is then redrawn.
            ItemClickEvent itemClickEvent = new ItemClickEvent(this.getView().getControl(TOOLBARAP), "refresh", "refresh");
            this.itemClick(itemClickEvent);
            this.getControl(REPORTLISTAP).getView().updateView();
        }
    }

    /**
     * Resolves the selected model id through the model cache to its source app number. A model
     * must be set before calling this.
     */
    private String getModel2AppNum() {
        return ModelCacheHelper.getModel(IDUtils.toLong2(this.getModel().getValue(MODEL))).getSrcAppNum();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Only the bind of the report view itself updates the union-report button, and only when a
        // model is set.
        if (e.getSource() instanceof  ReportView && getModel().getValue(MODEL) != null) {
            String appNum = getModel2AppNum();
            getView().setVisible(AppTypeEnum.isCMApp(appNum), UNIONREPORT);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = ((BasedataEdit) event.getSource()).getKey();

        if (PERMITEMSEL.equals(key)) {
            // 功能权限项，默认使用EPBS的，选中模型后，按模型所属应用(BCM/FAR/EB)带上对应的权限项
            PermItemListRegister instance = (PermItemListRegister) PropRegisterFactory.createInstance(PermItemListRegister.class);

            Set<String> permIds = new HashSet<>();
            // EPBS items are always included from the local register. Items from other apps are
            // fetched remotely and added only for the app the model belongs to, then filtered by
            // group-key prefix. For example, a CM model adds groups whose keys start with "bcm_",
            // and a FAR model adds groups starting with "fidm_" or "far_".
            addPermIds((Map) instance.getResult(AppTypeEnum.EPBS.getAppNum()), permIds);

            if (getModel().getValue(MODEL) != null) {
                String appNum = getModel2AppNum();
                if (AppTypeEnum.isCMApp(appNum)) {
                    Map<String, Map<String, PermItemBean>> result = instance.getResultWithRemote(AppTypeEnum.CM.getAppNum());
                    addPermIds(result, permIds, "bcm_");
                }

                if (AppTypeEnum.isFarApp(appNum)) {
                    Map<String, Map<String, PermItemBean>> result = instance.getResultWithRemote(AppTypeEnum.FAR.getAppNum());
                    addPermIds(result, permIds, "fidm_", "far_");
                }

                if (AppTypeEnum.isEbApp(appNum)) {
                        // For EB models every remote group is added without a prefix check.
                        addPermIds(instance.getResultWithRemote(AppTypeEnum.EB.getAppNum()), permIds);
                }
            }
            // The set removes duplicate ids coming from several sources. The picker then lists
            // only the collected permission items.
            QFilter qFilter = new QFilter(ID, "in", permIds);
            event.addCustomQFilter(qFilter);
        }

        // The model picker gets the filter built by the F7 context. The same context is passed,
        // serialized, to the F7 form as "f7params".
        if (MODEL.equals(key) && StringUtils.isNotEmpty(MODEL) && this.getControl(MODEL) != null) {
            ModelF7ParamContext modelF7Param = getModelF7Param();
            event.addCustomQFilter(modelF7Param.genQFilter());

            FormShowParameter parameter = event.getFormShowParameter();
            parameter.setCustomParam("f7params", ObjectSerialUtil.toByteSerialized(modelF7Param));
        }

        if (USERS.equals(key)) {
            if (this.getModel().getValue(MODEL) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择有效体系后进行操作。", "EpbsSystemPermPlugin_1", "epm-epbs-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            // Passes the P006 boolean read for id 0 to the user F7 form under the key
            // isOrgBaseAdmin.
            event.getFormShowParameter().setCustomParam("isOrgBaseAdmin", ParamSettingServiceHelper.getBoolean(0L, "P006"));
            Long modelId = ((DynamicObject) this.getModel().getValue(MODEL)).getLong(ID);
            // Candidate users are those holding direct permissions or role assignments whose org
            // is this model. The two query results are merged into one set, so a user found in
            // both counts once.
            DynamicObjectCollection permUserperm = QueryServiceHelper.query(PERM_USERPERM, USER_ID,
                new QFilter[] {new QFilter(ORG_ID, "=", modelId)});
            Set<Long> userIds = new HashSet(16);
            for (DynamicObject userPerm : permUserperm) {
                userIds.add(userPerm.getLong("user.id"));
            }
            DynamicObjectCollection permUserrole =
                QueryServiceHelper.query(PERM_USERROLE, USER_ID, new QFilter[] {new QFilter(ORG_ID, "=", modelId)});
            for (DynamicObject userRole : permUserrole) {
                userIds.add(userRole.getLong("user.id"));
            }

            QFilter userFilter = new QFilter(ID, "in", userIds);
            List<QFilter> userFilters = new ArrayList<>(1);
            userFilters.add(userFilter);

            // Sets the filter list to just the user-id filter rather than adding to it.
            event.setCustomQFilters(userFilters);
            event.getFormShowParameter().setCustomParam(ISINCLUDEALLSUB, true);
        }

        if (ROLES.equals(key)) {
            if (this.getModel().getValue(MODEL) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择有效体系后进行操作。", "EpbsSystemPermPlugin_1", "epm-epbs-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            List<QFilter> roleFilters = new ArrayList<>(1);
            // The form's app id is an app number here, because it is passed to getAppInfo below.
            // An empty value falls back to the EPBS app number.
            String appId = this.getView().getFormShowParameter().getAppId();
            appId = StringUtils.isNotEmpty(appId) ? appId : AppTypeEnum.EPBS.getAppNum();

            // Under EPBS, roles in the report domain are excluded. Under any other app, only roles
            // whose domain equals that app's id are listed.
            if (AppTypeEnum.EPBS.getAppNum().equals(appId)) {
                // epbs下排除报表角色(即所属域不为报表域的角色)
                roleFilters.add(new QFilter(BIZDOMAIN, "!=", AppMetadataCache.getAppInfo(AppTypeEnum.RPT.getAppNum()).getId()));
            } else {
                roleFilters.add(new QFilter(BIZDOMAIN, "=", AppMetadataCache.getAppInfo(appId).getId()));
            }

            // Also restricts roles to one fixed dimension type id.
            roleFilters.add(new QFilter(DIMTYPEID, "=", "3Y7TLY6RBS2M"));
            event.setCustomQFilters(roleFilters);
            // This form's custom params are copied into the F7 form first, and the dimension
            // marker is set afterwards. That order keeps a copied value from overwriting the
            // marker.
            event.getFormShowParameter().setCustomParams(this.getView().getFormShowParameter().getCustomParams());
            event.getFormShowParameter().setCustomParam(FORMSHOWPARAM_DIMENSION, EPBS_MODEL);
        }
    }

    /**
     * Flattens every group of the register result and adds each item's permission id to the shared
     * set.
     */
    private static void addPermIds(Map<String, Map<String, PermItemBean>> result, Set<String> permIds) {
        result.forEach((k, v) -> v.forEach((k1, v1) -> permIds.add(v1.getPermItemId())));
    }

    /**
     * Adds a group's items only when the group key starts with one of the prefixes. For example,
     * "far_x" matches "far_" but not "fidm_". If a key matched several prefixes, its items would
     * be added again, and the set absorbs the repeats.
     */
    private static void addPermIds(Map<String, Map<String, PermItemBean>> result, Set<String> permIds, String... prefix) {
        result.forEach((k, v) -> {
            for (String p : prefix) {
                if (k.startsWith(p)) {
                    v.forEach((k1, v1) -> permIds.add(v1.getPermItemId()));
                }
            }
        });
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam){
        // A query is logged as successful only when a model is selected.
        if(this.getModel().getValue(MODEL) != null){
            OperationLogUtil.writeLog(this.getView().getEntityId(), OperationTypeEnum.QUERY, OperationMsgUtil.getSucStatus());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 日志记录
        String key = args.getOperateKey();
        // Of all operations, only the Excel export is logged.
        if (StringUtils.equals(EXPORTEXCEL, key)) {
            OperationLogUtil.writeLog(this.getView().getEntityId(), OperationTypeEnum.EXPORT, OperationMsgUtil.getSucStatus());
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Runs the model-admin check from ModelAdminAssignHelper on the open event before this
        // form opens.
        ModelAdminAssignHelper.validateModelAdmin(e);
    }

    /**
     * Builds a new model F7 context from the current view on every call, so filters reflect the
     * view's present state.
     */
    private ModelF7ParamContext getModelF7Param() {
        return ModelListHelper.createModelF7Ctx(getView());
    }
}
