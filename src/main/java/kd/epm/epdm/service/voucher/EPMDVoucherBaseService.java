/*
 * Drives a voucher form through one form view: a header, plus a "voucherrows" entry whose rows
 * carry dimension columns and an accounting summary. registerListener wires toolbar clicks, the
 * accounting-cell dialog, F7 filters and a currency fill-down. The host plugin then forwards
 * propertyChanged, itemClick and closedCallBack to this service. afterBindData reads the voucher
 * data-model presets to retarget, show or hide the org, period and account pickers. It then
 * resolves stored numbers back to basedata ids and rebuilds each row's accounting summary. Text
 * fields and their "...basedata" picker twins are kept in step, and the page cache carries the
 * enum or assistant-data ref ids that the F7 filter reads later.
 */
package kd.epm.epdm.service.voucher;

import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.enums.DataModelRefTypeEnum;
import kd.epm.epdm.common.util.LongUtil;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * @Description 动态凭证基础服务
 */
public class EPMDVoucherBaseService {

    /**
     * Keys of the form toolbar and the entry-row toolbar; registerListener attaches the plugin as
     * item-click listener to each of them that supports clicks.
     */
    private static final String TOOL_BAR = "toolbarap";
    private static final String VOUCHER_ROWS_TOOL_BAR = "entitycontoolbar";

    /**
     * Entry column holding a row's comma-joined "label:value" dimension summary; clicking it opens
     * the accounting config dialog, and the dialog also returns a new value for it.
     */
    private final static String ACCOUNTING = "accounting";

    /**
     * Control key whose presence on the form decides whether doFillField calls the caller's extra
     * per-row consumer.
     */
    private final static String ACCOUNT_NAME = "accountname";
    /**
     * Operation keys of the add-row and insert-row buttons; for these, itemClick copies currency
     * into the selected rows.
     */
    private final static String OPK_NEW_ENTRY = "newentry";
    private final static String OPK_INSERT_ENTRY = "insertentry";

    /**
     * Entry currency picker; its per-row text twin is "currencystr", and an F7 pick on it fills
     * every row that has no currency object yet.
     */
    private final static String CURRENCY = "currency";

    /**
     * Header picker paired with a text field named by dropping "basedata", e.g. "orgbasedata"
     * pairs with "org"; the same naming holds for the period picker.
     */
    private final static String ORG_BASE = "orgbasedata";

    private final static String PERIOD_BASE = "periodbasedata";

    /**
     * Entry account picker whose per-row text twin is "account".
     */
    private final static String ACCOUNT_BASE = "accountbasedata";

    /**
     * Form this service works on; every method reads and writes through its model, controls and
     * page cache.
     */
    private final IFormView view;

    public EPMDVoucherBaseService(IFormView view) {
        this.view = view;
    }

    /**
     * Call once the controls exist. The plugin becomes the receiver of toolbar item clicks and of
     * the accounting dialog's close callback, so it has to pass those on to itemClick and
     * closedCallBack.
     */
    public void registerListener(IFormPlugin plugin) {
        String[] clickItem = new String[]{TOOL_BAR, VOUCHER_ROWS_TOOL_BAR};
        for (String s : clickItem) {
            Control c = view.getControl(s);
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addItemClickListener(plugin);
            }
        }
        // The entry grid and the four basedata controls below are required on the form, since each
        // lookup is used without a null check.
        EntryGrid entry = view.getControl("voucherrows");
        entry.addCellClickListener(new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent cellClickEvent) {
                String fieldKey = cellClickEvent.getFieldKey();
                // Only the accounting column opens the dialog, and the clicked row index travels
                // with it so the result can be written back to that same row.
                if (ACCOUNTING.equals(fieldKey)) {
                    int row = cellClickEvent.getRow();
                    showAccountingConfig(row, plugin);
                }
            }

