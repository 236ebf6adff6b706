/*
 * Shared helpers for the voucher list and voucher form, whose list rows are voucher entry lines.
 * registerProperty adds the entry fields and accounting-dimension fields to the row type before
 * the query. dealCommonBaseDataFilter rewrites base-data filters to the matching text fields.
 * dealAccountNameAndAccountingToDy fills the derived account-name and accounting columns
 * afterwards. export runs the list's current filters against the voucher description entity and
 * downloads the rows as an xlsx file, and dimension settings come from dimToConfig.
 */
package kd.epm.epdm.business.voucher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.exception.KDBizException;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.service.EPMDVoucherProChange;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 凭证列表与凭证界面的公共服务：列、基础资料过滤、科目名称与核算维度、导出
 */
public class EPMDVoucherServiceHelper {

    private static final String VOUCHER = "epdm_voucher";
    private static final String VOUCHER_DESC = "epdm_voucherdesc";
    private static final String BASEDATA = "basedata";

    /** 凭证的按钮：名称与成功提示 */
    public enum ButtonEnum {
        SAVE(new MultiLangEnumBridge("保存", "EPMDVoucherServiceHelper_1", "epm-epdm-business"),
                new MultiLangEnumBridge("保存成功：%1$s。", "EPMDVoucherServiceHelper_2", "epm-epdm-business")),
        SUBMIT(new MultiLangEnumBridge("提交", "EPMDVoucherServiceHelper_3", "epm-epdm-business"),
                new MultiLangEnumBridge("提交成功：%1$s。", "EPMDVoucherServiceHelper_4", "epm-epdm-business")),
        POSTING(new MultiLangEnumBridge("过账", "EPMDVoucherServiceHelper_5", "epm-epdm-business"),
                new MultiLangEnumBridge("过账成功：%1$s。", "EPMDVoucherServiceHelper_6", "epm-epdm-business")),
        REJECT(new MultiLangEnumBridge("驳回", "EPMDVoucherServiceHelper_7", "epm-epdm-business"),
                new MultiLangEnumBridge("驳回成功：%1$s。", "EPMDVoucherServiceHelper_8", "epm-epdm-business"));

        private final MultiLangEnumBridge buttonName;
        private final MultiLangEnumBridge successTip;

        ButtonEnum(MultiLangEnumBridge buttonName, MultiLangEnumBridge successTip) {
            this.buttonName = buttonName;
            this.successTip = successTip;
        }

        public MultiLangEnumBridge getButtonNameLocale() {
            return buttonName;
        }

        public MultiLangEnumBridge getSuccessTipLocale() {
            return successTip;
        }
    }

    /** 凭证模型中用户新增的字段（非预置）加为列表列，列名为字段去掉前缀 f */
    public static void addUserPresetToCol(List<IListColumn> columns) {
        // Only non-preset fields of the voucher data model become columns, in dseq order.
        QFilter filter = new QFilter("datamodel", "=", DataModelPresetEnum.T_EPM_VOUCHER.getId()).and("ispreset", "=", false);
        for (DynamicObject preset : QueryServiceHelper.query("epdm_dm_preset", "field,content", filter.toArray(), "dseq")) {
            // The column key drops the first character and is lower-cased, e.g. a field FREMARK
            // gives remark.
            ListColumn column = new ListColumn(preset.getString("field").substring(1).toLowerCase(Locale.ROOT));
            column.setCaption(new LocaleString(preset.getString("content")));
            columns.add(column);
        }
    }

    /**
     * 列表行的类型加上列表要查的分录字段与有配置的核算维度字段（列表每行是凭证的一行分录）
     *
     * @return 要查的字段
     */
    public static String registerProperty(DynamicObjectType rowType, String selectFields) {
        Set<String> fields = new LinkedHashSet<>();
        // Fields are trimmed and de-duplicated in first-seen order, then the configured dimension
        // fields are appended.
        for (String field : selectFields.split(",")) {
            fields.add(field.trim());
        }
        fields.addAll(dimToConfig().keySet());
        DynamicObjectType voucherRow = ((DynamicProperty) kd.bos.entity.EntityMetadataCache.getDataEntityType(VOUCHER)
                .getProperty("voucherrows")).getItemType();
        for (String field : fields) {
            // Fields the row type already has are left unchanged; the others are registered so
            // list rows can hold them.
            if (rowType.getProperty(field) == null) {
                DynamicProperty entryField = voucherRow.getProperty(field);
                // A field is BigDecimal only if the voucherrows entry defines it as decimal;
                // unknown fields default to String.
                boolean decimal = entryField != null && "decimal".equals(entryField.getFieldType());
                rowType.registerSimpleProperty(new DynamicSimpleProperty(field, decimal ? BigDecimal.class : String.class, null));
            }
        }
        // The returned string is the de-duplicated select list the caller should query with.
        return String.join(",", fields);
    }

