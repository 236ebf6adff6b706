/*
 * Static helpers behind an ETL data-query form: they open picker dialogs for the field being
 * edited, write the picker results back into the form's entry collections, keep target-to-source
 * field mappings in step, and deploy a task's integration flow. Control runs from
 * showFieldSelectForm, which dispatches on the field key to a dialog opener. Each opener puts the
 * clicked row as "$row" (and sometimes a "#FLAG") into the dialog parameters, and on close the
 * returned list is passed to setFields, setMappingFields, setFilterFixedValue or
 * setReturnVariable, which read "$row" back to locate the row to change. getEntityId and
 * getEntryName translate a field key into the source or target data model and the entry it belongs
 * to. All state lives in the IDataModel and IFormView passed in; the class holds none.
 */
package kd.epm.epdm.formplugin.etl.util;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.id.IDService;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;
import kd.epm.epdm.business.etl.IscxService;
import kd.epm.epdm.business.etl.mapping.SimilarityPair;
import kd.epm.epdm.business.etl.mapping.StringSimilarityUtil;
import kd.epm.epdm.business.etl.vo.iscx.flow.FlowType;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.common.enums.ETLStatusEnum;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * 高级数据查询节点Helper
 */
public class DataQueryUtil {

    /**
     * Sets the target status on the task object, disables its flow, then redeploys it as a manual
     * or timer table flow depending on run_type. Returns the task only when deployment reports
     * back the task's own id and the flow has been enabled; a null task or any other id gives
     * null.
     */
    public static DynamicObject deployOne(DynamicObject task, ETLStatusEnum tar, IscxService iscxService, int retry) throws JsonProcessingException {
        if (null != task) {
            task.set("status", tar.getNumber());
            long id = task.getLong("id");
            // The disable call comes before deploy, with the caller's retry count, so redeployment
            // always starts from a disabled flow; exceptions from any service call propagate to
            // the caller.
            iscxService.disableAnyway(id, retry);
            Map<String, Object> rs;
            // Only the exact value "manual" picks the manual flow type; any other run_type,
            // including null, deploys as a timer flow.
            if ("manual".equals(task.getString("run_type"))) {
                rs = iscxService.deploy(id, FlowType.ManualTable);
            } else {
                rs = iscxService.deploy(id, FlowType.TimerTable);
            }
            // A null service result gives 0, so the id check below fails unless the task id is
            // itself 0.
            long deployId = null != rs ? (Long) rs.get("id") : 0;
            // Enabling happens only after the returned id matches; on a mismatch the flow stays in
            // the state the disable call left it in.
            if (deployId == id) {
                iscxService.enable(id);
                return task;
            }
        }
        return null;
    }