            @Override
            public void cellDoubleClick(CellClickEvent cellClickEvent) {

            }
        });

        // Shared by the org, period and account pickers. It narrows the F7 list using the ref id
        // cached under the picker's own field name by typeEnum or typeAssistantData.
        BeforeF7SelectListener f7SelectListener = e -> {
            BasedataProp property = (BasedataProp) e.getProperty();
            String name = property.getName();
            String baseEntityId = property.getBaseEntityId();
            // Enum pickers filter on "ref" and assistant-data pickers on "group", each compared to
            // the cached text converted by LongUtil.toLong; any other base entity gets no extra
            // filter.
            if ("epdm_datamodelenumf7".equals(baseEntityId)) {
                // 枚举
                e.addCustomQFilter(
                        new QFilter("ref", "=", LongUtil.toLong(view.getPageCache().get(name))));
            } else if ("bos_assistantdata_detail".equals(baseEntityId)) {
                //辅助资料
                e.addCustomQFilter(
                        new QFilter("group", "=", LongUtil.toLong(view.getPageCache().get(name))));
            }

        };
        BasedataEdit orgControl = (BasedataEdit) view.getControl(ORG_BASE);
        orgControl.addBeforeF7SelectListener(f7SelectListener);
        BasedataEdit periodControl = (BasedataEdit) view.getControl(PERIOD_BASE);
        periodControl.addBeforeF7SelectListener(f7SelectListener);
        BasedataEdit accountControl = (BasedataEdit) view.getControl(ACCOUNT_BASE);
        accountControl.addBeforeF7SelectListener(f7SelectListener);
        IDataModel dataModel = view.getModel();
        BasedataEdit currencyControl = (BasedataEdit) view.getControl(CURRENCY);
        currencyControl.addAfterF7SelectListener(event -> {
            ListSelectedRowCollection listSelectedRowCollection = event.getListSelectedRowCollection();
            // Takes the first selected list row's primary key, or the typed input when nothing was
            // selected in the list.
            Object inputValue = listSelectedRowCollection.isEmpty() ? event.getInputValue() : listSelectedRowCollection.get(0).getPrimaryKeyValue();
            // 为尚未选择币别的分录行填充所选币别
            int rowCount = dataModel.getEntryRowCount("voucherrows");
            // Only rows whose currency is not yet a DynamicObject are filled, so chosen currencies
            // stay; e.g. with three rows where only row 1 has a currency, rows 0 and 2 receive the
            // pick.
            for(int i = 0;i < rowCount;i++){
                Object value = dataModel.getValue("currency", i);
                if(!(value instanceof DynamicObject)){
                    dataModel.setValue("currency", inputValue, i);
                }
            }

        });

    }

    /**
     * Only the first entry of the change set is read. For any property ending in "basedata", the
     * picked object's number (its bill-no property) is copied into the twin text field, e.g. an
     * org picked in "orgbasedata" writes its number into "org". A new value that is not an object,
     * such as null on clear, is copied unchanged.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (name.endsWith("basedata")) {
            String replace = name.replace("basedata", "");
            if (newValue instanceof DynamicObject) {
                DynamicObject dy = (DynamicObject) newValue;
                BasedataEntityType dataEntityType = (BasedataEntityType) dy.getDataEntityType();
                String billNo = dataEntityType.getBillNo();
                if (StringUtils.isEmpty(billNo)) {
                    // A basedata type without a number property has nothing to mirror into text,
                    // so the change is rejected with a business error.
                    throw new KDBizException(
                            ResManager.loadKDString("无编码，基础资料类型配置错误。",
                                    "EPMDVoucherBaseService_1", "epm-epbs-formplugin",
                                    new Object[0]));
                }
                newValue = dy.get(billNo);
            }
            int rowIndex = changeData.getRowIndex();
            IDataModel model = view.getModel();
            // A row index above -1 marks an entry-row change, so the text goes to the same row;
            // otherwise it goes to the header field.
            if (rowIndex > -1) {
                model.setValue(replace, newValue, rowIndex);
            } else {
                model.setValue(replace, newValue);
            }
            // The text write is a derived copy, so its biz-changed flag is cleared afterwards.
            removeBizChange(replace, rowIndex, model);

        }
    }


    /**
     * For new and insert row operations, each selected row after the first takes the currency of
     * the row before it. When that currency is null it takes row 0's instead, e.g. selected row 3
     * copies row 2, or row 0 if row 2 is empty. Row 0 itself is never changed here.
     */
    public void itemClick(ItemClickEvent evt) {
        if (OPK_NEW_ENTRY.equals(evt.getOperationKey()) || OPK_INSERT_ENTRY.equals(evt.getOperationKey())) {
            EntryGrid rows = (EntryGrid) view.getControl("voucherrows");
            int[] selectRows = rows.getSelectRows();
            for (int selectRow : selectRows) {
                if (selectRow > 0) {
                    Object currency = view.getModel().getValue("currency", selectRow - 1);
                    currency = (currency == null) ? view.getModel().getValue("currency", 0) : currency;
                    view.getModel().setValue("currency", currency, selectRow);
                }
            }
        }

    }

    /**
     * Handles the accounting dialog's result, a map holding "row" (the entry row sent by
     * showAccountingConfig), entries "dim1" to "dim100" and "accounting"; any other action id or a
     * null result is ignored.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if ("epdm_accountingconfig".equals(e.getActionId()) && returnData != null) {
            Map<?, ?> rsMap = (Map) returnData;
            // "row" is removed before the dimension loop and must be an Integer, or the cast
            // fails.
            Object startRow = rsMap.remove("row");
            Integer startRowInt = (Integer) startRow;
            // All hundred dim columns of the row are written; a dimension missing from the map
            // becomes an empty string, which clears its earlier value.
            for (int i = 1; i <= 100; i++) {
                String presetPrefix = "dim";
                String dim = presetPrefix + i;
                Object v = rsMap.get(dim);
                view.getModel().setValue(dim, v == null ? "" : v, startRowInt);
            }
            // 核算项目
            view.getModel().setValue(ACCOUNTING, rsMap.get(ACCOUNTING), startRowInt);
        }
    }

    /**
     * 展示时赋值初始化并格式化
     *
     * @param fillOtherFunc 自定义填充其他字段
     */
    public void afterBindData(Consumer<Integer> fillOtherFunc) {

        // Property map of epdm_voucherbase keyed by alias; changeBaseData looks preset fields up
        // in it by their upper-cased name.
        Map<String, IDataEntityProperty> aliasToProperty = MetadataUtil.getAliasToProperty(
                "epdm_voucherbase");
        // Presets of the voucher data model; the same multimap drives picker setup here and the
        // dimension-label map below.
        Multimap<String, EPDMDataModelPreset> preset = DataModelPresetHelper.queryPresetByFilter(
                qFilter -> qFilter.and("datamodel.number", "=",
                        DataModelPresetEnum.T_EPM_VOUCHER.getNumber()));
        // Must run before the fills, because they read each picker's base entity id and type,
        // which changeBaseData may have retargeted.
        changeBaseData(preset, aliasToProperty);

        // 实体赋值后需要填充所有基础资料的 basedata 字段
        fillBaseData(ORG_BASE);
        fillBaseData(PERIOD_BASE);
        // Header pickers resolve from header text fields, while account and currency resolve row
        // by row from "account" and "currencystr".
        fillEntryBaseData(ACCOUNT_BASE, "account");
        fillEntryBaseData(CURRENCY, "currencystr");

        DynamicObjectCollection rows = view.getModel().getEntryEntity("voucherrows");
        // Dimension-to-preset map supplying the label that doFillField writes before each
        // dimension value.
        Map<String, EPDMDataModelPreset> dimToConfig = DataModelPresetHelper.getDimToConfig(preset,
                aliasToProperty);
        doFillField(rows, dimToConfig, fillOtherFunc);
    }

    /**
     * Iterates dimensions in getDimSetting order and joins "label:value" for each dimension that
     * has a preset and a non-empty value. E.g. presets dim1→Dept and dim2→Project with values D01
     * and empty give "Dept:D01"; a row with none gets an empty string.
     */
    private void doFillField(DynamicObjectCollection rows, Map<String,
            EPDMDataModelPreset> dimToConfig, Consumer<Integer> fillOtherFunc) {
        Set<String> dimSetting = DataModelPresetHelper.getDimSetting();
        for (int i = 0; i < rows.size(); i++) {
            StringJoiner joiner = new StringJoiner(",");
            for (String dim : dimSetting) {
                EPDMDataModelPreset preset = dimToConfig.get(dim);
                Object value;
                // The cell value is cast to String, so dimension columns must hold text; the value
                // is read only when a preset exists.
                if (null != preset && !StringUtils.isEmpty
                        ((String) (value = view.getModel().getValue(dim, i)))) {
                    String name = preset.getContent();
                    joiner.add(name + ":" + value);
                }
            }
            view.getModel().setValue(ACCOUNTING, joiner.toString(), i);
            // 判断账户名称 界面控件
            if (view.getControl(ACCOUNT_NAME) != null) {
                fillOtherFunc.accept(i);
            }

        }
    }

    /**
     * Opens epdm_accountingconfig as a modal with the page-cached operation status, or this form's
     * own status when none is cached. The close callback is addressed to the plugin under the form
     * id, which closedCallBack matches.
     */
    private void showAccountingConfig(int row, IFormPlugin plugin) {
        // Cached text must be an OperationStatus constant name, since valueOf throws on any other
        // string.
        String operationStatus = view.getPageCache().get("OperationStatus");
        OperationStatus status = operationStatus == null ?
                view.getFormShowParameter().getStatus() : OperationStatus.valueOf(operationStatus);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epdm_accountingconfig");
        showParameter.setCustomParam("row", row);
        showParameter.setStatus(status);
        showParameter.setCloseCallBack(
                new CloseCallBack(plugin, "epdm_accountingconfig"));
        dimSelected(showParameter, row);
        view.showForm(showParameter);
    }

    /**
     * Passes each non-empty dimension of the row as a custom param under its own key. It also
     * passes "dimselected", listing those keys joined by commas, e.g. "dim1,dim4".
     */
    private void dimSelected(FormShowParameter showParameter, int row) {
        StringJoiner uds = new StringJoiner(",");
        Set<String> dimSetting = DataModelPresetHelper.getDimSetting();
        for (String dim : dimSetting) {
            Object value = view.getModel().getValue(dim, row);
            if (StringUtils.isNotEmpty((String) value)) {
                uds.add(dim);
                showParameter.setCustomParam(dim, value);
            }

        }
        showParameter.setCustomParam("dimselected", uds.toString());
    }

    /**
     * 根据配置来变更基础资料的类型以及基础资料类型的可见性
     */
    private void changeBaseData(Multimap<String, EPDMDataModelPreset> preset,
                                Map<String, IDataEntityProperty> aliasToProperty) {
        // Only presets for the entity, period and account fields are handled, matched
        // case-insensitively; every other preset is skipped by the return inside the lambda.
        Set<String> fields = Sets.newHashSet(
                "fentity",
                "fperiod",
                "faccount");
        preset.forEach((k, v) -> {
            // 只处理实体、会计期间、科目的
            String field = v.getField();
            if (!fields.contains(field.toLowerCase(Locale.ROOT))) {
                return;
            }
            // The alias map must contain each handled field, since the property is used without a
            // null check.
            IDataEntityProperty property = aliasToProperty.get(field.toUpperCase(Locale.ROOT));
            String propertyName = property.getName();
            String refType = v.getRefType();
            String ref = v.getRef();
            // Entity-object refs retarget the picker to that entity, while enum and assistant-data
            // refs retarget it to their F7 entities and cache the ref for filtering.
            if (DataModelRefTypeEnum.Entityobject.name().equals(refType)) {
                // 实体
                typeEntity(propertyName, ref);
            } else if (DataModelRefTypeEnum.Enum.name().equals(refType)) {
                typeEnum(propertyName, ref);
            } else if (DataModelRefTypeEnum.Assistantdata.name().equals(refType)) {
                typeAssistantData(propertyName, ref);
            } else {
                // Any other ref type shows the text field, hides the lower-cased picker and caches
                // "strflag" under the text field name.
                view.setVisible(true, propertyName);
                view.setVisible(false, propertyName.toLowerCase(Locale.ROOT) + "basedata");
                view.getPageCache().put(propertyName, "strflag");
            }

        });
    }



    /**
     * Retargets the picker to ref only when the control exists and its current primary key has the
     * same property type as ref's. For instance, a long-keyed picker with a string-keyed ref is
     * left unchanged and yields false; setVisible then acts on the result.
     */
    private void typeEntity(String textField, String ref) {
        String baseDataField = textField + "basedata";
        BasedataEdit control = (BasedataEdit) view.getControl(baseDataField);
        Boolean baseDataVisible = Optional.ofNullable(control)
                .map(FieldEdit::getProperty)
                .map(BasedataProp.class::cast)
                .filter(property -> {
                    IDataEntityType complexType = property.getComplexType();
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(ref);
                    return complexType.getPrimaryKey().getPropertyType() ==
                            dataEntityType.getPrimaryKey().getPropertyType();
                })
                .map(property -> {
                    property.setBaseEntityId(ref);
                    property.setComplexType(MetadataServiceHelper.getDataEntityType(ref));
                    return true;
                })
                .orElseGet(() -> false);
        setVisible(textField, baseDataField, baseDataVisible);
    }

    /**
     * Same key-type check against epdm_datamodelenumf7; on success the ref is cached under the
     * picker key, where the shared F7 listener reads it as the "ref" filter.
     */
    private void typeEnum(String textField, String ref) {
        String f7EntityNumber = "epdm_datamodelenumf7";
        String baseDataField = textField + "basedata";
        BasedataEdit control = (BasedataEdit) view.getControl(baseDataField);
        Boolean baseDataVisible = Optional.ofNullable(control)
                .map(FieldEdit::getProperty)
                .map(BasedataProp.class::cast)
                .filter(property -> {
                    IDataEntityType complexType = property.getComplexType();
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(
                            f7EntityNumber);
                    return complexType.getPrimaryKey().getPropertyType() ==
                            dataEntityType.getPrimaryKey().getPropertyType();
                })
                .map(property -> {
                    property.setBaseEntityId(f7EntityNumber);
                    property.setComplexType(MetadataServiceHelper.getDataEntityType(f7EntityNumber));
                    // 放入缓存
                    view.getPageCache().put(baseDataField, ref);
                    return true;
                })
                .orElseGet(() -> false);
        setVisible(textField, baseDataField, baseDataVisible);
    }

    /**
     * 基础资料是否可见
     *
     * @param textField       普通文本控件
     * @param baseDataField   基础资料控件
     * @param baseDataVisible 基础资料可用
     */
    public void setVisible(String textField, String baseDataField, Boolean baseDataVisible) {
        // In ADDNEW status the picker is shown and the text hidden when retargeting succeeded, or
        // the reverse when it failed. In any other status the text field is shown and the picker
        // hidden, whatever the flag.
        OperationStatus status = view.getFormShowParameter().getStatus();
        boolean isNewAdd = OperationStatus.ADDNEW == status;
        // 新增状态下，控制可见
        if (isNewAdd) {
            view.setVisible(baseDataVisible, baseDataField);
            view.setVisible(!baseDataVisible, textField);
        } else {
            // 非新增状态下，一律显示普通文本字段
            view.setVisible(false, baseDataField);
            view.setVisible(true, textField);
        }
    }


    /**
     * Like typeEnum but targets bos_assistantdata_detail, whose F7 is later filtered by "group"
     * equal to the cached ref; the picker key is built from the lower-cased field name.
     */
    private void typeAssistantData(String textField, String ref) {
        String f7EntityNumber = "bos_assistantdata_detail";
        String baseDataField = textField.toLowerCase(Locale.ROOT) + "basedata";
        BasedataEdit control = (BasedataEdit) view.getControl(baseDataField);
        Boolean baseDataVisible = Optional.ofNullable(control)
                .map(FieldEdit::getProperty)
                .map(BasedataProp.class::cast)
                .filter(property -> {
                    IDataEntityType complexType = property.getComplexType();
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(
                            f7EntityNumber);
                    return complexType.getPrimaryKey().getPropertyType() ==
                            dataEntityType.getPrimaryKey().getPropertyType();
                })
                .map(property -> {
                    property.setBaseEntityId(f7EntityNumber);
                    property.setComplexType(MetadataServiceHelper.getDataEntityType(f7EntityNumber));
                    // 放入缓存
                    view.getPageCache().put(baseDataField, ref);
                    return true;
                })
                .orElseGet(() -> false);
        setVisible(textField, baseDataField, baseDataVisible);
    }

    /**
     * Reverses propertyChanged for a header picker by finding the base entity row whose number
     * equals the twin text value and setting the picker to its primary key. With no number
     * property or no match, the picker is left unchanged.
     */
    private void fillBaseData(String baseData) {

        BasedataEdit orgBaseData = (BasedataEdit) view.getControl(baseData);
        BasedataProp property = (BasedataProp) orgBaseData.getProperty();
        IDataEntityType propertyType = property.getDynamicComplexPropertyType();
        BasedataEntityType basedataEntityType = (BasedataEntityType) propertyType;
        String numberProp = basedataEntityType.getBillNo();
        String pkey = basedataEntityType.getPrimaryKey().getName();
        if (StringUtils.isEmpty(numberProp)) {
            return;
        }
        String textField = baseData.replace("basedata", "");
        IDataModel dataModel = view.getModel();
        Object value = dataModel.getValue(textField);
        DynamicObjectCollection id = QueryServiceHelper.query(property.getBaseEntityId(), pkey,
                new QFilter[]{new QFilter(numberProp, "=", value)});
        if (!id.isEmpty()) {
            // When several rows share the number, the first one returned is used.
            dataModel.setValue(baseData, id.get(0).get(pkey));
        }
    }

    /**
     * Per-row version of fillBaseData. It collects every row's text value, queries all matching
     * numbers in one "in" query, and sets each row's picker to the id of its number. It returns
     * early when the basedata has no number property or the row type lacks textField.
     */
    private void fillEntryBaseData(String baseData, String textField) {
        BasedataEdit orgBaseData = (BasedataEdit) view.getControl(baseData);
        BasedataProp property = (BasedataProp) orgBaseData.getProperty();
        IDataEntityType propertyType = property.getDynamicComplexPropertyType();
        BasedataEntityType basedataEntityType = (BasedataEntityType) propertyType;
        String numberProp = basedataEntityType.getBillNo();
        String pkey = basedataEntityType.getPrimaryKey().getName();
        if (StringUtils.isEmpty(numberProp)) {
            return;
        }
        IDataModel dataModel = view.getModel();
        Map<Integer, Object> rowValueMap = new HashMap<>(16);
        // 获取分录实体
        DynamicObjectCollection dynamicObjectCollection = dataModel.getDataEntity()
                .getDynamicObjectCollection("voucherrows");
        DataEntityPropertyCollection properties = dynamicObjectCollection.getDynamicObjectType().getProperties();
        Optional<String> textPresent = properties.stream().map(IMetadata::getName)
                .filter(p -> p.equals(textField)).findAny();
        if (!textPresent.isPresent()) {
            return;
        }
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            Object value = dynamicObject.get(textField);
            rowValueMap.put(i, value);
        }
        // Duplicate numbers keep the first id through the merge function, so toMap does not fail
        // on duplicate keys.
        Map<Object, Object> valueIdMap = QueryServiceHelper
                .query(property.getBaseEntityId(), String.join(",",pkey,numberProp),
                        new QFilter[]{new QFilter(numberProp, "in", rowValueMap.values())})
                .stream().collect(Collectors.toMap(dy -> dy.get(numberProp), dy -> dy.get(pkey),(v1, v2) -> v1));
        // Once any number matches, every row is written, so a row whose text matches nothing is
        // set to null; with no match at all, nothing is written.
        if (!valueIdMap.isEmpty()) {
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                Object oldValue = rowValueMap.get(i);
                Object newValue = valueIdMap.get(oldValue);
                rowValueMap.replace(i, newValue);
                dataModel.setValue(baseData, newValue, i);
            }
        }
    }

    /**
     * 移除处于变化的状态
     *
     * @param propertyName property name
     * @param rowIndex     if entry prop
     * @param model        model
     */
    private void removeBizChange(String propertyName, int rowIndex, IDataModel model) {
        // Clears one property's biz-changed flag. A name found on the main entity type is treated
        // as a header field; otherwise it is handled as a "voucherrows" entry field at rowIndex.
        MainEntityType dataEntityType = model.getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty property = properties.get(propertyName);
        if (property != null) {
            int ordinal = property.getOrdinal();
            DynamicObject dataEntity = model.getDataEntity();
            DataEntityState dataEntityState = dataEntity.getDataEntityState();
            dataEntityState.setBizChanged(ordinal, false);
        } else {
            // 如果是分录
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection dynamicObjectCollection =
                    dataEntity.getDynamicObjectCollection("voucherrows");
            // Rows past the end of the entry are skipped; the flag is cleared by the property's
            // ordinal on the row type.
            if (dynamicObjectCollection.size() > rowIndex) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(rowIndex);
                DynamicObjectType dynamicObjectType =
                        dynamicObject.getDynamicObjectType();
                int ordinal = dynamicObjectType.getProperties().get(propertyName).getOrdinal();
                dynamicObject.getDataEntityState().setBizChanged(ordinal, false);
            }
        }
    }


}
