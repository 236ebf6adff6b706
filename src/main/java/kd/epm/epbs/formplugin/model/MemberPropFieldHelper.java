/*
 * Builds editable fields for a dimension's member properties on a member form and loads and saves
 * their values. initProp queries the property definitions and turns each one into a field through
 * getField, which also records the definition in propKeyMap under the generated field key.
 * getEntityType (through registDynamicProps), onGetControl, setPropValue and saveProp all work
 * from that same map, so it must be filled before they run. The fields are not stored with the
 * form's own data: saveProp writes them as separate member-property-value rows, and setPropValue
 * reads those rows back.
 */
package kd.epm.epbs.formplugin.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.model.PropTimeTypeEnum;
import kd.epm.epbs.common.enums.model.PropTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.model.prop.vo.PropertyVo;

public class MemberPropFieldHelper {

    /**
     * Every generated field key starts with this prefix, and onGetControl uses it to tell these
     * dynamic controls apart from the form's fixed ones.
     */
    public static final String PROP_PREFIX = "prop_";

    /**
     * Copies one property-definition row into a PropertyVo, so the row must carry every field read
     * here; initProp queries exactly these fields.
     */
    public static PropertyVo buildPropertyVo(DynamicObject dynamicObject) {
        PropertyVo propertyVo = new PropertyVo();
        propertyVo.setNumber(dynamicObject.getString("number"));
        propertyVo.setName(dynamicObject.getString("name"));
        propertyVo.setScope(dynamicObject.getString("scope"));
        propertyVo.setType(dynamicObject.getString("datatype"));
        propertyVo.setBasedataId(dynamicObject.getLong("basedata"));
        propertyVo.setEnumId(dynamicObject.getLong("enum"));
        propertyVo.setRefdimensionId(dynamicObject.getLong("refdimension"));
        propertyVo.setTimetype(dynamicObject.getString("timetype"));
        propertyVo.setId(dynamicObject.getLong("id"));
        return propertyVo;
    }

    /**
     * isCommon picks both the target panel and the filter. Common properties take scope 1.
     * Otherwise a non-null, non-zero bizModelId filters by business model, with no scope
     * condition. If neither applies, scope 2 is used.
     */
    public static void initProp(BaseMemberFormPlugin formPlugin, Object bizModelId, Long dimensionId, Long viewId, boolean isCommon, Map<String, PropertyVo> propKeyMap) {
        String propAp = isCommon ? "commonproppanelap" : "privateproppanelap";
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey(propAp);
        fieldsetpanelap.setGrow(0);
        QFilter qFilter = new QFilter("dimension", "=", dimensionId);
        if (isCommon) {//公共属性
            qFilter.and("scope", "=", "1");
        } else if (!(bizModelId == null || Objects.equals(bizModelId, 0))) {//公共规则下非私有属性 管理视图
            qFilter.and(new QFilter("bizmodel", "=", bizModelId));
        } else {//默认私有方案
            qFilter.and("scope", "=", "2");
        }
        // The query is ordered by createtime descending, so the newest definitions appear first in
        // the panel.
        DynamicObjectCollection propDys = QueryServiceHelper.query(
                formPlugin.getMetaDataEntity(formPlugin.getView(), "epbs_propertydefined"),
                "id,number,name,scope,datatype,enum,basedata,refdimension,timetype",
                qFilter.toArray(), "createtime desc");
        for (DynamicObject dynamicObject : propDys) {
            PropertyVo propertyVo =  buildPropertyVo(dynamicObject);
            EntryFieldAp propFieldAp = new EntryFieldAp();
            propFieldAp.setName(new LocaleString(propertyVo.getName()));
            // Only time properties get a display format: a date-only pattern for the DATE time
            // type, and date plus time for every other time type.
            if (PropTypeEnum.TIME.getValue().equals(propertyVo.getType())) {//日期类型处理
                if (PropTimeTypeEnum.DATE.getValue().equals(propertyVo.getTimetype())) {
                    propFieldAp.setDisplayFormatString("yyyy-MM-dd");
                } else {
                    propFieldAp.setDisplayFormatString("yyyy-MM-dd HH:mm:ss");
                }
            }
            // Also puts the definition into propKeyMap as a side effect; the rest of the form
            // later depends on that entry.
            Field<?> field = getField(propertyVo, propKeyMap);
            propFieldAp.setKey(field.getKey());
            propFieldAp.setLabelDirection("v");
            propFieldAp.setShowTitle(true);
            propFieldAp.setField(field);
            propFieldAp.setFireUpdEvt(true);
            propFieldAp.setQuickAddNew(false);
            fieldsetpanelap.getItems().add(propFieldAp);
            // Registers a click listener on every generated field key.
            formPlugin.addClickListeners(field.getKey());
        }
        // Replaces the panel's control metadata with the freshly built items, then refreshes it so
        // the new fields render.
        formPlugin.getView().updateControlMetadata(propAp, fieldsetpanelap.createControl());
        formPlugin.getView().updateView(propAp);
    }

