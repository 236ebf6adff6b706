/*
 * Builds its input fields at runtime from the custom parameters it was opened with: each key
 * becomes a field key and each value that field's label. getEntityType sets a clone of the form's
 * entity type, with a text property per key, as this page's entity type, so the model can hold
 * these values. afterCreateNewData adds the same properties to the model's entity type, builds a
 * flex panel of mandatory text fields and pushes it into the "param_area" container. onGetControl
 * then returns a TextEdit for each dynamic key, and getData reads and checks the entered values
 * for the parent page.
 */
package kd.epm.epdm.formplugin.voucher;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.commo.SubPagePlugin;

/**
 * 采集任务参数配置-子页面
 *
 */
public class EPMDCollectionParamPlugin extends AbstractBasePlugIn implements SubPagePlugin {

    /**
     * The key of the container that receives the generated panel, which is also used as the
     * panel's own key.
     */
    public static final String  PARAM_AREA  = "param_area";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initParamArea();
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The properties are added to this clone, set as the page's entity type, and not to
            // the original type.
            MainEntityType copy = (MainEntityType) e.getOriginalEntityType().clone();
            e.setNewEntityType(copy);

            Map<String, Object> fieldKey2Name = getDynamicField();
            if( fieldKey2Name.isEmpty()){
                return;
            }
            updateEntityTypeAndMetadata(fieldKey2Name, () -> copy);
        } catch (CloneNotSupportedException ex) {
            throw new KDBizException(ex,
                    new ErrorCode("kd.epm.epdm.formplugin.voucher.EPMDCollectionParamPlugin.getEntityType", ex.getMessage()));
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        Map<String, Object> dynamicField = getDynamicField();
        // The dynamic fields are absent from the design-time form, so each of their keys gets a
        // TextEdit bound to this model and view. Other keys keep the default lookup.
        if(dynamicField.containsKey( ctrlKey )){
            TextEdit edit = new TextEdit();
            edit.setKey( ctrlKey );
            edit.setModel(this.getModel());
            edit.setView(this.getView());
            edit.setDraggable(true);
            edit.setDroppable(true);
            e.setControl(edit);
        }
    }

    @Override
    public Map<String, Object> getData() {
        // Each value is read under its key lowercased with Locale.ROOT and returned under the
        // original key. For example, "startDate" is read as "startdate" and returned as
        // "startDate".
        DynamicObject dataEntity = this.getModel().getDataEntity( true );
        Map<String, Object> dynamicField = this.getDynamicField();
        Map<String, Object> rs = new HashMap<>( dynamicField.size() );
        dynamicField.forEach((k,v)-> {
            String key = k.toLowerCase(Locale.ROOT);
            Object value = dataEntity.get( key );
            // A null or empty-string value throws an error that names the field by its label, so
            // the parent only receives a map in which every parameter is filled.
            if(value == null || "".equals(value)){
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s不能为空。","EPMDCollectionParamPlugin_1","epm-epbs-formplugin",new Object[0]),
                        v.toString()));
            }
            rs.put(k,value);
        });
        return rs;
    }

    private void initParamArea(){
        IFormView view = this.getView();
        Map<String, Object> fieldKey2Name = getDynamicField();
        if( fieldKey2Name.isEmpty()){
            return;
        }
        // Adds the properties to the model's live entity type as well, so the fields created below
        // have properties to bind to.
        updateEntityTypeAndMetadata(fieldKey2Name, ()->view.getModel().getDataEntityType());

        String flexArea = PARAM_AREA;
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexArea);
        addToFront(flexPanelAp,fieldKey2Name);
        Map<String, Object> control = flexPanelAp.createControl();
        // Since the panel shares the container's key, the container's control metadata is replaced
        // by the generated fields.
        view.updateControlMetadata(flexArea, control);
    }

    private Map<String, Object> getDynamicField() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Returns the custom-parameter map itself, with keys as field keys and values as labels.
        return parameter.getCustomParams();
    }

    private void updateEntityTypeAndMetadata(Map<String, Object> fieldKey2Name, Supplier<MainEntityType> getMainEntityTypeFunc) {
        MainEntityType mainEntityType = getMainEntityTypeFunc.get();

        EntityMetadata entityMetadata = getRuntimeMetadata(mainEntityType);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        // Skipping keys that are already present keeps repeated calls, such as from getEntityType
        // and then initParamArea, from adding a property twice.
        fieldKey2Name.keySet().stream()
                // 数据实体类中尚未动态加载过的参数字段
                .filter(fieldKey -> !properties.containsKey(fieldKey))
                .forEach(fieldKey -> updateEntityTypeAndMetadata(mainEntityType, entityMetadata, fieldKey));
    }

    public void addToFront(FlexPanelAp flexPanelAp, Map<String, Object> fieldKey2Name) {
        // Each parameter gets a mandatory text field whose id and key both equal the parameter
        // key. Its label comes from the map value via toString, and it fires update events.
        fieldKey2Name.forEach((key,name)->{
            TextField textField = new TextField();
            textField.setEditStyle( 0 );
            textField.setId( key );
            textField.setKey( key );
            textField.setMustInput( true );

            FieldAp controlField = new FieldAp();
            controlField.setField(textField);
            controlField.setFireUpdEvt( true );
            controlField.setName( new LocaleString(name.toString()) );
            controlField.setKey( key );
            controlField.setId( key );
            controlField.setShowTitle( true );
            controlField.setLock( null );

            setDefaultStyle(controlField);
            controlField.setFieldStyle(0);
            flexPanelAp.getItems().add(controlField);
        });
    }

    public void setDefaultStyle(ControlAp<?> f7Field) {
        f7Field.setTextAlign("left");
        f7Field.setHeight(new LocaleString("40px"));
        f7Field.setWidth(new LocaleString("210px"));
        if (f7Field.getHeight() != null) {
            f7Field.setHeight(null);
        } else {
            f7Field.setHeight(new LocaleString("40px"));
        }

        f7Field.setFontSize(12);
        f7Field.setStyle(this.getStyle());
    }

    private Style getStyle() {
        return new Style();
    }

    private EntityMetadata getRuntimeMetadata(MainEntityType mainEntityType) {
        // Looks up the form id using the entity type's name as the form number, reads that form's
        // runtime metadata, and then reads the entity metadata its entity id points to.
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
        return (EntityMetadata)MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
    }

    private void updateEntityTypeAndMetadata(MainEntityType targetEntity, EntityMetadata entityMeta, String fieldKey){
        // Adds a text property named after the key, with dbIgnore false, to the entity type. A
        // matching TextField is added to the entity metadata only when that metadata was found.
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        textProp.setDbIgnore(false);
        targetEntity.addProperty(textProp);
        TextField textFiled = new TextField();
        textFiled.setKey(fieldKey);
        if(entityMeta != null) {
            textFiled.setEntityMetadata(entityMeta);
            entityMeta.getItems().add(textFiled);
        }
    }
}
