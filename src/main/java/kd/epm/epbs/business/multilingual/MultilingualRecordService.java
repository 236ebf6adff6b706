/*
 * Keeps locale texts for one group in memory, keyed by number, then writes them to
 * epbs_multilingualrecord and can export the same rows as KSQL. addRecord collects entries, and
 * save upserts them by group and number, storing each value as JSON. genKsql exports the stored
 * rows whose numbers were collected and then clears the collection, so save should run before
 * genKsql. queryLocale reads values back for the group.
 */
package kd.epm.epbs.business.multilingual;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 多语言记录（epbs_multilingualrecord）：按分组保存文本各语言的值（键为编码），
 * 用来补全动态生成的界面文本的翻译，并随预置数据导出 KSQL
 */
public class MultilingualRecordService {

    private static final String ENTITY = "epbs_multilingualrecord";

    private final String group;

    /** 待保存、待导出的记录 */
    private final Map<String, ILocaleString> records = new LinkedHashMap<>();

    public MultilingualRecordService(String group) {
        this.group = group;
    }

    public MultilingualRecordService addRecord(String number, ILocaleString value) {
        records.put(number, value);
        return this;
    }

    /** 保存记录：同编码的记录更新各语言的值 */
    public MultilingualRecordService save() {
        if (records.isEmpty()) {
            return this;
        }
        Map<String, DynamicObject> saved = new HashMap<>();
        // Loads only rows of this group whose number is being saved, so existing rows are updated
        // in place instead of duplicated.
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "id,number,group,value", filter().toArray())) {
            saved.put(row.getString("number"), row);
        }
        List<DynamicObject> rows = new ArrayList<>();
        records.forEach((number, value) -> {
            // A number with no stored row gets a new object; otherwise the loaded row is reused.
            DynamicObject row = saved.computeIfAbsent(number, n -> BusinessDataServiceHelper.newDynamicObject(ENTITY));
            row.set("number", number);
            row.set("group", group);
            row.set("value", JSON.toJSONString(value));
            rows.add(row);
        });
        // All rows are written in one save call; the collected records stay in memory for genKsql.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return this;
    }

    /** 已保存的记录的 KSQL；生成后清空待导出的记录 */
    public String genKsql() {
        if (records.isEmpty()) {
            return "";
        }
        String ksql = new MetadataKsqlBuilder(ENTITY).setFilter(filter().toArray()).genKsql();
        // This is the only place the collected records are cleared.
        records.clear();
        return ksql;
    }

    private QFilter filter() {
        // Built from the current keys, so it needs a non-empty record map; both save and genKsql
        // check that before calling it.
        return new QFilter("group", "=", group).and("number", "in", new ArrayList<>(records.keySet()));
    }

    /** 分组中符合条件的记录：编码 -> 各语言的值 */
    @SuppressWarnings("unchecked")
    public Map<String, ILocaleString> queryLocale(QFilter filter) {
        Map<String, ILocaleString> result = new HashMap<>();
        // The caller's filter is combined with the group condition; each stored JSON value is
        // parsed back to a map and turned into a locale string.
        QueryServiceHelper.query(ENTITY, "number,value", new QFilter[]{new QFilter("group", "=", group), filter})
                .forEach(row -> result.put(row.getString("number"), LocaleString.fromMap(JSON.parseObject(row.getString("value"), Map.class))));
        return result;
    }
}
