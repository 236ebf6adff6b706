// Stand-in for the Kingdee Cosmic platform: the one H2 database behind all data services (in memory unless -Dkd.bos.db.url names one).
package kd.bos.standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ItemClassProp;

public class Database {
    private static Connection connection;
    private static final Set<String> TABLES = new HashSet<>();
    /** how deep referenced basic data is loaded */
    private static final int REF_DEPTH = 2;

    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection(url(), "sa", "");
                try (Statement st = connection.createStatement()) {
                    st.execute("CREATE SEQUENCE IF NOT EXISTS kd_id_seq START WITH 1000000000000");
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String url() {
        return System.getProperty("kd.bos.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;NON_KEYWORDS=YEAR");
    }

    /** A table created while a transaction is open is created on a connection of its own: on H2 it would commit the transaction. */
    private static void createTable(String sql) {
        try {
            if (connection().getAutoCommit()) {
                execute(sql);
                return;
            }
            try (Connection own = DriverManager.getConnection(url(), "sa", ""); Statement st = own.createStatement()) {
                st.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static long newId() {
        try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR kd_id_seq")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String column(String property) {
        return "id".equals(property) ? "fid" : "f" + property;
    }

    private static String column(DynamicProperty p) {
        return p.getColumn() != null ? p.getColumn() : column(p.getName());
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getFieldType()) {
            case "integer":
                return "INT";
            case "long":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "boolean":
                return "BOOLEAN";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            case "basedata":
            case "user":
                return "long".equals(Metadata.pkType(p.getRefEntity())) ? "BIGINT" : "VARCHAR";
            default:
                return "VARCHAR";
        }
    }

    /** Creates the tables of an entity type (and of its entries) the first time it is used. */
    public static synchronized void ensureTable(DynamicObjectType type) {
        if (type.getTableName() == null || TABLES.contains(type.getTableName())) {
            return;
        }
        List<String> cols = new ArrayList<>();
        boolean entry = !(type instanceof MainEntityType);
        if (entry) {
            cols.add("fentryid BIGINT PRIMARY KEY");
            cols.add("fid BIGINT");
        }
        Set<String> named = new HashSet<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (entry && "id".equals(p.getName())) {
                continue;
            }
            if ("entry".equals(p.getFieldType())) {
                if (!selfEntry(type, p)) {
                    ensureTable(p.getItemType());
                }
            } else if (p.isDbIgnore()) {
                continue;
            } else if ("id".equals(p.getName())) {
                cols.add("fid " + ("text".equals(p.getFieldType()) ? "VARCHAR" : "BIGINT") + " PRIMARY KEY");
            } else if (named.add(column(p).toLowerCase())) {
                cols.add(column(p) + " " + sqlType(p));
            }
        }
        createTable("CREATE TABLE IF NOT EXISTS " + type.getTableName() + " (" + String.join(", ", cols) + ")");
        TABLES.add(type.getTableName());
    }

    public static int execute(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toSql(params[i]));
        }
    }

    public static List<DynamicObject> loadAll(MainEntityType type) {
        return query(type, null, REF_DEPTH);
    }

    public static DynamicObject load(MainEntityType type, Object pk) {
        List<DynamicObject> rows = query(type, pk, REF_DEPTH);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<DynamicObject> query(MainEntityType type, Object pk, int depth) {
        ensureTable(type);
        String sql = "SELECT * FROM " + type.getTableName() + (pk == null ? "" : " WHERE fid = ?") + " ORDER BY fid";
        List<DynamicObject> rows = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, pk == null ? null : new Object[]{pk});
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(read(rs, type, depth, false));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        for (DynamicObject row : rows) {
            for (IDataEntityProperty ip : type.getProperties()) {
                DynamicProperty p = (DynamicProperty) ip;
                if ("entry".equals(p.getFieldType())) {
                    row.set(p.getName(), loadEntry(p.getItemType(), row.getPkValue(), depth, selfEntry(type, p)));
                }
            }
        }
        return rows;
    }

