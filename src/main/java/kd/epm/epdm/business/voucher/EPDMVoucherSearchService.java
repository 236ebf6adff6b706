/*
 * Finds the voucher rows behind one balance row and hands the results to callbacks instead of
 * returning them. The caller sets callbacks through the chainable add methods, then calls
 * doAction. doAction loads the balance, reports its shown field names and values, and builds a
 * filter from the four key fields and every filled dimension. It then reports the voucher column
 * names and finally each matching voucher row. Voucher and balance dimensions are paired through
 * their database column aliases.
 */
package kd.epm.epdm.business.voucher;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.util.LongUtil;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 余额的一行背后的凭证：组织、科目、期间、币种与余额上有值的维度都相同的凭证行
 */
public class EPDMVoucherSearchService {

    private static final String BALANCE = "epdm_balance";
    private static final String VOUCHER_DESC = "epdm_voucherdesc";
    /** 余额与凭证对应的字段：余额字段 -> 凭证描述字段；其一为空则查不了凭证 */
    private static final Map<String, String> KEY_FIELDS = new LinkedHashMap<>();

    static {
        KEY_FIELDS.put("entity", "orgrow");
        KEY_FIELDS.put("account", "account");
        KEY_FIELDS.put("period", "periodrow");
        KEY_FIELDS.put("currencystr", "currencystr");
    }

    private final Object balanceId;
    private final Set<String> voucherFields;
    private final Set<String> balanceFields;
    /**
     * Defaults are no-ops, so a caller sets only the callbacks it needs.
     */
    private Consumer<Map<String, Tuple<Boolean, LocaleString>>> voucherFieldNameConsumer = map -> { };
    private BiConsumer<Set<String>, DynamicObject> voucherRowConsumer = (fields, row) -> { };
    private BiConsumer<String, Object> balanceValueConsumer = (field, value) -> { };
    private Consumer<Map<String, Tuple<Boolean, LocaleString>>> balanceFieldNameConsumer = map -> { };
    private Runnable balanceErrorRunner = () -> { };

    /**
     * @param balanceId     余额行的 id
     * @param voucherFields 显示的凭证字段（另加凭证模型中用户新增的字段）
     * @param balanceFields 显示的余额字段
     */
    public EPDMVoucherSearchService(Object balanceId, Set<String> voucherFields, Set<String> balanceFields) {
        this.balanceId = balanceId;
        this.voucherFields = voucherFields;
        this.balanceFields = balanceFields;
    }

    /** 显示的凭证字段及其名称（item1 是否预置字段） */
    public EPDMVoucherSearchService addVoucherFieldAndFieldNameConsumer(Consumer<Map<String, Tuple<Boolean, LocaleString>>> consumer) {
        this.voucherFieldNameConsumer = consumer;
        return this;
    }

    /** 每一凭证行：查的字段与行 */
    public EPDMVoucherSearchService addVoucherRowAndRowFieldConsumer(BiConsumer<Set<String>, DynamicObject> consumer) {
        this.voucherRowConsumer = consumer;
        return this;
    }

    /** 余额的每个字段与值 */
    public EPDMVoucherSearchService addBalanceFieldAndValueConsumer(BiConsumer<String, Object> consumer) {
        this.balanceValueConsumer = consumer;
        return this;
    }

    /** 显示的余额字段及其名称 */
    public EPDMVoucherSearchService addBalanceFieldAndFieldNameConsumer(Consumer<Map<String, Tuple<Boolean, LocaleString>>> consumer) {
        this.balanceFieldNameConsumer = consumer;
        return this;
    }

    /** 余额的组织、科目、期间、币种有空值时 */
    public EPDMVoucherSearchService addBalanceErrorRunner(Runnable runner) {
        this.balanceErrorRunner = runner;
        return this;
    }

