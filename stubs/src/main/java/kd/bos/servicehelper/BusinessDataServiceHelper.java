// Stand-in for the Kingdee Cosmic platform: loads whole records (with entries and referenced basic data).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Database;
import kd.bos.standin.FormModel;
import kd.bos.standin.Metadata;
import kd.bos.standin.Query;

public class BusinessDataServiceHelper {

    /**
     * selectFields is ignored in this stub and every field is loaded, while the platform fills
     * only the listed fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Query.load(entity, filters, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Query.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /** one page of the rows: pageIndex from 0, pageSize rows a page */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        return Query.load(entity, filters, orderBy).stream().skip((long) pageIndex * pageSize).limit(pageSize).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks)
                .map(pk -> Database.load((MainEntityType) type, pk))
                .filter(o -> o != null)
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Database.load(Query.type(entity), pk);
    }

    /**
     * No cache is kept in this stub, so each FromCache call reads the stored record again, like
     * loadSingle.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    /** The records that meet the filters, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        Query.load(entity, filters, orderBy).forEach(o -> result.put(o.getPkValue(), o));
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadFromCache(entity, selectFields, filters, null);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Query.load(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static void delete(MainEntityType type, Object[] pks) {
        Database.delete(type, Arrays.asList(pks));
    }

    /** a new record, with the default values its metadata declares */
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject record = new DynamicObject(Query.type(entity));
        if (Metadata.form(entity) != null) {
            FormModel.takeDefaults(record, Metadata.form(entity));
        }
        return record;
    }
}
