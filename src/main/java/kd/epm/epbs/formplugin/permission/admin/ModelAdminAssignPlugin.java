/*
 * Lets an administrator of a model edit the grid of users and user groups who administer it, where
 * each row holds a usertype, a creator or manager type, and a comma-wrapped list of app numbers.
 * On new data the stored epbs_model_admin records are loaded into the grid. Toolbar actions add
 * rows through hidden F7 pickers, delete rows, or open a dialog that hands the creator role to
 * another user; results come back through closedCallBack. Saving diffs the grid against the stored
 * records, calls each app's assignment service inside a transaction, then writes the records. The
 * page cache carries the old and new creator between init, transfer and save.
 */
package kd.epm.epbs.formplugin.permission.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.mservice.AppBizServiceEnum;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.permission.admin.ModelAdminAssignBean;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.ModelBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.ModelAdminTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.TXUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Form plugin that also listens for F7 selection on the two hidden pickers, so it can attach close
 * callbacks and exclude users already in the grid.
 */
public class ModelAdminAssignPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(ModelAdminAssignPlugin.class);
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Prefix for page cache keys; the suffixes oldname and oldid are set by init from the stored
     * creator, and newname and newid are set by transferAdminPerm.
     */
    private static final String ASSIGN_CREATOR_CACHE="assignCreatorCache";

    /**
     * The pickers are registered here so that beforeF7Select runs for them. The save button is
     * handled as a plain click that leads to doSave.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit user = this.getControl("baseuser");
        user.addBeforeF7SelectListener(this);
        BasedataEdit usergroup = this.getControl("baseusergroup");
        usergroup.addBeforeF7SelectListener(this);
        this.addClickListeners("save");
    }


    /**
     * Builds the app numbers offered in the appnums combo. It starts from the model's apps, adds
     * RPT and EPDM when the source app is CM and EPDM is in the app cache, and always appends
     * EPBS. Example: apps [cm], source cm, EPDM present gives [cm, rpt, epdm, epbs].
     */
    public Collection<String> getAppNums() {
        ModelBean model = ModelCacheHelper.getModel(getModelId());
        List<String> appNums = new ArrayList<>(model.getAppNums());
        if (AppTypeEnum.CM.getAppNum().equals(model.getSrcAppNum()) && AppUtils.getAppNumsCache().contains(AppTypeEnum.EPDM.getAppNum())) {
            appNums.add(AppTypeEnum.RPT.getAppNum());
            appNums.add(AppTypeEnum.EPDM.getAppNum());
        }
        appNums.add(AppTypeEnum.EPBS.getAppNum());
        return appNums;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        init();
    }

    /**
     * Cancels opening and shows ModelListHelper's delete message when its check fails for the
     * modelId custom parameter.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        if (!ModelListHelper.check(IDUtils.toLong(e.getFormShowParameter().getCustomParam("modelId")))) {
            e.setCancel(true);
            e.setCancelMessage(ModelListHelper.getDelMessage());
        }
    }

    /**
     * Fills the combo and copies the stored rows into the grid. When there is exactly one combo
     * item, the appnums cell is disabled so the only choice cannot be changed. The column is
     * visible only when the form is opened from the EPBS app.
     */
    private void init() {
        MulComboEdit mulComboEdit = getControl("appnums");
        List<ComboItem> collect = getAppNums().stream().map(a -> new ComboItem(AppTypeEnum.getEnumByAppnum(a).getDescWithLocale(), a)).collect(Collectors.toList());
        mulComboEdit.setComboItems(collect);
        boolean enable = collect.size() != 1;
        getView().setVisible(AppTypeEnum.EPBS.getAppNum().equals(getView().getFormShowParameter().getAppId()),"appnums");
        // With isAll false, single-app mode loads only the rows whose appnums contain the source
        // app.
        DynamicObject[] dys = this.loadHistoryData(false);
        // Each row index returned here is also used as the index into dys, so this relies on the
        // new rows being numbered from zero.
        for (int i : this.getModel().batchCreateNewEntryRow(ENTRYENTITY, dys.length)) {
            this.getModel().setValue("usertype", dys[i].get("usertype"), i);
            this.getModel().setValue("user", dys[i].get("user"), i);
            this.getModel().setValue("type", dys[i].get("type"), i);
            // Remembers the stored creator so getChangeModelCreator can tell later whether a
            // transfer really changed it.
            if(ModelAdminTypeEnum.CREATOR.getType().equals(dys[i].getString("type"))){
                this.getPageCache().put(ASSIGN_CREATOR_CACHE+"oldname",dys[i].getString("user.name") );
                this.getPageCache().put(ASSIGN_CREATOR_CACHE+"oldid",dys[i].getString("user.id") );
            }
            this.getModel().setValue("appnums", dys[i].get("appnums"), i);
            this.getView().setEnable(enable, i, "appnums");
        }
    }


    /**
     * For addbaseuser or addbaseusergroup, stripping "add" gives the key of the hidden picker, and
     * clicking it opens that picker. Its selection returns through closedCallBack under the
     * property name set in beforeF7Select.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "addbaseuser":
            case "addbaseusergroup":
                MulBasedataEdit user = this.getControl(key.replace("add", ""));
                user.click();
                break;
            case "delentry":
                deleteEntryRow();
                break;
            case "transfer":
                showUserSelect();
                break;
            default:
                break;
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String buttonkey = ((Control) evt.getSource()).getKey();
        if ("save".equals(buttonkey)) {
            doSave();
        }
    }

    /**
     * Any field change marks the form dirty, so beforeClosed asks before it discards edits.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        this.getModel().setDataChanged(true);
    }

    /**
     * Validates before saving and stops at the first failure, reporting the row as one-based. The
     * current user must administer the model. Duplicates are judged by user_id alone: for example,
     * the same id in rows 2 and 5 reports row 5. Every row needs a non-empty appnums.
     */
    private boolean check() {
        Set<Long> modelIds = ModelPermHelper.getLimitedModelListByUser(AppTypeEnum.values());
        if (!modelIds.contains(this.getModelId())) {
            this.getView().showTipNotification(ResManager.loadResFormat("当前用户非%1体系的管理员，不允许指定该体系的管理员。", "ModelAdminAssignPlugin_1", "epm-epbs-formplugin", new Object[]{ModelCacheHelper.getModelName(this.getModelId().longValue())}));
            return false;
        }
        DynamicObjectCollection dys = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        Set<Long> users = new HashSet<>(16);
        for (int i = 0; i < dys.size(); i++) {
            if (!users.add(dys.get(i).getLong("user_id"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行用户信息重复。","ModelAdminAssignPlugin_13","epm-epbs-formplugin",new Object[0]),i + 1));
                return false;
            }
            if(StringUtils.isEmpty(dys.get(i).getString("appnums"))){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行应用类型不能为空。","ModelAdminAssignPlugin_14","epm-epbs-formplugin",new Object[0]),i + 1));
                return false;
            }
        }
        return true;
    }

    private void doSave() {
        if (!check()) {
            return;
        }
        DynamicObjectCollection dys = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        // Loads every stored row, even in single-app mode, so the diff also sees rows of other
        // apps.
        DynamicObject[] load = this.loadHistoryData(true);
        // Keys are user id plus usertype. Collectors.toMap throws if two stored rows share a key.
        Map<String, DynamicObject> olds = Arrays.stream(load).collect(Collectors.toMap(k -> getKey(k), v -> v));
        List<DynamicObject> newList = new ArrayList<>(16);
        List<DynamicObject> updateList = new ArrayList<>(16);
        // Both maps go from app number to usertype to user ids, and mergeCollect fills them.
        // addApp2User holds grants and delApp2User holds revocations.
        Map<String, Map<String, List<Long>>> addApp2User = new HashMap<>(16);
        Map<String, Map<String, List<Long>>> delApp2User = new HashMap<>(16);
        // These lists only feed the log: additions, changes of apps, and removals.
        List<String> msgList = new ArrayList<>(16);
        List<String> msgList2 = new ArrayList<>(16);
        List<String> msgList3 = new ArrayList<>(16);
        String modelName = ModelCacheHelper.getModelName(getModelId());
        boolean isSingleAppAssign = isSingleAppAssign();
        for (DynamicObject dy : dys) {
            // Removing each matched record means that, after the loop, olds holds only the stored
            // rows that no longer appear in the grid.
            DynamicObject oldDy = olds.remove(getKey(dy));
            // A user not stored before gets a new record and is granted every app in its appnums.
            if (oldDy == null) {
                DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("epbs_model_admin");
                newDy.set("model", this.getModelId());
                newDy.set("user", dy.get("user"));
                newDy.set("usertype", dy.get("usertype"));
                newDy.set("type", dy.get("type"));
                newDy.set("appnums", dy.get("appnums"));
                newDy.set("creator", RequestContext.get().getCurrUserId());
                newDy.set("createtime", TimeServiceHelper.now());
                newDy.set("modifier", RequestContext.get().getCurrUserId());
                newDy.set("modifytime", TimeServiceHelper.now());
                newList.add(newDy);
                msgList.add(ResManager.loadResFormat("体系【%1$s】 授权应用【%2$s】体系管理员用户【%3$s】 成功", "ModelAdminAssignPlugin_2", "epm-epbs-formplugin", new Object[]{modelName, dy.getString("appnums"), dy.getDynamicObject("user").getString("name")}));
                mergeCollect(Arrays.stream(dy.getString("appnums").split(",")).filter(a->StringUtils.isNotEmpty(a)).collect(Collectors.toSet()), Collections.emptyList(), addApp2User, newDy);
            } else if (!StringUtils.equals(oldDy.getString("appnums"), dy.getString("appnums"))) {
                // In single-app mode the grid value is normally ",src,epbs,". It is skipped when
                // the stored value already contains it. Otherwise it is prefixed to the stored
                // value without its last comma: ",fi,epbs," with ",cm," gives ",fi,epbs,cm,". Only
                // the apps in the grid row are granted.
                if(isSingleAppAssign){
                    if (oldDy.getString("appnums").contains(dy.getString("appnums"))) {
                        continue;
                    }
                    String appnums = dy.getString("appnums");
                    oldDy.set("type", dy.get("type"));
                    oldDy.set("appnums", appnums.substring(0, appnums.length() - 1) + oldDy.getString("appnums"));
                    updateList.add(oldDy);
                    msgList.add(ResManager.loadResFormat("体系【%1$s】 授权应用【%2$s】体系管理员用户【%3$s】 成功", "ModelAdminAssignPlugin_2", "epm-epbs-formplugin", new Object[]{modelName, dy.getString("appnums"), dy.getDynamicObject("user").getString("name")}));
                    mergeCollect(Arrays.stream(dy.getString("appnums").split(",")).filter(a->StringUtils.isNotEmpty(a)).collect(Collectors.toSet()), Collections.emptyList(), addApp2User, dy);
                    continue;
                }
                // In full mode, grants are new minus old and revocations are old minus new.
                // Example: old ",cm,epbs," and new ",cm,fi," grants fi and revokes epbs.
                Set<String> appnums = Arrays.stream(dy.getString("appnums").split(",")).filter(a->StringUtils.isNotEmpty(a)).collect(Collectors.toSet());
                Set<String> oldAppnums = Arrays.stream(oldDy.getString("appnums").split(",")).filter(a->StringUtils.isNotEmpty(a)).collect(Collectors.toSet());
                oldDy.set("appnums", dy.get("appnums"));
                oldDy.set("type", dy.get("type"));
                oldDy.set("modifier", RequestContext.get().getCurrUserId());
                oldDy.set("modifytime", TimeServiceHelper.now());
                updateList.add(oldDy);
                this.mergeCollect(appnums, oldAppnums, addApp2User, oldDy);
                this.mergeCollect(oldAppnums, appnums, delApp2User, oldDy);
                msgList2.add(ResManager.loadResFormat("体系【%1$s】的体系管理员用户【%2$s】授权应用由【%3$s】变更【%4$s】", "ModelAdminAssignPlugin_3", "epm-epbs-formplugin", new Object[]{modelName, dy.getDynamicObject("user").getString("name"), oldDy.getString("appnums"), dy.getString("appnums")}));
            } else if (!StringUtils.equals(oldDy.getString("type"), dy.getString("type"))) {
                oldDy.set("type", dy.get("type"));
                oldDy.set("modifier", RequestContext.get().getCurrUserId());
                oldDy.set("modifytime", TimeServiceHelper.now());
                updateList.add(oldDy);
            }
        }
        // A copy of the app keys, so that apps which only lose users can be added later.
        Set<String> apps =  new HashSet<>(addApp2User.keySet());
        // 单应用操作，不相关体系授权仅仅操作原始体系的，其他体系的过滤掉
        if(isSingleAppAssign){
            String srcAppNum = ModelCacheHelper.getModel(getModelId()).getSrcAppNum();
            final String srcAppNum2 = ","+ srcAppNum +",";
            Iterator<Map.Entry<String, DynamicObject>> iterator = olds.entrySet().iterator();
            while (iterator.hasNext()) {
                DynamicObject dy = iterator.next().getValue();
                String appnums = dy.getString("appnums");
                if(!appnums.contains(srcAppNum2)){
                    iterator.remove();
                } else if(!dy.getString("appnums").equals(srcAppNum2)){
                    dy.set("appnums", dy.getString("appnums").replace(","+ srcAppNum, ""));
                    dy.set("modifier", RequestContext.get().getCurrUserId());
                    dy.set("modifytime", TimeServiceHelper.now());
                    updateList.add(dy);
                    delApp2User.computeIfAbsent(srcAppNum,k->new HashMap<>(16))
                            .computeIfAbsent(dy.getString("usertype"),k-> new ArrayList<>(10)).add(dy.getLong("user_id"));
                    msgList2.add(ResManager.loadResFormat("体系【%1$s】的体系管理员用户【%2$s】授权应用由【%3$s】变更【%4$s】", "ModelAdminAssignPlugin_3", "epm-epbs-formplugin", new Object[]{modelName, dy.getDynamicObject("user").getString("name"),appnums, dy.getString("appnums")}));
                    iterator.remove();
                }
            }
        }

        // 剩余的为移除用户，和用户移除涉及的涉及的应用
        olds.values().forEach(dy -> {
            Set<String> appnums = Arrays.stream(dy.getString("appnums").split(",")).filter(a->StringUtils.isNotEmpty(a)).collect(Collectors.toSet());
            this.mergeCollect(appnums, Collections.emptyList(), delApp2User, dy);
            // The removal is logged only when the record still has a user.
            if(dy.get("user")!=null)
                msgList3.add(ResManager.loadResFormat("体系【%1$s】的体系管理员用户【%2$s】授权应用由【%3$s】被移除", "ModelAdminAssignPlugin_4", "epm-epbs-formplugin", new Object[]{modelName, dy.getDynamicObject("user").getString("name"), dy.getString("appnums")}));
        });
        apps.addAll(delApp2User.keySet());
        // 各应用的分配与管理员的保存在同一事务中：任一失败，全部回滚
        try (TXHandle assignTx = TX.required("epbs")) {
            for (String e : apps) {
                ModelAdminAssignBean modelAdminBean = new ModelAdminAssignBean(this.getModelId(),
                        addApp2User.getOrDefault(e, Collections.emptyMap()),
                        delApp2User.getOrDefault(e, Collections.emptyMap()));
                // EPBS grants and revokes through the bean directly, using a fixed role number,
                // once by model dimension type and once on bos_org.
                if(AppTypeEnum.EPBS.getAppNum().equals(e)){
                    // EPBS 应用直接分配体系管理员角色
                    modelAdminBean.assignRoleWithModelDimType("3VK4H5=JCWAD");
                    modelAdminBean.assignRole("3VK4H5=JCWAD","bos_org");
                }else{
                    // Every other app gets the same bean through its own biz service.
                    EpbsOperationResult result = AppBizServiceHelper.invokeBizServiceExt(AppTypeEnum.getEnumByAppnum(e), AppBizServiceEnum.assignModelAdmin, new Object[]{modelAdminBean});
                    if (!result.isSuccess()) {
                        assignTx.markRollback();
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("应用%2$s分配管理权失败：%1$s","ModelAdminAssignPlugin_15","epm-epbs-formplugin",new Object[0]),e,result.getMsg()));
                        return;
                    }
                }
            }

            // Record deletes, inserts, updates and the creator change run after all the app
            // assignments succeed, while the outer handle is still open.
            TXUtils.required((tx) -> {
                if (!olds.isEmpty()) {
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("epbs_model_admin"),
                            olds.values().stream().map(a -> a.getLong("id")).toArray(Long[]::new));
                }
                if (!newList.isEmpty()) {
                    SaveServiceHelper.save(newList.toArray(new DynamicObject[0]));
                }
                if (!updateList.isEmpty()) {
                    SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                }
                this.saveModelCreator();
            });
        }
        log.info(OperationTypeEnum.ADD.name()+"");
        msgList.forEach(e -> log.info(OperationTypeEnum.ADD.getNameString()+":"+e));
        msgList2.forEach(e -> log.info(OperationTypeEnum.UPDATE.getNameString()+":"+e));
        msgList3.forEach(e -> log.info(OperationTypeEnum.DELETE.getNameString()+":"+e));
        // A creator transfer is logged with the names cached by init and transferAdminPerm.
        if(this.getChangeModelCreator()>0){
            log.info(String.format("change:体系【%1$s】的体系管理员创建人用户【%2$s】变更用户为【%3$s】", modelName
                    ,this.getPageCache().get(ASSIGN_CREATOR_CACHE+"oldname")
                    ,this.getPageCache().get(ASSIGN_CREATOR_CACHE+"newname")));
        }
        // The operation log is written and a result returned to the parent only when something was
        // added, changed, removed, or the creator was transferred.
        if(!msgList.isEmpty() || !msgList2.isEmpty() || !msgList3.isEmpty() || this.getChangeModelCreator()>0L) {
            OperationLogUtil.writeLog(this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId(), OperationTypeEnum.SAVE, OperationMsgUtil.getSucStatus());
            this.getView().returnDataToParent(new EpbsOperationResult());
        }
        // Clearing the flag first lets close pass beforeClosed without the confirmation prompt.
        this.getModel().setDataChanged(false);
        this.getView().close();
    }

    /**
     * Returns the new creator id when a transfer cached a newid that differs from oldid, and 0
     * otherwise. Example: oldid "100", newid "200" gives 200; newid "100" or none gives 0.
     */
    private long getChangeModelCreator() {
        String userIdStr = this.getPageCache().get(ASSIGN_CREATOR_CACHE+"newid");
        return StringUtils.isNotEmpty(userIdStr) && !userIdStr.equals(this.getPageCache().get(ASSIGN_CREATOR_CACHE+"oldid")) ? Long.parseLong(userIdStr) : 0L;
    }

    /**
     * Does nothing unless getChangeModelCreator is positive. It sets the creator on the epbs_model
     * record, then looks up the entity configured as the source app's model form. When that
     * entity's alias is not t_epbs_model and the source app is not EPBS, the record with the same
     * id there gets the same creator. That sync runs in its own new transaction.
     */
    public void saveModelCreator() {
        long userId=this.getChangeModelCreator();
        if (userId > 0) {
            DynamicObject dy=BusinessDataServiceHelper.loadSingle(this.getModelId(),"epbs_model");
            dy.set("creator", userId);
            dy.set("modifier", RequestContext.getOrCreate().getCurrUserId());
            dy.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{dy});
            // 体系创建人同步到原始应用中
            String tarModelEntityNumber= ConfigurationContext.INSTANCE.loadProp(dy.getString("srcappnum"), AppConfigPropEnum.MODEL_FORM);
            if(StringUtils.isNotEmpty(tarModelEntityNumber)) {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(tarModelEntityNumber);
                if (!"t_epbs_model".equalsIgnoreCase(dataEntityType.getAlias())) {
                    TXUtils.requiresNew("epbs&transuserselect", (tx) ->{
                        // 原始产品应用是EPBS直接就是EPBS模型，不需要同步
                        if(!AppTypeEnum.EPBS.getAppNum().equals(dy.getString("srcappnum"))){
                            DynamicObject tarDy=BusinessDataServiceHelper.loadSingle(this.getModelId(),tarModelEntityNumber);
                            tarDy.set("creator", userId);
                            tarDy.set("modifier", RequestContext.getOrCreate().getCurrUserId());
                            tarDy.set("modifytime", TimeServiceHelper.now());
                            SaveServiceHelper.save(new DynamicObject[]{tarDy});
                        }
                    });
                }
            }
        }
    }

    /**
     * Appends dy's user_id under each app that is in src but not in tar, grouped by dy's usertype.
     * CollectionUtils.removeAll returns a new collection and leaves src as it is. Example: src
     * {cm, fi} and tar {cm} add the user under fi only.
     */
    public void mergeCollect(Collection<String> src, Collection<String> tar, Map<String, Map<String, List<Long>>> app2User, DynamicObject dy) {
        CollectionUtils.removeAll(src, tar).forEach(a ->
                app2User.computeIfAbsent(a, k-> new HashMap<>(16))
                        .computeIfAbsent(dy.getString("usertype"), k-> new ArrayList<>(10))
                        .add(dy.getLong("user_id")));
    }


    /**
     * Only a single selected bos_user row whose type is not manager may be transferred. The dialog
     * gets the manager ids joined by commas, the current creator serialized to Base64 (or empty),
     * and the model id. Its Long result comes back under the action id "transfer".
     */
    private void showUserSelect() {
        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if (rows.length > 0) {
            DynamicObject entry = this.getModel().getEntryRowEntity(ENTRYENTITY, rows[0]);
            DynamicObject user = entry.getDynamicObject("user");
            if (rows.length > 1 || !"bos_user".equalsIgnoreCase(entry.getString("usertype"))
                    || ModelAdminTypeEnum.MANAGER.getType().equals(entry.getString("type"))) {
                this.getView().showTipNotification(ResManager.loadKDString("只有体系创建人的权限可被转交。","ModelAdminAssignPlugin_6","epm-epbs-formplugin",new Object[0]));
                return;
            }
            Map<String, Object> openParameter = new HashMap<String, Object>();
            String managerids = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY).stream()
                    .filter(e -> ModelAdminTypeEnum.MANAGER.getType().equals(e.getString("type")))
                    .map(e -> e.getString("user_id")).collect(Collectors.joining(","));
            openParameter.put("formId", "epbs_transferselect");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCaption(ResManager.loadKDString("操作确认","ModelAdminAssignPlugin_7","epm-epbs-formplugin",new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("ids", managerids);
            showParameter.setCustomParam("creator", user == null ? "" : SerializationUtils.serializeToBase64(user));
            showParameter.setCustomParam("modelId", this.getView().getFormShowParameter().getCustomParam("modelId"));
            String callBackId = "transfer";
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParameter.setCloseCallBack(closeCallBack);

            getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择用户","ModelAdminAssignPlugin_8","epm-epbs-formplugin",new Object[0]));
        }
    }

    /**
     * When the framework Save operation runs, it is cancelled if the current user is not among the
     * model's administrators, the same rule check applies.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            Set<Long> modelIds = ModelPermHelper.getLimitedModelListByUser(AppTypeEnum.values());
            if (!modelIds.contains(this.getModelId())) {
                this.getView().showTipNotification(ResManager.loadResFormat("当前用户非%s体系的管理员，不允许指定该体系的管理员。", "ModelAdminAssignPlugin_9", "epm-epbs-formplugin", new Object[]{ModelCacheHelper.getModelName(this.getModelId().longValue())}));
                args.setCancel(true);
                return;
            }
        }
    }


    /**
     * If any selected row is a bos_user creator, nothing is deleted at all. Otherwise every
     * selected row is removed in one call.
     */
    private void deleteEntryRow() {
        EntryGrid eg = this.getControl(ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        if (rows.length > 0) {
            for (int row : rows) {
                DynamicObject entry = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
                if (entry != null) {
                    String type = entry.getString("usertype");
                    if ("bos_user".equalsIgnoreCase(type)
                            && ModelAdminTypeEnum.CREATOR.getType().equals(entry.getString("type"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("用户是体系创建人，无法删除。","ModelAdminAssignPlugin_10","epm-epbs-formplugin",new Object[0]));
                        return;
                    }
                }
            }
            this.getModel().deleteEntryRows(ENTRYENTITY, rows);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","ModelAdminAssignPlugin_11","epm-epbs-formplugin",new Object[0]));
        }
    }

    /**
     * A null return means the picker or dialog was closed without a choice, so it is ignored. The
     * action ids baseuser and baseusergroup come from beforeF7Select, and transfer comes from
     * showUserSelect.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        if (returnData == null)
            return;
        switch (actionId) {
            case "baseuser":
                setData2Entry((ListSelectedRowCollection) returnData, "bos_user");
                break;
            case "baseusergroup":
                setData2Entry((ListSelectedRowCollection) returnData, "bos_usergroup");
                break;
            case "transfer":
                transferAdminPerm((Long) returnData);
                break;
            default:
                break;
        }
    }

    /**
     * The row whose user id equals userId becomes creator and its name and id are cached as new.
     * Every other row, group rows included, becomes manager. Only the model changes here, and
     * doSave persists it.
     */
    public void transferAdminPerm(Long userId) {
        int size = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY).size();
        IntStream.range(0, size).forEach(rowIndex -> {
            DynamicObject dy = (DynamicObject) this.getModel().getValue("user", rowIndex);
            if (userId == dy.getLong("id")) {
                this.getModel().setValue("type", ModelAdminTypeEnum.CREATOR.getType(), rowIndex);
                this.getPageCache().put(ASSIGN_CREATOR_CACHE+"newname",dy.getString("name"));
                this.getPageCache().put(ASSIGN_CREATOR_CACHE+"newid", userId+"");
            } else {
                this.getModel().setValue("type", ModelAdminTypeEnum.MANAGER.getType(), rowIndex);
            }
        });
    }

    private void setData2Entry(ListSelectedRowCollection rows, String baseType) {
        ModelBean model = ModelCacheHelper.getModel(getModelId());
        // The appnums value is wrapped in commas and always ends with epbs. Single-app mode gives
        // ",src,epbs,"; otherwise apps [cm, fi] give ",cm,fi,epbs,". The wrapping lets the ",src,"
        // checks in doSave and the like filter in loadHistoryData match whole app numbers.
        String src = isSingleAppAssign()?"," + model.getSrcAppNum() + ",epbs,"
                :model.getAppNums().stream().collect(Collectors.joining(",",",",",epbs,"));
        // Each picked record becomes a new manager row of the given usertype.
        rows.forEach(p -> {
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY);
            this.getModel().setValue("usertype", baseType, rowIndex);
            this.getModel().setValue("type", ModelAdminTypeEnum.MANAGER.getType(), rowIndex);
            this.getModel().setValue("user", p.getPrimaryKeyValue(), rowIndex);
            this.getModel().setValue("appnums", src, rowIndex);
        });
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Naming the callback after the property (baseuser or baseusergroup) lets closedCallBack
        // tell the two pickers apart.
        CloseCallBack closeCallBack = new CloseCallBack(this, evt.getProperty().getName());
        evt.getFormShowParameter().setCloseCallBack(closeCallBack);
        evt.getFormShowParameter().setHasRight(true);
        beforeF7Select_adduser(evt);
    }

    /**
     * Hides every id already in the grid, from user and group rows alike, so a record cannot be
     * picked twice.
     */
    protected void beforeF7Select_adduser(BeforeF7SelectEvent evt) {
        List<Long> userId = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY).stream()
                .map(e -> e.getLong("user_id")).collect(Collectors.toList());
        evt.getCustomQFilters().add(new QFilter("id", QCP.not_in, userId));
    }

    /**
     * Always filters by model. Only when isAll is false and the form is in single-app mode are
     * rows also limited to appnums containing ",src,".
     */
    private DynamicObject[] loadHistoryData(boolean isAll) {
        QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
        if(!isAll && isSingleAppAssign()){
            String s = ModelCacheHelper.getModel(getModelId()).getSrcAppNum();
            qFilter.and("appnums",QCP.like,"%,"+s+",%");
        }
        return BusinessDataServiceHelper.load("epbs_model_admin",
                "id,name,model,user,usertype,appnums,type,creator,modifier,modifytime", qFilter.toArray());
    }

    /**
     * True for any app id whose enum lookup is not the EPBS constant.
     */
    public boolean isSingleAppAssign(){
        return AppTypeEnum.EPBS != AppTypeEnum.getEnumByAppnum(getView().getFormShowParameter().getAppId());
    }

    /**
     * For example "123&bos_user". The usertype keeps a user and a user group with the same id
     * apart.
     */
    private String getKey(DynamicObject dy) {
        return dy.getLong("user_id") + "&" + dy.getString("usertype");
    }

    public Long getModelId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
    }

    /**
     * When there are unsaved changes, closing is cancelled and a confirm box is shown. Its two
     * buttons get labels through the result-code map, and the answer comes back under the id
     * "click_confirm".
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (this.getModel().getDataChanged()) {
            // 按钮结果值对应的按钮名称
            Map<Integer, String> btnNames = new HashMap<>(2);
            btnNames.put(2, OperationTypeEnum.BACK_EDIT.getNameString());
            btnNames.put(6, OperationTypeEnum.EXIT.getNameString());
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "ModelAdminAssignPlugin_12", "epm-epbs-formplugin", new Object[0]), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("click_confirm", this),btnNames);
            e.setCancel(true);
        }
    }

    /**
     * On Yes the dirty flag is cleared first, so the second close passes beforeClosed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmId = messageBoxClosedEvent.getCallBackId();
        if ("click_confirm".equals(confirmId)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                this.getView().getModel().setDataChanged(false);
                this.getView().close();
            }
        }
    }
}
