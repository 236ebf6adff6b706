/*
 * Exports the rows of an entity chosen by a filter as a KSQL script that deletes and then
 * re-inserts them. genKsql first queries the ids that match the filter. It then lists the main
 * table and each table behind a collection property of the entity type. For each table the
 * registered interceptors may rewrite the default FID condition before the code emits one DELETE
 * plus one INSERT per selected row. inserts and literal turn JDBC rows into SQL text, and
 * genKsqlDownloadUrl saves the result as a UTF-8 temporary file, so filters and interceptors must
 * be set before genKsql runs.
 */
package kd.epm.epbs.business.multilingual;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.DateTimeUtils;

/**
 * 按实体元数据把数据导出为 KSQL 预置脚本：每张表（主表与分录表）先删后插
 */
public class MetadataKsqlBuilder {

    private final String appId;

    private final String entity;

    /**
     * Passed unchanged to the id query; the ids it selects become the condition for every table.
     */
    private QFilter[] filters;

    /**
     * Run in registration order on each table's handler, so a later interceptor sees the condition
     * left by an earlier one.
     */
    private final List<Consumer<TableHandler>> interceptors = new ArrayList<>();

    public MetadataKsqlBuilder(String entity) {
        this(null, entity);
    }

    public MetadataKsqlBuilder(String appId, String entity) {
        this.appId = appId;
        this.entity = entity;
    }

    public MetadataKsqlBuilder setFilter(QFilter[] filters) {
        this.filters = filters;
        return this;
    }

    /**
     * 拦截每张表的脚本生成，可改写其条件
     */
    public MetadataKsqlBuilder addInterceptorHandler(Consumer<TableHandler> handler) {
        interceptors.add(handler);
        return this;
    }

    /** 实体的一张表：主表的 key 为实体编码，分录表的 key 为分录标识 */
    public static class TableTree {

        private final String key;

        private final String table;

        TableTree(String key, String table) {
            this.key = key;
            this.table = table;
        }

        public String getKey() {
            return key;
        }

        public String getTable() {
            return table;
        }
    }

    /** 一张表的脚本生成：表与条件 */
    public static class TableHandler {

        private final TableTree tableTree;

        private String where;

        TableHandler(TableTree tableTree, String where) {
            this.tableTree = tableTree;
            this.where = where;
        }

        public TableTree getTableTree() {
            return tableTree;
        }

        public String getWhere() {
            return where;
        }

        public void setWhere(String where) {
            this.where = where;
        }
    }

    /**
     * Returns an empty string when no id matches; otherwise newline-separated statements, table by
     * table, main table first.
     */
    public String genKsql() {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entity);
        List<Object> ids = QueryServiceHelper.query(entity, "id", filters).stream()
                .map(row -> row.get("id")).collect(Collectors.toList());
        StringJoiner ksql = new StringJoiner("\n");
        if (ids.isEmpty()) {
            return "";
        }
        // Each id goes through literal, so numeric ids 1001 and 1002 give 1001,1002 while string
        // ids give quoted, escaped values such as 'a','b'.
        String idList = ids.stream().map(MetadataKsqlBuilder::literal).collect(Collectors.joining(","));
        List<TableTree> tables = new ArrayList<>();
        tables.add(new TableTree(entity, type.getAlias()));
        // Only direct properties of the main type are scanned, so entries nested inside an entry
        // get no table here; collections whose item type has no table alias are skipped.
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).isCollection()
                    && ((DynamicProperty) p).getItemType().getAlias() != null) {
                tables.add(new TableTree(p.getName(), ((DynamicProperty) p).getItemType().getAlias()));
            }
        }
        for (TableTree table : tables) {
            // A fresh handler per table, so a condition rewritten for one table does not carry
            // over to the next; an interceptor can tell tables apart through
            // getTableTree().getKey().
            TableHandler handler = new TableHandler(table, "FID IN (" + idList + ")");
            interceptors.forEach(i -> i.accept(handler));
            // The DELETE is added before the matching INSERTs and uses the same condition as the
            // SELECT, so running the script replaces exactly the rows it was generated from.
            ksql.add("DELETE FROM " + table.getTable() + " WHERE " + handler.getWhere() + ";");
            // Rows are read from the base route at generation time; the callback appends straight
            // to the shared joiner and returns null because only that side effect matters.
            DB.query(DBRoute.base, "SELECT * FROM " + table.getTable() + " WHERE " + handler.getWhere(), rs -> {
                inserts(table.getTable(), rs, ksql);
                return null;
            });
        }
        return ksql.toString();
    }

    /**
     * Emits one INSERT per remaining row, listing every column in result-set order with
     * upper-cased names; an empty result adds nothing.
     */
    private static void inserts(String table, ResultSet rs, StringJoiner ksql) throws Exception {
        ResultSetMetaData meta = rs.getMetaData();
        List<String> columns = new ArrayList<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            columns.add(meta.getColumnName(i).toUpperCase());
        }
        while (rs.next()) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                // JDBC columns are 1-based, hence i + 1.
                values[i] = rs.getObject(i + 1);
            }
            ksql.add("INSERT INTO " + table + "(" + String.join(",", columns) + ") VALUES ("
                    + Arrays.stream(values).map(MetadataKsqlBuilder::literal).collect(Collectors.joining(",")) + ");");
        }
    }

    /**
     * Renders one value as a SQL literal: null as NULL, numbers unquoted, booleans as '1' or '0',
     * dates with second precision, and anything else quoted with single quotes doubled, so it's
     * becomes 'it''s'.
     */
    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is written 1000.
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "'1'" : "'0'";
        }
        if (value instanceof Date) {
            // A new formatter per call, since SimpleDateFormat is not thread-safe; java.sql
            // timestamps are Dates too and take this branch, losing fractional seconds.
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    public String genKsqlDownloadUrl() {
        return genKsqlDownloadUrl(genKsql());
    }

    /**
     * 脚本存为临时文件，返回下载地址
     */
    public String genKsqlDownloadUrl(String ksql) {
        // Name is appId_entity_yyyyMMddHHmmss.ksql, or entity_yyyyMMddHHmmss.ksql when appId is
        // null; an empty script still yields a file.
        String fileName = (appId == null ? "" : appId + "_") + entity + "_" + DateTimeUtils.format(new Date(), "yyyyMMddHHmmss") + ".ksql";
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new ByteArrayInputStream(ksql.getBytes(StandardCharsets.UTF_8)), 5000);
    }
}
