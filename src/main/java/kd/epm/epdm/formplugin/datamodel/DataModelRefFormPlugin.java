/*
 * Form plugin for a dialog that defines what a data-model field references: an entity object,
 * assistant data, another data model, or an inline enumeration. On creation it fills the form from
 * the custom parameters "refid", "reftype" and "showfields". Changing the reference type or the
 * referenced object calls initRefNumberName, which rebuilds the "field" and "shownumber" combo
 * options and the default display-field rows. After a successful "ok" operation, afterDoOperation
 * packs the choice into a map and returns it to the parent view, first saving an enumeration
 * record when the type is Enum.
 */
package kd.epm.epdm.formplugin.datamodel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;

/**
 * 数据模型引用关系插件
 */
public class DataModelRefFormPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Prefilling happens only when both refid and reftype are non-empty; otherwise the form
        // opens blank.
        final String refid = (String) customParams.get("refid");
        final String reftype = (String) customParams.get("reftype");
        if (StringUtils.isNotEmpty(reftype) && StringUtils.isNotEmpty(refid)) {
            // The reftype value is also the name of the model property that holds the referenced
            // object, so the id is written into the property named after the type.
            getModel().setValue(reftype, refid);
            getModel().setValue("reftype", reftype);
            if (DataModelRefTypeEnum.Enum.name().equals(reftype)) {
                // refid must parse as a long, or Long.parseLong throws NumberFormatException.
                QFilter filter = new QFilter("id", "=", Long.parseLong(refid));
                // The existence check comes before loadSingle, so an id with no stored enumeration
                // leaves only the type and id set.
                if (QueryServiceHelper.exists(DataModelRefTypeEnum.Enum.getEntity(), new QFilter[]{filter})) {
                    final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(refid)), DataModelRefTypeEnum.Enum.getEntity());
                    getModel().setValue("name", dynamicObject.get("name"));
                    final DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                    if (!dynamicObjectCollection.isEmpty()) {
                        // Rows are created to match the stored entry count, then enumnumber and
                        // enumname are copied pairwise by position.
                        getModel().batchCreateNewEntryRow("enumentryentity", dynamicObjectCollection.size());
                        final DynamicObjectCollection entryEntity = getModel().getEntryEntity("enumentryentity");
                        for (int i = 0; i < entryEntity.size(); ++i) {
                            final DynamicObject enumRow = dynamicObjectCollection.get(i);
                            final DynamicObject row = entryEntity.get(i);
                            row.set("enumnumber", enumRow.get("enumnumber"));
                            row.set("enumname", enumRow.get("enumname"));
                        }
                    }
                }

            } else {
                // 初始化编码、名称属性选项
                initRefNumberName();
                // 设置默认显示字段
                final String showfieldStr = (String) customParams.get("showfields");
                // Clears the rows initRefNumberName just created, so the caller's saved display
                // fields replace the defaults.
                getModel().deleteEntryData("entryentity");
                if (StringUtils.isNotEmpty(showfieldStr)) {
                    // showfields is a JSON string array such as ["number","name"], which yields
                    // two rows with those shownumber values.
                    final List<String> showfields = JSONArray.parseArray(showfieldStr, String.class);
                    if (!showfields.isEmpty()) {
                        getModel().batchCreateNewEntryRow("entryentity", showfields.size());
                        final DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                        for (int i = 0; i < showfields.size(); i++) {
                            final DynamicObject row = entryEntity.get(i);
                            final String showfield = showfields.get(i);
                            row.set("shownumber", showfield);
                            // Only Datamodel references keep their display-field cells editable;
                            // rows for the other types are locked.
                            if (!DataModelRefTypeEnum.Datamodel.name().equals(reftype)) {
                                getView().setEnable(false, i, "shownumber");
                            }
                        }
                        getView().updateView("entryentity");
                    }

                }
            }
        }
    }


    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the first change in the set is kept, and its old value is used for rollback.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            case "entityobject":
            case "assistantdata":
            case "datamodel":
                // initRefNumberName throws KDBizException when a chosen basedata type has no
                // number field. The catch shows that message and restores the previous selection
                // so the form never holds an unusable reference.
                try {
                    initRefNumberName();
                } catch (Exception ex) {
                    getView().showTipNotification(ex.getMessage());
                    getModel().setValue(name, changeData.getOldValue());
                }
                break;
            // A type change reruns initRefNumberName against whatever object value is set for the
            // new type, outside the try block.
            case "reftype":
                initRefNumberName();
                break;
        }
    }

    /**
     * 从基础资料、辅助资料、模型中获取属性编码、名称。
     */
    private void initRefNumberName() {
        // comboItemList becomes the options of the "field" combo (the key field), and showItemList
        // becomes the options of the "shownumber" display-field combo.
        List<ComboItem> comboItemList = new ArrayList<>(10);
        List<ComboItem> showItemList = new ArrayList<>(10);
        // Display rows are cleared first; for an unrecognised reftype the method returns below
        // with the table empty and the combos unchanged.
        getModel().deleteEntryData("entryentity");
        // These defaults, "number"/"name" with localized labels, are used as-is for assistant data
        // and as fallbacks for basedata labels.
        String numberProperty = "number";
        String nameProperty = "name";
        LocaleString numberPlayName = new LocaleString(ResManager.loadKDString("编码", "DataModelRefFormPlugin_1", "epm-epbs-formplugin", new Object[0]));
        LocaleString namePlayName = new LocaleString(ResManager.loadKDString("名称", "DataModelRefFormPlugin_2", "epm-epbs-formplugin", new Object[0]));
        String refType = (String) getModel().getValue("reftype");
        if (DataModelRefTypeEnum.Entityobject.name().equals(refType)) {
            DynamicObject entityobject = (DynamicObject) getModel().getValue(refType);
            if (entityobject != null) {
                // The entity object's id string is used as the entity number passed to the
                // metadata lookup.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityobject.getString("id"));
                // Entity types that are not basedata add no options at all, leaving both combos
                // empty.
                if (dataEntityType instanceof BasedataEntityType) {
                    numberProperty = ((BasedataEntityType) dataEntityType).getNumberProperty();
                    // A basedata type without a number property cannot supply a key, so the
                    // selection is rejected with an exception that propertyChanged catches.
                    if (!StringUtils.isNotEmpty(numberProperty)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%s基础资料没有编码字段，不允许选择。", "DataModelRefFormPlugin_3", "epm-epbs-formplugin", new Object[0]), dataEntityType.getDisplayName()));
                    }
                    DataEntityPropertyCollection properties = dataEntityType.getProperties();
                    for (IDataEntityProperty entityProperty : properties) {
                        if (entityProperty.getName().equals(numberProperty)) {
                            numberPlayName = entityProperty.getDisplayName();
                            break;
                        }
                    }
                    // Option labels take the form "property:display name", for example
                    // "number:Code", and the value is the bare property name.
                    final ComboItem comboItem = new ComboItem(new LocaleString(String.format("%s:%s", numberProperty, numberPlayName.getLocaleValue())), numberProperty);
                    showItemList.add(comboItem);
                    comboItemList.add(comboItem);
                    // The name property is optional and goes only into the display list, never
                    // into the key list, so the number stays the only key choice.
                    nameProperty = ((BasedataEntityType) dataEntityType).getNameProperty();
                    if (StringUtils.isNotEmpty(nameProperty)) {
                        for (IDataEntityProperty entityProperty : properties) {
                            if (entityProperty.getName().equals(nameProperty)) {
                                namePlayName = entityProperty.getDisplayName();
                                break;
                            }
                        }
                        showItemList.add(new ComboItem(new LocaleString(String.format("%s:%s", nameProperty, namePlayName.getLocaleValue())), nameProperty));
                    }
                    // The key combo is locked because basedata and assistant data offer only the
                    // number property as key.
                    getView().setEnable(false, "field");
                }
            }
        } else if (DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
            Object assData = getModel().getValue(refType);
            if (assData != null) {
                final ComboItem comboItem = new ComboItem(new LocaleString(String.format("%s:%s", numberProperty, numberPlayName.getLocaleValue())), numberProperty);
                comboItemList.add(comboItem);
                showItemList.add(comboItem);
                showItemList.add(new ComboItem(new LocaleString(String.format("%s:%s", nameProperty, namePlayName.getLocaleValue())), nameProperty));
                getView().setEnable(false, "field");
            }

        } else if (DataModelRefTypeEnum.Datamodel.name().equals(refType)) {
            Long datamodelId = (Long) getModel().getValue("datamodel_id");
            // A zero id means no model is selected, and then no options are built.
            if (datamodelId != 0) {
                // Only id and details_tag are loaded, which is what getDataModelFields reads to
                // list the model's fields.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epdm_dm", "id,details_tag", new QFilter[]{new QFilter("id", "=", datamodelId)});
                JSONArray jsonArray = DataModelServiceHelper.get().getDataModelFields(dynamicObject);
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject fieldObj = (JSONObject) jsonArray.get(i);
                    // Each JSON field entry with "field" and "label" becomes one option in both
                    // combos. Unlike the other types, the key combo stays enabled so any field can
                    // be chosen.
                    ComboItem comboItem = new ComboItem(new LocaleString(String.format("%s:%s", fieldObj.getString("field"), fieldObj.getString("label"))), fieldObj.getString("field"));
                    showItemList.add(comboItem);
                    comboItemList.add(comboItem);
                }
                getView().setEnable(true, "field");
            }
        } else {
            return;
        }
        ComboEdit comboEdit = getControl("field");
        comboEdit.setComboItems(comboItemList);
        // The first key option is preselected, for example "number" for basedata.
        if (!comboItemList.isEmpty()) {
            getModel().setValue("field", comboItemList.get(0).getValue());
        }
        ComboEdit shownumber = getControl("shownumber");
        shownumber.setComboItems(showItemList);
        if (!showItemList.isEmpty()) {
            // At most two default display rows are created: number and name for basedata, or the
            // first two fields of a data model with five fields.
            int rowCount = Math.min(showItemList.size(), 2);
            getModel().batchCreateNewEntryRow("entryentity", rowCount);
            final DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < rowCount; i++) {
                final DynamicObject row = entryEntity.get(i);
                final ComboItem comboItem = showItemList.get(i);
                row.set("shownumber", comboItem.getValue());
                // As in afterCreateNewData, only Datamodel rows remain editable.
                if (!DataModelRefTypeEnum.Datamodel.name().equals(refType)) {
                    getView().setEnable(false, i, "shownumber");
                }
            }
            getView().updateView("entryentity");
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation leaves the dialog open and returns nothing.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        if ("ok".equals(operateKey)) {
            String reftype = (String) getModel().getValue("reftype");
            // The returned map always carries type, id and name. Non-enum types also carry field
            // and showfields.
            Map<String, Object> data = new HashMap<>(16);
            data.put("type", reftype);
            data.put("field", getModel().getValue("field"));
            if (DataModelRefTypeEnum.Enum.name().equals(reftype)) {
                DynamicObject enumObj = (DynamicObject) getModel().getValue(reftype);
                // With no enumeration referenced yet, a new record is created with a generated
                // global id and a generated string number.
                if (enumObj == null) {
                    enumObj = BusinessDataServiceHelper.newDynamicObject("epdm_dm_ref_enum");
                    final long id = GlobalIdUtil.genGlobalLongId();
                    enumObj.set("id", id);
                    enumObj.set("number", GlobalIdUtil.genStringId());
                    enumObj.set("name", getModel().getValue("name"));
                } else {
                    // An existing enumeration is reloaded by id from storage before its name and
                    // entries are overwritten.
                    enumObj = BusinessDataServiceHelper.loadSingle(enumObj.getLong("id"), "epdm_dm_ref_enum");
                    enumObj.set("name", getModel().getValue("name"));
                }
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("enumentryentity");
                DynamicObjectCollection dynamicObjectCollection = enumObj.getDynamicObjectCollection("entryentity");
                // Stored entries are discarded and rebuilt entirely from the form rows, so deleted
                // rows disappear on save.
                dynamicObjectCollection.clear();
                Set<String> numberSet = new HashSet<>(16);
                for (DynamicObject dynamicObject : entryEntity) {
                    final DynamicObject enumItem = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
                    String enumnumber = dynamicObject.getString("enumnumber");
                    // A repeated enumnumber stops the operation before saving: a notification is
                    // shown and the dialog stays open.
                    if (!numberSet.add(enumnumber)) {
                        getView().showTipNotification(ResManager.loadKDString("编码不能重复。", "DataModelRefFormPlugin_4", "epm-epbs-formplugin", new Object[0]));
                        return;
                    }
                    enumItem.set("enumnumber", dynamicObject.get("enumnumber"));
                    enumItem.set("enumname", dynamicObject.get("enumname"));
                    // seq is copied so the saved entries keep the form's row order.
                    enumItem.set("seq", dynamicObject.get("seq"));
                    dynamicObjectCollection.add(enumItem);
                }
                SaveServiceHelper.save(new DynamicObject[]{enumObj});
                // Enumerations have no key field, so "field" is removed from the result.
                data.remove("field");
                data.put("id", enumObj.getLong("id"));
                data.put("name", getModel().getValue("name"));

            } else {
                // The id comes from the "<reftype>_id" property, for example "datamodel_id".
                data.put("id", getModel().getValue(reftype + "_id"));
                final DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                List<String> showfields = entryEntity.stream()
                        .map(row -> row.getString("shownumber"))
                        .collect(Collectors.toList());
                // showfields is serialized as a JSON string array, the same format
                // afterCreateNewData parses when the dialog is reopened.
                data.put("showfields", JSONArray.toJSONString(showfields));
                // The name is read from the referenced object itself, so reftype's object value
                // must be set here.
                data.put("name", ((DynamicObject) getModel().getValue(reftype)).get("name"));

            }
            getView().returnDataToParent(data);
            getView().close();
        }
    }
}
