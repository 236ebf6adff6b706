/*
 * Shows a field-by-field comparison between one imported record and the local record with the same
 * number. afterCreateNewData decodes the compressed "data" custom parameter (a row's res_data from
 * the import form), rebuilds the DynamicObject, and loads the local record, falling back to a new
 * empty object. For each remaining property it writes one entry row holding the display name and
 * the old and new values, turned into comparable forms. setEntryGridColor then highlights the rows
 * whose values differ.
 */
package kd.epm.epbs.formplugin.dataimport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.UserProp;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.builder.ListRowStyleBuilder;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class ResourceDiffFormPlugin extends AbstractFormPlugin {

    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String data = (String) this.getView().getFormShowParameter().getCustomParam("data");
        // Without a "data" parameter the grid stays empty and no highlighting is applied.
        if (data != null) {
            String dataStr = GZIPUtils.unZipAndBase64(data.trim());
            // The entity name is read from the decoded JSON's "$entityname" key before
            // deserializing, because deserialization needs it.
            String entityName = JSON.parseObject(dataStr, JSONObject.class).getString("$entityname");
            DynamicObject importObj = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(entityName, dataStr);
            BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityName);
            String numberProperty = dataEntityType.getNumberProperty();
            DynamicObject localDynamicObject = this.getLocalDynamicObject(entityName, numberProperty, importObj.get(numberProperty));
            // 本地不存在时与空对象比较
            localDynamicObject = localDynamicObject != null ? localDynamicObject : BusinessDataServiceHelper.newDynamicObject(entityName);
            // The property named "multilanguagetext", user properties and long properties are left
            // out of the comparison.
            List<IDataEntityProperty> properties = dataEntityType.getProperties().stream()
                    .filter(o -> !"multilanguagetext".equals(o.getName()))
                    .filter(o -> !(o instanceof UserProp))
                    .filter(o -> !(o instanceof LongProp))
                    .collect(Collectors.toList());
            if (properties.isEmpty()) {
                return;
            }
            int[] rows = getModel().batchCreateNewEntryRow(ENTRYENTITY, properties.size());
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
            for (int i = 0; i < properties.size(); i++) {
                IDataEntityProperty property = properties.get(i);
                String name = property.getName();
                LocaleString displayName = property.getDisplayName();
                Object newValue = importObj.get(name);
                Object oldValue = null;
                // Basedata references are compared by primary key rather than as whole objects,
                // and a null reference leaves the value unchanged.
                if (property instanceof BasedataProp) {
                    DynamicObject basedata = localDynamicObject.getDynamicObject(name);
                    if (basedata != null) {
                        oldValue = basedata.getPkValue();
                    }
                    DynamicObject newDyObj = importObj.getDynamicObject(name);
                    if (newDyObj != null) {
                        newValue = newDyObj.getPkValue();
                    }
                } else if (property instanceof DynamicCollectionProperty) {
                    // Collections are serialized to JSON text with the shared Jackson mapper so
                    // that the equality check compares strings; the new value is converted only
                    // when it is itself a DynamicObjectCollection.
                    DynamicObjectCollection dynamicObjectCollection = localDynamicObject.getDynamicObjectCollection(name);
                    try {
                        ObjectMapper mapper = JSONUtils.getMapper();
                        oldValue = mapper.writeValueAsString(dynamicObjectCollection);
                        if (newValue instanceof DynamicObjectCollection) {
                            newValue = mapper.writeValueAsString(newValue);
                        }
                    } catch (JsonProcessingException ex) {
                        throw new RuntimeException(ex);
                    }
                } else {
                    oldValue = localDynamicObject.get(name);
                }
                // JSONObject values are turned into strings so both sides compare as text.
                if (oldValue instanceof JSONObject) {
                    oldValue = JSON.toJSONString(oldValue);
                }
                if(newValue instanceof JSONObject) {
                    newValue = JSON.toJSONString(newValue);
                }
                // Timestamps are formatted to seconds, and the new value is formatted only when
                // the old one is a Timestamp. For example, against a new empty object the old
                // value is not a Timestamp, so a new Date stays unformatted and the row shows as
                // different.
                if(oldValue instanceof Timestamp){
                    Timestamp time = (Timestamp)oldValue;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    oldValue = sdf.format(new Date(time.getTime()));
                    if (newValue instanceof Date){
                        newValue = sdf.format(newValue);
                    }
                }
                // rows[i] is the index that batchCreateNewEntryRow returned for property i.
                DynamicObject row = entryEntity.get(rows[i]);
                // A property without a display name is shown by its internal name.
                row.set("field", displayName != null ? displayName.getLocaleValue() : name);
                row.set("oldvalue", oldValue);
                row.set("newvalue", newValue);
            }
            this.setEntryGridColor();
        }
    }

    /**
     * Collects the indexes of rows whose old and new values are not equal by Objects.equals, then
     * sends one row style, red text on a pink background, to the entryentity grid through the
     * client view proxy.
     */
    public void setEntryGridColor() {
        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRYENTITY);
        List<Integer> rows = new ArrayList<>(10);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        ListRowStyleBuilder rowStyleBuilder = ClientActions.createRowStyleBuilder();
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            Object oldvalue = dynamicObject.get("oldvalue");
            Object newvalue = dynamicObject.get("newvalue");
            if (!Objects.equals(oldvalue, newvalue)) {
                rows.add(i);
            }
        }
        rowStyleBuilder.setRows(rows.stream().mapToInt(e -> e).toArray());
        rowStyleBuilder.setForeColor("#ff0000");
        rowStyleBuilder.setBackColor("#ffe4e1");
        // The style is built, then the builder, before being sent to the grid control as a client
        // method call.
        rowStyleBuilder.buildStyle();
        rowStyleBuilder.build();
        rowStyleBuilder.invokeControlMethod(proxy, ENTRYENTITY);
    }

    /**
     * Loads one record whose number property equals the given value; the caller treats null as no
     * local record.
     */
    private DynamicObject getLocalDynamicObject(String entityname, String numberProperty, Object number) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityname, new QFilter[]{new QFilter(numberProperty, "=", number)});
    }
}
