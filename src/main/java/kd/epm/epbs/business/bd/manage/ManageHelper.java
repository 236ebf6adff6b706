/*
 * Supplies the base data management form with its grid: getFilterRule stores a serialized filter
 * in the ModelEntryGrid, queryAll reads either the source entity or the custom rows of
 * epbs_basedata, and createBasicData or createPreEntryGrid copy one page into the grid's a columns
 * (selected source fields, passed through value conversion) or b columns (custom fields). Column
 * headers and visibility come from getSelectFields and createCustomSelectFields, edited cells are
 * tracked and turned into epbs_basedata records by createSaveBasicData, and handleDysData with
 * taskCallBack run a scheduled job behind a progress form and read back its result.
 */
package kd.epm.epbs.business.bd.manage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.bd.manage.task.dto.DivisionBaseDataTaskResult;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * 基础资料管理：右侧表格的取数、分页、过滤、转换，自定义数据的保存，表单打开与后台导出
 */
public class ManageHelper {

    /**
     * When this entity is the source, getFilterRule narrows rows to one assistant group by its
     * number.
     */
    public static final String ASSISTANT_ENTITY = "bos_assistantdata_detail";

    /** 自定义字段在 epbs_basedata 中的存储列序号：field1..field30 */
    public static final List<Integer> COUNTLIST = Collections.unmodifiableList(IntStream.rangeClosed(1, 30).boxed().collect(Collectors.toList()));

    public static boolean isNumeric(String text) {
        // Digits only, e.g. "0123" is numeric while "", "-1" and "1.5" are not; null returns
        // false.
        return text != null && text.matches("\\d+");
    }

    /**
     * 打开分类或实体单据：pkId 为 0 时新增，否则修改该记录
     */
    public static void showForm(IFormView view, String formId, Map<String, Object> params, CloseCallBack closeCallBack,
                                long pkId, ShowType showType, String caption) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        params.forEach(parameter::setCustomParam);
        parameter.setCloseCallBack(closeCallBack);
        parameter.getOpenStyle().setShowType(showType);
        if (caption != null && !caption.isEmpty()) {
            parameter.setCaption(caption);
        }
        if (pkId != 0L) {
            parameter.setPkId(pkId);
            parameter.setStatus(OperationStatus.EDIT);
        } else {
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        view.showForm(parameter);
    }

    /**
     * 设计器中的表格控件（带其列），供自定义表格控件接管
     */
    public static Control findControl(String key, AbstractFormPlugin plugin) {
        // Returns a new EntryGrid bound to the view under the given key rather than looking up an
        // existing control.
        EntryGrid grid = new EntryGrid();
        grid.setKey(key);
        grid.setView(plugin.getView());
        return grid;
    }

    /**
     * 基础资料管理列表只显示管理类的实体
     */
    public static QFBuilder getStrategyFilter() {
        return new QFBuilder("mtype", "=", "1");
    }

