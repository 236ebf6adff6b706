/*
 * A form plugin for a dimension member. It adds the dimension's custom properties as dynamic
 * fields and keeps them in propKeyMap. initProp resolves the dimension id, from the show parameter
 * or the opened record, and fills the map through MemberPropFieldHelper. getEntityType,
 * onGetControl, afterBindData and afterDoOperation then pass the map or the view to the helper to
 * build the fields, bind their values and save them. afterCreateNewData fills the model,
 * dimension, view and parent of a new member from the show parameters.
 */
package kd.epm.epbs.formplugin.model;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.formplugin.model.prop.vo.PropertyVo;

/**
 * 维度成员表单：新增时取上级、视图等参数；成员的自定义属性（epbs_propertydefined）随成员录入、保存、加载
 */
public class BaseMemberFormPlugin extends AbstractFormPlugin implements IMetaDataEntity {

    /**
     * Keyed by property key. It is filled by initProp and read by the helper calls for the entity
     * type, value binding and saving.
     */
    private final Map<String, PropertyVo> propKeyMap = new HashMap<>(16);

    /**
     * This is set by initProp. afterCreateNewData and the save after an operation depend on it
     * being set first.
     */
    private Long dimensionId;

    public Map<String, PropertyVo> getPropKeyMap() {
        return propKeyMap;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The map is filled only if getEntityType has not already done so for this plugin
        // instance.
        if (propKeyMap.isEmpty()) {
            initProp();
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // initProp runs here every time, without checking the map, before the entity type is
        // extended.
        initProp();
        MemberPropFieldHelper.getEntityType(this, e, propKeyMap);
    }

    /** 维度的自定义属性：每次请求的插件都重新取得 */
    private void initProp() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        dimensionId = (Long) showParameter.getCustomParam("dimensionId");
        // With no dimensionId parameter, an opened record's dimension is read from its own entity
        // by primary key.
        if (dimensionId == null && showParameter instanceof BillShowParameter && ((BillShowParameter) showParameter).getPkId() != null) {
            dimensionId = QueryServiceHelper.queryOne(this.getView().getEntityId(), "dimension",
                    new QFilter("id", "=", ((BillShowParameter) showParameter).getPkId()).toArray()).getLong("dimension");
        }
        Object bizModelId = showParameter.getCustomParam("bizModelId");
        Long viewId = (Long) showParameter.getCustomParam("viewId");
        // The helper is called once with true and once with false, both times into the same map.
        MemberPropFieldHelper.initProp(this, bizModelId, dimensionId, viewId, true, propKeyMap);
        MemberPropFieldHelper.initProp(this, bizModelId, dimensionId, viewId, false, propKeyMap);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        MemberPropFieldHelper.onGetControl(this, this.getView(), this.getModel(), e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        this.getModel().setValue("model", showParameter.getCustomParam("modelId"));
        // This uses the dimensionId resolved in initProp rather than re-reading the show
        // parameter.
        this.getModel().setValue("dimension", dimensionId);
        this.getModel().setValue("view", showParameter.getCustomParam("viewId"));
        this.getModel().setValue("parent", showParameter.getCustomParam("parent"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        MemberPropFieldHelper.setPropValue(this, this.getModel(), propKeyMap);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Custom property values are saved only after a successful "save", using the saved
        // member's member_id.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            MemberPropFieldHelper.saveProp(this, this.getModel(), propKeyMap, (Long) this.getModel().getValue("member_id"), dimensionId);
        }
    }
}
