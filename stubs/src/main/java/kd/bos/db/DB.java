// Stand-in for the Kingdee Cosmic platform: raw SQL on the stand-in's one database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

import kd.bos.standin.Database;

public class DB {

    public static long genGlobalLongId() {
        return kd.bos.standin.Database.newId();
    }

    /**
     * This stub ignores the route and runs every query on its one database, where the platform
     * uses the route to choose the database.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    /** A raw SQL query's rows as a data set; fields are the lower-cased column labels. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(route, sql, null, rs -> {
            List<String> fields = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                fields.add(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT));
            }
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < fields.size(); i++) {
                    values.put(fields.get(i), rs.getObject(i + 1));
                }
                rows.add(new Row(values));
            }
            return new DataSet(fields, rows);
        });
    }

    /**
     * The route is ignored here too; the statement always runs on the stub's one database.
     */
    public static int execute(DBRoute route, String sql, Object[] params) {
        return Database.execute(sql, params);
    }
}
