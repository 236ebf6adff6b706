/*
 * Base form plugin that hands the initialize, getEntityType, onGetControl and propertyChanged
 * events to the DynamicPage hooks when the concrete plugin also implements DynamicPage. initialize
 * always runs the inherited set-up first, and of the other three only getEntityType falls back to
 * the superclass for plugins that are not DynamicPage. Clicks on buttons and menu items are gated
 * by checkOperationPerm before they run. The model id, resolved through IModelId from the model
 * field or the form parameters, feeds both the lazily built model cache and each operation log
 * entry, which also carries the form's app id.
 */
package kd.epm.epbs.formplugin;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class AbstractBaseFormPlugin extends AbstractFormPlugin implements EpbsBaseFunction, IMetaDataEntity, IPermItemCheckListener, IModelId, IOperationLog {

    /**
     * Cache for the current model, filled on the first getModelCache call and never reset, so a
     * later change of the model field does not refresh it.
     */
    private EpbsModelCache modelCache;

    public AbstractFormPlugin getPlugin() {
        return this;
    }


    public long getModelId() {
        return getModelId(this.getView(), getModelSign());
    }


    public boolean isAddNewStatus() {
        return OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus());
    }


    public void initialize() {
        super.initialize();
        if (this instanceof DynamicPage) {
            ((DynamicPage) this).dynamicInit();//保存进程page动态实现初始化
        }
    }


    public void getEntityType(GetEntityTypeEventArgs e) {
        if (this instanceof DynamicPage) {
            ((DynamicPage) this).getDynamicEntityType(e);//保存进程page动态实现
        } else {
            super.getEntityType(e);
        }
    }


    public void onGetControl(OnGetControlArgs e) {
        if (this instanceof DynamicPage) {
            ((DynamicPage) this).getDynamicControl(e);//保存进程page动态实现
        }
    }


    public void propertyChanged(PropertyChangedArgs e) {
        if (this instanceof DynamicPage) {
            ((DynamicPage) this).dynamicProChange(e);//保存进程page动态实现
        }
    }


    public IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }


    /**
     * 点击前校验
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();

        // When checkOperationPerm throws, the click is cancelled and the same exception is
        // rethrown, so it propagates to the caller instead of being shown as a notification the
        // way the list plugin does.
        try {
            this.checkOperationPerm(key);
        } catch (KDBizException e) {
            evt.setCancel(true);
            throw e;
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
        try {
            this.checkOperationPerm(itemKey);
        } catch (KDBizException e) {
            evt.setCancel(true);
            throw e;
        }
    }

    /**
     * 获取当前体系指标模型缓存
     * @return
     */
    public EpbsModelCache getModelCache(){
        if(modelCache==null){
        	modelCache = EpbsModelCacheHelper.get(getModelId());
        }

        return modelCache;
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
    public void writeLog(String entityNumber, IOperationTypeInfo opName, Object[] primaryKeyValues) {
        // The three-argument form uses entityNumber both as the logged entity and as the entity
        // whose number field is queried for the keys.
        writeLog(entityNumber, entityNumber, opName, primaryKeyValues);
    }
    
    public void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues) {
        MultiLangEnumBridge opDescriotion = null;
        // Only a non-null key array triggers the number lookup; for null keys the entry is written
        // with a null description.
        if ( null != primaryKeyValues ) {
            List<String> numbers = getEntityDataNumber(baseEntity, primaryKeyValues);

            opDescriotion = getOpDescriotionByNumber(numbers);
        }

        // Unlike the two-argument writeLog, the entity recorded here is the entityNumber passed
        // in, not this form's own entity.
        OperationLogUtil.writeLog(getBizAppId(), entityNumber, opName, opDescriotion, getModelId());
    }
}