    /**
     * Metadata may map the platform's shape of a record onto the tables it is kept in: an entry over the record's own
     * table reads the record as its single row, and an entry over a table an earlier entry writes is another view of
     * those rows (a field over a column an earlier field writes is another view of that column). Views load, they are
     * not written.
     */
    private static boolean selfEntry(DynamicObjectType type, DynamicProperty entry) {
        return entry.getItemType().getTableName().equalsIgnoreCase(type.getTableName());
    }

    private static boolean viewEntry(DynamicObjectType type, DynamicProperty entry) {
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip == entry) {
                return selfEntry(type, entry);
            }
            if ("entry".equals(((DynamicProperty) ip).getFieldType())
                    && ((DynamicProperty) ip).getItemType().getTableName().equalsIgnoreCase(entry.getItemType().getTableName())) {
                return true;
            }
        }
        return false;
    }

    private static DynamicObjectCollection loadEntry(DynamicObjectType rowType, Object parentId, int depth, boolean self) {
        ensureTable(rowType);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        String sql = "SELECT * FROM " + rowType.getTableName() + " WHERE fid = ?" + (self ? "" : " ORDER BY fseq, fentryid");
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, new Object[]{parentId});
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(read(rs, rowType, depth, self));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        return rows;
    }

    private static DynamicObject read(ResultSet rs, DynamicObjectType type, int depth, boolean self) throws SQLException {
        DynamicObject obj = new DynamicObject(type);
        boolean entry = !(type instanceof MainEntityType);
        List<IDataEntityProperty> properties = new ArrayList<>(type.getProperties());
        // an item-class field is read once its row's type field is
        properties.sort(Comparator.comparing(ip -> ip instanceof ItemClassProp));
        for (IDataEntityProperty ip : properties) {
            DynamicProperty p = ip instanceof ItemClassProp ? ((ItemClassProp) ip).typed(obj) : (DynamicProperty) ip;
            if ("entry".equals(p.getFieldType()) || p.isDbIgnore() || self && "seq".equals(p.getName())) {
                continue;
            }
            Object v = rs.getObject(entry && "id".equals(p.getName()) ? (self ? "fid" : "fentryid") : column(p));
            obj.set(p.getName(), fromSql(p, v, depth));
            if (obj.get(p.getName()) == null && v != null && !"0".equals(v.toString()) && p.getRefEntity() != null) {
                // a reference to a record no longer there keeps its id, as the column does
                obj.set(p.getName() + "_id", v);
            }
        }
        return obj;
    }

    private static Object fromSql(DynamicProperty p, Object v, int depth) {
        switch (p.getFieldType()) {
            case "localetext":
                return new OrmLocaleValue(v == null ? null : v.toString());
            case "text":
            case "combo":
                return v == null ? "" : v.toString();
            case "integer":
                return v == null ? 0 : ((Number) v).intValue();
            case "long":
                return v == null ? 0L : ((Number) v).longValue();
            case "decimal":
                return v == null ? BigDecimal.ZERO : v;
            case "boolean":
                return v != null && (Boolean) v;
            case "date":
            case "datetime":
                return v == null ? null : new Date(((Timestamp) v).getTime());
            case "basedata":
            case "user":
                return ref(p.getRefEntity(), v, depth);
            case "mulbasedata": {
                DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(p.getItemType(), null);
                if (v != null && !v.toString().isEmpty()) {
                    for (String id : v.toString().split(",")) {
                        DynamicObject ref = ref(p.getRefEntity(), "long".equals(Metadata.pkType(p.getRefEntity())) ? Long.valueOf(id) : id, depth);
                        if (ref != null) {
                            rows.addNew().set("fbasedataid", ref);
                        }
                    }
                }
                return rows;
            }
            default:
                return v;
        }
    }

    private static DynamicObject ref(String entity, Object id, int depth) {
        MainEntityType refType = Metadata.entityType(entity);
        if (id == null || depth <= 0 || refType == null) {
            return null;
        }
        List<DynamicObject> rows = query(refType, id, depth - 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Object toSql(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).stream()
                    .map(r -> String.valueOf(r.getDynamicObject("fbasedataid").getPkValue()))
                    .collect(Collectors.joining(","));
        }
        return v;
    }

    /** An empty basic-data field holds 0, as on the platform. */
    private static Object stored(DynamicProperty p, Object v) {
        boolean ref = "basedata".equals(p.getFieldType()) || "user".equals(p.getFieldType());
        return v == null && ref && "long".equals(Metadata.pkType(p.getRefEntity())) ? 0L : v;
    }

    /** Inserts or updates a record with its entry rows; a new record (id 0) gets an id from the sequence. */
    public static Object save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        ensureTable(type);
        Object pk = obj.getPkValue();
        if (pk == null || "0".equals(pk.toString()) || pk.toString().isEmpty()) {
            pk = "text".equals(Metadata.pkType(type.getName())) ? String.valueOf(newId()) : newId();
            obj.set("id", pk);
        }
        DynamicProperty parent = type.getProperty("parent");
        if (type.getProperty("longnumber") != null && parent != null && type.getName().equals(parent.getRefEntity())) {
            // a tree's basic data: one level below its parent; given no long number, its parent's, the separator, and its own number
            Object parentId = obj.get("parent") instanceof DynamicObject ? ((DynamicObject) obj.get("parent")).getPkValue() : obj.get("parent");
            DynamicObject up = parentId == null ? null : load(type, parentId);
            if (obj.getString("longnumber") == null || obj.getString("longnumber").isEmpty()) {
                obj.set("longnumber", (up == null ? "" : up.getString("longnumber") + Metadata.form(type.getName()).longNumberDLM) + obj.getString("number"));
            }
            if (up != null && type.getProperty("level") != null) {
                obj.set("level", up.getInt("level") + 1);
            }
            if (up != null && type.getProperty("isleaf") != null && up.getBoolean("isleaf")) {
                // the parent of a saved node is no leaf
                execute("UPDATE " + type.getTableName() + " SET " + column(type.getProperty("isleaf")) + " = FALSE WHERE fid = ?", parentId);
            }
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if ("entry".equals(p.getFieldType()) || p.isDbIgnore() || cols.contains(column(p))) {
                continue;
            }
            cols.add(column(p));
            vals.add(stored(p, obj.get(p.getName())));
        }
        execute("MERGE INTO " + type.getTableName() + " (" + String.join(",", cols) + ") KEY (fid) VALUES ("
                + cols.stream().map(c -> "?").collect(Collectors.joining(",")) + ")", vals.toArray());
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if ("entry".equals(p.getFieldType()) && !viewEntry(type, p)) {
                saveEntry(p.getItemType(), pk, obj.getDynamicObjectCollection(p.getName()));
            }
        }
        return pk;
    }

    private static void saveEntry(DynamicObjectType rowType, Object pk, Collection<DynamicObject> rows) {
        ensureTable(rowType);
        execute("DELETE FROM " + rowType.getTableName() + " WHERE fid = ?", pk);
        int seq = 0;
        for (DynamicObject row : rows) {
            if (row.getLong("id") == 0L) {
                row.set("id", newId());
            }
            row.set("seq", ++seq);
            List<String> cols = new ArrayList<>(List.of("fentryid", "fid"));
            List<Object> vals = new ArrayList<>(List.of(row.getPkValue(), pk));
            for (IDataEntityProperty ip : rowType.getProperties()) {
                if (!"id".equals(ip.getName()) && !cols.contains(column((DynamicProperty) ip))) {
                    cols.add(column((DynamicProperty) ip));
                    vals.add(stored((DynamicProperty) ip, row.get(ip.getName())));
                }
            }
            execute("INSERT INTO " + rowType.getTableName() + " (" + String.join(",", cols) + ") VALUES ("
                    + cols.stream().map(c -> "?").collect(Collectors.joining(",")) + ")", vals.toArray());
        }
    }

    public static int delete(MainEntityType type, Collection<?> pks) {
        ensureTable(type);
        int n = 0;
        for (Object pk : pks) {
            for (IDataEntityProperty ip : type.getProperties()) {
                DynamicProperty p = (DynamicProperty) ip;
                if ("entry".equals(p.getFieldType()) && !viewEntry(type, p)) {
                    ensureTable(p.getItemType());
                    execute("DELETE FROM " + p.getItemType().getTableName() + " WHERE fid = ?", pk);
                }
            }
            n += execute("DELETE FROM " + type.getTableName() + " WHERE fid = ?", pk);
        }
        return n;
    }
}
