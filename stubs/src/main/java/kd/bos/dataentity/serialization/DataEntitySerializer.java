// Stand-in for the Kingdee Cosmic platform: reads a record from its JSON form (field -> value; references as objects or ids,
// multi-language text as lang -> text, entries as arrays of rows, dates as milliseconds or "yyyy-MM-dd[ HH:mm:ss]").
package kd.bos.dataentity.serialization;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.FormModel;
import kd.bos.standin.Query;

public class DataEntitySerializer {

    public static DynamicObject deSerializerFromString(String json, DynamicObjectType type) {
        return read(JSON.parseObject(json), type);
    }

    private static DynamicObject read(JSONObject values, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (!values.containsKey(p.getName())) {
                continue;
            }
            Object v = values.get(p.getName());
            switch (p.getFieldType()) {
                case "entry":
                    for (Object row : (JSONArray) v) {
                        obj.getDynamicObjectCollection(p.getName()).add(read((JSONObject) row, p.getItemType()));
                    }
                    break;
                case "basedata":
                case "user":
                    obj.set(p.getName(), v instanceof JSONObject ? read((JSONObject) v, Query.type(p.getRefEntity())) : FormModel.convert(p, v));
                    break;
                case "localetext":
                    obj.set(p.getName(), localeString(v));
                    break;
                case "date":
                case "datetime":
                    obj.set(p.getName(), date(v));
                    break;
                default:
                    obj.set(p.getName(), FormModel.convert(p, v));
            }
        }
        return obj;
    }

    private static LocaleString localeString(Object v) {
        if (v == null || v instanceof String) {
            return v == null ? null : new LocaleString((String) v);
        }
        LocaleString text = new LocaleString();
        ((Map<?, ?>) v).forEach((lang, item) -> text.setItem(String.valueOf(lang), item == null ? null : item.toString()));
        return text;
    }

    private static Date date(Object v) {
        if (v == null || v instanceof Number) {
            return v == null ? null : new Date(((Number) v).longValue());
        }
        String text = v.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text);
        }
    }
}