    /**
     * 单任务部署
     * @param task 任务
     * @param tar 目标状态，一般是部署状态
     * @param iscxService 服务
     * @param retry 禁用任务时的重试次数
     * @return 部署结果
     */
    public static DynamicObject deployOneWithRetry(DynamicObject task, ETLStatusEnum tar, IscxService iscxService, int retry) {
        // Any exception from deployOne, checked or not, is rethrown as a KDBizException so the
        // form layer can show it as a business message.
        try {
            return deployOne(task, tar, iscxService, retry);
        } catch (Exception e) {
            String message = e.getMessage();
            // A blank exception message is replaced by the localized generic deployment-failed
            // text, so the user never sees an empty error.
            if (StringUtils.isEmpty(message)) {
                throw new KDBizException(ResManager.loadKDString("部署失败：未知错误，请确认配置无误后重试。", "DataQueryUtil_15",
                        "epm-epbs-formplugin", new Object[0]));
            }
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 过滤条件-字段-附值，值为变量-全维度编码：<%$源表全维度编码%>
     * @param model  模型
     * @param view 视图
     * @param returnData 数据
     */
    public static void setFilterFixedValue(IDataModel model, IFormView view, Object returnData) {
        // Only list-shaped return data is handled, and only its first element is used, matching
        // the single-selection dialog opened by showFilterValueFixedForm.
        if (returnData instanceof List) {
            DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection("filters");
            Map<String, Object> data = ((List<Map<String, Object>>) returnData).get(0);
            Object customData = data.get("customData");
            if (customData instanceof Map) {
                // "$row" is the filters row index that prepareParam stored in customData when the
                // dialog was opened; no bounds check is made before get.
                int index = D.i(((Map<?, ?>) customData).get("$row"));
                DynamicObject entry = entries.get(index);
                String valueFixed = D.s(data.get("fullnumber"));
                if (!StringUtils.isEmpty(valueFixed)) {
                    // Dots become underscores before wrapping, so a fullnumber like "org.number"
                    // is written as "<%org_number%>".
                    valueFixed = valueFixed.replace(".","_");
                }
                entry.set("filter_value_fixed", "<%" + valueFixed + "%>");
                // Not every filters entry defines param_label, so the label is copied only when
                // the entry type has that property.
                if (entry.getDataEntityType().getProperties().containsKey("param_label")) {
                    entry.set("param_label", data.get("fulllabel"));
                }
                view.updateView("filters");
            }
        }
    }

    /**
     * 弹出窗口
     *
     * @param form     来源的控制器
     * @param model    数据模型
     * @param fieldKey 字段名称
     */
    public static void showFieldSelectForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row) {
        // Each field key sends the click to the matching dialog opener; a key not listed here
        // falls through the switch and nothing happens.
        switch (fieldKey) {
            case "filter_column":
            case "field_name":
            case "field_name_tar":
            case "sort_field":
                showOutputForm(form, model, fieldKey, row);
                break;
            case "filter_value_fixed":
                showFilterValueFixedForm(form, model, fieldKey, row);
                break;
            case "src_column":
            case "tar_column":
            case "aggr_fn":
                // 参数：源字段选择、目标字段选择、聚合规则选择
                showMappingOutputParamsForm(form, model, fieldKey, row);
                break;
            case "btn_open_default_script":
                // Both script buttons use the same editor and differ only in which model field the
                // script is read from and written to.
                ScriptMappingUtil.openScriptEditor(form, model, "default_script");
                break;
            case "btn_open_ext_script":
                ScriptMappingUtil.openScriptEditor(form, model, "ext_script");
                break;
            case "vc_rule":
                showValueConvertForm(form, model, row);
                break;

            case "schedule":
                //定时调度
                Map<String, Object> params = new HashMap<>(1);
                params.put("cron_expr", model.getValue("schedule"));
                FormOpener.showForm(form, "epdm_etl_cron", "", params, "schedule");
                break;
            case "newbtn_ok":
            case "newbtn_err":
                showNoticeSendForm(form, model, fieldKey);
                break;
        }
    }

    /**
     * Thin pass-through kept so form plugins can reach IDataModelUtils.setEntry through this
     * class.
     */
    public static void setEntry(IDataModel model, String entryId, DynamicObject update) {
        IDataModelUtils.setEntry(model, entryId, update);
    }


    /**
     * 值转换规则设置界面
     */
    private static void showValueConvertForm(AbstractFormPlugin form, IDataModel model, int row) {
        // input and output default to "-" so the dialog always receives values, but the dialog is
        // opened only once both columns are filled.
        Map<String, Object> params = new HashMap<>(16);
        params.put("$row", row);
        params.put("number", model.getValue("number"));
        params.put("input", "-");
        params.put("output", "-");
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("mapping_entries");
        // A negative row, as when no mapping row is focused, or an empty mapping entry skips to
        // the tip notification at the end.
        if (null != dynamicObjects && !dynamicObjects.isEmpty() && row >= 0) {
            DynamicObject obj = dynamicObjects.get(row);
            // Both src_column and tar_column must be non-empty on the row, otherwise no conversion
            // rule can be set for it.
            if (null != obj && !StringUtils.isEmpty(D.s(obj.get("src_column"))) && !StringUtils.isEmpty(D.s(obj.get("tar_column")))) {
                // 值转换规则单据数据ID
                Object vcNumber = obj.get("vc_rule_hidden");
                // 传递数据
                params.put("vc_number", vcNumber);
                // 取消或者关闭窗口后，释放关联的vc表单数据
                if (StringUtils.isEmpty(D.s(obj.get("vc_rule"))) && !StringUtils.isEmpty(D.s(vcNumber))){
                    // When the visible rule is empty but the hidden number still holds a value,
                    // the stored rule record with that number is deleted before the dialog opens,
                    // so the dialog starts without it.
                    DeleteServiceHelper.delete("epdm_etl_vc_form", new QFilter[]{new QFilter("number","=", vcNumber)});
                }
                params.put("input", obj.get("src_column"));
                params.put("output", obj.get("tar_column"));
                FormOpener.showForm(form, "epdm_etl_vc_form_window", ResManager.loadKDString("值转换规则", "DataQueryUtil_1",
                        "epm-epbs-formplugin", new Object[0]), params, "mapping_vc_rule");
                // Returning here skips the "fill source and target first" tip below, which is
                // reached only when a precondition failed.
                return;
            }
        }
        form.getView().showTipNotification(ResManager.loadKDString("请先填写源字段和目标字段。", "DataQueryUtil_2",
                "epm-epbs-formplugin", new Object[0]), 2000);
    }

    /**
     * 标准消息发送
     * @param form 控制器
     * @param model 模型
     * @param fieldKey 标识
     */
    private static void showNoticeSendForm(AbstractFormPlugin form, IDataModel model, String fieldKey) {
        // "notice_tar" ends with "_tar", so getEntityId looks up the target model in datamodetar;
        // with none selected the dialog is not opened.
        IFormView view = form.getView();
        long outputId = getEntityId("notice_tar", model);
        if (outputId == 0) {
            view.showTipNotification(ResManager.loadKDString("请先选择 实体 / 数据表 / 视图 数据模型。", "DataQueryUtil_3",
                    "epm-epbs-formplugin", new Object[0]),5000);
        } else {
            Map<String, Object> param = new HashMap<>(16);
            param.put("resourceId", outputId);
            // The success and error buttons open the same dialog; only the callback key tells the
            // result handler which notice the result belongs to.
            String callBackKey = "newbtn_ok".equals(fieldKey) ? "success_notice" : "failed_notice";
            FormOpener.showForm(form, "epdm_etl_notice_send", ResManager.loadKDString("消息通知", "DataQueryUtil_4",
                    "epm-epbs-formplugin", new Object[0]), param, callBackKey);
        }
    }

    /**
     * 弹出参数选择窗口，聚合函数
     *
     * @param form     来源的控制器
     * @param model    数据模型
     * @param fieldKey 字段名称
     * @param row      当前分录行号
     */
    private static void showMappingOutputParamsForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row) {
        // "tar_column" starts with "tar_" and resolves to the target model; "src_column" and
        // "aggr_fn" resolve to the source model.
        long outputId = getEntityId(fieldKey, model);
        if (outputId == 0) {
            form.getView().showTipNotification(ResManager.loadKDString("请先选择目标数据。", "DataQueryUtil_5",
                    "epm-epbs-formplugin", new Object[0]), 2000);
        } else {
            if (fieldKey.equals("aggr_fn")) {
                Map<String, Object> params = new HashMap<>(16);
                params.put("$row", row);
                // The aggregate-function picker gets only the row index and returns through the
                // "get_aggr_fn" callback.
                FormOpener.showForm(form, "isc_aggr_fn_selecor", ResManager.loadKDString("选择聚合函数", "DataQueryUtil_6",
                        "epm-epbs-formplugin", new Object[0]), params, "get_aggr_fn");
            } else {
                Map<String, Object> param = new HashMap<>(16);
                Map<String, Object> customData = new HashMap<>(16);
                customData.put("$row", row);
                // "#FLAG" records which column opened the picker; findReMappingList and
                // updateMappingEntryByDataList read it to tell a source pick from a target pick.
                customData.put("#FLAG", fieldKey);
                param.put("customData", customData);
                param.put("resourceId", outputId);
                param.put("single", false);
                // For a target pick, the target columns already in mapping_entries are passed as
                // selectList, in row order, including empty values.
                if ("tar_column".equals(fieldKey)) {
                    String entryName = getEntryName(fieldKey);
                    DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
                    List<String> selectList = entryEntity.stream().map(item -> item.getString(fieldKey))
                            .collect(Collectors.toList());
                    param.put("selectList", selectList);
                } else if ("src_column".equals(fieldKey)) {
                    // 过滤已选择的字段
                    DynamicObjectCollection entryEntity = model.getEntryEntity("result_fields");
                    List<String> filterList = entryEntity.stream().map(item -> item.getString("field_name"))
                            .collect(Collectors.toList());
                    param.put("filterList", filterList);
                }
                // Multi-select (single=false) is allowed, so the "get_fields" result may hold
                // several fields, each placed relative to "$row".
                FormOpener.showForm(form, "epdm_etl_field_select","", param, "get_fields");
            }
        }
    }