    /**
     * Builds the key as prefix, lower-cased type name, then lower-cased number. Time properties
     * also get the time type name inserted, so number "Start" with time type DATE gives
     * "prop_time_date_start". Because the number is lower-cased, two definitions of the same type
     * whose numbers differ only in case produce the same key, and the later put replaces the
     * earlier map entry.
     */
    public static Field<?> getField(PropertyVo propertyVo, Map<String, PropertyVo> propKeyMap) {
        PropTypeEnum propTypeEnum = PropTypeEnum.getPropTypeEnum(propertyVo.getType());
        String number = propertyVo.getNumber().toLowerCase();
        String propKey = PROP_PREFIX + propTypeEnum.name().toLowerCase() + "_" + number;
        PropTimeTypeEnum timePropTypeEnum = null;
        if (propTypeEnum == PropTypeEnum.TIME) {//日期属性处理
            String timetype = propertyVo.getTimetype();
            timePropTypeEnum = PropTimeTypeEnum.get(timetype);
            propKey = PROP_PREFIX + propTypeEnum.name().toLowerCase() + "_" + timePropTypeEnum.name().toLowerCase() + "_" + number;
        }
        propKeyMap.put(propKey, propertyVo);
        Field<?> f;
        // Types that have value lists become basedata fields with detail viewing turned off. Time
        // types become date or date-time fields, NUMBER becomes an integer field, and everything
        // else becomes text.
        if (propTypeEnum.isHasPropValue()) {//基础资料、枚举
            BasedataField basedataField = new BasedataField();
            basedataField.setViewDetail(false);
            f = basedataField;
        } else if (propTypeEnum == PropTypeEnum.TIME) {//日期
            if (timePropTypeEnum == PropTimeTypeEnum.DATE) {//日期
                f = new DateField();
            } else {
                DateTimeField timeField = new DateTimeField();
                // Clears the default so a new date-time field starts empty.
                timeField.setDefValue(null);
                f = timeField;
            }
        } else if (propTypeEnum == PropTypeEnum.NUMBER) {
            f = new IntegerField();
        } else {//文本
            TextField textField = new TextField();
            textField.setEditStyle(0);
            // Text values are capped at 255 characters.
            textField.setMaxLength(255);
            f = textField;
        }
        // Id and key are both set to propKey, so the layout item, the entity property and the
        // control all share one name.
        f.setId(propKey);
        f.setKey(propKey);
        f.setFieldName(propertyVo.getName());
        return f;
    }