    public static FilterBuilder getFilterBuilder(String formId, FilterCondition filterCondition) {
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(formId), filterCondition);
        // buildFilter must run before getQFilter is read, so callers receive a builder that is
        // already built.
        builder.buildFilter();
        return builder;
    }

    /**
     * 表格的过滤条件：实体定义的过滤规则、筛选面板的条件、辅助资料的类别，存入模型
     */
    public static void getFilterRule(ModelEntryGrid model, String filterrule, String searchFilterStr, String entityName, String number) {
        List<QFilter> filters = new ArrayList<>();
        // The entity's own rule applies only when both the rule JSON and the source entity are
        // present, since the condition is resolved against that entity's metadata.
        if (filterrule != null && !filterrule.trim().isEmpty() && entityName != null && !entityName.isEmpty()) {
            FlexBDValueCondition condition = SerializationUtils.fromJsonString(filterrule, FlexBDValueCondition.class);
            if (condition != null && condition.getFilterCondition() != null) {
                QFilter rule = getFilterBuilder(entityName, condition.getFilterCondition()).getQFilter();
                if (rule != null) {
                    filters.add(rule);
                }
            }
        }
        if (searchFilterStr != null && !searchFilterStr.isEmpty()) {
            filters.add(QFilter.fromSerializedString(searchFilterStr));
        }
        if (ASSISTANT_ENTITY.equals(entityName) && number != null && !number.isEmpty()) {
            filters.add(new QFilter("group.number", "=", number));
        }
        QFilter result = null;
        for (QFilter filter : filters) {
            // All collected parts are joined with AND, e.g. a rule, a search filter and a group
            // filter give rule AND search AND group.
            result = result == null ? filter : result.and(filter);
        }
        // With no parts an empty string is stored, which filters() turns into null, i.e. a query
        // with no condition.
        model.setFilterStr(result == null ? "" : result.toSerializedString());
    }

    private static QFilter[] filters(ModelEntryGrid model) {
        String filterStr = model.getFilterStr();
        return filterStr == null || filterStr.isEmpty() ? null : QFilter.fromSerializedString(filterStr).toArray();
    }

    private static List<String> split(String fields) {
        // Null or empty gives an empty list, so no a columns are filled.
        return fields == null || fields.isEmpty() ? new ArrayList<>() : Arrays.asList(fields.split(","));
    }

    /** 表格的全部数据：数据库、辅助资料类型取来源实体，自定义类型取 epbs_basedata */
    private static DynamicObjectCollection queryAll(ModelEntryGrid model, ModelCustomSelectField custom) {
        // A set entity name marks a type whose rows come from another entity; an empty one marks a
        // custom type whose rows live in epbs_basedata.
        if (model.getEntityName() != null && !model.getEntityName().isEmpty()) {
            // Without configured sort fields rows come back by id, so page boundaries stay stable
            // between calls.
            String orderBy = model.getOrderBys() == null || model.getOrderBys().isEmpty() ? "id" : model.getOrderBys();
            // id is prepended to the configured select fields because fillSource reads it for
            // sourceid.
            return QueryServiceHelper.query(model.getEntityName(), "id," + model.getSelectFields(), filters(model), orderBy);
        }
        List<String> select = new ArrayList<>(Arrays.asList("id", "objectid", "catalogid", "type"));
        // Custom rows select the storage fieldN columns recorded in epbs_basedatarelation, limited
        // to the owning object id.
        select.addAll(custom.getActualField());
        return QueryServiceHelper.query("epbs_basedata", String.join(",", select),
                new QFilter("objectid", "=", model.getObjectId()).toArray(), "id");
    }

    /**
     * 表格数据的总行数
     */
    public static int setTotal(ModelEntryGrid model) {
        ModelCustomSelectField custom = isCustom(model) ? getCustomSelectFieldModel(String.valueOf(model.getObjectId()), model.getName()) : null;
        // The total is the size of the full query result, so each count loads every matching row.
        return queryAll(model, custom).size();
    }

    private static boolean isCustom(ModelEntryGrid model) {
        return model.getEntityName() == null || model.getEntityName().isEmpty();
    }

    /**
     * 取一页数据到表格：来源数据放入 a0,a1,...（经取值转换），自定义数据放入 b0,b1,...
     *
     * @param pageIndex 页号，从 0 起
     */
    public static void createBasicData(ModelEntryGrid model, DynamicObjectCollection rows, int pageIndex, int pageRows, AbstractFormPlugin plugin) {
        rows.clear();
        // Object id 0 means no entity is selected, which leaves the grid empty.
        if (model.getObjectId() == 0L) {
            return;
        }
        if (isCustom(model)) {
            ModelCustomSelectField custom = getCustomSelectFieldModel(String.valueOf(model.getObjectId()), model.getName());
            for (DynamicObject data : page(queryAll(model, custom), pageIndex, pageRows)) {
                DynamicObject row = rows.addNew();
                row.set("id", data.getLong("id"));
                row.set("objectid", data.getLong("objectid"));
                row.set("catalogid", data.getLong("catalogid"));
                row.set("type", data.getString("type"));
                // Show column bi receives storage column actualField(i), e.g. b0 gets field3 when
                // the first custom field is stored in field3.
                for (int i = 0; i < custom.getActualField().size(); i++) {
                    row.set(custom.getShowField().get(i), data.getString(custom.getActualField().get(i)));
                }
            }
        } else {
            fillSource(model, rows, pageIndex, pageRows, true);
        }
    }

    /**
     * 实体定义页的数据预览：来源数据的一页
     */
    public static void createPreEntryGrid(ModelEntryGrid model, int pageIndex, int pageRows, DynamicObjectCollection rows) {
        rows.clear();
        fillSource(model, rows, pageIndex, pageRows, false);
    }

    private static void fillSource(ModelEntryGrid model, DynamicObjectCollection rows, int pageIndex, int pageRows, boolean withIds) {
        List<String> fields = split(model.getSelectFields());
        for (DynamicObject data : page(queryAll(model, null), pageIndex, pageRows)) {
            DynamicObject row = rows.addNew();
            // Id and owner columns are filled only for the management grid; the preview on the
            // definition page gets values alone.
            if (withIds) {
                row.set("sourceid", data.getLong("id"));
                row.set("objectid", model.getObjectId());
                row.set("catalogid", model.getCatalogId());
            }
            for (int i = 0; i < fields.size(); i++) {
                Object value = data.get(fields.get(i));
                String text = value == null ? "" : String.valueOf(value);
                Map<String, String> conversion = model.getConversionMap() == null ? null : model.getConversionMap().get(fields.get(i));
                // Conversion looks up the value's text, e.g. stored "1" with map {"1":"Yes"} shows
                // "Yes"; a null value becomes empty text first, and values missing from the map
                // show as they are.
                row.set("a" + i, conversion != null && conversion.containsKey(text) ? conversion.get(text) : text);
            }
        }
    }

    private static List<DynamicObject> page(List<DynamicObject> all, int pageIndex, int pageRows) {
        // Zero-based pages: page 2 with 20 rows covers indexes 40 to 59; a negative page is
        // treated as 0, and a start past the end gives an empty page.
        int from = Math.max(0, pageIndex) * pageRows;
        // subList returns a view of the queried collection rather than a copy.
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + pageRows));
    }

    /**
     * 自定义字段的表格列：列头为字段名称，多余的列隐藏；记下字段编码、必录列与主键列
     */
    public static void createCustomSelectFields(String objectId, DynamicObject object, AbstractGrid grid, ModelEntryGrid model) {
        DynamicObjectCollection fields = object.getDynamicObjectCollection("centryentity");
        List<String> numbers = new ArrayList<>();
        List<String> mustinput = new ArrayList<>();
        List<String> primaryKeys = new ArrayList<>();
        // Only the grid's b-prefixed columns are candidates, so custom fields beyond their count
        // get no column.
        List<FieldEdit> edits = grid.getFieldEdits().stream().filter(c -> c.getKey().startsWith("b")).collect(Collectors.toList());
        for (int i = 0; i < edits.size(); i++) {
            String column = "b" + i;
            boolean used = i < fields.size();
            // Columns beyond the number of custom fields are hidden, e.g. 3 fields in a 10-column
            // grid leave b3 to b9 hidden.
            edits.get(i).setVisible(column, used);
            if (used) {
                DynamicObject field = fields.get(i);
                grid.setColumnProperty(column, "header", new LocaleString(field.getString("cname")));
                numbers.add(field.getString("cnumber"));
                if (field.getBoolean("mustinput")) {
                    mustinput.add(column);
                }
                if (field.getBoolean("isprimarykey")) {
                    primaryKeys.add(column);
                }
            }
        }
        // The model keeps field numbers as a comma list, and must-input and primary-key columns by
        // their grid keys.
        model.setCustomSelectFields(String.join(",", numbers));
        model.setMustinputList(mustinput);
        model.setIsprimarykeyList(primaryKeys);
    }

    /**
     * 选入字段的表格列：列头为字段名称，多余的列隐藏
     *
     * @return 来源实体的取数字段
     */
    public static String getSelectFields(AbstractGrid grid, DynamicObjectCollection entryEntity, ModelEntryGrid model) {
        List<String> fields = new ArrayList<>();
        List<FieldEdit> edits = grid.getFieldEdits().stream().filter(c -> c.getKey().startsWith("a")).collect(Collectors.toList());
        for (int i = 0; i < edits.size(); i++) {
            String column = "a" + i;
            // Same scheme as the custom columns: entry row i drives column ai, and its
            // sourcenumber becomes the i-th select field, matching the ai index fillSource writes.
            boolean used = i < entryEntity.size();
            edits.get(i).setVisible(column, used);
            if (used) {
                grid.setColumnProperty(column, "header", new LocaleString(entryEntity.get(i).getString("zname")));
                fields.add(entryEntity.get(i).getString("sourcenumber"));
            }
        }
        return String.join(",", fields);
    }

    /**
     * 选入字段的取值转换：来源字段 -&gt; (值 -&gt; 显示文本)
     */
    public static Map<String, HashMap<String, String>> getConversionMapData(DynamicObjectCollection entryEntity, String entityName) {
        Map<String, HashMap<String, String>> result = new HashMap<>();
        EntityMetadata metadata = entityName == null || entityName.isEmpty() ? null : new EntityMetadata(entityName);
        for (DynamicObject field : entryEntity) {
            String sourceNumber = field.getString("sourcenumber");
            String conversion = field.getString("conversion");
            // A conversion JSON stored on the entry row wins; otherwise combo items from the
            // source entity's metadata are used, and with no entity name the map is empty.
            HashMap<String, String> map = conversion == null || conversion.isEmpty()
                    ? (metadata == null ? new HashMap<>() : createConversionMap(sourceNumber, metadata))
                    : JSON.parseObject(conversion, HashMap.class);
            // Fields without any mapping are left out, so lookups return null and fillSource shows
            // the raw value.
            if (!map.isEmpty()) {
                result.put(sourceNumber, map);
            }
        }
        return result;
    }

    public static HashMap<String, String> createConversionMap(String fieldName, EntityMetadata metadata) {
        return new HashMap<>(metadata.getConversionItems(fieldName));
    }

    /**
     * 记下表格一格的修改：同一行同一字段只留最新值
     */
    public static void setCacheEntryentityChangeData(List<ModelEntryGridChange> list, long id, String newValue, long sourceid,
                                                     long catalogid, String propertyName, int rowIndex) {
        // Removing the earlier change for the same id and property first keeps one entry per cell,
        // e.g. editing b0 of row 7 twice leaves only the second value.
        list.removeIf(c -> c.getId() == id && propertyName.equals(c.getPropertyName()));
        ModelEntryGridChange change = new ModelEntryGridChange();
        change.setId(id);
        change.setNewValue(newValue);
        change.setSourceid(sourceid);
        change.setCatalogid(catalogid);
        change.setPropertyName(propertyName);
        change.setRowIndex(rowIndex);
        list.add(change);
    }

    /**
     * 自定义字段的表格列与存储列（epbs_basedatarelation 记下的 field&lt;n&gt;）
     */
    public static ModelCustomSelectField getCustomSelectFieldModel(String objectId, String name) {
        // objectId must parse as a long; name is used only in the error message.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.parseLong(objectId), "epbs_basedataobject");
        if (object == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”基础资料实体不存在，请刷新列表数据后再操作。", "ManageHelper_0", "epm-epbs-business", new Object[0]), name));
        }
        ModelCustomSelectField result = new ModelCustomSelectField();
        DynamicObjectCollection fields = object.getDynamicObjectCollection("centryentity");
        for (int i = 0; i < fields.size(); i++) {
            result.getShowField().add("b" + i);
            // One query per custom field looks up its storage column name by field id.
            DynamicObject relation = QueryServiceHelper.queryOne("epbs_basedatarelation", "fieldname",
                    new QFilter("fieldid", "=", fields.get(i).getLong("id")).toArray());
            if (relation != null) {
                result.getActualField().add(relation.getString("fieldname"));
            }
        }
        return result;
    }

    /**
     * 把表格中有修改的行转成要保存的 epbs_basedata 记录（保存后不再是临时行）
     */
    public static void createSaveBasicData(String changeStr, List<DynamicObject> rows, List<String> showField, List<String> actualField,
                                           List<DynamicObject> dataSets) {
        Set<Long> changed = new HashSet<>();
        if (changeStr != null && !changeStr.isEmpty()) {
            JSONArray changes = JSON.parseArray(changeStr);
            for (int i = 0; i < changes.size(); i++) {
                // Only ids listed in the change JSON are saved; all other grid rows are skipped.
                changed.add(changes.getJSONObject(i).getLongValue("id"));
            }
        }
        long user = Long.parseLong(RequestContext.get().getUserId());
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            if (!changed.contains(id)) {
                continue;
            }
            // Existence is checked before loading, so a grid row whose id is not yet in the table
            // becomes a new record under that same id.
            DynamicObject data = QueryServiceHelper.exists("epbs_basedata", new QFilter("id", "=", id).toArray())
                    ? BusinessDataServiceHelper.loadSingle(id, "epbs_basedata") : null;
            if (data == null) {
                data = BusinessDataServiceHelper.newDynamicObject("epbs_basedata");
                // New records keep the row's id and get creator fields; existing ones keep theirs.
                data.set("id", id);
                data.set("creator", user);
                data.set("createtime", TimeServiceHelper.now());
            }
            data.set("objectid", row.getLong("objectid"));
            data.set("catalogid", row.getLong("catalogid"));
            // Type "2" is written on each saved record; showField and actualField are paired by
            // index, so the row's showField(i) value goes into storage column actualField(i).
            data.set("type", "2");
            for (int i = 0; i < showField.size(); i++) {
                data.set(actualField.get(i), row.getString(showField.get(i)));
            }
            data.set("modifier", user);
            data.set("modifytime", TimeServiceHelper.now());
            dataSets.add(data);
        }
    }

    /**
     * 后台任务：在调度服务中执行任务类，显示进度界面，结束后回调
     */
    public static void handleDysData(AbstractFormPlugin plugin, IFormView view, String param, String className, String jobName, String callBackId) {
        JobInfo jobInfo = new JobInfo();
        // A random UUID gives each run its own job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setAppId(view.getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(jobName);
        jobInfo.setTaskClassname(className);
        Map<String, Object> params = new HashMap<>();
        // The task class receives the caller's param string under the "param" key.
        params.put("param", param);
        jobInfo.setParams(params);
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        formInfo.setCaption(jobName);
        formInfo.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        // dispatch shows the progress form; on close the plugin is called back under callBackId,
        // and taskCallBack reads the close data.
        JobForm.dispatch(formInfo, view);
    }

    /**
     * 进度界面关闭时带回的任务结果
     */
    public static DivisionBaseDataTaskResult taskCallBack(Object backData) {
        // Anything other than a map with a "taskinfo" entry yields null.
        if (!(backData instanceof Map)) {
            return null;
        }
        Object taskInfo = ((Map<?, ?>) backData).get("taskinfo");
        if (taskInfo == null) {
            return null;
        }
        TaskInfo info = JSON.parseObject(taskInfo.toString(), TaskInfo.class);
        // Without task data the result is a failure whose message is the task status.
        if (info.getData() == null) {
            DivisionBaseDataTaskResult failed = new DivisionBaseDataTaskResult();
            failed.setSuccess(false);
            failed.setMessage(info.getStatus());
            return failed;
        }
        JSONObject data = JSON.parseObject(info.getData());
        // The data JSON holds the task output under "result", itself JSON for
        // DivisionBaseDataTaskResult.
        return JSON.parseObject(data.getString("result"), DivisionBaseDataTaskResult.class);
    }
}
