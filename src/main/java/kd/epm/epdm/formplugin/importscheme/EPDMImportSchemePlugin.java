/*
 * Drives the editing form for an import scheme: it turns the chosen data model's fields into entry
 * rows and reads the uploaded attachment to fill the sheet and column-name drop-downs. It also
 * fills default values and checks number and name before saving, and switches the enable and
 * disable buttons by bill status. On bind, afterBindData sets up buttons and combos, fills
 * new-record defaults and merges in any new data model fields. propertyChanged then refreshes rows
 * or combos whenever the data model, attachment, sheet, start row or start column changes. All
 * state lives in the form model, and the dirty flag is saved and restored around programmatic
 * edits so they alone do not mark the form as changed.
 */
package kd.epm.epdm.formplugin.importscheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.business.datamodel.helper.DataModelServiceHelper;
import kd.epm.epdm.business.importscheme.EPDMAbstractImportService;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeAttService;
import kd.epm.epdm.business.importscheme.EPDMImportSchemeHelper;
import kd.epm.epdm.common.constant.EPDMImportSchemeConstant;
import kd.epm.epdm.common.enums.ResourceTypeEnum;
import kd.epm.epdm.common.function.IRunnable;

public class EPDMImportSchemePlugin extends AbstractBasePlugIn {

    /**
     * Operate key for enabling; beforeDoOperation uses it to block enabling while the form has
     * unsaved edits.
     */
    private static final String ENABLE_OP = "enable";
    /**
     * Button keys whose enabled state changeButtonState sets.
     */
    private static final String BTN_SAVEANDNEW = "btn_saveandnew";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_DISABLE = "btn_disable";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Limits the data model picker to resources whose type matches the DataTable resource
        // number.
        BasedataEdit control = this.getControl("datamodel");
        control.addBeforeF7SelectListener(event -> {
            event.addCustomQFilter(new QFilter("type", "=", ResourceTypeEnum.DataTable.getNumber()));
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        changeButtonState();
        initCombo();
        // Read before any setValue below, then restored at the end, so defaults and merged rows do
        // not leave a freshly opened form marked as changed.
        boolean dataChanged = this.getModel().getDataChanged();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.ADDNEW == status) {
            // A copy is detected only when the custom parameter is exactly Boolean.TRUE; the
            // copied number gets a "_copy" suffix, so "S01" becomes "S01_copy", and the name gets
            // a localized suffix.
            Object isCopy = formShowParameter.getCustomParam("iscopy");
            if (Boolean.TRUE.equals(isCopy)) {
                Object number = this.getModel().getValue("number");
                Object name = this.getModel().getValue("name");
                this.getModel().setValue("number", String.format("%1$s_copy", number));
                this.getModel().setValue("name", String.format(ResManager.loadKDString("%1$s_复制", "EPDMImportSchemePlugin_1", "epm-epbs-formplugin"), name));
            } else {
                // A temporary empty object of the scheme entity is used to ask for a code rule; a
                // number is generated only when a rule exists, otherwise the number is left for
                // the user to type.
                ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
                String entityName = "epdm_importscheme";
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
                CodeRuleInfo codeRule = service.getCodeRule(entityName, dy, null);
                if (codeRule != null) {

                    // Sets a creation time on the temporary object before asking for the number,
                    // so the rule has a time value to work with.
                    dy.set("createtime", TimeServiceHelper.now());
                    String number = service.getNumber(entityName, dy, null);
                    this.getModel().setValue("number", number);
                }
                // Uses the node focused in the parent view's "treeviewap" tree as the default
                // category; if any step yields nothing (no parent view, no tree, empty id),
                // category is left as it is, while a non-numeric id would make Long.parseLong
                // throw.
                Optional.ofNullable(this.getView())
                        .map(IFormView::getParentView)
                        .map(view -> view.getControl("treeviewap"))
                        .map(TreeView.class::cast)
                        .map(TreeView::getTreeState)
                        .map(TreeView.TreeState::getFocusNodeId)
                        .filter(StringUtils::isNotEmpty)
                        .map(Long::parseLong)
                        .ifPresent(category -> getModel().setValue("category", category));
                this.defaultStartRowAndCol();
            }
        }
        // Runs for every status, not only new records, so an existing unenabled scheme also picks
        // up fields added to its data model since it was saved.
        this.synchronizeConfig();
        this.getModel().setDataChanged(dataChanged);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // On save, checkNumberName throws KDBizException to abort the operation with a message;
        // only if it passes are the missing category, start row and start column filled in before
        // the record is stored.
        if (source instanceof Save) {
            this.checkNumberName();
            this.defaultCategory();
            this.defaultStartRowAndCol();
        } else if (source instanceof StatusConvert) {
            //如果模型保存前就做过改动, 需要提示
            if (getModel().getDataChanged()
                    && ENABLE_OP.equals(((StatusConvert) source).getOperateKey())) {
                // Enabling is cancelled only when the form is dirty, so the user must save first
                // and the enabled record matches what is stored.
                this.getView().showTipNotification(ResManager.loadKDString("请先执行保存操作。", "EPDMImportSchemePlugin_2", "epm-epbs-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        // Refreshed after every operation because save, enable or disable can change whether the
        // record exists and its bill status.
        this.changeButtonState();
        String operateKey = eventArgs.getOperateKey();
        // After disabling, the status is no longer B, so synchronizeConfig stops skipping and
        // appends fields added to the data model while the scheme was enabled; the dirty flag is
        // restored so this merge does not look like a user edit.
        if ("disable".equals(operateKey)) {
            boolean dataChanged = this.getModel().getDataChanged();
            this.synchronizeConfig();
            this.getModel().setDataChanged(dataChanged);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is read.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        // Choosing a data model rebuilds the field rows; a new attachment reloads both sheet and
        // column lists; a new start cell or sheet reloads only the column list.
        if ("datamodel".equals(name)) this.initEntryEntity((DynamicObject) newValue);
        else if ("attachment".equals(name)) wrapTask((MulBasedataDynamicObjectCollection) newValue, () -> {
            changeSheetCombo();
            changeColNameCombo();
        });
        else if ("startcol".equals(name) || "startrow".equals(name)) changeColNameCombo();
        else if ("sheet".equals(name)) changeColNameCombo();
    }

    /**
     * 当获取不到值的时候, 设置默认值
     *
     * @param newValue
     * @param task
     */
    private void wrapTask(MulBasedataDynamicObjectCollection newValue, IRunnable task) {
        // An emptied attachment runs the task directly with no loading mask and no start cell
        // defaults.
        if (newValue.isEmpty()) task.run();
        else {
            try {
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在解析附件。", "EPDMImportSchemePlugin_3", "epm-epbs-formplugin")));
                task.run();
                // The first attachment's type decides how the start column is converted or
                // defaulted.
                String type = newValue.get(0).getDynamicObject("fbasedataid").getString("type");
                Integer startRow = (Integer) this.getModel().getValue("startrow");
                // Clamps the start row to at least 1, so null or 0 becomes 1.
                if (startRow == null || startRow < 1) this.getModel().setValue("startrow", 1);
                Object startCol = this.getModel().getValue("startcol");
                // A non-empty start column is converted for the file type; a null or empty one is
                // replaced by the helper's default for that type.
                String newStartCol = Optional.ofNullable(startCol)
                        .map(String.class::cast)
                        .filter(StringUtils::isNotEmpty)
                        .map(col -> EPDMImportSchemeHelper.startColConvert(col, type))
                        .orElseGet(() -> EPDMImportSchemeHelper.startColDefault(type));
                this.getModel().setValue("startcol", newStartCol);
            } finally {
                // In finally so the loading mask is removed even when parsing or a setValue
                // throws.
                this.getView().hideLoading();
            }
        }
    }

    /**
     * 设置字段内容
     *
     * @param newDataModel
     */
    private void initEntryEntity(DynamicObject newDataModel) {
        // Clearing the data model also clears all field rows.
        if (newDataModel == null) {
            this.getModel().deleteEntryData("entryentity");
            return;
        }
        Object pkValue = newDataModel.getPkValue();
        // DEFAULT_FIELD is looked up only for a Long key; any other key type, or a model with no
        // entry, gives an empty map and nothing is filtered.
        Map<String, Supplier<String>> supplierMap = pkValue instanceof Long
                ? EPDMAbstractImportService.DEFAULT_FIELD.getOrDefault((Long) pkValue, Collections.emptyMap())
                : Collections.emptyMap();
        DataModelServiceHelper serviceHelper = new DataModelServiceHelper();
        JSONArray fields = serviceHelper.getDataModelFields(pkValue);
        // Drops fields that have a default supplier for this data model; names are upper-cased
        // with Locale.ROOT before the lookup, so the result does not depend on the server locale.
        fields.removeIf(row1 -> {
            JSONObject row = (JSONObject) row1;
            String field = row.getString("field").toUpperCase(Locale.ROOT);
            return supplierMap.containsKey(field);
        });
        // Replaces every existing row, so column mappings chosen earlier are lost; for example, 3
        // fields with 1 of them in the default map give 2 new rows at indexes 0 and 1.
        this.getModel().deleteEntryData("entryentity");
        // Rows are created in one batch and skipped when no field remains.
        if (!fields.isEmpty()) {
            this.getModel().batchCreateNewEntryRow("entryentity", fields.size());
        }
        int i = 0;
        for (Object row : fields) {
            JSONObject rowJson = (JSONObject) row;
            String field = rowJson.getString("field");
            Object content = rowJson.get("label");
            // A missing is_required flag counts as not required.
            boolean required = Optional.ofNullable(rowJson.getBoolean("is_required"))
                    .orElseGet(() -> false);
            this.getModel().setValue("fieldname", field, i);
            this.getModel().setValue("content", content, i);
            this.getModel().setValue("isrequired", required, i++);
        }
    }

    private void changeColNameCombo() {
        DynamicObjectCollection attachment = (DynamicObjectCollection) this.getModel().getValue("attachment");
        EPDMImportSchemeAttService service = new EPDMImportSchemeAttService(attachment);
        String sheetName = (String) this.getModel().getValue("sheet");
        String startCol = (String) this.getModel().getValue("startcol");
        // An invalid start column only shows a tip; the column list is still analysed with that
        // value.
        if (!EPDMImportSchemeHelper.startColCheck(startCol)) {
            this.getView().showTipNotification(ResManager.loadKDString("起始列名不符合要求。", "EPDMImportSchemePlugin_4", "epm-epbs-formplugin"));
        }
        // A missing start row is passed as 0.
        int startRow = Optional.ofNullable(this.getModel().getValue("startrow"))
                .map(Integer.class::cast)
                .orElseGet(() -> 0);
        List<ComboItem> comboItems = service.analyzeColNameComboItems(sheetName, startCol, startRow);
        Set<String> newColNames = comboItems.stream()
                .map(ComboItem::getValue)
                .collect(Collectors.toSet());
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        // Clears a row's mapped column when it is no longer offered; for example, with new items A
        // and C, a row mapped to B is reset to null while rows mapped to A keep their value.
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject dynamicObject = entry.get(i);
            String colName = dynamicObject.getString("colname");
            if (!newColNames.contains(colName)) this.getModel().setValue("colname", null, i);
        }
        // The combo is the entry column control, so one item list serves every row.
        ComboEdit combo = (ComboEdit) this.getControl("colname");
        combo.setComboItems(comboItems);
    }

    private void changeSheetCombo() {
        DynamicObjectCollection attachment = (DynamicObjectCollection) this.getModel().getValue("attachment");
        EPDMImportSchemeAttService service = new EPDMImportSchemeAttService(attachment);
        List<ComboItem> comboItems = service.analyzeSheetComboItems();
        // If the current sheet is not in the new list, it is set to null; a null current value
        // never matches, so it stays null.
        Object current = this.getModel().getValue("sheet");
        Optional<String> firstCurrentSelect = comboItems.stream()
                .map(ComboItem::getValue)
                .filter(value -> value.equals(current))
                .findFirst();
        if (!firstCurrentSelect.isPresent()) {
            this.getModel().setValue("sheet", null);
        }
        ComboEdit combo = (ComboEdit) this.getControl("sheet");
        combo.setComboItems(comboItems);
    }

    /**
     * 判断当前数据状态是否为可用
     */
    private void changeButtonState() {
        // Reads the custom parameter with an empty key; when any value is present, save-and-new is
        // disabled.
        Object customParam = this.getView().getFormShowParameter().getCustomParam("");
        if (null != customParam) {
            this.getView().setEnable(false, BTN_SAVEANDNEW);
        }
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // The enable and disable buttons work only for a record that already exists in the
        // database; unsaved new records get both turned off.
        if (null != pkValue && QueryServiceHelper.exists("epdm_importscheme", pkValue)) {
            //判断状态
            Object billStatus = this.getModel().getValue("billstatus");
            // Status B turns off enable and turns on disable, and any other status does the
            // opposite.
            boolean enableStatus = EPDMImportSchemeConstant.BillStatus.B.name().equals(billStatus);
            this.getView().setEnable(!enableStatus, BTN_ENABLE);
            this.getView().setEnable(enableStatus, BTN_DISABLE);
        } else {
            this.getView().setEnable(false, BTN_ENABLE, BTN_DISABLE);
        }
    }

    /**
     * Fills only missing values: start row 1 and start column "A"; values already entered are
     * kept.
     */
    private void defaultStartRowAndCol() {
        Object startRow = this.getModel().getValue("startrow");
        if (startRow == null) this.getModel().setValue("startrow", 1L);
        String startCol = (String) this.getModel().getValue("startcol");
        if (StringUtils.isEmpty(startCol)) this.getModel().setValue("startcol", "A");
    }

    /**
     * 指定默认分类
     */
    private void defaultCategory(){
        Object dataModel = this.getModel().getValue("category");
        if(dataModel == null){
            // With no category chosen, uses the first import category whose number is "root"; if
            // none exists, category stays empty.
            QFBuilder qfBuilder = new QFBuilder("number", "=", "root");
            DynamicObjectCollection query = QueryServiceHelper.query("epdm_importcategory", "id", qfBuilder.toArray());
            if(!query.isEmpty()){
                this.getModel().setValue("category", query.get(0).getLong("id"));
            }
        }
    }

    /**
     * 检查编码和名称
     */
    private void checkNumberName() {
        String number = (String) this.getModel().getValue("number");
        // The number is required and may hold at most 50 characters.
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("方案编码不能为空。", "EPDMImportSchemePlugin_5", "epm-epbs-formplugin"));
        }
        if (number.length() > 50) throw new KDBizException(ResManager.loadKDString("方案编码长度超过50个字符，请修改。", "EPDMImportSchemePlugin_6", "epm-epbs-formplugin"));
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        // The name in the current locale may be empty but may not exceed 50 characters.
        String localeValue = name.getLocaleValue();
        if (!StringUtils.isEmpty(localeValue) && localeValue.length() > 50)
            throw new KDBizException(ResManager.loadKDString("方案名称长度不能超过50个字符，请修改。", "EPDMImportSchemePlugin_7", "epm-epbs-formplugin"));
    }

    /**
     * 初始化组合 加载附件中的sheet
     */
    private void initCombo() {
        // Builds both combos from the stored attachment when the form is bound; unlike the change
        // handlers, it does not clear sheet or column values that no longer match.
        DynamicObjectCollection attachment = (DynamicObjectCollection) this.getModel().getValue("attachment");
        EPDMImportSchemeAttService service = new EPDMImportSchemeAttService(attachment);
        List<ComboItem> sheetComboItems = service.analyzeSheetComboItems();
        ComboEdit combo = (ComboEdit) this.getControl("sheet");
        combo.setComboItems(sheetComboItems);
        String sheetName = (String) this.getModel().getValue("sheet");
        String startCol = (String) this.getModel().getValue("startcol");
        int startRow = Optional.ofNullable(this.getModel().getValue("startrow"))
                .map(Integer.class::cast)
                .orElseGet(() -> 0);
        // Reuses the sheet, start column and start row already in the model, with a missing row
        // passed as 0.
        List<ComboItem> colNameComboItems = service.analyzeColNameComboItems(sheetName, startCol, startRow);
        ComboEdit colNameCombo = (ComboEdit) this.getControl("colname");
        colNameCombo.setComboItems(colNameComboItems);
    }

    /**
     * 同步配置
     */
    private void synchronizeConfig() {
        Object status = this.getModel().getValue("billstatus");
        // Enabled schemes (status B) keep their field rows unchanged.
        if (EPDMImportSchemeConstant.BillStatus.B.name().equals(status)) return;
        DynamicObject newDataModel = (DynamicObject) this.getModel().getValue("datamodel");
        if (newDataModel == null) {
            this.getModel().deleteEntryData("entryentity");
            return;
        }
        Object pkValue = newDataModel.getPkValue();
        Map<String, Supplier<String>> supplierMap = pkValue instanceof Long
                ? EPDMAbstractImportService.DEFAULT_FIELD.getOrDefault((Long) pkValue, Collections.emptyMap())
                : Collections.emptyMap();
        DataModelServiceHelper serviceHelper = new DataModelServiceHelper();
        JSONArray fields = serviceHelper.getDataModelFields(pkValue);
        // Applies the same default-field filter as initEntryEntity, so fields with default
        // suppliers never get rows.
        fields.removeIf(row1 -> {
            JSONObject row = (JSONObject) row1;
            String field = row.getString("field").toUpperCase(Locale.ROOT);
            return supplierMap.containsKey(field);
        });
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Set<String> oldFieldSet = entryEntity.stream()
                .map(dy -> dy.getString("fieldname"))
                .collect(Collectors.toSet());
        // Unlike initEntryEntity, existing rows are kept and only fields without a row are added,
        // matched by exact fieldname; for example, rows A and B with model fields A, B and C
        // append only C, and rows for fields no longer in the model stay.
        fields.removeIf(row1 -> {
            JSONObject row = (JSONObject) row1;
            String field = row.getString("field");
            return oldFieldSet.contains(field);
        });
        for (Object row : fields) {
            JSONObject rowJson = (JSONObject) row;
            // Each missing field gets its own new row, and the returned index is used to fill that
            // row.
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            String field = rowJson.getString("field");
            Object content = rowJson.get("label");
            boolean required = Optional.ofNullable(rowJson.getBoolean("is_required"))
                    .orElseGet(() -> false);
            this.getModel().setValue("fieldname", field, newEntryRow);
            this.getModel().setValue("content", content, newEntryRow);
            this.getModel().setValue("isrequired", required, newEntryRow);
        }
    }

}