    public void doAction() {
        DynamicObject balance = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(balanceId), BALANCE);
        Map<String, IDataEntityProperty> balanceProperties = properties(BALANCE);
        Map<String, Tuple<Boolean, LocaleString>> balanceNames = new LinkedHashMap<>();
        // Requested balance fields missing from the metadata are dropped; item1 true marks preset
        // fields.
        balanceFields.stream().filter(balanceProperties::containsKey)
                .forEach(field -> balanceNames.put(field, new Tuple<>(true, balanceProperties.get(field).getDisplayName())));
        // Names are reported before the null check, so the caller can build the balance columns
        // even when the row does not exist.
        balanceFieldNameConsumer.accept(balanceNames);
        if (balance == null) {
            // A missing balance ends the search; no values, voucher names or rows are reported.
            balanceErrorRunner.run();
            return;
        }
        balanceNames.keySet().forEach(field -> balanceValueConsumer.accept(field, balance.get(field)));

        QFilter filter = null;
        for (Map.Entry<String, String> key : KEY_FIELDS.entrySet()) {
            // Any empty key field runs balanceErrorRunner and stops before voucher column names
            // are reported.
            String value = balance.getString(key.getKey());
            if (value == null || value.isEmpty()) {
                balanceErrorRunner.run();
                return;
            }
            // Conditions are ANDed in KEY_FIELDS order. filter is non-null after the loop, because
            // the map has four entries and an empty value returns early.
            filter = filter == null ? new QFilter(key.getValue(), "=", value) : filter.and(key.getValue(), "=", value);
        }
        // 余额上有值的维度，凭证的同一字段（数据库字段相同）也须相同
        Map<String, String> descByAlias = MetadataUtil.getAliasToPropertyName(VOUCHER_DESC);
        for (Map.Entry<String, String> dim : MetadataUtil.getPropertyToAlias(BALANCE).entrySet()) {
            String descField = descByAlias.get(dim.getValue());
            String value = balance.getString(dim.getKey());
            // Only dim-prefixed balance properties narrow the search, and only if their column
            // alias exists in the voucher description and their value is filled; empty dimensions
            // match any voucher.
            if (dim.getKey().startsWith("dim") && descField != null && value != null && !value.isEmpty()) {
                filter = filter.and(descField, "=", value);
            }
        }

        Map<String, IDataEntityProperty> voucherProperties = properties(VOUCHER_DESC);
        Map<String, Tuple<Boolean, LocaleString>> voucherNames = new LinkedHashMap<>();
        voucherFields.stream().filter(voucherProperties::containsKey)
                .forEach(field -> voucherNames.put(field, new Tuple<>(true, voucherProperties.get(field).getDisplayName())));
        // User-added fields of the voucher data model, in dseq order, are always shown and marked
        // item1 false.
        QFilter userFields = new QFilter("datamodel", "=", DataModelPresetEnum.T_EPM_VOUCHER.getId()).and("ispreset", "=", false);
        for (DynamicObject preset : QueryServiceHelper.query("epdm_dm_preset", "field,content", userFields.toArray(), "dseq")) {
            // The preset field is upper-cased before the alias lookup; fields with no voucher
            // description property are skipped.
            String field = descByAlias.get(preset.getString("field").toUpperCase(java.util.Locale.ROOT));
            if (field != null) {
                // A user field that is already requested keeps its position in the LinkedHashMap
                // but takes the preset caption and the false flag.
                voucherNames.put(field, new Tuple<>(false, new LocaleString(preset.getString("content"))));
            }
        }
        voucherFieldNameConsumer.accept(voucherNames);
        // The same field set goes with every row, so the consumer knows which values each row
        // carries.
        Set<String> selectFields = new LinkedHashSet<>(voucherNames.keySet());
        // Rows come sorted by numberrow, then id.
        for (DynamicObject row : QueryServiceHelper.query(VOUCHER_DESC, String.join(",", selectFields), filter.toArray(), "numberrow,id")) {
            voucherRowConsumer.accept(selectFields, row);
        }
    }

    private static Map<String, IDataEntityProperty> properties(String entity) {
        Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
        // Re-keys the entity's properties by property name, so requested field names can be looked
        // up directly.
        MetadataUtil.getAliasToProperty(entity).values().forEach(p -> properties.put(p.getName(), p));
        return properties;
    }
}
