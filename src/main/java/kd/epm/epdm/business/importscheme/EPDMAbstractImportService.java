/*
 * Loads rows that a subclass reads from a file into the table of the scheme's data model, one row
 * at a time, on a background thread. doImport puts the shared progress object into the application
 * cache, and run validates the scheme, builds the table description, reads the rows and imports
 * each one through importRow. After each row it re-caches the progress. A bad row is recorded and
 * skipped, while a failure outside the row loop stops the run. Either way the import log is
 * written before the final state is cached.
 */
package kd.epm.epdm.business.importscheme;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.etl.vo.iscx.flow.ParamTypeEnum;
import kd.epm.epdm.common.constant.EPDMImportLogConstant.ImportTypeEnum;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

/**
 * 按导入方案把文件中的数据引入方案的数据模型（EPM 库中模型的表）：
 * 新增插入每一行；覆盖按唯一值字段（候选键）匹配唯一一条已有数据并更新；覆盖并新增匹配到则更新、未匹配到则插入。
 * 引入在后台进行，进度（EPDMImportInfo）放在应用缓存中，结束时写引入日志。读取文件由子类按文件类型实现。
 */
public abstract class EPDMAbstractImportService {

    /** 预置模型中由引入自动填写、不在方案字段中配置的字段（字段名大写）及其取值 */
    public static final Map<Long, Map<String, Supplier<String>>> DEFAULT_FIELD;

    static {
        // Every preset model gets a fresh FID from a supplier, so each insert draws its own global
        // id. Voucher models also get two fixed codes. Both maps are wrapped unmodifiable so no
        // caller can change them.
        Map<Long, Map<String, Supplier<String>>> fields = new HashMap<>();
        for (DataModelPresetEnum preset : DataModelPresetEnum.values()) {
            Map<String, Supplier<String>> presetFields = new LinkedHashMap<>();
            presetFields.put("FID", () -> String.valueOf(DB.genGlobalLongId()));
            if (preset == DataModelPresetEnum.T_EPM_VOUCHER) {
                // 引入的凭证：来源类型为引入（C），状态为暂存（A）
                presetFields.put("FSOURCESTYPE", () -> "C");
                presetFields.put("FBILLSTATUS", () -> "A");
            }
            fields.put(preset.getId(), Collections.unmodifiableMap(presetFields));
        }
        DEFAULT_FIELD = Collections.unmodifiableMap(fields);
    }

    /**
     * All counts, inserts and updates below run on this route.
     */
    private static final DBRoute EPM = DBRoute.of("epm");

    protected final IAppCache appCache;
    protected final DynamicObject scheme;
    private final long logId;
    /**
     * One progress object per service, changed by the background thread and re-put into the cache
     * by putState after each change, so cache readers see the latest copy.
     */
    private final EPDMImportInfo info = new EPDMImportInfo();
    /**
     * Each entry is the file row number and its message, handed to the import log at the end.
     */
    private final List<Object[]> failRows = new ArrayList<>();

    protected EPDMAbstractImportService(IAppCache appCache, DynamicObject scheme, long logId) {
        this.appCache = appCache;
        this.scheme = scheme;
        this.logId = logId;
    }

    /**
     * For example, scheme 12 and log 34 give "epdm_import_12_34"; putState writes under the same
     * key, so a caller polling with these two ids finds the progress.
     */
    public static String getSuspendKey(Object schemeId, Object logId) {
        return String.join("_", "epdm_import", String.valueOf(schemeId), String.valueOf(logId));
    }

    /** 读取文件的数据行：每行为 方案字段名→单元格值；行号为文件中的行号。解析进度记入 info 的 resolveRow */
    protected abstract List<Map<String, Object>> readRows(String filePath, EPDMImportInfo info);

    /** 开始引入：进度先放入缓存，引入在后台线程进行 */
    public void doImport(String filePath, String importType) {
        // Row 1 and 0 percent are cached before the thread starts, so a poll made right after this
        // call already finds a state.
        info.setImportRow(1);
        info.setProgress(0);
        putState();
        // A null type is not rejected here but inside run, so that the failure is written to the
        // import log like any other.
        ImportTypeEnum type = ImportTypeEnum.getImportTypeByNumber(importType);
        // The call returns at once; results reach the caller only through the cached progress and
        // the log.
        EpbsThreadPools.commonExecute(() -> run(filePath, type));
    }