    /**
     *
     * @param evt       回调事件
     * @param view      视图
     * @param entries   分录
     * @param key       key
     * @param rowField  列
     */
    public static void setReturnVariable(ClosedCallBackEvent evt, IFormView view, String entries, String key, String rowField) {
        // No return data means the dialog was closed without a result; nothing is changed.
        Object data = evt.getReturnData();
        if (data == null) {
            return;
        }
        // The data is cast to Map without a check, so this method must only be registered for
        // dialogs that return a map.
        Map<?, ?> map = (Map<?, ?>) data;
        Object rowValue = map.get("$row");
        Object expression = map.get(key);
        // Both the row index and the value under the given key are needed; if either is missing
        // the entry is left untouched.
        if (rowValue != null && expression != null) {
            DynamicObject row = view.getModel().getEntryRowEntity(entries, D.i(rowValue));
            row.set(rowField, D.s(expression));

            if ("vc_rule".equals(rowField)) {
                // A vc_rule result is also copied into vc_rule_hidden, which showValueConvertForm
                // later sends to the dialog as vc_number.
                row.set("vc_rule_hidden", D.s(expression));
            }
            view.updateView(entries);
        }
    }

    /**
     * 查找已经存在需要重新映射的列表
     * @param model 模型
     * @param dataList 数据
     * @return 回显数据
     */
    public static List<String> findReMappingList(IDataModel model, List<Map<String, Object>> dataList) {
        // Returns the target columns, from the mapping rows a new source selection would land on,
        // that already have a source column or fixed value. The returned list is used to echo
        // existing mappings; an empty or null selection gives an empty list.
        int index = 0;
        List<String> reMapping = new ArrayList<>();
        if (null != dataList && !dataList.isEmpty()) {
            DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection("mapping_entries");
            // A target column counts as mapped when its row has either a src_column or a
            // fixed_value; rows with neither are skipped.
            Map<String, Boolean> tarSrcMapping = new HashMap<>(16);
            for (DynamicObject obj : entries) {
                String tarCol = obj.getString("tar_column");
                if (StringUtils.isEmpty(obj.getString("src_column")) && StringUtils.isEmpty(obj.getString("fixed_value"))) {
                    continue;
                }
                tarSrcMapping.put(tarCol, true);
            }
            int size = entries.size();
            Iterator<Map<String, Object>> iterator = dataList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> map = iterator.next();
                Map<String, Object> customData = (Map<String, Object>) map.get("customData");
                // Only source picks are checked; target picks add rows instead of overwriting, so
                // they never remap anything.
                if ("src_column".equals(customData.get("#FLAG"))) {
                    // The item's position is added to the clicked row, matching how
                    // updateMappingEntryByDataList places items: "$row" 2 with three items checks
                    // rows 2, 3 and 4.
                    int row = D.i(customData.get("$row")) + index;
                    // Rows past the end of the entry are ignored rather than failing.
                    if (row < size) {
                        DynamicObject object = entries.get(row);
                        String tarCol = object.getString("tar_column");
                        if (tarSrcMapping.containsKey(tarCol)) {
                            reMapping.add(tarCol);
                        }
                    }
                }
                // index advances for every item, including target picks, so positions stay aligned
                // with updateMappingEntryByDataList.
                index++;
            }
        }
        return reMapping;
    }

    /**
     * 设置字段选择的对接字段信息
     *
     * @param form     来源的控制器
     * @param model    数据模型
     * @param dataList 已选择返回的字段List，可以使用set方法回写到分录单据体
     */
    public static void setMappingFields(AbstractFormPlugin form, IDataModel model, List<Map<String, Object>> dataList) {
        // The view is refreshed only when there was something to write; an empty or null list
        // changes nothing.
        DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection("mapping_entries");
        if (null != dataList && !dataList.isEmpty()) {
            updateMappingEntryByDataList(entries, dataList);
            form.getView().updateView("mapping_entries");
        }
    }

    /**
     * Applies a field-picker result to mapping_entries. Item i goes to row "$row" + i: a source
     * pick fills the source of an existing row, and a target pick inserts a new mapping row at
     * that position.
     */
    private static void updateMappingEntryByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList) {
        int index = 0;
        Iterator<Map<String, Object>> iterator = dataList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> map = iterator.next();
            Map<String, Object> customData = (Map<String, Object>) map.get("customData");
            // 源字段映射重新选择选择
            if ("src_column".equals(customData.get("#FLAG"))) {
                // Source picks overwrite existing rows only; a row beyond the entry's end, or one
                // with no target column, is left alone.
                int row = D.i(customData.get("$row")) + index;
                if (row < entries.size()) {
                    DynamicObject object = entries.get(row);
                    if (null != object && !StringUtils.isEmpty(object.getString("tar_column"))) {
                        object.set("src_column", map.get("fullnumber"));
                        object.set("src_desc", buildMappingDesc(map));
                        // fixed_value is cleared, so after a source pick the row holds a source
                        // column and no fixed value.
                        object.set("fixed_value", null);
                    }
                }
            } else {// 目标字段对接选择
                int row = D.i(customData.get("$row")) + index;
                // Each target pick gets a freshly generated id and is inserted at "$row" + i; for
                // "$row" 5 and two picks, new rows land at 5 and 6.
                DynamicObject object = IDataModelUtils.addNewMappingEntry(entries, IDService.get().genLongId(), row);
                object.set("tar_column", map.get("fullnumber"));
                object.set("tar_desc", buildMappingDesc(map));
            }
            index++;
        }
    }

    /**
     * Builds the description from the field label, appending the localized primary-key suffix and
     * then the required suffix. With the default strings, label "Code" with both flags becomes
     * "Code-主键-必填".
     */
    private static String buildMappingDesc(Map<String, Object> map) {
        String desc = D.s(map.get("label"));
        if (D.x(map.get("is_primary_key"))) {
            desc = String.format(ResManager.loadKDString("%s-主键", "DataQueryUtil_7",
                    "epm-epbs-formplugin", new Object[0]),desc);
        }
        if (D.x(map.get("is_required"))) {
            desc = String.format(ResManager.loadKDString("%s-必填", "DataQueryUtil_8",
                    "epm-epbs-formplugin", new Object[0]),desc);
        }
        return desc;
    }

    /**
     *  过滤条件-字段-条件-附值，值为变量-全维度编码：<%$源表全维度编码%>
     * @param form
     * @param model
     * @param fieldKey
     * @param row
     */
    private static void showFilterValueFixedForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row) {
        // "filter_value_fixed" has no "tar_" prefix or "_tar" suffix, so it reads the source
        // model; without one the dialog is not opened.
        long outputId = getEntityId(fieldKey, model);
        if (outputId == 0L) {
            form.getView().showTipNotification(ResManager.loadKDString("请先选择查询条件参数。", "DataQueryUtil_9",
                    "epm-epbs-formplugin", new Object[0]), 5000);
            return;
        }
        String entryName = getEntryName(fieldKey);
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
        // Each filter's existing variable is unwrapped for preselection: "<%org_number%>" becomes
        // "org_number", and any value that is not a "<%...%>" variable becomes "".
        List<String> selectList = entryEntity.stream().map(item -> {
            String value = item.getString(fieldKey);
            if (value != null && value.startsWith("<%") && value.endsWith("%>")){
                return value.substring(2, value.length() - 2);
            }
            return "";
        }).collect(Collectors.toList());

        Map<String, Object> param = prepareParam(row, outputId);
        // Single selection matches setFilterFixedValue, which reads only the first returned item.
        param.put("single", Boolean.TRUE);
        param.put("selectList", selectList);
        FormOpener.showForm(form, "epdm_etl_field_select", "", param, "filter_value_fixed");
    }

    /**
     * Shared dialog parameters: the clicked row goes into customData so the result handler can
     * find the row again, and resourceId names the data model to list fields from.
     */
    private static Map<String, Object> prepareParam(int row, long outputId) {
        Map<String, Object> param = new HashMap<>(16);
        Map<String, Object> customData = new HashMap<>(16);
        customData.put("$row", row);
        param.put("customData", customData);
        param.put("resourceId", outputId);
        return param;
    }

    /**
     * Field picker for filter_column, field_name, field_name_tar and sort_field. "field_name_tar"
     * ends with "_tar" and uses the target model; the others use the source model.
     */
    public static void showOutputForm(AbstractFormPlugin form, IDataModel model, String fieldKey, int row) {
        IFormView view = form.getView();
        long outputId = getEntityId(fieldKey, model);
        if (outputId == 0) {
            view.showTipNotification(ResManager.loadKDString("请先选择 实体 / 数据表 / 视图 数据模型。", "DataQueryUtil_3",
                    "epm-epbs-formplugin", new Object[0]),5000);
        } else {
            String entryName = getEntryName(fieldKey);
            // 弹出选择字段窗口
            Map<String, Object> param = new HashMap<>(16);
            Map<String, Object> customData = new HashMap<>(16);
            customData.put("$row", row);
            param.put("customData", customData);
            param.put("resourceId", outputId);
            // Only result, target and sort fields pass their current values as selectList; filter
            // columns do not, since the same column may appear in several filters.
            if ("sort_field".equals(fieldKey)
                    || "field_name_tar".equals(fieldKey)
                    || "field_name".equals(fieldKey)) {
                DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
                List<String> selectList = entryEntity.stream().map(item -> item.getString(fieldKey))
                        .collect(Collectors.toList());
                param.put("selectList", selectList);
            }
            // The entry name is used as the callback key, so the closing handler can pass it
            // straight to setFields as entryName.
            FormOpener.showForm(form, "epdm_etl_field_select", "", param, entryName);
        }
    }


    /*
     * 设置字段选择的字段信息
     * @param model 数据模型
     * @param view 视图
     * @param returnData 已选择返回的字段List，可以使用set方法回写到分录单据体
     */
    public static void setFields(IDataModel model, IFormView view, Object returnData, String entryName) throws KDBizException {
        // Non-list or empty results change nothing; otherwise the entry named by the callback key
        // is updated and refreshed.
        if (returnData instanceof List) {
            DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection(entryName);
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
            if (!dataList.isEmpty()) {
                updateEntryByDataList(entries, dataList, model, view);
                view.updateView(entryName);
            }
        }
    }

    /**
     * Collects the field values already in an entry so setFields can skip duplicates. An unknown
     * entry name throws through getFieldNameByEntries.
     */
    public static Set<String> getExistedFieldSet(DynamicObjectCollection selectors, String entryName) throws KDBizException {
        Set<String> fieldSet = new HashSet<>();
        /*
         * 针对过滤条件,不收集已存在字段
         * */
        if("filters".equals(entryName)){
            return fieldSet;
        }
        Iterator<DynamicObject> iterator = selectors.iterator();
        while (iterator.hasNext()) {
            DynamicObject selector = iterator.next();
            String field = D.s(selector.get(getFieldNameByEntries(entryName)));
            // Rows with no field value are left out of the set.
            if (field != null) {
                fieldSet.add(field);
            }
        }
        return fieldSet;
    }

    /**
     * 获取数据模型指定的fieldKey的资源ID
     *
     * @param fieldKey 字段标识
     * @param model 数据模型
     */
    public static long getEntityId(String fieldKey, IDataModel model) {
        // Keys starting with "tar_" or ending with "_tar" read datamodetar and all others read
        // datamodesrc: "tar_column" gives the target id, "sort_field" the source id. An unset
        // model gives 0, which callers treat as "select a model first".
        DynamicObject dynamicObject;
        if(fieldKey.startsWith("tar_") || fieldKey.endsWith("_tar")) {
            dynamicObject = (DynamicObject) model.getValue("datamodetar");
        } else {
            dynamicObject = (DynamicObject)model.getValue("datamodesrc");
        }
        return null == dynamicObject ? 0 : dynamicObject.getLong("id");
    }

    /**
     * Maps a field key to the entry holding it. Both filter keys map to "filters", and an unknown
     * key gives "" rather than failing.
     */
    public static String getEntryName(String fieldKey) {
        switch (fieldKey) {
            case "src_column":
            case "tar_column":
            case "aggr_fn":
            case "vc_rule":
                return "mapping_entries";
            case "field_name":
                return "result_fields";
            case "field_name_tar":
                return "tar_fields";
            case "sort_field":
                return "order_by_fields";
            case "filter_column":
                return "filters";
            case "filter_value_fixed":
                return "filters";
            default:
                return "";
        }
    }
    /**
     * Resolves the key to its entry and returns that entry's current row index as IDataModelUtils
     * reports it.
     */
    public static int getEntryRowIndex(AbstractFormPlugin form, String fieldKey) {
        String entryName = getEntryName(fieldKey);
        return IDataModelUtils.getEntryRowIndex(form, entryName);
    }

    /**
     * 数据集成-任务设置-自动获取可用字段
     *
     * @param fieldKey
     * @param view
     * @param model
     */
    public static void autofill(String fieldKey, IFormView view, IDataModel model) {
        // The data model is chosen by the same prefix/suffix rule as getEntityId, and every field
        // it returns replaces the entry's rows through toObjectCollection.
        long dataModelId = DataQueryUtil.getEntityId(fieldKey, model);
        String entryName = DataQueryUtil.getEntryName(fieldKey);
        if (dataModelId != 0) {
            // 获取数据模型的所有字段
            List<Map<String, Object>> fields = EtlFieldSelectFormPluginHelper.getFieldsByDataModel(dataModelId, null, null);
            model.setValue(entryName, toObjectCollection(fields, entryName, model));
            view.updateView(entryName);
        } else {
            view.showTipNotification(ResManager.loadKDString("请先选择数据模型。", "DataQueryUtil_10",
                    "epm-epbs-formplugin", new Object[0]));
        }
    }

    /**
     * Rebuilds mapping_entries from tar_fields while keeping existing mappings. With mapping rows
     * for A (mapped to x) and B, and targets now B and C, the result is B with its old mapping
     * followed by a new C row; A is dropped.
     */
    public static void updateMapping(IFormView view, IDataModel model) {
        // 目标字段映射
        String tarEntity = "tar_fields";
        // 源字段选择
        String srcEntity = "result_fields";
        // 映射关系
        String entryName = "mapping_entries";
        DynamicObjectCollection mappingEntries = model.getEntryEntity(entryName);
        DynamicObjectCollection tarObjects = model.getEntryEntity(tarEntity);
        // With no target fields, all mapping rows are removed.
        if (tarObjects.isEmpty()) {
            mappingEntries.clear();
            view.updateView(entryName);
            return;
        }
        if (mappingEntries.isEmpty()) {
            // With no existing mapping, one row is added per target field; a target with an empty
            // name gets a row that is left blank.
            for (DynamicObject tarObject : tarObjects) {
                DynamicObject entry = mappingEntries.addNew();
                String col = tarObject.getString("field_name_tar");
                if (StringUtils.isEmpty(col)) {
                    continue;
                }
                entry.set("tar_column", col);
                entry.set("tar_desc", tarObject.get("field_label_tar"));
            }
        } else {
            Map<String, DynamicObject> mappingMap = new HashMap<>(16);
            // Existing rows are indexed by target column before the collection is cleared; if two
            // rows share a target, the later one wins.
            for (DynamicObject row : mappingEntries) {
                String col = row.getString("tar_column");
                mappingMap.put(col, row);
            }
            mappingEntries.clear();
            for (DynamicObject tarObject : tarObjects) {
                String col = (String) tarObject.get("field_name_tar");
                if (StringUtils.isEmpty(col)) {
                    continue;
                }
                // 保留原有已映射信息
                if (mappingMap.containsKey(col)) {
                    DynamicObject sub = mappingMap.get(col);
                    // A reused row gets a newly generated id before it is added back to the
                    // cleared collection.
                    sub.set("id", IDService.get().genLongId());
                    mappingEntries.add(sub);
                } else {
                    DynamicObject sub = mappingEntries.addNew();
                    sub.set("tar_column", col);
                    sub.set("tar_desc", tarObject.get("field_label_tar"));
                }
            }
            DynamicObjectCollection srcObjects = model.getEntryEntity(srcEntity);
            // 清除未选择的源字段的映射信息
            if (!srcObjects.isEmpty()) {
                Map<String, DynamicObject> srcMap = new HashMap<>(16);
                for (DynamicObject srcObject : srcObjects) {
                    String col = (String) srcObject.get("field_name");
                    srcMap.put(col, srcObject);
                }
                for (DynamicObject row : mappingEntries) {
                    String col = row.getString("src_column");
                    // A mapping whose source column is no longer among the selected result fields
                    // has its source and description blanked; the target column stays.
                    if (!StringUtils.isEmpty(col) && !srcMap.containsKey(col)) {
                        row.set("src_column", "");
                        row.set("src_desc", "");
                    }
                }
            }
        }
        // The rebuilt collection is written back onto the data entity before the view is
        // refreshed.
        model.getDataEntity(true).set(entryName, mappingEntries);
        view.updateView(entryName);
    }

    // 字段相似度低于80%，则不映射
    public static void autoMapping(IFormView view, IDataModel model) {
        autoMapping("tar_fields", "result_fields", view, model, "mapping_entries", true);
    }

    /**
     * Builds mapping rows by string similarity. Each target is compared by field name with every
     * source, and only if no name match qualifies, by label. A pair needs a ratio of at least 0.8
     * that is also the highest seen so far for that source. If a tip flag is set, an empty source
     * or target list shows a tip; otherwise it returns silently.
     */
    public static void autoMapping(String tarEntity, String srcEntity, IFormView view, IDataModel model, String entryName, boolean showTips) {
        DynamicObjectCollection srcObjects = model.getEntryEntity(srcEntity);
        if (srcObjects.isEmpty()) {
            if ( showTips) {
                view.showTipNotification(ResManager.loadKDString("源取数字段不能为空。", "DataQueryUtil_11",
                        "epm-epbs-formplugin", new Object[0]));
            }
            return;
        }
        DynamicObjectCollection tarObjects = model.getEntryEntity(tarEntity);
        if (tarObjects.isEmpty()) {
            if ( showTips) {
                view.showTipNotification(ResManager.loadKDString("目标字段不能为空。", "DataQueryUtil_12",
                        "epm-epbs-formplugin", new Object[0]));
            }
            return;
        }
        Map<String, SimilarityPair<DynamicObject, DynamicObject>> mappingRs = new HashMap<>(16);
        double matchRatio = 0.0;
        // maxRatioMap keeps, per source column, the best ratio seen across all targets processed
        // so far, so the order of targets affects the result.
        Map<String, Double> maxRatioMap = new HashMap<>(16);
        for (DynamicObject tar : tarObjects) {
            String tarCol = tar.getString("field_name_tar");
            for (DynamicObject src : srcObjects) {
                String srcCol = src.getString("field_name");
                matchRatio = StringSimilarityUtil.calculateSimilarity(null, tarCol,srcCol);
                // The running maximum is updated before the check below, so the comparison passes
                // when this ratio is a new best or ties it.
                if (!maxRatioMap.containsKey(srcCol) || matchRatio > maxRatioMap.get(srcCol)) {
                    maxRatioMap.put(srcCol, matchRatio);
                }
                // If target T1 scores 0.85 against source S and a later T2 scores 0.82 against S,
                // T2 is refused, because 0.82 is below S's best; if T2 scored 0.9 instead, both T1
                // and T2 would map to S.
                if(matchRatio >= 0.8
                        && matchRatio >= maxRatioMap.get(srcCol)
                        && (!mappingRs.containsKey(tarCol)
                        || mappingRs.get(tarCol).getMatchRatio() < matchRatio)) {
                    mappingRs.put(tarCol, new SimilarityPair<>(tar, src, matchRatio));
                }
            }
            // The label pass runs only for targets still unmapped after the name pass, and stops
            // comparing once a source qualifies.
            for (DynamicObject src : srcObjects) {
                if(!mappingRs.containsKey(tarCol)) {
                    String srcCol = src.getString("field_name");
                    matchRatio = StringSimilarityUtil.calculateSimilarity(null, tar.getString("field_label_tar"),src.getString("field_label"));
                    if (!maxRatioMap.containsKey(srcCol) || matchRatio > maxRatioMap.get(srcCol)) {
                        maxRatioMap.put(srcCol, matchRatio);
                    }
                    if(matchRatio >= 0.8
                            && matchRatio >= maxRatioMap.get(srcCol)
                            && (!mappingRs.containsKey(tarCol)
                            || mappingRs.get(tarCol).getMatchRatio() < matchRatio)) {
                        mappingRs.put(tarCol, new SimilarityPair<>(tar, src, matchRatio));
                    }
                }
            }
        }
        DynamicObjectCollection entries = model.getEntryEntity(entryName);
        // Existing mapping rows, including fixed values and manual choices, are discarded; one row
        // is rebuilt per target in target order.
        entries.clear();
        int size = tarObjects.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entry = entries.addNew();
            String col = (String) tarObjects.get(i).get("field_name_tar");
            entry.set("tar_column", col);
            entry.set("tar_desc", tarObjects.get(i).get("field_label_tar"));
            // Targets without a qualifying match keep an empty source.
            if (mappingRs.containsKey(col)) {
                entry.set("src_column", mappingRs.get(col).getValue().get("field_name"));
                entry.set("src_desc", mappingRs.get(col).getValue().get("field_label"));
            }
        }
        model.setValue(entryName, entries);
        view.updateView(entryName);
    }

    /*
     * 将List对象转成单据体
     * @param list 字段list
     * @param model 数据模型
     * @return DynamicObjectCollection 数据实体
     */
    public static DynamicObjectCollection toObjectCollection(List<Map<String, Object>> list, String entryName, IDataModel model) {
        // The entry's current rows are cleared before filling, so a null or empty list leaves the
        // entry empty.
        DynamicObjectCollection entries = model.getEntryEntity(entryName);
        entries.clear();
        if (!CollectionUtils.isEmpty(list)) {
            Iterator<Map<String, Object>> iterator = list.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> rowMap = iterator.next();
                // Fields of data type "REF" are left out of result and target field entries; other
                // entries keep them.
                if (("result_fields".equals(entryName) || "tar_fields".equals(entryName))
                        && "REF".equals(rowMap.get("data_type"))) {
                    continue;
                }
                DynamicObject entry = entries.addNew();
                mapToObject(rowMap, entry, entryName);
            }
        }
        return entries;
    }

    /**
     * 打开基本信息窗口
     * @param form 控制器
     * @param pkId 主键
     * @param closeCallBack 关闭回调
     */
    public static void openBaseInfoForm(AbstractFormPlugin form, Object pkId, String closeCallBack) {
        // Opens the basic-info form as a modal child of the current page. A non-null key opens it
        // for edit with that id, and null opens it as new. Closing calls back into the same plugin
        // under the given key.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentPageId(form.getView().getPageId());
        formShowParameter.setFormId("epdm_etl_info");
        if (pkId != null) {
            formShowParameter.setCustomParam("id", pkId);
            formShowParameter.setCustomParam("actType", "edit");
        } else {
            formShowParameter.setCustomParam("id", null);
            formShowParameter.setCustomParam("actType", "new");
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(form, closeCallBack));
        form.getView().showForm(formShowParameter);
    }

    /**
     * 打开基础资料列表
     *
     * @param form   视图
     * @param width  宽
     * @param height 高
     * @param fromId 资料标识
     */
    public static void openBaseList(AbstractFormPlugin form, int width, int height, String fromId) {
        // Opens a list of the given form id in a modal with its title hidden. width and height are
        // pixel sizes: 800 and 600 become "800px" and "600px".
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(false);
        StyleCss css = new StyleCss();
        css.setHeight(height + "px");
        css.setWidth(width + "px");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.setBillFormId(fromId);
        form.getView().showForm(formShowParameter);
    }

    /**
     * Copies one field map into a new entry row by entry name. Filters and sort fields read the
     * column from "field", while result and target fields read it from "fullnumber". An unknown
     * entry name leaves the row blank.
     */
    private static void mapToObject(Map<String, Object> rowMap, DynamicObject entry, String entryName) {
        if ("filters".equals(entryName)) {
            entry.set("id", rowMap.get("id"));
            entry.set("filter_column", rowMap.get("field"));
            entry.set("filter_type", rowMap.get("filter_type"));
            entry.set("filter_label", rowMap.get("label"));
            entry.set("filter_compare", rowMap.get("filter_compare"));
            entry.set("filter_value_fixed", rowMap.get("filter_value_fixed"));
            DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
            // Bracket and link properties exist only on some filter entries, so they are copied
            // only when the entry type has them.
            boolean isDataQueryFilter = properties.containsKey("filter_left_bracket");
            if (isDataQueryFilter) {
                entry.set("filter_left_bracket", rowMap.get("filter_left_bracket"));
                entry.set("filter_right_bracket", rowMap.get("filter_right_bracket"));
                entry.set("filter_link", rowMap.get("filter_link"));
            }
            if (properties.containsKey("param_label")) {
                entry.set("param_label", rowMap.get("param_label"));
            }
        } else if ("result_fields".equals(entryName)) {
            entry.set("id", rowMap.get("id"));
            entry.set("field_name", rowMap.get("fullnumber"));
            entry.set("data_type", rowMap.get("data_type"));
            entry.set("field_label", rowMap.get("label"));
        } else if ("tar_fields".equals(entryName)){
            entry.set("id", rowMap.get("id"));
            entry.set("field_name_tar", rowMap.get("fullnumber"));
            entry.set("data_type_tar", rowMap.get("data_type"));
            entry.set("field_label_tar", rowMap.get("label"));
            entry.set("is_required", rowMap.get("is_required"));
        } else if ("order_by_fields".equals(entryName)) {
            entry.set("id", rowMap.get("id"));
            entry.set("sort_field", rowMap.get("field"));
            entry.set("sort_field_label", rowMap.get("label"));
            entry.set("sort_mode", rowMap.get("sort_mode"));
        }
    }

    /**
     * 设置过滤条件-固定值
     * @param obj 数据实体
     */
    public static void setFilterValueFixed(DynamicObject obj) {
        // With isvar set and both column and operator present, the fixed value becomes a variable
        // built from the column, an underscore and the operator's enum constant name, lowercased
        // with dots turned to underscores. Column "org.number" with a constant named EQ would give
        // "<%org_number_eq%>".
        if (D.x(obj.get("isvar"))) {
            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(obj.getString("filter_column")) &&
                    !kd.bos.dataentity.utils.StringUtils.isEmpty(obj.getString("filter_compare"))) {
                CompareTypeEnum compareType = CompareTypeEnum.get(obj.getString("filter_compare"));
                String value = (obj.getString("filter_column") + "_" + compareType.name()).toLowerCase(Locale.ROOT);
                if (!StringUtils.isEmpty(value)) {
                    value = value.replace(".","_");
                }
                value ="<%" + value + "%>";
                obj.set("filter_value_fixed", value);
            }
        } else {
            String val = obj.getString("filter_value_fixed");
            // When isvar is off, only a "<%"-style variable is cleared; a literal value the user
            // typed is kept.
            if (null != val && val.startsWith("<%")) {
                obj.set("filter_value_fixed", "");
            }
        }
    }

    public static void mapToEntry(String entryName, Map<String, Object> dataMap, Object field, DynamicObject entry) {
        // Every mapped row gets a newly generated id, whatever the entry.
        entry.set("id", ID.genLongId());
        switch (entryName) {
            case "filters":
                entry.set("filter_column", field);
                entry.set("filter_label", dataMap.get("label"));
                entry.set("filter_type", dataMap.get("type"));
                // This runs after filter_column is set because it reads that column.
                // filter_compare is not set here, so a variable is built only if the row already
                // carries an operator.
                setFilterValueFixed(entry);
                break;
            case "result_fields":
                entry.set("field_name", field);
                entry.set("data_type", dataMap.get("type"));
                entry.set("field_label", dataMap.get("label"));
                break;
            case "tar_fields":
                entry.set("field_name_tar", field);
                entry.set("data_type_tar", dataMap.get("type"));
                entry.set("field_label_tar", dataMap.get("label"));
                entry.set("is_required", dataMap.get("is_required"));
                break;
            // Any entry name other than the three above, including order_by_fields, is filled as a
            // sort field.
            default:
                entry.set("sort_field", field);
                entry.set("sort_field_label", dataMap.get("label"));
                break;
        }
    }

    /**
     * Gives the column that holds the field value in each supported entry; any other entry name
     * throws a localized KDBizException.
     */
    private static String getFieldNameByEntries(String entryName) throws KDException {
        if ("filters".equals(entryName)) {
            return "filter_column";
        } else if ("result_fields".equals(entryName)) {
            return "field_name";
        }  else if ("tar_fields".equals(entryName)) {
            return "field_name_tar";
        } else if ("order_by_fields".equals(entryName)) {
            return "sort_field";
        }
        throw new KDBizException(String.format(ResManager.loadKDString("参数entryName不合法，没有标识名为[%s]的分录。", "DataQueryUtil_13",
                "epm-epbs-formplugin", new Object[0]), entryName));
    }

    /**
     * The entry name comes from the collection's own type, and the target row from the first
     * item's "$row". One item fills the clicked row; several items are inserted after it.
     */
    private static void updateEntryByDataList(DynamicObjectCollection entries, List<Map<String, Object>> dataList, IDataModel model, IFormView view) throws KDException {
        String entryName = entries.getDynamicObjectType().getName();
        Map<String, Object> firstRecord = dataList.get(0);
        Object customData = firstRecord.get("customData");
        if (customData instanceof Map) {
            int index =  D.i(((Map<?, ?>) customData).get("$row"));
            Set<String> fieldSet = getExistedFieldSet(entries, entryName);
            // A single selection reuses the clicked row instead of inserting, so picking one field
            // edits that row in place.
            if (dataList.size() == 1) {
                updateOneRecord(dataList, index, fieldSet, entryName, model, view);
            } else {
                // 传递过来的序号是界面分录序号
                DynamicObject entry = model.getEntryRowEntity(entryName, index);
                String col = getFieldNameByEntries(entryName);
                // With a multiple selection, the clicked row is removed only if its field column
                // is empty, so a blank placeholder row does not stay next to the inserted rows; a
                // filled row is kept.
                if (null != entry && StringUtils.isEmpty(entry.getString(col))) {
                    entries.remove(index);
                }
                updateSelectors(entries, index, dataList, fieldSet, entryName);
            }
        }
    }

    /**
     * Writes the picked field into the row at index unless the field is already in the entry, in
     * which case a tip names the field and the row is unchanged.
     */
    private static void updateOneRecord(List<Map<String, Object>> dataList, int index, Set<String> fieldSet, String entryName, IDataModel model, IFormView view) {
        Map<String, Object> dataMap = dataList.get(0);
        Object field = dataMap.get("fullnumber");
        if (!fieldSet.contains(field)) {
            // 传递过来的序号是界面分录序号
            DynamicObject entry = model.getEntryRowEntity(entryName, index);
            mapToEntry(entryName, dataMap, field, entry);
        } else {
            view.showTipNotification(String.format(ResManager.loadKDString("字段【%s】已存在。", "DataQueryUtil_14",
                    "epm-epbs-formplugin", new Object[0]), field));
        }
    }

    /**
     * Inserts each picked field not already in the entry, moving index forward before each insert,
     * so new rows go to index+1, index+2 and so on. Fields already present are skipped without a
     * tip, and index does not advance for them, so the inserted rows stay contiguous.
     */
    private static void updateSelectors(DynamicObjectCollection entries, int index, List<Map<String, Object>> dataList, Set<String> fieldSet, String entryName) {
        Iterator<Map<String, Object>> iterator = dataList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> dataMap = iterator.next();
            Object field = dataMap.get("fullnumber");
            if (!fieldSet.contains(field)) {
                index += 1;
                DynamicObject entry = IDataModelUtils.insertEntries(index, entries);
                mapToEntry(entryName, dataMap, field, entry);
            }
        }
    }
}
