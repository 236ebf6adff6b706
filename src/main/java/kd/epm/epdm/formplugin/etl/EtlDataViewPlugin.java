/*
 * Shows a query result grid for ETL data. The rows come from a select built from the caller's db
 * link, data model, field map, where clause and order parameters. Column headers come from the
 * caller's "headers" JSON array after each label is normalised. If no headers are passed, the key
 * order of the first row is used instead. Both headers and rows are handed to the shared result
 * helper, which renders them.
 */
package kd.epm.epdm.formplugin.etl;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epdm.business.analytics.QueryResultHelper;
import kd.epm.epdm.business.etl.helper.EtlDataViewHelper;
import kd.epm.epdm.common.database.ModelUtils;

/**
 * 对公共查询进行个性化改造
 *
 */
public class EtlDataViewPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rows are fetched before the null check on the show parameters below.
        List<Map<String, Object>> rows = this.getData(this.getView().getFormShowParameter());
        LinkedList<String> headers = new LinkedList<>();
        if (null != this.getView().getFormShowParameter()) {
            Object hObj = this.getView().getFormShowParameter().getCustomParam("headers");
            // Headers are read only when the parameter is a JSON array; any other type leaves the
            // list empty, so the fallback below applies.
            if (hObj instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray)hObj;
                if (!jsonArray.isEmpty()) {
                    jsonArray.forEach(k -> {
                        // Hyphens, spaces and other whitespace become underscores before the label
                        // goes through ModelUtils. The result is lowercased with the root locale,
                        // for example "Order-Date x" enters ModelUtils as "Order_Date_x".
                        String label = k.toString().replace("-", "_");
                        label = label.replace(" ", "_");
                        label = label.replaceAll("\\s", "_");
                        label = ModelUtils.validityASLabel(label);
                        headers.add(label.toLowerCase(Locale.ROOT));
                    });
                }
            }
        }

        // The fallback uses the key order of the first row's map; with no rows, the headers stay
        // empty.
        if (headers.isEmpty() && null != rows && !rows.isEmpty() && null != rows.get(0)) {
            Map<String, Object> row = rows.get(0);
            row.forEach((k, v) -> {
                headers.add(k);
            });
        }

        // 显示结果集
        QueryResultHelper.showResult(this, this.getView(), headers, rows);

    }

    /**
     * 按页面参数查询数据
     */
    private List<Map<String, Object>> getData(FormShowParameter formShowParameter) {
        // dblink and datamodel must be present as Long values, because unboxing a missing one
        // throws NullPointerException.
        long dblink = (Long)formShowParameter.getCustomParam("dblink");
        long dataModel = (Long)formShowParameter.getCustomParam("datamodel");
        Map<String, Integer> fieldMap = (Map<String, Integer>)formShowParameter.getCustomParam("fields");
        String order = (String)formShowParameter.getCustomParam("order");
        String where = (String)formShowParameter.getCustomParam("where");
        return EtlDataViewHelper.select(dblink, dataModel, fieldMap, where, order);
    }
}
