// Stand-in for the Kingdee Cosmic platform: raw SQL on the stand-in's one database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.standin.Database;

public class DB {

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

    public static int execute(DBRoute route, String sql, Object[] params) {
        return Database.execute(sql, params);
    }
}
