/*
 * Edits the preset field layout of one data model in three entry grids: title_list, line_list and
 * it_list. On open, initData loads the model's saved records from epdm_dm_preset and splits them
 * by type into the three grids. It resolves reference ids to display names and records which
 * numbered physical columns (fdim, fhdim, fattribute, fcount) are already taken. That usage map
 * lives in the page cache as JSON and is shared by loading, label changes, row creation, copying
 * and deletion, so each new field gets a free column name. After a successful save, all records of
 * the model are deleted and rebuilt from the grids, and the column list is pushed to
 * updateTableModel inside one transaction. The btn_dimcopy operation merges voucher dimensions
 * into the title grid and caches them so a refresh can apply them again.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetFormHepler;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.enums.DataModelPresetFieldTypeEnum;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;

/**
 * Grid column keys are built as "<prefix>_<name>". The prefix is the field type name when loading
 * and saving, and the lowercase part of an operation or control key elsewhere ("title", "line",
 * "it"), so the enum names and the grid prefixes must resolve to the same keys.
 */
public class DataModelPresetFromPlugin extends AbstractBaseListPlugin {

    /**
     * Entity that stores one record per field of a data model; it is loaded, deleted and saved by
     * the "datamodel" column and also used as the permission object.
     */
    private final static String EPDM_DATAMODEL_PRESET = "epdm_dm_preset";
    /**
     * Page cache key for the serialized voucher dimensions last merged by btn_dimcopy; refresh
     * reapplies them until a successful save removes the key.
     */
    private final static String DIM_FROM_VOUCHER = "dim_from_voucher";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys are the reference cells of the three grids; click turns them into a modal
        // picker instead of free text.
        this.addClickListeners("title_ref", "line_ref", "it_ref");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "sys" field only receives a localized display text here; nothing else in this class
        // reads it.
        getModel().setValue("sys", ResManager.loadKDString("系统预置", "DataModelPresetFromPlugin_6",
                "epm-epbs-formplugin", new Object[0]));
        Object datamodel = getView().getFormShowParameter().getCustomParam("datamodel");// 接收从列表传递过来的值
        // Without a datamodel parameter the grids stay empty and no field usage map is cached, so
        // later label changes start allocating from 1 in every prefix.
        if (datamodel != null) {
            getModel().setValue("datamodel", datamodel);
            initData();
        }
    }

    private void initData() {
        // The parameter is read again rather than taken from the model, so initData depends on the
        // form having been opened with "datamodel" even when it is called after save or refresh.
        Object datamodel = getView().getFormShowParameter().getCustomParam("datamodel");// 接收从列表传递过来的值
        String selectFields = "id,type,field,content,datatype,ref,remark,label,creater,createtime,modifier,modifytime,dseq,reftype,reffield,ispreset,showfields";
        // Ordering by dseq restores the grid order, because buildFiledDy writes each row's
        // position into dseq.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(EPDM_DATAMODEL_PRESET, selectFields,
                new QFilter[]{new QFilter("datamodel", "=", datamodel)},
                "dseq");
        DynamicObjectCollection titleList = new DynamicObjectCollection();
        DynamicObjectCollection lineList = new DynamicObjectCollection();
        DynamicObjectCollection itList = new DynamicObjectCollection();
        // 存放ref的表及值
        Map<String, Set<String>> refMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String type = dynamicObject.getString("type");
            if (DataModelPresetFieldTypeEnum.Title.name().equals(type)) {
                titleList.add(dynamicObject);
            } else if (DataModelPresetFieldTypeEnum.Line.name().equals(type)) {
                lineList.add(dynamicObject);
            } else {
                itList.add(dynamicObject);
            }

            String reftype = dynamicObject.getString("reftype");
            // Records with no reference type are not resolved; their _ref cell later gets a null
            // name.
            if (!StringUtils.isEmpty(reftype)) {
                Set<String> set = refMap.computeIfAbsent(reftype, k -> new HashSet<>(16));
                set.add(dynamicObject.getString("ref"));
            }
        }

        Map<String, String> refIdNameMap = queryRefIdNameMap(refMap);

        // Rebuilt from scratch on every load, so rows deleted or added without saving are
        // forgotten once initData runs.
        Map<String, List<Integer>> fieldTypeListMap = new HashMap<>(16);
        initList(titleList, DataModelPresetFieldTypeEnum.Title, refIdNameMap, fieldTypeListMap);
        initList(lineList, DataModelPresetFieldTypeEnum.Line, refIdNameMap, fieldTypeListMap);
        initList(itList, DataModelPresetFieldTypeEnum.IT, refIdNameMap, fieldTypeListMap);

        // Persisted so that later requests, which build a new plugin instance, can continue
        // allocating column numbers from the same state.
        getView().getPageCache().put("fieldTypeListMap", SerializationUtils.toJsonString(fieldTypeListMap));
    }

    private void initList(DynamicObjectCollection list, DataModelPresetFieldTypeEnum fieldType, Map<String, String> refIdNameMap,
            Map<String, List<Integer>> fieldTypeListMap) {
        String fieldTypeName = fieldType.name();
        String entryKey = fieldTypeName + "_list";
        // The grid is cleared before the empty check, so a type with no saved records still ends
        // up with an empty grid on reload.
        getModel().deleteEntryData(entryKey);

        if (list.isEmpty()) {
            return;
        }
        IDataModel dataModel = this.getModel();
        // Assumes datamodel was already set; for the balance model every title row counts as
        // locked, not only rows flagged ispreset.
        DynamicObject model = (DynamicObject) this.getModel().getValue("datamodel");
        boolean isBalanceDim = DataModelPresetFieldTypeEnum.Title == fieldType
                && DataModelPresetEnum.T_EPM_BALANCE.getId().longValue() == model.getLong("id");
        // Rows are created in one batch and paired with the loaded records by index, so rows[i]
        // receives list.get(i).
        int[] rows = getModel().batchCreateNewEntryRow(entryKey, list.size());
        List<Integer> rockRow = new ArrayList<>(10);
        for (int i = 0; i < rows.length; i++) {
            int row = rows[i];
            DynamicObject entryRowEntity = dataModel.getEntryRowEntity(entryKey, row);
            DynamicObject dynamicObject = list.get(i);

            // Locked rows are collected first and disabled after all values are set, so the
            // disable calls apply to rows that already exist.
            if (dynamicObject.getBoolean("ispreset") || isBalanceDim) {
                rockRow.add(row);
            }
            entryRowEntity.set(fieldTypeName + "_preset", dynamicObject.get("ispreset"));
            String field = dynamicObject.getString("field");
            // Each loaded field marks its column number as used; for example "fdim12" adds 12 to
            // the fdim list.
            setFieldIndex(field, fieldTypeListMap, false);

            // Loaded rows are not new, which is what blocks their deletion in beforeDoOperation
            // and makes buildFiledDy keep their id and creator.
            entryRowEntity.set(fieldTypeName + "_isnew", false);

            entryRowEntity.set(fieldTypeName + "_field", field);
            entryRowEntity.set(fieldTypeName + "_content", dynamicObject.get("content"));
            entryRowEntity.set(fieldTypeName + "_datatype", dynamicObject.get("datatype"));

            String ref = dynamicObject.getString("ref");
            // The visible cell holds the resolved name, while _refid keeps the raw id that is
            // saved back as "ref".
            entryRowEntity.set(fieldTypeName + "_ref", refIdNameMap.get(ref));
            entryRowEntity.set(fieldTypeName + "_reftype", dynamicObject.get("reftype"));
            entryRowEntity.set(fieldTypeName + "_refid", ref);
            entryRowEntity.set(fieldTypeName + "_reffield", dynamicObject.get("reffield"));
            entryRowEntity.set(fieldTypeName + "_showfields", dynamicObject.get("showfields"));
            entryRowEntity.set(fieldTypeName + "_label", dynamicObject.get("label"));
            entryRowEntity.set(fieldTypeName + "_remark", dynamicObject.get("remark"));
            // The creator is set through the model with a row index rather than directly on the
            // row entity, unlike the surrounding columns.
            dataModel.setValue(fieldTypeName + "_creater", dynamicObject.get("creater"), row);
            entryRowEntity.set(fieldTypeName + "_createtime", dynamicObject.get("createtime"));

            // 记录已保存记录的主键
            entryRowEntity.set(fieldTypeName + "_pk", dynamicObject.getLong("id"));
        }
        for (Integer i : rockRow) {
            this.getView().setEnable(false, i, new String[]{fieldTypeName + "_content", fieldTypeName + "_remark"});
        }
        for (Integer i : rows) {
            // Data type and label are locked on every loaded row, since the label decides which
            // column pool the field came from.
            this.getView().setEnable(false, i, new String[]{fieldTypeName + "_datatype", fieldTypeName + "_label"});
        }
        this.getView().updateView(entryKey);
    }

    /**
     * Parses the prefix and number of a physical column name and adds the number to, or removes it
     * from, the usage list of that prefix. For "fhdim3", the "fdim" test fails because the fourth
     * character differs, so the type is "fhdim" and 3 is recorded. Names with none of the four
     * prefixes are ignored. A name whose remainder is not a plain integer makes parseInt throw
     * NumberFormatException.
     */
    private void setFieldIndex(String field, Map<String, List<Integer>> fieldTypeListMap, boolean isRemove) {
        String type;
        if (field.startsWith("fdim")) {
            type = "fdim";
        } else if (field.startsWith("fhdim")) {
            type = "fhdim";
        } else if (field.startsWith("fattribute")) {
            type = "fattribute";
        } else if (field.startsWith("fcount")) {
            type = "fcount";
        } else {
            return;
        }
        List<Integer> fdimList = fieldTypeListMap.computeIfAbsent(type, e -> new ArrayList<>(10));
        // The number is boxed as Integer so that remove deletes that value rather than the element
        // at that index.
        Integer fdim = Integer.parseInt(field.replace(type, ""));
        if (isRemove) {
            fdimList.remove(fdim);
        } else {
            fdimList.add(fdim);
        }
    }

    /**
     * Returns the cached usage map, or a new empty map when nothing is cached. Callers mutate the
     * result and must write it back to the page cache themselves.
     */
    private Map<String, List<Integer>> getfieldTypeListMap() {
        String str = this.getView().getPageCache().get("fieldTypeListMap");
        if (StringUtils.isNotEmpty(str)) {
            return SerializationUtils.fromJsonString(str, Map.class);
        }
        return new HashMap<>(16);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // 这里的每个值都是数组, 对应操作了哪几行
        ChangeData changeData = e.getChangeSet()[0];
        if ("title_ref".equals(propName) || "line_ref".equals(propName) || "it_ref".equals(propName)) {
            String type = propName.split("_")[0];
            int rowIndex = changeData.getRowIndex();
            // Clearing the visible reference name also clears the hidden id, field and type, so a
            // blank reference is saved with no reference data.
            if (StringUtils.isEmpty((String) changeData.getNewValue())) {
                this.getModel().setValue(type + "_refid", null, rowIndex);
                this.getModel().setValue(type + "_reffield", null, rowIndex);
                this.getModel().setValue(type + "_reftype", null, rowIndex);
            }
        } else if ("title_label".equals(propName) || "line_label".equals(propName) || "it_label".equals(propName)) {
            String type = propName.split("_")[0];
            String label = (String) changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            // If no column can be allocated for the new label, the label is put back to its old
            // value, which raises this event again for the same cell.
            if (!setFieldName(type, label, rowIndex)) {
                this.getModel().setValue(propName, changeData.getOldValue(), rowIndex);
            }
            // Runs even when the allocation failed, with the new label value.
            this.initNewRow(type, label, rowIndex);
        }
    }

    /**
     * Sets the default data type for a label: system and dimension labels get varchar and metric
     * labels get decimal. Any other label leaves the data type as it is.
     */
    private void initNewRow(String type, String label, int row) {
        if (DataModelPresetLabelEnum.SYS.getValue().equals(label) || DataModelPresetLabelEnum.DIM.getValue().equals(label)) {
            this.getModel().setValue(type + "_datatype", "varchar", row);
        } else if (DataModelPresetLabelEnum.METRIC.getValue().equals(label)) {
            this.getModel().setValue(type + "_datatype", "decimal", row);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "title_ref":
            case "line_ref":
            case "it_ref":
                // The prefix of the clicked key picks the grid, for example "line_ref" gives
                // "line".
                String entry = key.replace("_ref", "");
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("epdm_dm_ref");
                // These values are read without a row index, so they come from the grid's current
                // row.
                formShowParameter.setCustomParam("refid", this.getModel().getValue(entry + "_refid"));
                formShowParameter.setCustomParam("reffield", this.getModel().getValue(entry + "_reffield"));
                formShowParameter.setCustomParam("reftype", this.getModel().getValue(entry + "_reftype"));
                formShowParameter.setCustomParam("showfields", this.getModel().getValue(entry + "_showfields"));
                // The control key is the action id, so closedCallBack knows which grid the
                // returned reference belongs to.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "title_ref":
            case "line_ref":
            case "it_ref":
                // A null result, as when the picker is closed without a choice, leaves the rows
                // unchanged.
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    String type = actionId.replace("_ref", "");
                    EntryGrid entryGrid = (EntryGrid) getControl(type + "_list");
                    // 获取选中的行数
                    int[] selectRows = entryGrid.getSelectRows();
                    // The chosen reference is written to every selected row of that grid, not only
                    // the row that was clicked.
                    for (int selectRow : selectRows) {
                        this.getModel().setValue(type + "_ref", returnData.get("name"), selectRow);
                        this.getModel().setValue(type + "_refid", returnData.get("id"), selectRow);
                        this.getModel().setValue(type + "_reffield", returnData.get("field"), selectRow);
                        this.getModel().setValue(type + "_reftype", returnData.get("type"), selectRow);
                        this.getModel().setValue(type + "_showfields", returnData.get("showfields"), selectRow);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("save".equals(operateKey)) {
            // The check uses the current user, the application of this view and the preset entity;
            // if it fails the save is cancelled and nothing is written.
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                    AppUtils.getAppPkId(this.getView()), EPDM_DATAMODEL_PRESET, "4715a0df000000ac");
            if (!permission) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有预置模型的修改权限。", "DataModelPresetFromPlugin_1",
                        "epm-epbs-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (operateKey.contains("deleteentry_")) {
            String type = operateKey.split("_")[1];
            EntryGrid entryGrid = (EntryGrid) getControl(type + "_list");
            // 获取选中的行数
            int[] selectRows = entryGrid.getSelectRows();
            boolean hasPreset = false;
            boolean hasSave = false;
            for (int selectRow : selectRows) {
                // 判断是否是新增
                if (D.x(getModel().getValue(type + "_preset", selectRow))) {
                    hasPreset = true;
                } else if (!D.x(getModel().getValue(type + "_isnew", selectRow))) {
                    hasSave = true;
                }
            }
            if (hasPreset) {
                this.getView().showTipNotification(ResManager.loadKDString("预置字段不允许删除。", "DataModelPresetFromPlugin_2",
                        "epm-epbs-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (hasSave) {
                this.getView().showTipNotification(ResManager.loadKDString("已生效字段不允许删除。", "DataModelPresetFromPlugin_3",
                        "epm-epbs-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                // Only unsaved new rows get here; they are removed by deleteField, and the
                // standard operation is cancelled so the rows are not deleted twice.
                deleteField(type);
                args.setCancel(true);
            }

        } else if (operateKey.contains("copyentryrow_")) {
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (callBackId.contains("deleteentry_") && result == MessageBoxResult.Yes) {
            // The callback id carries the grid prefix, for example "deleteentry_title" gives
            // "title".
            String type = callBackId.replace("deleteentry_", "");
            deleteField(type);
        }
    }

    /**
     * Releases the column numbers of the selected rows in the cached usage map before deleting the
     * rows, so those numbers can be handed out again. Rows whose field name has no known prefix
     * release nothing.
     */
    private void deleteField(String type) {
        EntryGrid entryGrid = (EntryGrid) getControl(type + "_list");
        // 获取选中的行数
        int[] selectRows = entryGrid.getSelectRows();
        Map<String, List<Integer>> fieldTypeListMap = getfieldTypeListMap();
        for (int selectRow1 : selectRows) {
            String _field = (String) getModel().getValue(type + "_field", selectRow1);
            setFieldIndex(_field, fieldTypeListMap, true);
        }
        this.getView().getPageCache().put("fieldTypeListMap", SerializationUtils.toJsonString(fieldTypeListMap));
        // The rows are removed by index after their field names have been read; reading them after
        // the delete would shift the indexes.
        getModel().deleteEntryRows(entryGrid.getKey(), selectRows);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Runs only after the standard save succeeded; the field records themselves are written
        // below, not by that save.
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            DynamicObjectCollection titleList = this.getModel().getEntryEntity("title_list");
            DynamicObjectCollection lineList = this.getModel().getEntryEntity("line_list");
            DynamicObjectCollection itList = this.getModel().getEntryEntity("it_list");
            // Records are built for the three grids in order; dseq restarts at 0 for each grid, so
            // order is kept within a type.
            DynamicObjectCollection dynamicObjects = buildFiledDy(titleList, DataModelPresetFieldTypeEnum.Title);
            dynamicObjects.addAll(buildFiledDy(lineList, DataModelPresetFieldTypeEnum.Line));
            dynamicObjects.addAll(buildFiledDy(itList, DataModelPresetFieldTypeEnum.IT));
            DynamicObject datamodel = (DynamicObject) this.getModel().getValue("datamodel");
            long fid = datamodel.getLong("id");
            QFilter qFilter = new QFilter("datamodel", "=", fid);
            // Deleting all records of the model and saving the rebuilt set share one transaction,
            // so a failure in the table model update, which is rethrown, also undoes the delete.
            TXUtils.required(tx -> {
                DeleteServiceHelper.delete(EPDM_DATAMODEL_PRESET, qFilter.toArray());
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                // Each field becomes a column description for the table model; every field is sent
                // as not private, not primary key and not required, with the content used as the
                // label.
                List<Map<String, Object>> fields = dynamicObjects.stream().map(o -> {
                    Map<String, Object> field = new HashMap<>(16);
                    field.put("is_private", "0");
                    field.put("is_primary_key", "0");
                    field.put("field", o.getString("field"));
                    field.put("label", o.getString("content"));
                    field.put("is_required", "0");
                    field.put("data_type", o.getString("datatype"));
                    return field;
                }).collect(Collectors.toList());
                // The table model update runs in its own transaction; any exception, including a
                // result without an id, is rethrown as a KDBizException carrying only the message.
                TXUtils.requiresNew("isc.updateTableModel", tx2 -> {
                    try {
                        Map<String, Object> resultMap = DataModelPresetFormHepler.updateTableModel(fid, fields);
                        if (resultMap.get("id") == null) {
                            throw new KDBizException(resultMap.get("msg").toString());
                        }
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                                "DataModelPresetFromPlugin_4",
                                "epm-epbs-formplugin", new Object[0]));
                        initData();
                    } catch (Exception e) {
                        throw new KDBizException(e.getMessage());
                    }
                });
            });

            // Reloading from storage resets the grids and the usage map to what was just saved.
            initData();
            FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
            String operatename = formOperate.getOption().getVariableValue("operatename");
            // The cached voucher dimensions are dropped because they are now part of the saved
            // records.
            this.getPageCache().remove(DIM_FROM_VOUCHER);
            writeLog(new OpCodeInfo(operateKey, operatename), OperationMsgUtil.getSaveSucTipWithNumber(datamodel.getString("number")));
        } else if ("refresh".equals(operateKey)) {
            initData();
            // A refresh reloads the saved records, which would lose voucher dimensions merged but
            // not yet saved, so they are merged again from the cache.
            String dimsFromVoucher = this.getPageCache().get(DIM_FROM_VOUCHER);
            if (dimsFromVoucher != null) {
                DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes(dimsFromVoucher);
                fillDims(dynamicObjects);
                getView().updateView();
            }

        } else if (operateKey.contains("copyentryrow_")) {
            String type = operateKey.replace("copyentryrow_", "");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(type + "_list");
            // Copied rows are recognised by an empty field name, and a new column is allocated for
            // each of them.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                String field = dynamicObject.getString(type + "_field");
                if (StringUtils.isEmpty(field)) {
                    String label = dynamicObject.getString(type + "_label");
                    String number = ((DynamicObject) getModel().getValue("datamodel")).getString("number");
                    // For the voucher model, a copied line row with label value "1" loses its
                    // label; setFieldName then sees a null label and assigns no field.
                    if (DataModelPresetEnum.T_EPM_VOUCHER.getNumber().equals(number) && "line".equals(type) && "1".equals(label)) {
                        getModel().setValue(type + "_label", null, i);
                    }
                    setFieldName(type, dynamicObject.getString(type + "_label"), i);
                }
            }
        } else if (operateKey.contains("newentry_")) {
            String type = operateKey.replace("newentry_", "");
            String entry = type + "_list";
            EntryGrid entryGrid = (EntryGrid) getControl(entry);
            // 获取选中的行数
            int[] selectRows = entryGrid.getSelectRows();
            for (int selectRow : selectRows) {
                // A failed allocation for any selected row deletes all selected rows, not only the
                // failing one.
                if (!setFieldName(type, (String) getModel().getValue(type + "_label", selectRow), selectRow)) {
                    getModel().deleteEntryRows(entry, selectRows);
                }else{
                    initNewRow(type, (String) getModel().getValue(type + "_label"), selectRow);
                }
            }
        } else if ("btn_dimcopy".equals(operateKey)) {
            // 查询凭证字段
            DynamicObjectCollection dynamicObjects = DataModelPresetHelper.queryVoucherDim();
            fillDims(dynamicObjects);
            // Cached as serialized bytes so refresh can reapply them after initData rebuilds the
            // grids.
            getPageCache().put(DIM_FROM_VOUCHER, ObjectSerialUtil.toByteSerialized(dynamicObjects));
        }
    }

    /**
     * Merges voucher dimension records into the title grid. Existing title rows with a matching
     * field name get their reference and descriptive columns overwritten. Fields not found in the
     * grid are appended as new rows in ascending string order of field name. Values go through the
     * model with row indexes, so property change events fire for them.
     */
    private void fillDims(DynamicObjectCollection dynamicObjects) {
        // 过滤重复的凭证字段
        Map<String, DynamicObject> filedDynMap = dynamicObjects.stream().collect(
                Collectors.toMap(dy -> dy.getString("field"), dy -> dy, (v1, v2) -> v1));
        Map<String, Set<String>> refMap = new HashMap<>(16);
        filedDynMap.forEach((k, v) -> {
            String refType = v.getString("reftype");
            if (!StringUtils.isEmpty(refType)) {
                Set<String> set = refMap.computeIfAbsent(refType, key -> new HashSet<>(16));
                set.add(v.getString("ref"));
            }
        });
        Map<String, String> refIdNameMap = queryRefIdNameMap(refMap);
        // 填充固定维度
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("title_list");
        for (DynamicObject dynamicObject : entryEntity) {
            String string = dynamicObject.getString("title_field");
            DynamicObject dyn;
            // Each match is removed from the map, so after this loop the map holds only the fields
            // the grid does not yet have.
            if ((dyn = filedDynMap.remove(string)) != null) {
                // seq is 1-based while model row indexes are 0-based, so a row with seq 3 is
                // written at index 2.
                int rowIndex = dynamicObject.getInt("seq") - 1;
                String refId = dyn.getString("ref");
                String titleRef = refIdNameMap.get(refId);
                this.getModel().setValue("title_ref", titleRef, rowIndex);
                this.getModel().setValue("title_refid", refId, rowIndex);

                fillRowByDyn(dyn, rowIndex);
            }
        }

        // 填充剩余的维度
        filedDynMap.keySet().stream().sorted().forEach(key -> {
            DynamicObject dyn = filedDynMap.get(key);
            // 增加一行
            int rowIndex = this.getModel().createNewEntryRow("title_list");
            String refId = dyn.getString("ref");
            String titleRef = refIdNameMap.get(refId);
            this.getModel().setValue("title_field", key, rowIndex);
            // Appended rows are new and not preset, so they can be deleted before a save and get
            // the current user as creator when saved.
            this.getModel().setValue("title_isnew", true, rowIndex);
            this.getModel().setValue("title_preset", false, rowIndex);
            // 填充数据
            this.getModel().setValue("title_ref", titleRef, rowIndex);
            this.getModel().setValue("title_refid", refId, rowIndex);

            // Setting the label fires propertyChanged, which tries to allocate a column for the
            // row; a failure there puts the label back, while a success replaces title_field with
            // the allocated name.
            this.getModel().setValue("title_label", DataModelPresetLabelEnum.DIM.getValue(), rowIndex);
            fillRowByDyn(dyn, rowIndex);
            // 设置属性不可编辑
            this.getView().setEnable(false, rowIndex, new String[]{"title_content", "title_label"});
        });
    }

    /**
     * Copies the descriptive and reference columns of one voucher record into a title row; the
     * field name, reference name and id are set by the caller.
     */
    private void fillRowByDyn(DynamicObject dyn, int rowIndex) {
        this.getModel().setValue("title_content", dyn.get("content"), rowIndex);
        this.getModel().setValue("title_datatype", dyn.get("datatype"), rowIndex);
        this.getModel().setValue("title_remark", dyn.get("remark"), rowIndex);
        this.getModel().setValue("title_reftype", dyn.get("reftype"), rowIndex);
        this.getModel().setValue("title_reffield", dyn.get("reffield"), rowIndex);
        this.getModel().setValue("title_showfields", dyn.get("showfields"), rowIndex);

    }

    /**
     * Resolves reference ids to names with one id/name query per reference type, returning id
     * strings mapped to names. An unknown type name makes valueOf throw IllegalArgumentException.
     */
    private Map<String, String> queryRefIdNameMap(Map<String, Set<String>> refMap) {
        // 找到对应维度表的名称
        Map<String, String> refIdNameMap = new HashMap<>(refMap.size());
        for (Map.Entry<String, Set<String>> entry : refMap.entrySet()) {
            DataModelRefTypeEnum dataModelRefTypeEnum = DataModelRefTypeEnum.valueOf(entry.getKey());
            QFilter qFilter;
            // For every type except Entityobject the ids are numeric, so each string is parsed to
            // a Long, and a non-numeric or null id fails here. Entityobject ids are matched as
            // strings.
            if (DataModelRefTypeEnum.Entityobject != dataModelRefTypeEnum) {
                qFilter = new QFilter("id", "in",
                        entry.getValue().stream().map(Long::parseLong).collect(Collectors.toSet()));
            } else {
                qFilter = new QFilter("id", "in", entry.getValue());
            }

            DynamicObjectCollection refObjs = QueryServiceHelper.query(dataModelRefTypeEnum.getEntity(), "id,name",
                    qFilter.toArray());
            // Names from all types go into one map keyed by id text, so equal ids from different
            // types overwrite each other.
            refIdNameMap.putAll(refObjs.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("name"))));
        }
        return refIdNameMap;
    }

    /**
     * Turns the rows of one grid into new preset records ready to be saved. New rows get the
     * current user and time as creator. Saved rows keep their creator, create time and primary
     * key, so their id survives the delete and resave. Every record gets the current user and time
     * as modifier, and its grid position as dseq.
     */
    private DynamicObjectCollection buildFiledDy(DynamicObjectCollection list, DataModelPresetFieldTypeEnum fieldType) {
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        Object datamodel = getModel().getValue("datamodel");
        String fieldTypeName = fieldType.name();
        for (int i = 0; i < list.size(); i++) {
            DynamicObject viewObject = list.get(i);
            Boolean preset = (Boolean) viewObject.get(fieldTypeName + "_preset");
            String field = viewObject.getString(fieldTypeName + "_field");
            String label = viewObject.getString(fieldTypeName + "_label");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(EPDM_DATAMODEL_PRESET);
            dynamicObject.set("datamodel", datamodel);
            dynamicObject.set("type", fieldTypeName);
            dynamicObject.set("field", field);
            dynamicObject.set("content", viewObject.get(fieldTypeName + "_content"));
            dynamicObject.set("datatype", viewObject.get(fieldTypeName + "_datatype"));
            dynamicObject.set("reftype", viewObject.get(fieldTypeName + "_reftype"));
            dynamicObject.set("ref", viewObject.get(fieldTypeName + "_refid"));
            dynamicObject.set("reffield", viewObject.get(fieldTypeName + "_reffield"));
            dynamicObject.set("showfields", viewObject.get(fieldTypeName + "_showfields"));
            dynamicObject.set("ispreset", preset);
            dynamicObject.set("label", label);
            dynamicObject.set("remark", viewObject.get(fieldTypeName + "_remark"));
            // Read on every row, so rows in one save can carry slightly different modify times.
            Long userId = UserUtils.getUserId();
            Date now = TimeServiceHelper.now();
            boolean isnew = viewObject.getBoolean(fieldTypeName + "_isnew");
            if (isnew) {
                dynamicObject.set("creater", userId);
                dynamicObject.set("createtime", now);
            } else {
                dynamicObject.set("creater", viewObject.get(fieldTypeName + "_creater"));
                dynamicObject.set("createtime", viewObject.get(fieldTypeName + "_createtime"));
                dynamicObject.set("id", viewObject.get(fieldTypeName + "_pk"));
            }
            dynamicObject.set("modifier", userId);
            dynamicObject.set("modifytime", now);
            dynamicObject.set("dseq", i);
            dynamicObjects.add(dynamicObject);
        }
        return dynamicObjects;
    }

    /**
     * Allocates a column for the row from the label and writes it to the row's _field cell, then
     * stores the updated usage map. It returns true when the label is null, leaving the field
     * unchanged, and false after showing the message when the pool of that prefix is full.
     */
    private boolean setFieldName(String type, String label, int row) {
        if (label == null) {
            return true;
        }
        try {
            Map<String, List<Integer>> fieldTypeListMap = getfieldTypeListMap();
            // Models or labels not covered by getFieldName yield an empty field name and allocate
            // nothing.
            String field = getFieldName(fieldTypeListMap, label, type);
            getModel().setValue(type + "_field", field, row);
            this.getView().getPageCache().put("fieldTypeListMap", SerializationUtils.toJsonString(fieldTypeListMap));
            return true;
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
        return false;
    }

    /**
     * Chooses the column prefix and its cap from the data model number and the label. Voucher:
     * system to fattribute (20), title dimension to fhdim (10), other dimension to fdim (100),
     * metric to fcount (20). Balance: fattribute (20), fdim (100), fcount (20). Cash flow:
     * fattribute (10), fdim (100), fcount (10).
     */
    private String getFieldName(Map<String, List<Integer>> fieldTypeListMap, String label, String type) {
        String number = ((DynamicObject) getModel().getValue("datamodel")).getString("number");
        String field = "";
        if (DataModelPresetEnum.T_EPM_VOUCHER.getNumber().equals(number)) {
            if (DataModelPresetLabelEnum.SYS.getValue().equals(label)) {
                field = getFieldName(fieldTypeListMap, "fattribute", 20);
            } else if (DataModelPresetLabelEnum.DIM.getValue().equals(label) && DataModelPresetFieldTypeEnum.Title.name()
                    .equalsIgnoreCase(type)) {
                field = getFieldName(fieldTypeListMap, "fhdim", 10);
            } else if (DataModelPresetLabelEnum.DIM.getValue().equals(label)) {
                field = getFieldName(fieldTypeListMap, "fdim", 100);
            } else if (DataModelPresetLabelEnum.METRIC.getValue().equals(label)) {
                field = getFieldName(fieldTypeListMap, "fcount", 20);
            }
        } else if (DataModelPresetEnum.T_EPM_BALANCE.getNumber().equals(number)) {
            if (DataModelPresetLabelEnum.SYS.getValue().equals(label)) {
                field = getFieldName(fieldTypeListMap, "fattribute", 20);
            } else if (DataModelPresetLabelEnum.DIM.getValue().equals(label)) {
                field = getFieldName(fieldTypeListMap, "fdim", 100);
            } else if (DataModelPresetLabelEnum.METRIC.getValue().equals(label)) {
                field = getFieldName(fieldTypeListMap, "fcount", 20);
            }
        } else if (DataModelPresetEnum.T_EPM_CASHFLOW.getNumber().equals(number)) {
            if (DataModelPresetLabelEnum.SYS.getValue().equals(label)) {
                field = getFieldName(fieldTypeListMap, "fattribute", 10);
            } else if (DataModelPresetLabelEnum.DIM.getValue().equals(label)) {
                field = getFieldName(fieldTypeListMap, "fdim", 100);
            } else if (DataModelPresetLabelEnum.METRIC.getValue().equals(label)) {
                field = getFieldName(fieldTypeListMap, "fcount", 10);
            }
        }

        return field;
    }

    /**
     * Picks the next free number for the prefix and records it right away, so two allocations in
     * the same map never return the same name. With fdim holding [1, 2, 5] and a cap of 100, the
     * result is "fdim6".
     */
    private String getFieldName(Map<String, List<Integer>> fieldTypeListMap, String type, int max) {
        List<Integer> fieldTypeList = fieldTypeListMap.computeIfAbsent(type, e -> new ArrayList<>(10));
        int nextValue = findNextValue(fieldTypeList, max);
        fieldTypeList.add(nextValue);
        return type + nextValue;
    }

    /**
     * Returns one above the largest used number while that stays within max, so gaps below the
     * largest are not reused until the cap is reached. With [1, 2, 5] and max 20 this gives 6.
     * Only when the largest is at or above max does it search 1 to max for an unused number; if
     * none is left it throws.
     */
    private int findNextValue(List<Integer> list, int max) {
        int maxValue = 0;
        // 找到列表中的最大值
        for (int value : list) {
            if (value > maxValue) {
                maxValue = value;
            }
        }
        // 返回最大值加 1 作为下一个值
        if (maxValue < max) {
            return maxValue + 1;
        } else {
            // 如果最大值已经达到上限, 从 1 到 max 中找到一个未被使用的数字
            Set<Integer> availableValues = new HashSet<>(16);
            for (int i = 1; i <= max; i++) {
                availableValues.add(i);
            }
            for (int value : list) {
                availableValues.remove(value);
            }

            if (!availableValues.isEmpty()) {
                // HashSet iteration order is not guaranteed, so which free number is returned is
                // unspecified; with [1..20 except 7] and max 20 the only candidate is 7.
                return availableValues.iterator().next();
            } else {
                throw new KDBizException(
                        ResManager.loadKDString("可扩展的字段数数量已满，无法新增。", "DataModelPresetFromPlugin_5",
                                "epm-epbs-formplugin", new Object[0]));
            }
        }
    }
}
