/*
 * Base list plugin that ties a list view to a model: it filters the F7 picker of the model field,
 * can set a default model, and resolves the current model id through IModelId for the model cache
 * and for operation logs. registerListener wires the toolbar and the model field's F7 listener.
 * After that, beforeF7Select narrows the model picker, and beforeClick and beforeItemClick gate
 * each action through checkOperationPerm. Row helpers read the selection of the billlistap list
 * control. preOpenForm runs the license check from EpbsBaseFunction before the list opens.
 */
package kd.epm.epbs.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.annotation.AppMark;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.permission.admin.ModelAdminAssignHelper;

public class AbstractBaseListPlugin extends AbstractListPlugin implements BeforeF7SelectListener, IOperationLog, IMetaDataEntity, EpbsBaseFunction, IPermItemCheckListener, IModelId {

    private EpbsModelCache modelCache;

    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Toolbar item clicks are only registered when the view's class is exactly FormView; a
        // subclass of FormView fails the equals test and gets no toolbar listener.
        if ( this.getView().getClass().equals(FormView.class) ) {
            this.addItemClickListeners("toolbarap");
        }

        // Registers this plugin as the before-F7 listener on the field named by getModelSign,
        // which is "model" unless overridden.
        addBasedataListener(getModelSign());
    }

    public void addBasedataListener(String... keys) {

        // 过滤 体系

        addF7SelectListener(this, keys);
    }

    @AppMark
    public void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        // A null varargs array means there is nothing to register; keys that name no control on
        // the form are skipped silently.
        if ( null == keys ) {
            return;
        }

        for ( String ckey : keys ) {
            BasedataEdit basedataEdit = this.getControl(ckey);
            if ( null != basedataEdit ) {
                basedataEdit.addBeforeF7SelectListener(listener);
            }
        }
    }


    public long getModelId() {
        return getModelId(this.getView(), getModelSign());
    }

    // F7 select 基础数据过滤
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // Only the field whose name equals getModelSign is handled. Its show parameter is cast to
        // ListShowParameter and adjusted by ModelListHelper with the context from getModelF7Param;
        // other fields pass through untouched.
        if ( Objects.equals(getModelSign(), name) ) {
            // 处理【体系】
            ModelListHelper.handleModelShowParam((ListShowParameter) event.getFormShowParameter(), getModelF7Param());
            return;
        }

    }

    /**
     * Subclasses may override this to change the context used both by the F7 filter and by the
     * random default model in setDefaultModel.
     */
    protected ModelF7ParamContext getModelF7Param() {
        return ModelListHelper.createModelF7Ctx(getView());
    }

    @Override
    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion) {
        OperationLogUtil.writeLog(getBizAppId(), getBizEntityNumber(), opName, opDescriotion, getModelId());
    }

    @Override
    public void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues) {
        MultiLangEnumBridge opDescriotion = null;
        if ( null != primaryKeyValues ) {
            List<String> numbers = getEntityDataNumber(baseEntity, primaryKeyValues);
            opDescriotion = getOpDescriotionByNumber(numbers);
        }

        OperationLogUtil.writeLog(getBizAppId(), entityNumber, opName, opDescriotion, getModelId());
    }

    @Override
    public void writeLog(String entityNumber, IOperationTypeInfo opName, Object[] primaryKeyValues) {
        writeLog(entityNumber, entityNumber, opName, primaryKeyValues);
    }

    public boolean validateModelAdmin(PreOpenFormEventArgs e) {
        return ModelAdminAssignHelper.validateModelAdmin(e);
    }

    public void setDefaultModel() {
        // Lookup order is the custom parameter "model", then "KEY_MODEL_ID", then any model
        // reachable under the F7 context; IModelId tries "KEY_MODEL_ID" before "model", so the two
        // can pick different ids.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        if ( IDUtils.isNull(modelId) ) {
            modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        }
        if ( IDUtils.isNull(modelId) ) {
        }
        if ( IDUtils.isNull(modelId) ) {
            // 拿一个 体系
            modelId = UserQuerySelectHelper.getRandomModelId(getModelF7Param());

        }
        // When no model is found at all, a tip is shown and the model field is left unchanged.
        if ( IDUtils.isNull(modelId) ) {
            this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5b58\u5728\u4efb\u4f55\u4f53\u7cfb\uff0c\u8bf7\u5148\u65b0\u589e\u4f53\u7cfb\u3002","AbstractBaseListPlugin_1",FormpluginConstant.SYSTEM_TYPE,new Object[0]));
        } else {
            getModel().setValue("model", modelId);  //默认体系
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        this.getView().getEntityId();

    }

    public BillList getBillList() {
        BillList billList = this.getControl("billlistap");
        return billList;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selectedRows = this.getBillList().getSelectedRows();
        return selectedRows;
    }

    public List<Long> getSelectedIds() {
        // Each selected row's primary key is cast to Long, so this helper assumes a list whose
        // keys are Long values.
        List<Long> selectedIds = getSelectedRows()
                .stream()
                .map(e -> (Long) e.getPrimaryKeyValue())
                .collect(Collectors.toList());
        return selectedIds;
    }

    public boolean isSelectedRows(String msg) {
        // An empty selection shows msg and returns false; any selected row returns true.
        if ( getSelectedRows().isEmpty() ) {
            this.getView().showTipNotification(msg);
            return false;
        }
        return true;
    }

    public boolean isSelectedOneRow(String msg) {
        ListSelectedRowCollection rows = this.getSelectedRows();
        // Returns true for zero or one selected row and false, with msg shown, only for two or
        // more. For example, 3 selected rows fail while an empty selection passes, so requiring
        // exactly one row also takes isSelectedRows.
        if ( !rows.isEmpty() && rows.size() > 1 ) {
            this.getView().showTipNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 点击前校验
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();

        // A permission failure cancels the click and is shown as an error notification; unlike the
        // form plugin, the exception is not rethrown, so the event returns normally with cancel
        // set.
        try {
            this.checkOperationPerm(key);
        } catch (KDBizException e) {
            evt.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * 菜单操作前校验
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Same handling as beforeClick, keyed by the menu item key.
        try {
            this.checkOperationPerm(itemKey);
        } catch (KDBizException e) {
            evt.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    public <T> T getModelValue(String property) {
        // Unchecked cast: the caller's expected type must match what the model holds, or a
        // ClassCastException appears where the result is assigned.
        return (T) getModel().getValue(property);
    }

    /**
     * 前台打开前操作
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //校验license
        licenseCheck(e);
    }

    /**
     * 获取当前体系指标模型缓存
     * @return
     */
    public EpbsModelCache getModelCache(){
        // Built once per plugin instance from getModelId and kept even if the model field later
        // changes.
        if(modelCache==null){
        	modelCache = EpbsModelCacheHelper.get(getModelId());
        }
        return modelCache;
    }
}
