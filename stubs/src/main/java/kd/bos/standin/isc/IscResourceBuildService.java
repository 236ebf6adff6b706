// Stand-in for the Kingdee Cosmic platform: the integration service (ISC) building its catalogs and table models; it keeps them in
// the stand-in's database (iscx_catalog, iscx_resource) and reads a table's columns through a data link (isc_database_link: a JDBC URL).
package kd.bos.standin.isc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscResourceBuildService {

    /** Adds a catalog under its parent, or changes the one named by id: {name, remark, type, priority, source_app, id | parent} -> {id}. */
    public Map<String, Object> buildIscxCatalog(Map<String, Object> param) {
        Object id = param.get("id");
        DynamicObject catalog;
        if (id != null) {
            catalog = BusinessDataServiceHelper.loadSingle(id, "iscx_catalog");
        } else {
            catalog = BusinessDataServiceHelper.newDynamicObject("iscx_catalog");
            long parentId = param.get("parent") == null ? 0L : Long.parseLong(param.get("parent").toString());
            DynamicObject parent = parentId == 0L ? null : BusinessDataServiceHelper.loadSingle(parentId, "iscx_catalog");
            SaveServiceHelper.save(new DynamicObject[]{catalog});
            String number = "CATALOG_" + catalog.getPkValue();
            catalog.set("number", number);
            catalog.set("parent", parent);
            catalog.set("long_number", parent == null ? number : parent.getString("long_number") + "." + number);
        }
        catalog.set("name", new LocaleString(String.valueOf(param.get("name"))));
        catalog.set("remark", param.get("remark"));
        catalog.set("type", param.get("type"));
        catalog.set("priority", param.get("priority"));
        catalog.set("source_app", param.get("source_app"));
        SaveServiceHelper.save(new DynamicObject[]{catalog});
        Map<String, Object> result = new HashMap<>();
        result.put("id", catalog.getPkValue());
        return result;
    }

    /** Builds a table model for each table from its columns read through the data link: {dbLink, tableNames, catalog, isUpdate} -> [{id} | {error}]. */
    public List<Map<String, Object>> buildTableModel(Map<String, Object> param) {
        DynamicObject link = BusinessDataServiceHelper.loadSingle(param.get("dbLink"), "isc_database_link");
        List<Map<String, Object>> results = new ArrayList<>();
        for (Object tableName : (List<?>) param.get("tableNames")) {
            String table = tableName.toString();
            Map<String, Object> result = new HashMap<>();
            try {
                List<Map<String, Object>> fields = columns(link, table);
                DynamicObject resource = BusinessDataServiceHelper.loadSingle("iscx_resource", "id",
                        new QFilter[]{new QFilter("number", "=", table), new QFilter("type", "=", "DataTable")});
                if (resource != null && !"1".equals(String.valueOf(param.get("isUpdate")))) {
                    throw new IllegalStateException("表模型" + table + "已存在。");
                }
                resource = resource != null ? BusinessDataServiceHelper.loadSingle(resource.getPkValue(), "iscx_resource")
                        : BusinessDataServiceHelper.newDynamicObject("iscx_resource");
                resource.set("number", table);
                resource.set("name", new LocaleString(table));
                resource.set("type", BusinessDataServiceHelper.loadSingle("DataTable", "isc_res_type"));
                resource.set("catalog", BusinessDataServiceHelper.loadSingle(param.get("catalog"), "iscx_catalog"));
                resource.set("source_app", param.get("source_app"));
                JSONObject details = new JSONObject(new LinkedHashMap<>());
                details.put("table", table);
                details.put("dblink", link.getPkValue());
                details.put("fields", fields);
                resource.set("details_tag", details.toJSONString());
                SaveServiceHelper.save(new DynamicObject[]{resource});
                result.put("id", resource.getPkValue());
            } catch (RuntimeException | SQLException e) {
                result.put("error", table + ": " + e.getMessage());
            }
            results.add(result);
        }
        return results;
    }

    /** Replaces the fields of a table model: {id, fields} -> {id} | {msg}. */
    public Map<String, Object> updateTableModel(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject resource = BusinessDataServiceHelper.loadSingle("iscx_resource", "id",
                new QFilter[]{new QFilter("id", "=", param.get("id"))});
        if (resource == null) {
            result.put("msg", "数据模型不存在。");
            return result;
        }
        resource = BusinessDataServiceHelper.loadSingle(resource.getPkValue(), "iscx_resource");
        String text = resource.getString("details_tag");
        JSONObject details = text == null || text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
        details.put("fields", param.get("fields"));
        resource.set("details_tag", details.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{resource});
        result.put("id", resource.getPkValue());
        return result;
    }

    private static List<Map<String, Object>> columns(DynamicObject link, String table) throws SQLException {
        try (Connection connection = DriverManager.getConnection(link.getString("url"), link.getString("username"), link.getString("password"))) {
            DatabaseMetaData meta = connection.getMetaData();
            for (String name : new String[]{table, table.toUpperCase(Locale.ROOT), table.toLowerCase(Locale.ROOT)}) {
                Set<String> keys = new HashSet<>();
                try (ResultSet rs = meta.getPrimaryKeys(null, null, name)) {
                    while (rs.next()) {
                        keys.add(rs.getString("COLUMN_NAME"));
                    }
                }
                List<Map<String, Object>> fields = new ArrayList<>();
                try (ResultSet rs = meta.getColumns(null, null, name, null)) {
                    while (rs.next()) {
                        String column = rs.getString("COLUMN_NAME");
                        String remark = rs.getString("REMARKS");
                        Map<String, Object> field = new LinkedHashMap<>();
                        field.put("field", column.toLowerCase(Locale.ROOT));
                        field.put("label", remark == null || remark.isEmpty() ? column.toLowerCase(Locale.ROOT) : remark);
                        field.put("data_type", dataType(rs.getInt("DATA_TYPE")));
                        field.put("is_primary_key", keys.contains(column) ? "1" : "0");
                        field.put("is_required", rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? "1" : "0");
                        field.put("is_private", "0");
                        fields.add(field);
                    }
                }
                if (!fields.isEmpty()) {
                    return fields;
                }
            }
        }
        throw new IllegalStateException("数据源中没有表" + table + "。");
    }

    private static String dataType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.NCHAR:
            case Types.CLOB:
            case Types.LONGVARCHAR:
                return "varchar";
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return "decimal";
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "int";
            case Types.BIGINT:
                return "long";
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "datetime";
            case Types.BOOLEAN:
            case Types.BIT:
                return "boolean";
            default:
                return "varchar";
        }
    }
}