    private void run(String filePath, ImportTypeEnum type) {
        RuntimeException interrupted = null;
        try {
            if (type == null) {
                throw new KDBizException(ResManager.loadKDString("请选择一种导入类型。", "EPDMAbstractImportService_1", "epm-epbs-business"));
            }
            // The table is resolved before the file is read, so a scheme without a data model
            // fails without parsing anything.
            Table table = new Table();
            List<String> keys = keyFields();
            // The two overwrite modes find existing data by the key fields, so they need at least
            // one.
            if (type != ImportTypeEnum.NEW_ADD && keys.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("导入方案没有设置唯一值字段，不能覆盖引入。", "EPDMAbstractImportService_2", "epm-epbs-business"));
            }
            List<Map<String, Object>> rows = readRows(filePath, info);
            info.setTotal(rows.size());
            putState();
            // A row's exception is caught per row, so one bad row does not stop the rest. Business
            // messages are kept as they are, and other exceptions are reported by their innermost
            // cause.
            for (int i = 0; i < rows.size(); i++) {
                Map<String, Object> row = rows.get(i);
                try {
                    importRow(table, keys, row, type);
                } catch (RuntimeException e) {
                    info.setFail(info.getFail() + 1);
                    failRows.add(new Object[]{row.get(ROW_NUMBER), e instanceof KDBizException ? e.getMessage() : cause(e)});
                }
                // importRow points at the next row in 1-based terms, so after the first row it is
                // 2. Progress uses integer division: with 3 rows it goes 33, 66, 100. An empty
                // file skips the loop, so the division by zero is never reached.
                info.setImportRow(i + 2);
                info.setProgress((i + 1) * 100 / rows.size());
                putState();
            }
        } catch (RuntimeException e) {
            // Rows imported before this point stay in the table; only the remaining rows are
            // skipped.
            interrupted = e;
            info.setHasException(true);
            info.setErrorMsg(e instanceof KDBizException ? e.getMessage() : cause(e));
        }
        // 先写引入日志，再告诉界面引入结束
        try {
            // The logged name is the part after the last '/': "a/b/data.xlsx" gives "data.xlsx",
            // and a path without '/' is kept whole because lastIndexOf returns -1.
            EPDMImportLogHelper.finishLog(logId, filePath == null ? null : filePath.substring(filePath.lastIndexOf('/') + 1), info, failRows);
        } finally {
            // The finally block caches a final state even if writing the log throws. Completion is
            // set only for an uninterrupted run, and progress -1 marks a stopped one.
            if (interrupted == null) {
                info.setImportComplete(true);
            } else {
                info.setProgress(-1);
            }
            putState();
        }
    }

    /** 数据行中记下行号的键 */
    protected static final String ROW_NUMBER = "$rownum";

    private void putState() {
        appCache.put(getSuspendKey(scheme.getPkValue(), logId), info);
    }

    private static String cause(Throwable e) {
        // The walk goes to the innermost cause; its message may be null.
        Throwable root = e;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        return root.getMessage();
    }

    /** 方案中设为唯一值（候选键）的字段 */
    private List<String> keyFields() {
        // Key fields keep the order of the scheme entries, and that order sets the order of the
        // WHERE conditions and their parameters.
        return scheme.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> row.getBoolean("iscandidatekey"))
                .map(row -> row.getString("fieldname"))
                .collect(Collectors.toList());
    }

    /** 方案已配置列的字段 */
    protected List<DynamicObject> mappedFields() {
        // Entries whose column name is null or empty are dropped; readRows implementations can use
        // the rest to know which file columns to read.
        return scheme.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> row.getString("colname") != null && !row.getString("colname").isEmpty())
                .collect(Collectors.toList());
    }

    private void importRow(Table table, List<String> keys, Map<String, Object> row, ImportTypeEnum type) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Every scheme entry is checked for being required, even when the row lacks it. A field
        // absent from the row is left out of values, so it is neither inserted nor overwritten on
        // update, whereas a present but empty cell becomes null.
        for (DynamicObject field : scheme.getDynamicObjectCollection("entryentity")) {
            String name = field.getString("fieldname");
            Object value = row.get(name);
            if (field.getBoolean("isrequired") && (value == null || value.toString().isEmpty())) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "EPDMAbstractImportService_3", "epm-epbs-business"), field.getString("content")));
            }
            if (row.containsKey(name)) {
                values.put(name, table.convert(name, field.getString("content"), value));
            }
        }
        if (type == ImportTypeEnum.NEW_ADD) {
            table.insert(values);
            return;
        }
        // Key values come from the converted values, so a key missing from the row is null and
        // later matches with IS NULL.
        List<Object> keyValues = keys.stream().map(values::get).collect(Collectors.toList());
        // The count and the later update or insert are separate statements; exactly one match
        // updates, none inserts only for OVERRIDE_NEW, and more than one fails the row.
        int matched = table.count(keys, keyValues);
        if (matched > 1) {
            throw new KDBizException(ResManager.loadKDString("按唯一值字段匹配到多条数据。", "EPDMAbstractImportService_4", "epm-epbs-business"));
        }
        if (matched == 1) {
            table.update(values, keys, keyValues);
        } else if (type == ImportTypeEnum.OVERRIDE_NEW) {
            table.insert(values);
        } else {
            throw new KDBizException(ResManager.loadKDString("按唯一值字段没有匹配到数据。", "EPDMAbstractImportService_5", "epm-epbs-business"));
        }
    }

    /** 方案数据模型的表：表名、字段类型、自动填写的字段 */
    private class Table {
        /**
         * The name is the "table" entry of the model's details JSON, falling back to the model
         * number when that entry is missing or empty.
         */
        private final String name;
        /**
         * Model field name mapped to data type, used by convert.
         */
        private final Map<String, String> types = new HashMap<>();
        private final Map<String, Supplier<String>> defaults;

        Table() {
            DynamicObject model = scheme.getDynamicObject("datamodel");
            if (model == null) {
                throw new KDBizException(ResManager.loadKDString("导入方案没有数据模型。", "EPDMAbstractImportService_6", "epm-epbs-business"));
            }
            String details = model.getString("details_tag");
            JSONObject detailJson = details == null || details.isEmpty() ? new JSONObject() : JSON.parseObject(details);
            String table = detailJson.getString("table");
            this.name = table == null || table.isEmpty() ? model.getString("number") : table;
            for (Object field : new DataModelServiceHelper().getDataModelFields(model)) {
                JSONObject json = (JSONObject) field;
                types.put(json.getString("field"), json.getString("data_type"));
            }
            // Models that are not presets get no automatic fields.
            this.defaults = DEFAULT_FIELD.getOrDefault((Long) model.getPkValue(), Collections.emptyMap());
        }

        Object convert(String field, String content, Object value) {
            // Empty cells become null, and a field without a known type is treated as varchar.
            if (value == null || value.toString().isEmpty()) {
                return null;
            }
            String type = types.getOrDefault(field, "varchar");
            try {
                switch (ParamTypeEnum.getByName(type).getNumber()) {
                    case "decimal":
                    case "int":
                    case "long":
                        // All numeric types become BigDecimal, so "12.50" stays 12.50 and "3" is
                        // not narrowed to an int.
                        return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
                    case "date":
                    case "datetime":
                        return new Timestamp(value instanceof Date ? ((Date) value).getTime()
                                : new SimpleDateFormat(value.toString().trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(value.toString().trim()).getTime());
                    case "boolean":
                        // Only "1" or "true" in any case gives true; any other text gives false.
                        return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
                    default:
                        // BigDecimal cells are written with toPlainString, so 1E+3 is stored as
                        // "1000".
                        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
                }
            } catch (NumberFormatException | ParseException e) {
                // The message names the field by its scheme caption, not its column name.
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s的值%2$s不是%3$s类型。", "EPDMAbstractImportService_7", "epm-epbs-business"), content, value, type));
            }
        }

        void insert(Map<String, Object> values) {
            Map<String, Object> all = new LinkedHashMap<>();
            // Default fields go in first, lowercased, and putAll then lets a scheme field with the
            // same key replace a default. The column list and placeholders come from the same map,
            // so their counts match.
            defaults.forEach((field, supplier) -> all.put(field.toLowerCase(Locale.ROOT), supplier.get()));
            all.putAll(values);
            DB.execute(EPM, "INSERT INTO " + name + " (" + String.join(",", all.keySet()) + ") VALUES ("
                    + all.keySet().stream().map(k -> "?").collect(Collectors.joining(",")) + ")", all.values().toArray());
        }

        int count(List<String> keys, List<Object> keyValues) {
            // Null key values are left out of the parameters because where writes IS NULL for
            // them. For example, keys [a, b] with values [1, null] give "WHERE a = ? AND b IS
            // NULL" with the single parameter 1.
            return DB.query(EPM, "SELECT COUNT(1) FROM " + name + where(keys, keyValues), keyValues.stream().filter(v -> v != null).toArray(),
                    rs -> rs.next() ? rs.getInt(1) : 0);
        }

        void update(Map<String, Object> values, List<String> keys, List<Object> keyValues) {
            // Key fields are not set, since they were used to find the row. If the row has only
            // key fields there is nothing to update and no statement is run.
            List<String> fields = values.keySet().stream().filter(f -> !keys.contains(f)).collect(Collectors.toList());
            if (fields.isEmpty()) {
                return;
            }
            List<Object> params = fields.stream().map(values::get).collect(Collectors.toList());
            // Parameters follow placeholder order: SET values first, then the non-null key values
            // of the WHERE clause.
            keyValues.stream().filter(v -> v != null).forEach(params::add);
            DB.execute(EPM, "UPDATE " + name + " SET " + fields.stream().map(f -> f + " = ?").collect(Collectors.joining(", "))
                    + where(keys, keyValues), params.toArray());
        }

        /**
         * Only reached in the overwrite modes, which run requires to have key fields, so the
         * clause is never left empty.
         */
        private String where(List<String> keys, List<Object> keyValues) {
            List<String> conditions = new ArrayList<>();
            for (int i = 0; i < keys.size(); i++) {
                conditions.add(keys.get(i) + (keyValues.get(i) == null ? " IS NULL" : " = ?"));
            }
            return " WHERE " + String.join(" AND ", conditions);
        }
    }
}