    /** 基础资料字段（如 orgbasedata.number）的过滤改为按其文本字段（org）过滤 */
    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        if (filters == null) {
            return;
        }
        for (int i = 0; i < filters.length; i++) {
            QFilter filter = filters[i];
            String property = filter == null ? null : filter.getProperty();
            // A property containing basedata is cut off at that text, e.g. orgbasedata.number
            // becomes org, keeping the compare operator and value. The array is changed in place.
            if (property != null && property.contains(BASEDATA)) {
                filters[i] = new QFilter(property.substring(0, property.indexOf(BASEDATA)), filter.getCP(), filter.getValue());
            }
        }
    }

    /** 列表行的科目名称（科目基础资料的名称）与核算维度（维度名称:值，逗号相连） */
    public static void dealAccountNameAndAccountingToDy(DynamicObjectCollection pageData) {
        if (pageData.isEmpty()) {
            return;
        }
        DynamicObjectType rowType = pageData.getDynamicObjectType();
        if (rowType.getProperty("accountname") != null) {
            // Account names come from the entity that the entry's accountbasedata field refers to.
            String accountEntity = ((DynamicProperty) ((DynamicProperty) kd.bos.entity.EntityMetadataCache.getDataEntityType(VOUCHER)
                    .getProperty("voucherrows")).getItemType().getProperty("accountbasedata")).getRefEntity();
            Set<Object> numbers = new LinkedHashSet<>();
            pageData.forEach(row -> numbers.add(row.get("account")));
            Map<String, String> names = new HashMap<>(16);
            // One query fetches all names for the page; accounts that are not found get a null
            // name.
            QueryServiceHelper.query(accountEntity, "number,name", new QFilter("number", "in", numbers).toArray())
                    .forEach(row -> names.put(row.getString("number"), row.getString("name")));
            pageData.forEach(row -> row.set("accountname", names.get(row.getString("account"))));
        }
        if (rowType.getProperty("accounting") != null) {
            Map<String, EPDMDataModelPreset> dimToConfig = dimToConfig();
            for (DynamicObject row : pageData) {
                StringJoiner joiner = new StringJoiner(",");
                // Dimensions are joined as caption:value in dimToConfig order, skipping any the
                // row type lacks or that are empty. Two filled dimensions give A:x,B:y, and a row
                // with none gets an empty string.
                dimToConfig.forEach((dim, preset) -> {
                    String value = rowType.getProperty(dim) == null ? null : row.getString(dim);
                    if (value != null && !value.isEmpty()) {
                        joiner.add(preset.getContent() + ":" + value);
                    }
                });
                row.set("accounting", joiner.toString());
            }
        }
    }

    /** 按列表当前的过滤导出凭证行为 Excel 文件并下载 */
    public static void export(BillList billList, Consumer<QFilter[]> filterDealer) {
        QFilter[] filters = billList.getQueryFilterParameter().getQFilters().toArray(new QFilter[0]);
        // The caller may change filter elements in place, as dealCommonBaseDataFilter does, before
        // EPMDVoucherProChange converts them.
        filterDealer.accept(filters);
        filters = new EPMDVoucherProChange().changeFilterByArray(filters);
        Map<String, String> voucherToAlias = MetadataUtil.getPropertyToAlias(VOUCHER);
        Map<String, IDataEntityProperty> descProperties = MetadataUtil.getAliasToProperty(VOUCHER_DESC);
        List<String> columns = new ArrayList<>();
        List<String> captions = new ArrayList<>();
        for (Map<String, Object> column : billList.getListFieldsControlColumns()) {
            String key = (String) column.get("listFieldKey");
            // A list column is exported only when its voucher alias names a voucher description
            // property. The caption is the list field key, not a display name.
            IDataEntityProperty desc = descProperties.get(voucherToAlias.getOrDefault(key, "").toUpperCase(Locale.ROOT));
            if (desc != null) {
                columns.add(desc.getName());
                captions.add(key);
            }
        }
        // Rows are read from the voucher description entity in numberrow, then id order.
        DynamicObjectCollection rows = QueryServiceHelper.query(VOUCHER_DESC, String.join(",", columns), filters, "numberrow,id");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            // Row 0 holds the captions, and data row r goes to sheet row r + 1.
            Row header = sheet.createRow(0);
            for (int i = 0; i < captions.size(); i++) {
                header.createCell(i).setCellValue(captions.get(i));
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < columns.size(); i++) {
                    Object value = rows.get(r).get(columns.get(i));
                    // Every cell is written as text. Decimals appear plainly without trailing
                    // zeros, e.g. 1500.00 becomes 1500, and null gives an empty cell.
                    row.createCell(i).setCellValue(value == null ? "" : value instanceof BigDecimal
                            ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString());
                }
            }
            workbook.write(out);
            // The bytes are saved to the temporary file cache as voucher.xlsx with an expiry
            // argument of 30 * 60 = 1800, and the view opens the returned url to download the
            // file.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("voucher.xlsx",
                    new ByteArrayInputStream(out.toByteArray()), 30 * 60);
            billList.getView().openUrl(url);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** 凭证分录的核算维度字段 -> 其预置字段配置 */
    private static Map<String, EPDMDataModelPreset> dimToConfig() {
        // Presets are limited to the voucher data model and matched against the voucher entity's
        // alias map; each call queries them again.
        return DataModelPresetHelper.getDimToConfig(DataModelPresetHelper.queryPresetByFilter(
                qFilter -> qFilter.and("datamodel", "=", DataModelPresetEnum.T_EPM_VOUCHER.getId())),
                MetadataUtil.getAliasToProperty(VOUCHER));
    }
}