    /**
     * Registers one entity property per map entry, named by its key. Each property is marked
     * dbIgnore, so the form's own save skips it; its value is persisted only through saveProp.
     */
    public static void registDynamicProps(BaseMemberFormPlugin formPlugin, MainEntityType newMainType, Map<String, PropertyVo> propKeyMap) {
        for (Map.Entry<String, PropertyVo> entry : propKeyMap.entrySet()) {
            String propKey = entry.getKey();
            PropertyVo propertyVo = entry.getValue();
            String type  = propertyVo.getType();
            PropTypeEnum propTypeEnum = PropTypeEnum.getPropTypeEnum(type);
            if (propTypeEnum.isHasPropValue()) {//基础资料、枚举
                BasedataProp basedataProp = new BasedataProp();
                // A basedata property needs a companion id property named key plus "_id". saveProp
                // reads the selected id from it.
                LongProp idprop = new LongProp();
                idprop.setDbIgnore(true);
                idprop.setName(propKey + "_id");
                basedataProp.setName(propKey);
                // Points the property at the property-value entity; onGetControl narrows its
                // selection list to the values of this one definition.
                basedataProp.setBaseEntityId(formPlugin.getMetaDataEntity(formPlugin.getView(), "epbs_propertydefinedvalue"));
                basedataProp.setDbIgnore(true);
                basedataProp.setDisplayName(new LocaleString(propertyVo.getName()));
                basedataProp.setAlias("");
                basedataProp.setRefIdProp(idprop);
                basedataProp.setRefIdPropName(idprop.getName());
                basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(basedataProp.getBaseEntityId()));
                // The id property is added as a plain property before the complex basedata
                // property is registered against it.
                newMainType.addProperty((LongProp) basedataProp.getRefIdProp());
                newMainType.registerComplexProperty(basedataProp);
            } else if (PropTypeEnum.TIME == propTypeEnum) {//日期
                if (PropTimeTypeEnum.DATE.getValue().equals(propertyVo.getTimetype())) {
                    DateProp fieldProp = getFieldProp(propertyVo, propKey, DateProp.class);
                    newMainType.registerSimpleProperty(fieldProp);
                } else {
                    DateTimeProp fieldProp = getFieldProp(propertyVo, propKey, DateTimeProp.class);
                    newMainType.registerSimpleProperty(fieldProp);
                }
            } else if (PropTypeEnum.NUMBER == propTypeEnum) {
                newMainType.registerSimpleProperty(getFieldProp(propertyVo, propKey, IntegerProp.class));
            } else {//文本
                newMainType.registerSimpleProperty(getFieldProp(propertyVo, propKey, TextProp.class));
            }
        }
    }

    /**
     * Creates the property reflectively, so clazz needs an accessible no-argument constructor. Any
     * instantiation failure is rethrown as a KDBizException.
     */
    private static <T extends FieldProp> T getFieldProp(PropertyVo propertyVo, String propName, Class<T> clazz) {
        T prop;
        try {
            prop = clazz.newInstance();
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        prop.setDisplayName(new LocaleString(propertyVo.getName()));
        prop.setName(propName);
        prop.setDbIgnore(true);
        return prop;
    }

    /**
     * Clones the original entity type so the original stays unchanged, adds the dynamic properties
     * to the copy, and hands the copy back through the event.
     */
    public static void getEntityType(BaseMemberFormPlugin formPlugin, GetEntityTypeEventArgs e, Map<String, PropertyVo> propKeyMap) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDBizException(exp.getMessage());
        }
        registDynamicProps(formPlugin, newMainType, propKeyMap);
        e.setNewEntityType(newMainType);
    }

    /**
     * Handles only keys carrying the prefix; the event is left untouched for any other control.
     * Value-list types get a basedata editor, time types get a date or date-time editor, and all
     * remaining types get a TextEdit that reports clicks to the form plugin.
     */
    public static void onGetControl(BaseMemberFormPlugin formPlugin, IFormView formView, IDataModel dataModel, OnGetControlArgs e) {
        final String ctrlKey = e.getKey();
        if (ctrlKey.startsWith(PROP_PREFIX)){
            Map<String, PropertyVo> propKeyMap = formPlugin.getPropKeyMap();
            PropertyVo propertyVo = propKeyMap.get(ctrlKey);
            String type  = propertyVo.getType();
            PropTypeEnum propTypeEnum = PropTypeEnum.getPropTypeEnum(type);
            FieldEdit editor;
            if (propTypeEnum.isHasPropValue()) {//基础资料、枚举
                BasedataEdit basedataEdit = new BasedataEdit();
                // When the selection list opens, it is filtered so only values whose property
                // equals this definition's id can be chosen.
                basedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    QFilter qFilter = new QFilter("property", "=", propertyVo.getId());
                    ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
                });
                editor = basedataEdit;
            }else if (PropTypeEnum.TIME == propTypeEnum) {//日期
                if (PropTimeTypeEnum.DATE.getValue().equals(propertyVo.getTimetype())) {
                    editor = new DateEdit();
                } else {
                    editor = new DateTimeEdit();
                }
            }else {
                TextEdit edit = new TextEdit();
                edit.addClickListener(formPlugin);
                editor = edit;
            }
            // Binds the editor to the form's model and view under the control key so it reads and
            // writes the matching entity property.
            editor.setKey(ctrlKey);
            editor.setModel(dataModel);
            editor.setView(formView);
            e.setControl(editor);
        }
    }

    /**
     * Collects one value row per property that has a value. It then deletes every existing row for
     * the member, saves the new rows, and invalidates the dimension's property cache. Because the
     * delete runs even when nothing is collected, clearing every field removes all of the member's
     * stored values.
     */
    public static void saveProp(BaseMemberFormPlugin formPlugin, IDataModel dataModel, Map<String, PropertyVo> propKeyMap, Long memberId, Long dimensionId) {
        List<DynamicObject> propList = new ArrayList<>(propKeyMap.size());
        for (Map.Entry<String, PropertyVo> entry : propKeyMap.entrySet()) {
            String key = entry.getKey();
            PropertyVo propertyVo = entry.getValue();
            Object value = dataModel.getDataEntity(true).get(key);
            PropTypeEnum propTypeEnum = PropTypeEnum.getPropTypeEnum(propertyVo.getType());
            if (propTypeEnum.isHasPropValue()) {
                // For value-list properties the stored value is the selected id from the companion
                // "_id" property, not the object. An id of 0 means nothing is selected, so that
                // property is skipped.
                value = dataModel.getDataEntity(true).get(key + "_id");
                if (Objects.equals(0L, value)) {
                    continue;
                }
            }
            if (value == null) {
                continue;
            }
            if (PropTypeEnum.TIME == propTypeEnum) {
                // Time values are stored as formatted strings, using the date-only or date-time
                // pattern chosen by getDataFormat.
                value = getDataFormat(propertyVo).format((Date) dataModel.getValue(key));
            }
            // Empty strings are treated like missing values and are not saved.
            if (value instanceof String && StringUtils.isEmpty((String) value)) {
                continue;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formPlugin.getMetaDataEntity(formPlugin.getView(), "epbs_membpropval"));
            dynamicObject.set("model", dataModel.getValue("model"));
            dynamicObject.set("dimension", dimensionId);
            dynamicObject.set("memberid", memberId);
            dynamicObject.set("propertydefined", propertyVo.getId());
            dynamicObject.set("propval", value);
            propList.add(dynamicObject);
        }
        // Old rows are selected by member id alone, not by dimension.
        DeleteServiceHelper.delete(formPlugin.getMetaDataEntity(formPlugin.getView(), "epbs_membpropval"), new QFilter("memberid", "=", memberId).toArray());
        if (!propList.isEmpty()) {
            SaveServiceHelper.save(propList.toArray(new DynamicObject[0]));
        }
        EpbsPropCacheHelper.invalidate(dimensionId);
    }

    /**
     * Returns a new formatter on each call; DATE uses the date-only pattern and every other time
     * type uses date plus time.
     */
    private static SimpleDateFormat getDataFormat(PropertyVo propertyVo) {
        SimpleDateFormat dateFormat;
        if (PropTimeTypeEnum.DATE.getValue().equals(propertyVo.getTimetype())) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        return dateFormat;
    }

    /**
     * Does nothing until the model has a member id. Each key in propKeyMap is then set from the
     * stored value of its definition. Keys with no stored row are set to null, which clears the
     * field. If several rows exist for one definition, the first one read wins.
     */
    public static void setPropValue(BaseMemberFormPlugin formPlugin, IDataModel dataModel, Map<String, PropertyVo> propKeyMap) {
        Long memberId = (Long) dataModel.getValue("member_id");
        if (IDUtils.isNotNull(memberId)) {
            DynamicObjectCollection propValList = QueryServiceHelper.query(formPlugin.getMetaDataEntity(formPlugin.getView(), "epbs_membpropval"), "propertydefined,propval", new QFilter("memberid", "=", memberId).toArray());
            Map<Long, String> propValMap = propValList.stream().collect(Collectors.toMap(o -> o.getLong("propertydefined"), o -> o.getString("propval"), (existing, replacement) -> existing));
            for (Map.Entry<String, PropertyVo> entry : propKeyMap.entrySet()) {
                String propKey = entry.getKey();
                PropertyVo propertyVo = entry.getValue();
                String value = propValMap.get(propertyVo.getId());
                dataModel.setValue(propKey, value);
            }
        }
    }
}
