// Stand-in for the Kingdee Cosmic platform: reads the form and entity metadata files (metadata/<id>.json) and builds entity types.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

public class Metadata {
    private static final Map<String, Form> FORMS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** One metadata file: a form and the entity it edits. */
    public static class Form {
        public String id;
        public String name;
        public String kind = "form";
        public String app;
        public String table;
        public String pkType = "long";
        public List<String> plugins = new ArrayList<>();
        public List<String> listPlugins = new ArrayList<>();
        public List<String> listColumns;
        /** a list form's entity: the list shows its rows, the form's own fields are the list's filter fields */
        public String entity;
        /** the fields in the order the file names them (the designer's order) */
        public LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        public Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        public Map<String, String> controls = new LinkedHashMap<>();
        public Map<String, String> items = new LinkedHashMap<>();
        /** operation -> its operation plug-ins */
        public Map<String, List<String>> opPlugins = new LinkedHashMap<>();
        /** a combo field's items: value -> text */
        public Map<String, Map<String, String>> comboItems = new LinkedHashMap<>();
        /** the fields the user must fill in */
        public List<String> mustInput = new ArrayList<>();
        /** operations whose type is not their key, e.g. "delete": "donothing" (the platform does no work for them) */
        public Map<String, String> opTypes = new LinkedHashMap<>();
        /** entry operations (newentry*, deleteentry*) and the entry each works on */
        public Map<String, String> entryOps = new LinkedHashMap<>();
        /** a list's common filter columns */
        public List<String> filterColumns = new ArrayList<>();
        /** a tree's long numbers join its parent's and its own number with this */
        public String longNumberDLM = ".";
        /** the values a new record or entry row starts with, by field */
        public Map<String, Object> defaults = new LinkedHashMap<>();
        /** entries inside an entry's rows: name -> fields, with "parent" naming the entry */
        public Map<String, Map<String, String>> subentries = new LinkedHashMap<>();
        /** fields a copy of a record does not take: they start as in a new record */
        public List<String> noCopy = new ArrayList<>();
        /** fields' captions */
        public Map<String, String> captions = new LinkedHashMap<>();
    }

    public static Form form(String id) {
        if (id == null) {
            return null;
        }
        Form cached = FORMS.get(id);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            Form form = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Form.class);
            FORMS.put(id, form);
            return form;
        } catch (IOException e) {
            throw new IllegalStateException("metadata/" + id + ".json", e);
        }
    }

    /** The entity type of a form or entity id; null when it has no metadata file. */
    public static MainEntityType entityType(String id) {
        MainEntityType cached = TYPES.get(id == null ? "" : id);
        if (cached != null) {
            return cached;
        }
        Form form = form(id);
        if (form == null) {
            return null;
        }
        MainEntityType type = "base".equals(form.kind) ? new BasedataEntityType(id, form.name) : new MainEntityType(id, form.name);
        type.setTableName(form.table != null ? form.table : "t_" + id);
        type.setAppId(form.app);
        type.addProperty("long".equals(form.pkType) ? new LongProp("id") : new DynamicProperty("id", form.pkType, null));
        form.fields.forEach((name, spec) -> {
            DynamicProperty p = property(name, spec);
            p.setDisplayName(form.captions.containsKey(name) ? new LocaleString(form.captions.get(name)) : null);
            p.setMustInput(form.mustInput.contains(name));
            type.addProperty(p);
        });
        form.comboItems.forEach((name, items) -> type.getProperty(name).setComboItems(items));
        form.entries.forEach((entry, spec) -> {
            DynamicObjectType rowType = new EntryType(entry);
            rowType.setTableName(spec.getOrDefault("table", "t_" + id + "_" + entry));
            rowType.addProperty(new DynamicProperty("id", "long", null));
            rowType.addProperty(new DynamicProperty("seq", "integer", null));
            spec.forEach((name, fieldSpec) -> {
                if (!"table".equals(name)) {
                    rowType.addProperty(property(name, fieldSpec));
                }
            });
            DynamicProperty p = new EntryProp(entry);
            p.setItemType(rowType);
            type.addProperty(p);
        });
        form.subentries.forEach((sub, spec) -> {
            DynamicObjectType parentRow = type.getProperty(spec.get("parent")).getItemType();
            DynamicObjectType rowType = new DynamicObjectType(sub);
            rowType.setTableName("t_" + id + "_" + sub);
            rowType.addProperty(new DynamicProperty("id", "long", null));
            rowType.addProperty(new DynamicProperty("seq", "integer", null));
            spec.forEach((name, fieldSpec) -> {
                if (!"parent".equals(name)) {
                    rowType.addProperty(property(name, fieldSpec));
                }
            });
            DynamicProperty p = new DynamicProperty(sub, "entry", null);
            p.setItemType(rowType);
            parentRow.addProperty(p);
        });
        TYPES.put(id, type);
        return type;
    }

    /** A field spec is "type[:ref][@column]"; the column defaults to "f" + name. */
    private static DynamicProperty property(String name, String spec) {
        String column = spec.contains("@") ? spec.substring(spec.indexOf('@') + 1) : null;
        String[] parts = (column == null ? spec : spec.substring(0, spec.indexOf('@'))).split(":", 2);
        String fieldType = parts[0];
        String ref = parts.length > 1 ? parts[1] : ("user".equals(fieldType) ? "bos_user" : null);
        DynamicProperty p;
        switch (fieldType) {
            case "basedata":
                p = new BasedataProp(name, fieldType, ref);
                break;
            case "user":
                p = new UserProp(name, fieldType, ref);
                break;
            case "itemclass":
                p = new ItemClassProp(name, ref);
                break;
            case "creater":
            case "modifier":
                p = new UserProp(name, "user", "bos_user");
                ((UserProp) p).setCurrentUser(true);
                break;
            case "long":
                p = new LongProp(name);
                break;
            case "modifydate":
                p = new ModifyDateProp(name);
                break;
            case "mulbasedata":
                p = new MulBasedataProp(name, ref);
                break;
            case "boolean":
                p = new BooleanProp(name);
                break;
            case "date":
            case "datetime":
                p = new DateTimeProp(name, fieldType);
                break;
            case "text":
                p = new TextProp(name);
                break;
            default:
                p = new FieldProp(name, fieldType);
                break;
        }
        p.setColumn(column);
        return p;
    }

    /** The pk type of an entity: "long" or "text". */
    public static String pkType(String entity) {
        Form form = form(entity);
        return form == null ? "long" : form.pkType;
    }
}
