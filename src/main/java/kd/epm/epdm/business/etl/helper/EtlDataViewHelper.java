/*
 * Previews the data of an integration table model by running a plain JDBC query over the
 * connection stored in an isc_database_link record. Two static builders turn filter and sort entry
 * rows into where and order-by text, in the form that select appends as-is. The private helpers
 * text and literal read optional row properties and render comparison values. Results are capped
 * at 100 rows, and each row is a map keyed by lowercased column label.
 */
package kd.epm.epdm.business.etl.helper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epdm.business.etl.vo.iscx.flow.ParamTypeEnum;
import kd.epm.epdm.common.database.ModelUtils;
import kd.epm.epdm.common.enums.CompareTypeEnum;

/**
 * 数据预览：经连接配置（isc_database_link 的 JDBC 地址）查询数据模型（表模型）的数据
 */
public class EtlDataViewHelper {

    /**
     * Passed to setMaxRows, so the driver returns at most this many rows whatever the SQL says.
     */
    private static final int MAX_ROWS = 100;

    /**
     * 查询数据模型的前 100 行；给出字段时按字段查，列名为字段标签（同预览表头），否则查全部列
     */
    public static List<Map<String, Object>> select(long dblink, long dataModel, Map<String, Integer> fieldMap, String where, String order) {
        DynamicObject link = BusinessDataServiceHelper.loadSingle(dblink, "isc_database_link");
        DynamicObject model = BusinessDataServiceHelper.loadSingle(dataModel, "iscx_resource");
        if (link == null || model == null) {
            throw new KDBizException(ResManager.loadKDString("连接配置或数据模型不存在。", "EtlDataViewHelper_1", "epm-epdm-business"));
        }
        JSONObject details = JSON.parseObject(model.getString("details_tag"));
        // The table name comes from details_tag.table and falls back to the model number when that
        // key is absent.
        String table = details.getString("table") != null ? details.getString("table") : model.getString("number");
        // Maps field code to label; used to alias the selected columns so the result keys follow
        // the preview headers.
        Map<String, String> labels = new HashMap<>();
        JSONArray fields = details.getJSONArray("fields");
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                labels.put(fields.getJSONObject(i).getString("field"), fields.getJSONObject(i).getString("label"));
            }
        }
        StringJoiner columns = new StringJoiner(", ");
        if (fieldMap == null || fieldMap.isEmpty()) {
            columns.add("*");
        } else {
            // Only the map's keys are used here; its Integer values are ignored.
            for (String field : fieldMap.keySet()) {
                // Hyphens and whitespace in the label become underscores before validityASLabel,
                // so "Net-amount 1" turns into "Net_amount_1". A field without a label uses its
                // own code.
                String label = labels.getOrDefault(field, field).replace("-", "_").replaceAll("\\s", "_");
                columns.add(field + " as \"" + ModelUtils.validityASLabel(label).toLowerCase(Locale.ROOT) + "\"");
            }
        }
        // The where and order strings are appended verbatim after the where and order by keywords.
        StringBuilder sql = new StringBuilder("select ").append(columns).append(" from ").append(table);
        if (where != null && !where.trim().isEmpty()) {
            sql.append(" where ").append(where);
        }
        if (order != null && !order.trim().isEmpty()) {
            sql.append(" order by ").append(order);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // Try-with-resources closes the connection and the statement, also when the query throws.
        try (Connection connection = DriverManager.getConnection(link.getString("url"), link.getString("username"), link.getString("password"));
             PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            statement.setMaxRows(MAX_ROWS);
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        // With aliased columns the keys are the lowercased aliases; with * they
                        // follow the driver's column labels, lowercased.
                        row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            // Any SQL error, including a failed connection, surfaces as a business error carrying
            // the driver's message.
            throw new KDBizException(String.format(ResManager.loadKDString("查询数据失败：%s", "EtlDataViewHelper_2", "epm-epdm-business"), e.getMessage()));
        }
        return rows;
    }

    /** 排序：sort_field sort_mode，逗号分隔 */
    public static String getOrderFromFilterEntity(DynamicObjectCollection orders) {
        // Rows without a sort_field are skipped, and the mode is appended only when set. For
        // example, rows (a, desc) and (b, empty) give "a desc, b". An empty collection gives an
        // empty string.
        StringJoiner order = new StringJoiner(", ");
        for (DynamicObject row : orders) {
            String field = row.getString("sort_field");
            if (field != null && !field.isEmpty()) {
                String mode = row.getString("sort_mode");
                order.add(mode == null || mode.isEmpty() ? field : field + " " + mode);
            }
        }
        return order.toString();
    }

    /**
     * 过滤条件：逐行 [左括号] 字段 比较 值 [右括号] 连接符；变量值（<%参数%>）取 params 的值，没有参数值的变量条件不参与
     */
    public static String getWhereFromFilterEntity(DynamicObjectCollection filters, Map<String, Object> params) {
        // link holds the connector of the previously emitted condition. It is written before the
        // next condition, so the last row's connector is never output.
        StringBuilder where = new StringBuilder();
        String link = null;
        for (DynamicObject row : filters) {
            String column = row.getString("filter_column");
            String compareText = row.getString("filter_compare");
            // Rows missing a column or a comparison are skipped entirely and do not affect the
            // connectors.
            if (column == null || column.isEmpty() || compareText == null || compareText.isEmpty()) {
                continue;
            }
            CompareTypeEnum compare = CompareTypeEnum.get(compareText);
            String value = row.getString("filter_value_fixed");
            // A value wrapped in <% %> names a parameter. For example, "<%period%>" with params
            // {period=7} becomes "7", and with no period entry the whole condition is dropped.
            if (value != null && value.startsWith("<%") && value.endsWith("%>")) {
                Object paramValue = params == null ? null : params.get(value.substring(2, value.length() - 2));
                if (paramValue == null) {
                    continue;
                }
                value = paramValue.toString();
            }
            if (link != null) {
                where.append(' ').append(link).append(' ');
            }
            where.append(text(row, "filter_left_bracket")).append(column).append(' ').append(compare.getValue());
            // IS NULL and IS NOT NULL take no right-hand value.
            if (compare != CompareTypeEnum.IS_NULL && compare != CompareTypeEnum.IS_NOT_NULL) {
                where.append(' ').append(literal(compare, value, row.getString("filter_type")));
            }
            where.append(text(row, "filter_right_bracket"));
            String rowLink = text(row, "filter_link");
            // An empty connector defaults to and; for example, rows A (connector or) and B give "A
            // or B".
            link = rowLink.isEmpty() ? "and" : rowLink;
        }
        return where.toString();
    }

    /**
     * Returns the property value, or an empty string when the value is null or the row's entity
     * type lacks the property, so the bracket and connector columns are optional.
     */
    private static String text(DynamicObject row, String key) {
        if (!row.getDataEntityType().getProperties().containsKey(key)) {
            return "";
        }
        String value = row.getString(key);
        return value == null ? "" : value;
    }

    /**
     * Renders a value as SQL text. IN and NOT IN lists are split and each item is rendered as an
     * equality value. Numeric types pass plain numbers unquoted, and everything else is
     * single-quoted with embedded quotes doubled.
     */
    private static String literal(CompareTypeEnum compare, String value, String type) {
        String v = value == null ? "" : value;
        if (compare == CompareTypeEnum.IN || compare == CompareTypeEnum.NOT_IN) {
            StringJoiner list = new StringJoiner(", ", "(", ")");
            // One leading "(" and one trailing ")" are stripped before splitting on commas. For
            // example, "(1, 2)" gives "(1, 2)" for type int and "('1', '2')" for type varchar.
            for (String item : v.replaceAll("^\\(|\\)$", "").split(",")) {
                list.add(literal(CompareTypeEnum.EQ, item.trim(), type));
            }
            return list.toString();
        }
        ParamTypeEnum paramType = ParamTypeEnum.getByName(type);
        boolean number = paramType == ParamTypeEnum.INT || paramType == ParamTypeEnum.LONG || paramType == ParamTypeEnum.DECIMAL;
        // A numeric-typed value that is not a plain decimal, such as "1e5", falls through to
        // quoting.
        if (number && v.matches("-?\\d+(\\.\\d+)?")) {
            return v;
        }
        if (compare == CompareTypeEnum.LIKE || compare == CompareTypeEnum.NOT_LIKE) {
            // A LIKE value without % is wrapped on both sides, so abc becomes '%abc%'; a value
            // that already contains % is kept as is.
            v = v.contains("%") ? v : "%" + v + "%";
        }
        return "'" + v.replace("'", "''") + "'";
    }
}
