/*
 * Runs the data-role edit form: it loads an existing role or prepares a new one, takes an edit
 * lock and saves through DataRoleSaveOp. On open, a role flagged by DataRoleF7Helper is refused.
 * After the data is created, fields are filled from the role and a mutex is requested, and the
 * form becomes read-only if another user holds it. Any property change puts a "DATA_CHANGED" flag
 * in the page cache. A close with that flag set is held back and asks whether to save. A clean
 * close releases the lock stored under PAGE_LOCK. Before the role is saved, a cached right-auth
 * sub-form is first told to save, and a failure there stops the role save.
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.DataRoleSaveOp;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MutexServiceHelper;
import kd.epm.epbs.common.util.NumberGenHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.permission.data.f7.DataRoleF7Helper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 数据角色插件类
 *
 */
public class DataRolePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, InetPluginProviderService<Map<String, Object>, DynamicObjectCollection> {

    private final static Log log = LogFactory.getLog(DataRolePlugin.class);

    private static final String ROLE_GROUP = "role_group";
    /**
     * Page-cache key holding the id that was locked in setPageLock; beforeClosed releases the lock
     * only when this key is present.
     */
    private static final String PAGE_LOCK = "epbs.pageLock";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");

        BasedataEdit group = this.getControl(ROLE_GROUP);
        // Lets beforeF7Select sort the role-group picker.
        group.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_save":
                this.actionSave(false);
                break;
            case "bar_assignuser":
                // getDataRoleId throws for a role that has not been saved yet, so assignment needs
                // a stored role id.
                DataRoleF7Helper.openAssignUserForm(false, itemKey, this.getDataRoleId(), this);
                break;
            case "bar_assignusergrp":
                DataRoleF7Helper.openAssignUserForm(true, itemKey, this.getDataRoleId(), this);
                break;
            default:
                break;
        }
    }

    protected void printPageLog() {
        // Logs only cache entries whose keys contain "tab_dimension" or "tab_mange", turning their
        // serialized bytes into JSON; an empty value is logged as "[]".
        Map<String, String> all = this.getPageCache().getAll();
        log.info("数据权限父页面缓存pageclass：" + this.getPageCache().toString());
        all.forEach((k, v) -> {
            if (k.contains("tab_dimension") || k.contains("tab_mange")) {
                log.info("数据权限pageMap：" + (StringUtils.isEmpty(v) ? "[]" : ObjectSerialUtil.toJson(ObjectSerialUtil.deSerializedBytes(v))));
            }
        });
    }

    protected boolean actionSave(boolean isExit) {
        String formId = this.getPageCache().get(AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM.getKey());
        printPageLog();
        if (StringUtils.isNotEmpty(formId)) {
            // When a right-auth sub-form is registered, its save must succeed first; if it fails
            // the role save is skipped and false is returned.
            if (!this.resetPageCache()) {
                return false;
            }
        }
        // Logging the cache before and after the sub-form save shows what that save changed.
        printPageLog();
        return new DataRoleSaveOp(this.getView()).save(isExit);
    }

    public boolean resetPageCache() {
        boolean flag = true;
        String formId = this.getPageCache().get(AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM.getKey());
        if (StringUtils.isNotEmpty(formId)) {
            EpbsOperationResult<Collection<Boolean>> result = InteractivePageUtil.invokeCustomEvent(this.getView(), formId,
                    "save", Arrays.asList("1", "2"));
            // Counts as success only if at least one returned Boolean is true. For example,
            // [false, true] gives true, while null data or an all-false result gives false.
            flag = (result.getData() != null && result.getData().stream().anyMatch(e -> e == true));
            this.getPageCache().saveChanges();
            // After saving the cache changes, a new PageCache bound to the same page id is
            // registered as the view's IPageCache service.
            this.getView().addService(IPageCache.class, new PageCache(this.getView().getPageId()));
        }
        return flag;
    }

    private long getDataRoleId() {
        String roleId = this.getPageCache().get("roleId");
        // "roleId" is cached only by initData for an existing role, so a new, unsaved role reaches
        // this exception.
        if (Objects.isNull(roleId)) {
            throw new KDBizException(ResManager.loadKDString("请先保存角色。", "DataRolePlugin_1", "epm-epbs-formplugin", new Object[0]));
        }
        return NumberUtils.toLong(roleId);
    }

    private TreeView getTreeView() {
        return this.getView().getControl("treeviewap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // Runs before the status checks below so that the role fields are already filled when copy
        // and lock logic read the model.
        this.initData();
        // 新增时生成编码并设置分组
        if (status == OperationStatus.ADDNEW) {
            final String codeNumber = new NumberGenHelper("epbs_dataperm_role").genCode();
            if (StringUtils.isNotEmpty(codeNumber)) {
                this.getModel().setValue("role_number", codeNumber);
                // A generated number is locked; if generation returns empty, the field stays
                // editable for manual entry.
                this.getView().setEnable(false, new String[]{"role_number"});
            }
            Object groupId = formShowParameter.getCustomParam("group");
            if (groupId != null) {
                this.getModel().setValue(ROLE_GROUP, groupId);
            }
        }


        String authTypeId = (String) this.getView().getFormShowParameter().getCustomParam("authTypeId");
        // When the role is opened for a user or user group, type is set and the field named after
        // the lower-cased enum constant receives authTypeId. For example, USER sets the field
        // "user". Locale.ENGLISH keeps that name independent of the server locale.
        ModelUserTypeEnum dataRoleType = ModelUserTypeEnum.indexOfVal((String) this.getView().getFormShowParameter().getCustomParam("dataRoleType"));
        if (dataRoleType != null) {
            this.getModel().setValue("type", dataRoleType.getVal());
            this.getModel().setValue(dataRoleType.name().toLowerCase(Locale.ENGLISH), authTypeId);
            this.getView().setVisible(false, new String[]{"bar_assignuser", "bar_assignusergrp"});
        }
        // A plain edit locks the number, but a copy keeps it editable so the copied role can be
        // renumbered.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT && this.getView().getFormShowParameter().getCustomParam("isCopy") == null)
            this.getView().setEnable(false, new String[]{"role_number"});
        this.setPageLock();
        // Clears the dirty state left by the programmatic setValue calls above, so opening the
        // form alone does not count as a change.
        this.getModel().setDataChanged(false);
    }

    protected void setPageLock() {

        String type = (String) this.getModel().getValue("type");
        String pkId = null;
        // User and user-group roles are locked by authTypeId, and other roles by roleId. A new
        // role of another type has no id, so no lock is taken.
        if (StringUtils.equals(type, ModelUserTypeEnum.USER.getVal()) || StringUtils.equals(type, ModelUserTypeEnum.USERGROUP.getVal())) {
            pkId = (String) this.getView().getFormShowParameter().getCustomParam("authTypeId");
        } else {
            if (this.getView().getFormShowParameter().getCustomParam("roleId") != null)
                pkId = this.getView().getFormShowParameter().getCustomParam("roleId") + "";
        }
        if (StringUtils.isNotEmpty(pkId)) {
            Optional<String> require = MutexServiceHelper.requestMutex(pkId, "epbs_dataperm_role", "modify");
            // A present Optional carries the message explaining why the mutex was refused, and the
            // form then drops to view-only. Only a granted lock is stored for later release.
            if (require.isPresent()) {
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().showErrorNotification(require.get());
            } else {
                this.getView().setStatus(OperationStatus.EDIT);
                this.getPageCache().put(PAGE_LOCK, pkId);
            }
        }
    }

    private void initData() {
        if (this.getView().getFormShowParameter().getCustomParam("roleId") != null) {
            final long roleId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("roleId"));
            this.getPageCache().put("roleId", roleId + "");
            DynamicObject role = QueryServiceHelper.queryOne("epbs_dataperm_role",
                    "number,name,group,description",
                    new QFilter("id", "=", roleId).toArray());
            DataEntityPropertyCollection properties = role.getDataEntityType().getProperties();
            properties.forEach(p -> {
                // Each queried column maps to a form field by adding "role_" in front, so number,
                // name, group and description fill role_number, role_name, role_group and
                // role_description.
                this.getModel().setValue("role_" + p.getName(), p.getValueFast(role));
            });
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final String key = ((Control) beforeF7SelectEvent.getSource()).getKey();
        if (ROLE_GROUP.equals(key)) {
            final ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Sorts the group picker by creation time.
            listShowParameter.getListFilterParameter().setOrderBy("createtime");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        TreeView treeView = this.getTreeView();
        TreeNode rootWithCache = AbstractTreeBuilder.getRootWithCache(treeView);
        // Blocks every operation routed through this event while the tree has no root or the root
        // has no children.
        if (null == rootWithCache || CollectionUtils.isEmpty(rootWithCache.getChildren())) {
            this.getView().showTipNotification(ResManager.loadKDString("体系数据不允许为空", "DataRolePlugin_3", "epm-epbs-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("saveExit".equals(messageBoxClosedEvent.getCallBackId())) {
            // Choosing Yes with a failed save keeps the form open with its changes. Choosing No,
            // or a successful save, goes on to close.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && !this.actionSave(true)) {
                return;
            }
            //去掉缓存
            this.getPageCache().remove("DATA_CHANGED");
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if ("1".equals(this.getPageCache().get("DATA_CHANGED"))) {
            e.setCancel(true);
            // The close is cancelled first; confirmCallBack then saves and/or closes under the
            // callback id "saveExit".
            this.getView().showConfirm(ResManager.loadKDString("数据存在变更，是否保存。", "DataRolePlugin_2", "epm-epbs-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("saveExit", this));
        } else {
            //释放锁
            if (this.getPageCache().get(PAGE_LOCK) != null) {
                MutexServiceHelper.release(this.getPageCache().get(PAGE_LOCK), "epbs_dataperm_role", "modify");
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //角色是否被占用
        if (e.getFormShowParameter().getCustomParam("roleId") != null) {
            final long roleId = IDUtils.toLong(e.getFormShowParameter().getCustomParam("roleId"));
            // A present message means the role may not be opened now, and it is shown as the
            // reason for cancelling.
            Optional<String> optional = DataRoleF7Helper.checkRoleUseNoPerm(roleId);
            if (optional.isPresent()) {
                e.setCancel(true);
                e.setCancelMessage(optional.get());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Marks any property change as unsaved, and beforeClosed checks this marker.
        this.getView().getPageCache().put("DATA_CHANGED", "1");
    }
}
