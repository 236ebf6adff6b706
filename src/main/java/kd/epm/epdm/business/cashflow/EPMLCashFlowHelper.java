/*
 * Helpers for the cash flow list. They add list columns for fields users added to the cash flow
 * data model and remap currency base data filters onto the currency field. They also fill the cash
 * flow item name and the currency filter column on each page of data. Export reuses the same user
 * columns and takes a filter dealer from the caller, so the file covers the list's columns and
 * filtering.
 */
package kd.epm.epdm.business.cashflow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

/**
 * 现金流列表：用户预置字段列、现金流项目名称、基础资料过滤与导出
 */
public class EPMLCashFlowHelper {

    private static final String CASHFLOW = "epdm_cashflow";

    /** 现金流模型中用户新增的字段（非预置）加为列表列，列名为字段去掉前缀 f */
    public static void addUserPresetToCol(List<IListColumn> columns) {
        for (DynamicObject preset : userPresetFields()) {
            // substring(1) drops the first character of the field; for example, fxyz gives the
            // column key xyz.
            ListColumn column = new ListColumn(preset.getString("field").substring(1));
            column.setCaption(new LocaleString(preset.getString("content")));
            columns.add(column);
        }
    }

    private static DynamicObjectCollection userPresetFields() {
        // Only non-preset fields of the cash flow model are returned, ordered by dseq, so the
        // columns follow that sequence.
        QFilter filter = new QFilter("datamodel", "=", DataModelPresetEnum.T_EPM_CASHFLOW.getId()).and("ispreset", "=", false);
        return QueryServiceHelper.query("epdm_dm_preset", "field,content", filter.toArray(), "dseq");
    }

    /** 币别基础资料过滤（currencybasefilter）按现金流的币别字段过滤 */
    public static void dealCommonBaseDataFilter(QFilter[] filters) {
        if (filters == null) {
            return;
        }
        for (int i = 0; i < filters.length; i++) {
            QFilter filter = filters[i];
            if (filter != null && filter.getProperty().startsWith("currencybasefilter")) {
                // The prefix is swapped and any remaining path is kept; for example,
                // currencybasefilter.number becomes currency.number.
                filters[i] = new QFilter("currency" + filter.getProperty().substring("currencybasefilter".length()), filter.getCP(), filter.getValue());
            }
        }
    }

    /** 查询中没有别名的字段：现金流项目名称（辅助资料）与币别基础资料 */
    public static void queryNoAliasField(DynamicObjectCollection pageData) {
        // Distinct item numbers let the names for a whole page be fetched in one query.
        List<String> items = pageData.stream().map(r -> r.getString("cashflowitem")).distinct().collect(Collectors.toList());
        Map<String, String> names = new HashMap<>(16);
        QueryServiceHelper.query("bos_assistantdata_detail", "number,name", new QFilter("number", "in", items).toArray())
                .forEach(r -> names.put(r.getString("number"), r.getString("name")));
        for (DynamicObject row : pageData) {
            row.set("cashflowitemname", names.getOrDefault(row.getString("cashflowitem"), ""));
            // Copies each row's currency value into the currencybasefilter column.
            row.set("currencybasefilter", row.get("currency"));
        }
    }

    /** 按列表当前的过滤导出为 Excel 文件并下载 */
    public static void export(BillList billList, Consumer<QFilter[]> filterDealer) {
        QFilter[] filters = billList.getQueryFilterParameter().getQFilters().toArray(new QFilter[0]);
        // The dealer rewrites the filter array in place before the load, for example through
        // dealCommonBaseDataFilter.
        filterDealer.accept(filters);
        List<IListColumn> columns = new ArrayList<>();
        List.of("org", "period", "cashflowitem", "currency").forEach(key -> columns.add(new ListColumn(key)));
        addUserPresetToCol(columns);
        // id is loaded along with the column keys, and the records are ordered by id.
        String selectFields = "id," + columns.stream().map(IListColumn::getListFieldKey).collect(Collectors.joining(","));
        DynamicObject[] rows = BusinessDataServiceHelper.load(CASHFLOW, selectFields, filters, "id");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            Row header = sheet.createRow(0);
            for (int i = 0; i < columns.size(); i++) {
                header.createCell(i).setCellValue(columns.get(i).getListFieldKey());
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < columns.size(); i++) {
                    Object value = rows[r].get(columns.get(i).getListFieldKey());
                    // Base data values are written as their number.
                    value = value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : value;
                    // A BigDecimal is written in plain notation without trailing zeros, so 12.500
                    // becomes 12.5 and 1E+3 becomes 1000. A null value gives an empty cell.
                    row.createCell(i).setCellValue(value == null ? "" : value instanceof BigDecimal
                            ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value.toString());
                }
            }
            workbook.write(out);
            // The file stays in the temporary file cache for 30 * 60 = 1800 seconds, and the
            // returned URL is opened in the list's view.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("cashflow.xlsx",
                    new ByteArrayInputStream(out.toByteArray()), 30 * 60);
            billList.getView().openUrl(url);
        } catch (IOException e) {
            // A write failure is rethrown as a KDBizException with the same message.
            throw new KDBizException(e.getMessage());
        }
    }
}
