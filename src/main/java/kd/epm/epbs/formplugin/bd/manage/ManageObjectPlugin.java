/*
 * A form plugin for editing a base-data object definition, saved in "epbs_basedataobject". Its
 * type decides where the object's fields come from: a chosen base-data entity, the fixed
 * assistant-data entity "bos_assistantdata_detail", or hand-entered custom fields. Changing the
 * type or value source rebuilds the selected-field entry, with a Yes/No prompt first when rows
 * exist; the page cache carries the flags that stop the restored value from prompting again.
 * Saving runs the validations in beforeDoOperation. A successful save then gives each custom field
 * a storage column named "field<n>" in "epbs_basedatarelation" and clears the stored values of
 * deleted fields. A preview tab builds a paged grid from the filter and the selected fields,
 * sharing state with later requests through string entries in the page cache.
 */
package kd.epm.epbs.formplugin.bd.manage;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.manage.EntityMetadata;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;
import kd.epm.epbs.common.enums.BaseDataTypeEnum;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * Handles the form's data, toolbar, tab, hyperlink and confirm events, and also acts as the F7
 * listener for the value-source field so it can narrow the selectable entities.
 */
public class ManageObjectPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(ManageObjectPlugin.class);
    private static final String TOOLBARAP = "toolbarap";
    private static final String ASSISTANTTYPE = "assistanttype";
    private static final String CATALOG = "catalog";
    private static final String VALUESOURCE = "valuesource";
    private static final String STRATEGY = "strategy";
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String CADVCONTOOLBARAP = "cadvcontoolbarap";
    private static final String ENTRYENTITY = "entryentity";
    private static final String TYPE = "type";
    private static final String ZNUMBER = "znumber";
    private static final String ZNAME = "zname";
    private static final String CNUMBER = "cnumber";
    private static final String CNAME = "cname";
    private static final String SOURCE = "source";
    private static final String SOURCEFIELD = "sourcefield";
    private static final String PROPERTYEDIT = "propertyEdit";
    private static final String TABAP = "tabap";
    private static final String FIELDTAG = "fieldtag";
    private static final String FILTERTAG = "filtertag";
    private static final String PREVIEWTAG = "previewtag";
    private static final String EDIT = "edit";
    private static final String MOVEUP = "moveup";
    private static final String MOVEDOWN = "movedown";
    private static final String PENTRYENTITY = "pentryentity";
    private static final String FILTERGRIDAP = "filtergridap";
    private static final String FILTERRULE = "filterrule";
    private static final String HYPERLINKAP = "hyperlinkap";
    private static final String SOURCENUMBER = "sourcenumber";
    private static final String HYPERLINKAPFLEX = "hyperlinkapflex";
    /**
     * Cache key for a JSON map from source field number to the number and name the user gave that
     * field; getSelectValue writes it and resetEntryEntity reads it.
     */
    private static final String ENTRYENTITY_MAP_CACHE = "entryentity_map_cache";
    /**
     * Cache key for the serialized ModelEntryGrid of the last preview; onGetControl rebuilds the
     * preview grid from it on later requests.
     */
    private static final String ENTRYGRIDMODEL = "entry_grid_model";
    /**
     * Cache key for the JSON snapshot of the selected fields and filter taken when the preview was
     * built, compared against the current state in previewtagEvent.
     */
    private static final String FIELD_FILTER_CACHE = "field_filter_cache";
    /**
     * Cache key set to "T" once setFiltergridap has loaded the saved filter into the grid, so
     * later binds keep the user's edits.
     */
    private static final String FLAG_CACHE = "flag_cache";
    private static final String CENTRYENTITY = "centryentity";
    private static final String CHECKFLEXPANELAP = "checkflexpanelap";
    /**
     * Cache key for the JSON list of primary keys from the last successful save, returned to the
     * parent when the form closes.
     */
    private static final String OBJECT_CLOSE_CACHE = "object_close_cache";
    private static final String BAR_CLOSE = "bar_close";
    /**
     * Cache key for the preview page size; it is read from the grid on the first preview and then
     * reused.
     */
    private static final String PAGEROW_CACHE = "pagerow_cache";
    private static final String ISPRIMARYKEY = "isprimarykey";
    /**
     * Cache key for the entry id of the row that was the primary key when an existing record was
     * loaded; preSaveDatabase compares the current key against it.
     */
    private static final String PRIMARYKEY_CACHE = "primarykey_cache";
    /**
     * Cache key holding the object id once stored data is found for this object; a non-empty value
     * makes addCustom disable the primary-key box on the last row.
     */
    private static final String ISPRIMARYKEY_CACHE = "isprimarykey_cache";
    private static final String ADDCUSTOM = "addcustom";
    private static final String DELCUSTOM = "delcustom";
    private static final String CALLBACKID_DELETE_CONFIRM = "callbackid_delete_confirm";
    private static final String CONVERSION = "conversion";
    /**
     * Cache key for the JSON set of deleted custom-field entry ids, consumed after save by
     * maintainRelationships.
     */
    private static final String DELCUSTOM_CACHE = "delCustom_cache";
    private static final String ISSAVE_CACHE = "issave_cache";
    /**
     * Cache keys set to "1" while a declined type or source change is restored, so propertyChanged
     * applies the restore without prompting.
     */
    private static final String SETTYPE_CACHE = "settype_cache";
    private static final String SETSOURCE_CACHE = "setsource_cache";
    /**
     * Cache key for the catalog id; the form re-applies it before save and after save-and-new.
     */
    private static final String CATALOG_CACHE = "catalog_cache";

    @Override
    public void initialize() {
        super.initialize();
        // Registers the preview entry as a custom control so that onGetControl can replace it with
        // a ManagePreEntryGridControl.
        this.getView().addCustomControls(new String[]{PENTRYENTITY});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Besides the toolbar and the hyperlink, wires the tab switch: the edit and move buttons
        // are shown only on the field tab, and opening the preview tab checks whether the current
        // preview is stale.
        this.addItemClickListeners(new String[]{TOOLBARAP});
        BasedataEdit fieldDimensionsourceEdit = (BasedataEdit) this.getView().getControl(VALUESOURCE);
        fieldDimensionsourceEdit.addBeforeF7SelectListener(this);
        this.addItemClickListeners(new String[]{ADVCONTOOLBARAP, CADVCONTOOLBARAP});
        this.addClickListeners(new String[]{HYPERLINKAP});
        Tab tab = (Tab) this.getControl(TABAP);
        tab.addTabSelectListener(evt -> {
            String key = evt.getTabKey();
            if (FIELDTAG.equalsIgnoreCase(key)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{EDIT, MOVEUP, MOVEDOWN});
            } else if (FILTERTAG.equalsIgnoreCase(key)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{EDIT, MOVEUP, MOVEDOWN});
            } else if (PREVIEWTAG.equalsIgnoreCase(key)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{EDIT, MOVEUP, MOVEDOWN});
                previewtagEvent();
            }

        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The catalog comes from the caller's custom parameters. It is stored in the model and
        // also cached, so that save and save-and-new can put it back.
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object catalog = map.get(CATALOG);
        if (!StringUtils.isBlank(catalog)) {
            this.getModel().setValue(CATALOG, catalog);
            this.getPageCache().put(CATALOG_CACHE, catalog.toString());
        }
        FieldEdit edit = (FieldEdit) this.getControl(VALUESOURCE);
        edit.setMustInput(true);
        FieldEdit edit2 = (FieldEdit) this.getControl(ASSISTANTTYPE);
        edit2.setMustInput(false);
        this.getView().setVisible(Boolean.FALSE, new String[]{PENTRYENTITY, FILTERGRIDAP});
        // lockCtrls changes nothing unless the form status is EDIT. Primary-key flags are hidden
        // and cleared because a new record does not start as the custom type.
        this.lockCtrls();
        setIsPrimaryKeyVisible(false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // The custom value is the "property,old,new" string built in propertyChanged. For example,
        // "type,1,2" splits into three parts, and "Yes" applies "2". Because Java's split drops
        // trailing empty parts, "type,1," yields only two parts: Yes then applies nothing, while
        // No still restores "1".
        String customVaule = evt.getCustomVaule();
        List returnList = new ArrayList();
        if (!StringUtils.isBlank(customVaule)) {
            returnList = Arrays.asList(customVaule.split(","));
        }

        if (MessageBoxResult.Yes == evt.getResult()) {
            switch (evt.getCallBackId()) {
                case CALLBACKID_DELETE_CONFIRM:
                    this.delete();
                    break;
                case "type_load":
                    // The suppression flag is removed before the change is applied, so a later
                    // user change prompts as usual.
                    getPageCache().remove(SETTYPE_CACHE);
                    if (returnList != null && returnList.size() == 3) {
                        // An empty part stands for a null value, because the values were joined
                        // with "" in place of null.
                        Object newValue = "".equals(returnList.get(2)) ? null : returnList.get(2);
                        this.basicDataTypeChange(newValue);
                    }
                    break;
                case "source_load":
                    getPageCache().remove(SETSOURCE_CACHE);
                    if (returnList != null && returnList.size() == 3) {
                        Object newValue = "".equals(returnList.get(2)) ? null : returnList.get(2);
                        this.basicDataSourceChanged(newValue == null ? "" : newValue.toString());
                    }
                    break;
                default:
                    break;
            }
        } else {
            // the change was declined: restore the previous value without triggering the prompt again
            switch (evt.getCallBackId()) {
                case "type_load":
                    if (returnList != null && returnList.size() >= 2) {
                        // Setting the flag before setValue makes the propertyChanged call that the
                        // restore triggers skip both the prompt and the rebuild; that handler then
                        // removes the flag.
                        this.getPageCache().put(SETTYPE_CACHE, "1");
                        this.getView().getModel().setValue(returnList.get(0).toString(), "".equals(returnList.get(1)) ? null : returnList.get(1));
                    }
                    break;
                case "source_load":
                    if (returnList != null && returnList.size() >= 2) {
                        this.getPageCache().put(SETSOURCE_CACHE, "1");
                        this.getView().getModel().setValue(returnList.get(0).toString(), "".equals(returnList.get(1)) ? null : returnList.get(1));
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Replaces the preview entry with a grid that carries the cached preview model, so paging
     * requests after the first preview can query the same entity and fields.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (StringUtils.equals(e.getKey(), PENTRYENTITY)) {
            ManagePreEntryGridControl entryGrid = new ManagePreEntryGridControl();
            entryGrid.setView(getView());
            entryGrid.setKey(PENTRYENTITY);
            entryGrid.setEntryKey(PENTRYENTITY);
            String entryGridModelStr = this.getPageCache().get(ENTRYGRIDMODEL);
            ModelEntryGrid entryGridModel = new ModelEntryGrid();
            if (StringUtils.isNotEmpty(entryGridModelStr)) {
                JSONObject jsonObject = JSONObject.parseObject(entryGridModelStr);
                // The cached "filters" are dropped before deserializing, and the filter string is
                // rebuilt from the filter grid's current state.
                jsonObject.remove("filters");
                entryGridModel = SerializationUtils.fromJsonString(jsonObject.toJSONString(), ModelEntryGrid.class);
                entryGridModel.setFilterStr(this.getFilters());
            }

            entryGrid.entryGridModel = entryGridModel;
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                // If the framework passes no control, the designed control is looked up, and its
                // columns are copied so the replacement grid keeps the same layout.
                oldGrid = ManageHelper.findControl(PENTRYENTITY, this);
            }

            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
            }

            e.setControl(entryGrid);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is examined.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        DynamicObjectCollection mzs = this.getModel().getEntryEntity(ENTRYENTITY);

        switch (propertyName) {
            case "type":

                // Old and new values are packed as "type,old,new", with "" for null, and travel as
                // the confirm's custom value to confirmCallBack.
                String returnData = String.join(",", Arrays.asList(propertyName, oldValue == null ? "" : oldValue.toString(), newValue == null ? "" : newValue.toString()));
                String setTypeCacheStr = this.getPageCache().get(SETTYPE_CACHE);
                if (StringUtils.isBlank(setTypeCacheStr)) {
                    // With no selected fields there is nothing to overwrite, so the type change
                    // applies without asking.
                    if (mzs.size() > 0) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("type_load", this);
                        getView().showConfirm(ResManager.loadKDString("切换类型时选入字段将会被覆盖，是否确认？", "ManageObjectPlugin_1", "epm-epbs-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, (Map) null, returnData);
                    } else {
                        this.basicDataTypeChange(newValue);
                    }
                }

                // Removing the flag here means it suppresses exactly one change, the restore done
                // in confirmCallBack.
                this.getPageCache().remove(SETTYPE_CACHE);
                break;
            case VALUESOURCE:
            case ASSISTANTTYPE:
                DynamicObject dynamicObject = (DynamicObject) newValue;
                // The primary key of the chosen record is cast to String; for the value source
                // this is the entity number that getSourceNumber and basicDataSourceChanged use.
                String newData = dynamicObject == null ? "" : (String) dynamicObject.getPkValue();
                DynamicObject oldDynamicObject = (DynamicObject) oldValue;
                String oldData = oldDynamicObject == null ? "" : (String) oldDynamicObject.getPkValue();

                String sourceReturnData = String.join(",", Arrays.asList(propertyName, oldData, newData));
                String setSourceCacheStr = this.getPageCache().get(SETSOURCE_CACHE);
                if (StringUtils.isBlank(setSourceCacheStr)) {
                    // Clearing the source (new value "") applies immediately, with no prompt, even
                    // when fields are selected.
                    if (mzs.size() <= 0 || "".equals(newData)) {
                        this.basicDataSourceChanged(newData);
                    } else {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("source_load", this);
                        getView().showConfirm(ResManager.loadKDString("切换值来源时选入字段将会被覆盖，是否确认？", "ManageObjectPlugin_2", "epm-epbs-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, (Map) null, sourceReturnData);
                    }
                }

                this.getPageCache().remove(SETSOURCE_CACHE);
                break;
            case ISPRIMARYKEY:
                // A primary-key box was toggled on a custom-field row, which keeps only one key
                // row.
                this.changeOtherIsprimarykey(e.getChangeSet()[0]);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Save runs its checks in order: number format, duplicate number on a new record, selected
        // fields and filter for the entity and assistant types, then custom fields for every type.
        // Each failure shows a tip and cancels the operation.
        String opType = ((FormOperate) args.getSource()).getType();
        if ("save".equals(opType)) {
            IDataModel dataModel = this.getModel();
            String number = (String) dataModel.getValue("number");
            if (!NumberRuleUtils.checkNumberV2(number)) {
                this.getView().showTipNotification(NumberRuleUtils.getMessageV2());
                args.setCancel(true);
                return;
            }

            QFilter filter = new QFilter("number", "=", String.valueOf(number));
            boolean existRepeatNumber = QueryServiceHelper.exists("epbs_basedataobject", new QFilter[]{filter});
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // Duplicates are checked only for a new record, because an edited record would match
            // its own number.
            if (status.equals(OperationStatus.ADDNEW) && existRepeatNumber) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("”%s“编码重复。", "ManageObjectPlugin_5", "epm-epbs-formplugin", new Object[0]), number));
                args.setCancel(true);
                return;
            }

            String type = (String) this.getModel().getValue(TYPE);
            if (BaseDataTypeEnum.DATABASE.getCode().equals(type) || BaseDataTypeEnum.ASSISTANTDATA.getCode().equals(type)) {
                boolean b = this.preSaveEntityCheck(type);
                if (!b) {
                    args.setCancel(true);
                    return;
                }

                // The filter grid's condition is written into the filter rule field here so that
                // it is saved with the record.
                this.preSaveFilterCheck();
                String entryName = this.getSourceNumber();

                // probe the entity: a failing query means its metadata is missing
                try {
                    QueryServiceHelper.exists(entryName, null);
                } catch (Throwable ex) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("基础资料”%s“内容缺失，请检查。", "ManageObjectPlugin_6", "epm-epbs-formplugin", new Object[0]), entryName));
                    args.setCancel(true);
                    return;
                }
            }

            // Custom fields are validated for every type; for the entity and assistant types an
            // empty custom entry is allowed.
            boolean b = this.preSaveDatabase(CENTRYENTITY, type);
            if (!b) {
                args.setCancel(true);
                return;
            }

            // A new record gets both creator and modifier stamps; an edited record only gets
            // modifier stamps.
            if (status.equals(OperationStatus.ADDNEW)) {
                this.getView().getModel().setValue("creator", Long.valueOf(Long.parseLong(RequestContext.get().getUserId())));
                this.getView().getModel().setValue("createtime", TimeServiceHelper.now());
                this.getView().getModel().setValue("modifier", Long.valueOf(Long.parseLong(RequestContext.get().getUserId())));
                this.getView().getModel().setValue("modifytime", TimeServiceHelper.now());
            } else {
                this.getView().getModel().setValue("modifier", Long.valueOf(Long.parseLong(RequestContext.get().getUserId())));
                this.getView().getModel().setValue("modifytime", TimeServiceHelper.now());
            }

            this.getView().getModel().setValue("mtype", "1");
            String catalogStr = this.getPageCache().get(CATALOG_CACHE);
            if (!StringUtils.isBlank(catalogStr)) {
                // The cached catalog is written back, so the catalog given at open time is the one
                // saved.
                this.getView().getModel().setValue(CATALOG, Long.valueOf(Long.parseLong(catalogStr)));
            }
        } else if (args.getSource() instanceof NewEntry) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CENTRYENTITY);
            // At 30 custom rows a new row is refused, so the entry holds at most 30 rows;
            // preSaveDatabase applies the same limit on save.
            if (entryEntity.size() >= 30) {
                this.getView().showTipNotification(ResManager.loadKDString("自定义字段不能大于30,请重新选择。", "ManageObjectPlugin_7", "epm-epbs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After a successful save, the form caches the saved ids for barClose, hands them to the
        // parent and assigns storage columns. It then hides the preview and empties its rows,
        // since these no longer match the saved definition.
        if (e.getSource() instanceof Save && e.getOperationResult().getValidateResult().isSuccess()) {
            this.getPageCache().put(ISSAVE_CACHE, "T");
            List<Object> ids = e.getOperationResult().getSuccessPkIds();
            this.getPageCache().put(OBJECT_CLOSE_CACHE, SerializationUtils.toJsonString(ids));
            this.getView().returnDataToParent(ids);
            this.maintainRelationships(ids);
            this.setCtrlPreview(true);
            DynamicObject billObj = this.getModel().getDataEntity(true);
            DynamicObjectCollection rows = billObj.getDynamicObjectCollection(PENTRYENTITY);
            rows.clear();
        }

        // After save-and-new, the catalog is restored on the fresh record and the key controls are
        // unlocked, and the cached preview model is dropped so it does not carry over.
        if (e.getSource() instanceof SaveAndNew && e.getOperationResult().getValidateResult().isSuccess()) {
            String catalogStr = this.getPageCache().get(CATALOG_CACHE);
            if (!StringUtils.isBlank(catalogStr)) {
                this.getView().getModel().setValue(CATALOG, Long.valueOf(Long.parseLong(catalogStr)));
            }

            this.unlockCtrls();
            this.getPageCache().remove(ENTRYGRIDMODEL);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setCtrlMustInput();
        String type = (String) this.getModel().getValue(TYPE);
        this.setDisplay(type);
        this.setFiltergridap();
        // setDisplay may clear the source fields while binding, so the form is marked unchanged
        // afterwards to avoid a false unsaved-changes state.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // The catalog is cached from the loaded record so that save writes it back unchanged.
        Object catalog = this.getModel().getValue("catalog_id");
        if (!ObjectUtils.isEmpty(catalog)) {
            this.getPageCache().put(CATALOG_CACHE, catalog.toString());
        }

        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object isCopy = map.get("isCopy");
        // Only an explicit false locks the key controls. A missing isCopy parameter is not equal
        // to false, so it leaves them unlocked.
        if (Objects.equals(isCopy, false)) {
            this.lockCtrls();
        } else {
            this.unlockCtrls();
        }

        String code = (String) this.getModel().getValue(TYPE);
        // For the custom type, the primary-key column is shown and locked where stored data
        // exists; otherwise it is hidden and its flags are cleared.
        if (BaseDataTypeEnum.CUSTOM.eqScene(code)) {
            this.setIsPrimaryKeyLock();
            this.setIsPrimaryKeyVisible(true);
        } else {
            this.setIsPrimaryKeyVisible(false);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String operationKy = evt.getItemKey();
        String code = (String) this.getModel().getValue(TYPE);
        if (EDIT.equals(operationKy)) {
            this.edit(code);
        } else if (BAR_CLOSE.equals(operationKy)) {
            this.barClose();
        } else if (ADDCUSTOM.equals(operationKy)) {
            this.addCustom();
        } else if (DELCUSTOM.equals(operationKy)) {
            this.delCustom();
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (HYPERLINKAP.equals(key)) {
            this.hyperlinkapClick();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The field-picker dialog opened by edit returns the chosen property names under
        // "RefProps", and the selected-field entry is rebuilt from them.
        if (PROPERTYEDIT.equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {
            Map<String, Object> returnData = (Map) e.getReturnData();
            List<String> refProps = (List) returnData.get("RefProps");
            this.resetEntryEntity(this.getSourceNumber(), refProps);
            // The rebuild is not counted as a user change.
            this.getModel().setDataChanged(false);
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        // Filter columns must exist before data binds, so that afterBindData can load the saved
        // filter into the grid.
        this.createFilterGrid();
        super.beforeBindData(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if (key.equals(VALUESOURCE)) {
            // Only models of type "BaseFormModel" can be picked as the value source.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("modeltype", "=", "BaseFormModel"));
        }

    }

    /**
     * For the entity type, assistant type is hidden and cleared. For the custom type, both sources
     * and the check panel are hidden and cleared. Other types keep the current visibility. The
     * preview grid is hidden in every case.
     */
    private void setDisplay(String type) {
        if (BaseDataTypeEnum.DATABASE.getCode().equals(type)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{ASSISTANTTYPE});
            this.getView().setVisible(Boolean.TRUE, new String[]{VALUESOURCE, CHECKFLEXPANELAP});
            this.getView().getModel().setValue(ASSISTANTTYPE, "");
        } else if (BaseDataTypeEnum.CUSTOM.getCode().equals(type)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{ASSISTANTTYPE, VALUESOURCE, CHECKFLEXPANELAP});
            this.getView().getModel().setValue(VALUESOURCE, "");
            this.getView().getModel().setValue(ASSISTANTTYPE, "");
        }

        this.getView().setVisible(Boolean.FALSE, new String[]{PENTRYENTITY});
    }

    private void unlockCtrls() {
        this.getView().setEnable(Boolean.TRUE, new String[]{"number", TYPE, VALUESOURCE, ASSISTANTTYPE});
    }

    private void lockCtrls() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Number, type and both sources become read-only only in EDIT status; other statuses leave
        // them as they are.
        if (status.equals(OperationStatus.EDIT)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"number", TYPE, VALUESOURCE, ASSISTANTTYPE});
        }

    }

    /**
     * Only the entity type rebuilds the selected fields here. Because getDefaultRefProps is empty,
     * the rebuild leaves the entry with no rows. For every type, the filter, preview and saved
     * filter rule are then reset, since they belong to the old source.
     */
    private void basicDataSourceChanged(String newData) {
        String code = (String) this.getModel().getValue(TYPE);
        if (BaseDataTypeEnum.DATABASE.eqScene(code)) {
            String entityName = "".equals(newData) ? null : newData;
            if (entityName != null) {
                try {
                    QueryServiceHelper.exists(entityName, null);
                } catch (Throwable ex) {
                    // A source whose metadata cannot be queried stops the change here, before the
                    // filter is reset.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("基础资料”%s“内容缺失，请检查。", "ManageObjectPlugin_6", "epm-epbs-formplugin", new Object[0]), entityName));
                    return;
                }

                this.resetEntryEntity(entityName, this.getDefaultRefProps());
            }
        }

        this.clearFilterAndPre();
        this.setCtrlMustInput();
        this.setCtrlPreview(true);
        this.getModel().setValue(FILTERRULE, null);
        this.getView().updateView();
    }

    /**
     * Existing rows are always deleted first, so a null entity or null property list leaves the
     * entry empty.
     */
    private void resetEntryEntity(String entityNumber, List<String> refProps) {
        String entryentityMapStr = this.getPageCache().get(ENTRYENTITY_MAP_CACHE);
        Map<String, Map<String, String>> entryentityMap = new HashMap();
        if (StringUtils.isNotEmpty(entryentityMapStr)) {
            // Numbers and names the user typed earlier are restored from the map that
            // getSelectValue cached, keyed by source field number.
            entryentityMap = SerializationUtils.fromJsonString(entryentityMapStr, Map.class);
        }

        String tableName = "";
        DynamicObject value = this.getValue();
        if (value != null) {
            // The "source" column shows the name of the chosen source record; it is "" for the
            // custom type, which has none.
            tableName = value.getString("name");
        }

        this.getModel().deleteEntryData(ENTRYENTITY);
        if (entityNumber != null && refProps != null) {
            try {
                QueryServiceHelper.exists(entityNumber, null);
            } catch (Throwable ex) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("基础资料”%s“内容缺失，请检查。", "ManageObjectPlugin_6", "epm-epbs-formplugin", new Object[0]), entityNumber));
                return;
            }

            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // Rows are created in one batch inside the model's init block, in the order of
            // refProps.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField(ZNUMBER, new Object[0]);
            vs.addField(ZNAME, new Object[0]);
            vs.addField(SOURCE, new Object[0]);
            vs.addField(SOURCEFIELD, new Object[0]);
            vs.addField("sourcenumber", new Object[0]);
            vs.addField(CONVERSION, new Object[0]);
            EntityMetadata metadata = new EntityMetadata(entityNumber);
            Iterator iter = refProps.iterator();

            while (iter.hasNext()) {
                String refProp = (String) iter.next();
                // Properties the entity metadata does not resolve are skipped and only logged.
                EntityMetadata.RefFieldProp fprop = metadata.getRefFieldProp(refProp);
                if (fprop != null) {
                    String name = fprop.getName();
                    String displayName = fprop.getDisplayName();
                    String conversion = fprop.getConversion();
                    String zname = name;
                    String zdisplayName = displayName;
                    // keep the number and name the user already entered for this field
                    if (entryentityMap.size() > 0) {
                        Map<String, String> map = entryentityMap.get(name);
                        if (map != null && map.size() > 0) {
                            zname = StringUtils.isEmpty(map.get("name")) ? name : map.get("name");
                            zdisplayName = StringUtils.isEmpty(map.get("displayName")) ? displayName : map.get("displayName");
                        }
                    }

                    // For example, property "number" with display name "Code" gives source field
                    // "Code(number)" and source number "number". Its number and name default to
                    // "number" and "Code" unless the user renamed them.
                    vs.addRow(new Object[]{zname, zdisplayName, tableName, displayName + "(" + name + ")", name, conversion});
                } else {
                    logger.info(entityNumber + " not get RefFieldProp" + refProp);
                }
            }

            model.batchCreateNewEntryRow("entryentity", vs);
            model.endInit();
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Returns the chosen entity record for the entity type, the chosen assistant type for the
     * assistant type, and null for any other type.
     */
    private DynamicObject getValue() {
        DynamicObject value = null;
        String code = (String) this.getModel().getValue(TYPE);
        if (BaseDataTypeEnum.DATABASE.eqScene(code)) {
            value = (DynamicObject) this.getView().getModel().getValue(VALUESOURCE);
        } else if (BaseDataTypeEnum.ASSISTANTDATA.eqScene(code)) {
            value = (DynamicObject) this.getView().getModel().getValue(ASSISTANTTYPE);
        }

        return value;
    }

    private void setCtrlMustInput() {
        String code = (String) this.getModel().getValue(TYPE);
        if (BaseDataTypeEnum.DATABASE.eqScene(code)) {
            this.setMustInput(VALUESOURCE, true);
            // The assistant type is never mandatory; only the entity type makes the value source
            // mandatory.
            this.setMustInput(ASSISTANTTYPE, false);
        } else {
            this.setMustInput(VALUESOURCE, false);
            this.setMustInput(ASSISTANTTYPE, false);
        }

    }

    /**
     * true hides the preview grid and shows the preview link; false shows the grid and hides the
     * link.
     */
    private void setCtrlPreview(boolean flag) {
        if (flag) {
            this.getView().setVisible(Boolean.FALSE, new String[]{PENTRYENTITY});
            this.getView().setVisible(Boolean.TRUE, new String[]{HYPERLINKAPFLEX});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{PENTRYENTITY});
            this.getView().setVisible(Boolean.FALSE, new String[]{HYPERLINKAPFLEX});
        }

    }

    private void setMustInput(String key, boolean mustInput) {
        FieldEdit edit = (FieldEdit) this.getControl(key);
        edit.setMustInput(mustInput);
    }

    private List<String> getDefaultRefProps() {
        // An empty property list: rebuilding with it clears the selected fields without adding
        // rows.
        return Arrays.asList();
    }

    /**
     * Gives the entity that queries and the filter grid run against: the chosen entity's id for
     * the entity type, the fixed assistant-data entity for the assistant type, and "" otherwise.
     */
    private String getSourceNumber() {
        String code = (String) this.getModel().getValue(TYPE);
        if (BaseDataTypeEnum.DATABASE.eqScene(code)) {
            return (String) this.getModel().getValue("valuesource_id");
        } else {
            return BaseDataTypeEnum.ASSISTANTDATA.eqScene(code) ? "bos_assistantdata_detail" : "";
        }
    }

    /**
     * Returns the source numbers of the selected rows in row order for the field picker. It also
     * caches each row's user-given number and name, so resetEntryEntity can keep them after the
     * picker returns; if two rows share a source number, the later row wins.
     */
    private List getSelectValue() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        Map<String, Map<String, String>> entryentityMap = new HashMap();
        List<String> collect = (List) entryEntity.stream().map(field -> {
            String sourceNumber = field.getString("sourcenumber");
            Map<String, String> map = new HashMap();
            map.put("name", field.getString(ZNUMBER));
            map.put("displayName", field.getString(ZNAME));
            entryentityMap.put(sourceNumber, map);
            return sourceNumber;
        }).collect(Collectors.toList());
        this.getPageCache().remove(ENTRYENTITY_MAP_CACHE);
        this.getPageCache().put(ENTRYENTITY_MAP_CACHE, SerializationUtils.toJsonString(entryentityMap));
        return collect;
    }

    private boolean preSaveEntityCheck(String type) {
        // Validates the selected-field entry with the same rules as preSaveDatabase.
        return this.preSaveDatabase(ENTRYENTITY, type);
    }

    /**
     * Validates either the selected-field entry or the custom-field entry, choosing the number and
     * name columns by entry key. On the first bad row it focuses the cell, shows a tip and returns
     * false. Only the custom entry checks that number and name are filled and that a primary key
     * is set.
     */
    private boolean preSaveDatabase(String entryentity, String type) {
        Long pkId = 0L;
        boolean flag = false;
        DynamicObjectCollection mzs = this.getModel().getEntryEntity(entryentity);
        String numberData = "number";
        String nameData = "name";
        Iterator iter;
        DynamicObject mz;
        if (ENTRYENTITY.equals(entryentity)) {
            if (CollectionUtils.isEmpty(mzs)) {
                this.getView().showTipNotification(ResManager.loadKDString("选入字段不能为空。", "ManageObjectPlugin_8", "epm-epbs-formplugin", new Object[0]));
                return false;
            }

            numberData = ZNUMBER;
            nameData = ZNAME;
        } else if (CENTRYENTITY.equals(entryentity)) {
            // An empty custom entry fails only when the type is neither entity nor assistant data.
            if (!BaseDataTypeEnum.DATABASE.getCode().equals(type) && !BaseDataTypeEnum.ASSISTANTDATA.getCode().equals(type) && CollectionUtils.isEmpty(mzs)) {
                this.getView().showTipNotification(ResManager.loadKDString("自定义字段设置不能为空。", "ManageObjectPlugin_9", "epm-epbs-formplugin", new Object[0]));
                return false;
            }

            numberData = CNUMBER;
            nameData = CNAME;
        }

        Set<String> numbers = Sets.newHashSetWithExpectedSize(mzs.size());
        String code = (String) this.getModel().getValue(TYPE);
        // The save-time cap applies only to the custom type. For example, 31 rows are rejected and
        // 30 pass.
        if (mzs.size() > 30 && BaseDataTypeEnum.CUSTOM.eqScene(code)) {
            this.getView().showTipNotification(ResManager.loadKDString("自定义字段不能大于30,请重新选择。", "ManageObjectPlugin_7", "epm-epbs-formplugin", new Object[0]));
            return false;
        } else {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryentity);

            int i = 0;
            String number;
            // i counts rows alongside the iterator, so focusCell points at the failing row.
            for (iter = mzs.iterator(); iter.hasNext(); ++i) {
                mz = (DynamicObject) iter.next();
                number = mz.getString(numberData);
                String name = mz.getString(nameData);
                if (ENTRYENTITY.equals(entryentity)) {
                    if (!NumberRuleUtils.checkNumberV2(number)) {
                        entryGrid.focusCell(i, numberData);
                        this.getView().showTipNotification(ResManager.loadKDString("选入字段编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，以及多维库保留字段all、other、none（不区分大小写，最长50个字符），请修改后重试。", "ManageObjectPlugin_10", "epm-epbs-formplugin", new Object[0]));
                        return false;
                    }

                    // Set.add returns false for a number already seen, which marks a duplicate.
                    if (!numbers.add(number)) {
                        entryGrid.focusCell(i, numberData);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("选入字段编码\"%s\"不能重复。", "ManageObjectPlugin_11", "epm-epbs-formplugin", new Object[0]), number));
                        return false;
                    }
                } else if (CENTRYENTITY.equals(entryentity)) {
                    if (StringUtils.isBlank(number) && StringUtils.isBlank(name)) {
                        entryGrid.focusCell(i, nameData);
                        this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“字段编码”、“字段名称”。", "ManageObjectPlugin_12", "epm-epbs-formplugin", new Object[0]));
                        return false;
                    }

                    if (StringUtils.isBlank(number)) {
                        entryGrid.focusCell(i, numberData);
                        this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“字段编码”。", "ManageObjectPlugin_13", "epm-epbs-formplugin", new Object[0]));
                        return false;
                    }

                    if (StringUtils.isBlank(name)) {
                        entryGrid.focusCell(i, nameData);
                        this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“字段名称”。", "ManageObjectPlugin_14", "epm-epbs-formplugin", new Object[0]));
                        return false;
                    }

                    if (!NumberRuleUtils.checkNumberV2(number)) {
                        entryGrid.focusCell(i, numberData);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("自定义字段编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，以及多维库保留字段all、other、none（不区分大小写，最长50个字符），请修改后重试。", "ManageObjectPlugin_15", "epm-epbs-formplugin", new Object[0])));
                        return false;
                    }

                    if (!numbers.add(number)) {
                        entryGrid.focusCell(i, numberData);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("自定义字段编码\"%s\"不能重复。", "ManageObjectPlugin_16", "epm-epbs-formplugin", new Object[0]), number));
                        return false;
                    }

                    if (mz.getBoolean(ISPRIMARYKEY)) {
                        // If several rows are flagged, pkId keeps the id of the last one.
                        flag = true;
                        pkId = mz.getLong("id");
                    }
                }
            }

            if (!flag && BaseDataTypeEnum.CUSTOM.eqScene(code)) {
                this.getView().showTipNotification(ResManager.loadKDString("自定义字段必须设置主键。", "ManageObjectPlugin_17", "epm-epbs-formplugin", new Object[0]));
                return false;
            } else {
                // the primary key may not move to another field once the old key field holds data
                if (flag && BaseDataTypeEnum.CUSTOM.eqScene(code)) {
                    OperationStatus status = this.getView().getFormShowParameter().getStatus();
                    if (status.equals(OperationStatus.EDIT)) {
                        String primarykeyCache = this.getPageCache().get(PRIMARYKEY_CACHE);
                        if (StringUtils.isNotEmpty(primarykeyCache)) {
                            long primarykeyId = Long.parseLong(primarykeyCache);
                            // The comparison runs only when a key was cached at load in EDIT
                            // status; a new record has no cached key.
                            if (primarykeyId != pkId) {
                                DynamicObject basicData = this.getBasicData(primarykeyId);
                                if (basicData != null) {
                                    this.getView().showTipNotification(ResManager.loadKDString("自定义字段主键已被维护,请勿重复维护。", "ManageObjectPlugin_18", "epm-epbs-formplugin", new Object[0]));
                                    return false;
                                }
                            }
                        }
                    }
                }

                return true;
            }
        }
    }

    /**
     * Nothing is set up when no source entity is known, for example for the custom type.
     */
    private void createFilterGrid() {
        String entityNumber = this.getSourceNumber();
        if (StringUtils.isNotBlank(entityNumber)) {
            this.filterGridSetFieldColumns(FILTERGRIDAP, entityNumber, true);
        }

    }

    /**
     * Gives the filter grid the source entity and its filter columns. Only a false isAddedBtn
     * resets the button state; this class passes true.
     */
    private void filterGridSetFieldColumns(String controlKey, String entityNumber, boolean isAddedBtn) {
        FilterGrid filterGrid = (FilterGrid) this.getControl(controlKey);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        filterGrid.setEntityNumber(entityType.getName());
        String code = (String) this.getModel().getValue(TYPE);
        List<Map<String, Object>> filterColumns;
        GetFilterFieldsParameter getFilterFieldsParameter;
        if ("bos_assistantdata_detail".equals(entityNumber) && BaseDataTypeEnum.ASSISTANTDATA.eqScene(code)) {
            getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
            filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
            // assistant data is not filtered by group or parent
            List<Map<String, Object>> newFilterColumns = filterColumns.stream().filter((c) -> {
                return !c.get("fieldName").toString().contains("group") && !c.get("fieldName").toString().contains("parent");
            }).collect(Collectors.toList());
            filterGrid.setFilterColumns(newFilterColumns);
        } else {
            getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
            filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
            filterGrid.setFilterColumns(filterColumns);
        }

        if (!isAddedBtn) {
            filterGrid.setBtnStatus();
        }

    }

    /**
     * The filter grid is shown only when a source is chosen. The saved rule is loaded once per
     * page, and FLAG_CACHE stops later binds from overwriting the user's unsaved edits.
     */
    private void setFiltergridap() {
        Object value = this.getValue();
        if (value == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{FILTERGRIDAP});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{FILTERGRIDAP});
            String filterjson = (String) this.getModel().getValue(FILTERRULE);
            FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
            String flag = this.getPageCache().get(FLAG_CACHE);
            if (StringUtils.isNotBlank(filterjson) && !"T".equals(flag)) {
                FlexBDValueCondition fc = SerializationUtils.fromJsonString(filterjson, FlexBDValueCondition.class);
                filterGrid.SetValue(fc.getFilterCondition());
            }

            this.getPageCache().put(FLAG_CACHE, "T");
        }
    }

    private void preSaveFilterCheck() {
        // The current filter condition and its description are serialized into the filter rule
        // field that is saved with the record.
        String condition = SerializationUtils.toJsonString(this.getFlexBDValueCondition());
        this.getModel().setValue(FILTERRULE, condition);
    }

    /**
     * Pairs the grid's raw condition with a description taken from the first filter group string
     * that the filter builder produces for the source entity.
     */
    private FlexBDValueCondition getFlexBDValueCondition() {
        FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        FilterBuilder filterBuilder = this.getCommonFilters();
        String filter = filterBuilder.getFilterObject().getFilterResult().getFilterGroup()[0];
        FlexBDValueCondition flexPropertyCon = new FlexBDValueCondition();
        flexPropertyCon.setDescription(new LocaleString(filter));
        flexPropertyCon.setFilterCondition(filterCondition);
        return flexPropertyCon;
    }

    private void basicDataTypeChange(Object newValue) {
        // The old fields, filter and preview are cleared first. Then the custom type shows the
        // primary-key column, assistant data rebuilds against the assistant-data entity (empty,
        // since the default property list is empty), and any other type hides the column and
        // clears its flags.
        String type = (String) newValue;
        this.clearOldValue(type);
        switch (BaseDataTypeEnum.getEnum(type)) {
            case CUSTOM:
                this.setIsPrimaryKeyVisible(true);
                break;
            case ASSISTANTDATA:
                this.resetEntryEntity("bos_assistantdata_detail", this.getDefaultRefProps());
                this.setIsPrimaryKeyVisible(false);
                break;
            default:
                this.setIsPrimaryKeyVisible(false);
        }

        this.setCtrlPreview(true);
        this.setCtrlMustInput();
    }

    private void clearOldValue(String type) {
        this.setDisplay(type);
        // A null entity makes resetEntryEntity only delete the rows.
        this.resetEntryEntity(null, this.getDefaultRefProps());
        this.clearFilterAndPre();
        this.getView().updateView();
    }

    private void clearFilterAndPre() {
        // Dropping the cached preview model keeps onGetControl from rebuilding the grid for the
        // old source.
        this.getPageCache().remove(ENTRYGRIDMODEL);
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        filterGrid.SetValue(new FilterCondition());
    }

    /**
     * Fills the first page of the preview grid and returns false, after a tip, when the entity
     * cannot be queried. The total row count and page size are stored in the entry state so the
     * grid can page. For example, 120 matching rows with a page size of 50 give a row count of 120
     * and a first page starting at index 0.
     */
    private boolean createDocumentBody(String entityName) {
        int rowCount = 0;
        ManagePreEntryGridControl grid = (ManagePreEntryGridControl) this.getView().getControl(PENTRYENTITY);
        ModelEntryGrid entryGridModel = this.createEntryGridModel(entityName, grid);
        QFilter[] filters = new QFilter[0];
        if (!StringUtils.isBlank(entryGridModel.getFilterStr())) {
            // A blank filter, or one that cannot be parsed, leaves the query with no conditions.
            QFilter filter = QFilter.fromSerializedString(entryGridModel.getFilterStr());
            if (filter != null) {
                filters = filter.toArray();
            }
        }

        try {
            QueryServiceHelper.exists(entityName, null);
        } catch (Throwable ex) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("基础资料”%s“内容缺失，请检查。", "ManageObjectPlugin_6", "epm-epbs-formplugin", new Object[0]), entityName));
            return false;
        }

        // The count query uses the same filters as the rows, so the pager total matches what can
        // be shown.
        DynamicObject totalObject = QueryServiceHelper.queryOne(entityName, "count(1) as totalNumber", filters);
        if (!Objects.isNull(totalObject)) {
            rowCount = totalObject.getInt("totalNumber");
        }

        int pageRow = grid.getPageRow();
        String pagerowCacheStr = this.getPageCache().get(PAGEROW_CACHE);
        // The page size from the grid is cached on the first preview and reused afterwards.
        if (StringUtils.isBlank(pagerowCacheStr)) {
            this.getPageCache().put(PAGEROW_CACHE, String.valueOf(pageRow));
        } else {
            pageRow = Integer.parseInt(pagerowCacheStr);
        }

        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection(PENTRYENTITY);
        rows.clear();
        ManageHelper.createPreEntryGrid(entryGridModel, 0, pageRow, rows);
        billObj.getDataEntityState().setEntryRowCount(PENTRYENTITY, rowCount);
        billObj.getDataEntityState().setEntryPageSize(PENTRYENTITY, pageRow);
        billObj.getDataEntityState().setEntryStartRowIndex(PENTRYENTITY, 0);
        this.getView().updateView();
        return true;
    }

    /**
     * Builds the preview model from the selected fields, the current filter and the conversion
     * data, with no ordering. The model is cached so later requests through onGetControl use the
     * same model.
     */
    private ModelEntryGrid createEntryGridModel(String entityName, ManagePreEntryGridControl grid) {
        ModelEntryGrid entryGridModel = new ModelEntryGrid();
        entryGridModel.setEntityName(entityName);
        String selectFields = this.getSelectFields(grid);
        entryGridModel.setSelectFields(selectFields);
        String filters = this.getFilters();
        entryGridModel.setFilterStr(filters);
        entryGridModel.setConversionMap(this.getConversionMapData());
        entryGridModel.setOrderBys("");
        this.getPageCache().remove(ENTRYGRIDMODEL);
        this.getPageCache().put(ENTRYGRIDMODEL, SerializationUtils.toJsonString(entryGridModel));
        return entryGridModel;
    }

    private Map<String, HashMap<String, String>> getConversionMapData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        String entityName = this.getSourceNumber();
        return ManageHelper.getConversionMapData(entryEntity, entityName);
    }

    private String getSelectFields(ManagePreEntryGridControl grid) {
        StringBuilder selectFields = new StringBuilder();
        List<FieldEdit> fieldEdits = grid.getFieldEdits();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // Selecting more fields than the preview grid has columns throws a business exception that
        // shows the column count.
        if (entryEntity.size() > fieldEdits.size()) {
            throw new KDBizException(String.format(ResManager.loadKDString("选入字段不能大于“%s”,请重新选择。", "ManageObjectPlugin_19", "epm-epbs-formplugin", new Object[0]), fieldEdits.size()));
        } else {
            // preview columns are named a0, a1, ...; show one per selected field and hide the rest
            for (int i = 0; i < entryEntity.size(); ++i) {
                DynamicObject field = entryEntity.get(i);
                String sourcenumber = field.getString(SOURCENUMBER);
                selectFields.append(sourcenumber);
                if (i < entryEntity.size() - 1) {
                    selectFields.append(",");
                }

                // For example, 3 selected fields with 10 grid columns give "n1,n2,n3"; a0 to a2
                // are shown with the users' names as headers and a3 to a9 are hidden.
                grid.setColumnProperty("a" + i, "header", new LocaleString(field.getString(ZNAME)));
                FieldEdit fieldEdit = fieldEdits.get(i);
                fieldEdit.setVisible("a" + i, true);
            }

            for (int i = entryEntity.size(); i < fieldEdits.size(); ++i) {
                FieldEdit fieldEdit = fieldEdits.get(i);
                fieldEdit.setVisible("a" + i, false);
            }

            return selectFields.toString();
        }
    }

    /**
     * Builds a filter builder for the source entity from the filter grid's current condition;
     * getFilters and getFlexBDValueCondition both use it.
     */
    private FilterBuilder getCommonFilters() {
        FilterGrid filterGrid = (FilterGrid) this.getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        String formId = this.getSourceNumber();
        FilterBuilder filterBuilder = ManageHelper.getFilterBuilder(formId, filterCondition);
        return filterBuilder;
    }

    private String getFilters() {
        FilterBuilder filterBuilder = this.getCommonFilters();
        // "" when the condition yields no query filter.
        String filters = filterBuilder.getQFilter() == null ? "" : filterBuilder.getQFilter().toSerializedString();
        return filters;
    }

    /**
     * Records the selected fields and filter as JSON at preview time, so previewtagEvent can tell
     * whether they changed.
     */
    private void createFieldAndFilterCache() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        FlexBDValueCondition flexBDValueCondition = this.getFlexBDValueCondition();
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        map.put("entryEntity", entryEntity);
        map.put("flexBDValueCondition", flexBDValueCondition);
        this.getPageCache().remove(FIELD_FILTER_CACHE);
        this.getPageCache().put(FIELD_FILTER_CACHE, SerializationUtils.toJsonString(map));
    }

    private void previewtagEvent() {
        String entryentityMapStr = this.getPageCache().get(FIELD_FILTER_CACHE);
        // With no snapshot, no preview has been built, so there is nothing to hide.
        if (StringUtils.isNotEmpty(entryentityMapStr)) {
            DynamicObjectCollection newEntryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            FlexBDValueCondition newFlexBDValueCondition = this.getFlexBDValueCondition();
            Map<String, Object> newMap = Maps.newHashMapWithExpectedSize(2);
            newMap.put("entryEntity", newEntryEntity);
            newMap.put("flexBDValueCondition", newFlexBDValueCondition);
            // fields or filter changed since the last preview: hide the stale preview
            if (!ObjectUtils.nullSafeEquals(entryentityMapStr, SerializationUtils.toJsonString(newMap))) {
                this.setCtrlPreview(true);
            }
        }

    }

    /**
     * Builds the preview after checking that a source is chosen and fields are selected. The
     * entity type queries the chosen entity's id; any other type queries the assistant-data
     * entity. The grid is shown only when the body was built.
     */
    private void hyperlinkapClick() {
        String code = (String) this.getModel().getValue(TYPE);
        DynamicObject value = this.getValue();
        if (value == null) {
            if (BaseDataTypeEnum.DATABASE.eqScene(code)) {
                this.getView().showTipNotification(ResManager.loadKDString("值来源不能为空。", "ManageObjectPlugin_20", "epm-epbs-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("辅助值来源不能为空。", "ManageObjectPlugin_21", "epm-epbs-formplugin", new Object[0]));
            }

        } else {
            DynamicObjectCollection mzs = this.getModel().getEntryEntity(ENTRYENTITY);
            if (CollectionUtils.isEmpty(mzs)) {
                this.getView().showTipNotification(ResManager.loadKDString("选入字段不能为空。", "ManageObjectPlugin_8", "epm-epbs-formplugin", new Object[0]));
            } else {
                this.createFieldAndFilterCache();
                String entityName;
                if (BaseDataTypeEnum.DATABASE.eqScene(code)) {
                    entityName = value.getString("id");
                } else {
                    entityName = "bos_assistantdata_detail";
                }

                boolean flag = this.createDocumentBody(entityName);
                if (flag) {
                    this.setCtrlPreview(false);
                }

            }
        }
    }

    /**
     * Runs after a successful save for the first saved id. Fields deleted in this session are
     * cleared first and their columns released; then every custom field without a column gets one.
     */
    private void maintainRelationships(List<Object> ids) {
        if (!ids.isEmpty()) {
            String objectid = ids.get(0).toString();
            Set<Long> idsSet = Sets.newHashSetWithExpectedSize(16);
            String delCustomCacheStr = this.getPageCache().get(DELCUSTOM_CACHE);
            if (StringUtils.isNotEmpty(delCustomCacheStr)) {
                idsSet = SerializationUtils.fromJsonString(delCustomCacheStr, Set.class);
            }

            // resetData runs before doRelationships, so columns freed by deleted fields are
            // already free when new fields are given columns.
            if (idsSet != null && idsSet.size() > 0) {
                this.resetData(objectid, idsSet);
            }

            this.doRelationships(objectid);
        }
    }

    private void doRelationships(String objectid) {
        String seletFileds = "centryentity.id,centryentity.seq";
        // Loads the saved custom rows ordered by seq, so new fields get columns in row order.
        DynamicObject[] dys = BusinessDataServiceHelper.load("epbs_basedataobject", seletFileds, (new QFilter("id", "=", Long.valueOf(Long.parseLong(objectid)))).toArray(), "centryentity.seq");
        if (dys != null && dys.length > 0) {
            List<DynamicObject> filterCollect = Arrays.stream(dys).collect(Collectors.toList());
            DynamicObjectCollection centryentity = (DynamicObjectCollection) filterCollect.get(0).get(CENTRYENTITY);
            List<Long> collect = (List) centryentity.stream().map((c) -> {
                return c.getLong("id");
            }).collect(Collectors.toList());
            DynamicObject[] reDys = BusinessDataServiceHelper.load("epbs_basedatarelation", "fieldid,fieldname", (new QFBuilder("fieldid", "in", collect)).toArray());
            // custom fields that have no storage column assigned yet
            List<Long> filterCollectList;
            if (reDys != null && reDys.length > 0) {
                List<Long> reCollect = Arrays.stream(reDys).map((c) -> {
                    return c.getLong("fieldid");
                }).collect(Collectors.toList());
                // Keeps the entry ids that have no relation row yet.
                filterCollectList = collect.stream().filter((c) -> {
                    return !reCollect.contains(c);
                }).collect(Collectors.toList());
            } else {
                filterCollectList = collect;
            }

            if (filterCollectList.size() > 0) {
                List list = (List) ManageHelper.COUNTLIST.stream().collect(Collectors.toList());
                List filterList;
                if (reDys != null && reDys.length > 0) {
                    List<String> fieldList = Arrays.stream(reDys).map((c) -> {
                        return c.getString("fieldname");
                    }).collect(Collectors.toList());
                    // column numbers already taken, parsed from names like "field<n>"
                    List<Integer> fieldseqList = fieldList.stream().filter((c) -> {
                        return !StringUtils.isBlank(c);
                    }).map((c) -> {
                        // A name that does not split into "field" plus a number maps to -1, so it
                        // reserves nothing.
                        String[] fields = c.split("field");
                        Integer value = -1;
                        return fields.length == 2 && ManageHelper.isNumeric(fields[1]) ? Integer.parseInt(fields[1]) : value;
                    }).collect(Collectors.toList());
                    // For example, if COUNTLIST held 1 to 5 and field1 and field3 were taken, two
                    // new fields would get 2 and 4, the first free numbers in list order.
                    List filterFieldseqList = (List) list.stream().filter((c) -> {
                        return !fieldseqList.contains(c);
                    }).collect(Collectors.toList());
                    filterList = filterFieldseqList.subList(0, filterCollectList.size());
                } else {
                    // With no relation rows, every field is new, so collect and filterCollectList
                    // have the same size.
                    filterList = list.subList(0, collect.size());
                }

                this.saveBasicdatarelation(filterCollectList, filterList);
            }
        }

    }

    /**
     * Pairs the i-th new field id with the i-th free column number and saves one relation row per
     * field, with ids pre-generated in a single batch.
     */
    private void saveBasicdatarelation(List<Long> filterCollect, List filterList) {
        long[] longs = DBServiceHelper.genLongIds("epbs_basedatarelation", filterCollect.size());
        List<DynamicObject> dataSets = Lists.newArrayListWithExpectedSize(filterCollect.size());

        for (int i = 0; i < filterCollect.size(); ++i) {
            DynamicObject dataSet = BusinessDataServiceHelper.newDynamicObject("epbs_basedatarelation");
            dataSet.set("id", longs[i]);
            dataSet.set("fieldid", filterCollect.get(i));
            dataSet.set("fieldname", "field" + filterList.get(i));
            dataSets.add(dataSet);
        }

        SaveServiceHelper.save(dataSets.toArray(new DynamicObject[0]));
    }

    /**
     * For the deleted field ids, loads their column names, sets those columns to null on every
     * stored data row of this object and saves the rows. It then deletes the relation rows, which
     * frees the columns for reuse.
     */
    private void resetData(String objectId, Set<Long> set) {
        QFilter[] qFilters = (new QFBuilder("fieldid", "in", new ArrayList(set))).toArray();
        DynamicObject[] fieldnamesObject = BusinessDataServiceHelper.load("epbs_basedatarelation", "fieldname", qFilters);
        if (fieldnamesObject != null && fieldnamesObject.length > 0) {
            StringBuilder builder = new StringBuilder();
            Arrays.stream(fieldnamesObject).forEach((c) -> {
                builder.append(c.getString("fieldname")).append(",");
            });
            if (fieldnamesObject.length > 0) {
                // Removes the trailing comma, giving a select list such as "field2,field5".
                String fieldName = builder.toString().substring(0, builder.length() - 1);
                DynamicObject[] dataObject = BusinessDataServiceHelper.load("epbs_basedata", fieldName, new QFilter[]{new QFilter("objectid", "=", Long.valueOf(Long.parseLong(objectId)))});

                // clear the values stored in the columns of the deleted fields
                for (DynamicObject dy : dataObject) {
                    Arrays.stream(fieldnamesObject).forEach((c) -> {
                        dy.set(c.getString("fieldname"), null);
                    });
                }

                SaveServiceHelper.save(dataObject);
            }
        }

        DeleteServiceHelper.delete("epbs_basedatarelation", qFilters);
    }

    private void setIsPrimaryKeyVisible(boolean flag) {
        // Shows or hides the primary-key column; hiding it also clears every row's flag, so a
        // hidden flag cannot be saved.
        IFormView view = this.getView().getControl(CENTRYENTITY).getView();
        view.setVisible(flag, new String[]{ISPRIMARYKEY});
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CENTRYENTITY);
        if (!flag && !entryEntity.isEmpty()) {
            for (int i = 0; i < entryEntity.size(); ++i) {
                DynamicObject dynamicObject = entryEntity.get(i);
                dynamicObject.set(ISPRIMARYKEY, false);
            }

            this.getView().updateView(CENTRYENTITY);
        }

    }

    private void changeOtherIsprimarykey(ChangeData changeData) {
        // seq is 1-based, so row seq 3 is index 2 in the entry.
        int seq = changeData.getDataEntity().getInt("seq");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CENTRYENTITY);
        DynamicObject entryEntityData = entryEntity.get(seq - 1);
        boolean isprimarykey = entryEntityData.getBoolean(ISPRIMARYKEY);
        // When the box is cleared, the row's mustinput and islocked cells become editable again.
        if (!isprimarykey) {
            for (int i = 0; i < entryEntity.size(); ++i) {
                DynamicObject dynamicObject = entryEntity.get(i);
                if (dynamicObject.getInt("seq") == seq) {
                    dynamicObject.set(ISPRIMARYKEY, false);
                    this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"mustinput"});
                    this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"islocked"});
                    break;
                }
            }

            this.getView().updateView(CENTRYENTITY);
        } else if (!entryEntity.isEmpty()) {
            // only one primary key: clear the flag on the other rows, the key row becomes mandatory
            for (int i = 0; i < entryEntity.size(); ++i) {
                DynamicObject dynamicObject = entryEntity.get(i);
                if (dynamicObject.getInt("seq") != seq) {
                    dynamicObject.set(ISPRIMARYKEY, false);
                } else {
                    dynamicObject.set("mustinput", true);
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"mustinput"});
                }
            }

            this.getView().updateView(CENTRYENTITY);
        }

    }

    /**
     * Runs only in EDIT status. It caches the current key row's id for preSaveDatabase; if the
     * object already has stored data, it locks that row's mustinput and islocked cells, sets
     * islocked, and disables the key box on every row.
     */
    private void setIsPrimaryKeyLock() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.EDIT)) {
            String id = this.getModel().getValue("id").toString();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CENTRYENTITY);
            if (!entryEntity.isEmpty()) {
                List<DynamicObject> collect = (List) entryEntity.stream().filter((c) -> {
                    return c.getBoolean(ISPRIMARYKEY);
                }).collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    this.getPageCache().put(PRIMARYKEY_CACHE, collect.get(0).getString("id"));
                }
            }

            // once data exists for this object, the primary key can no longer be changed
            DynamicObject basicData = QueryServiceHelper.queryOne("epbs_basedata", "id", (new QFilter("objectid", "=", Long.parseLong(id))).toArray());
            if (basicData != null) {
                // A non-empty value here makes addCustom disable the key box on the last row.
                this.getPageCache().put(ISPRIMARYKEY_CACHE, id);
                if (!entryEntity.isEmpty()) {
                    for (int i = 0; i < entryEntity.size(); ++i) {
                        DynamicObject dynamicObject = entryEntity.get(i);
                        if (dynamicObject.getBoolean(ISPRIMARYKEY)) {
                            this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"mustinput"});
                            this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"islocked"});
                            dynamicObject.set("islocked", true);
                        }

                        this.getView().setEnable(Boolean.valueOf(false), i, new String[]{ISPRIMARYKEY});
                    }
                }
            }
        }

    }

    /**
     * Opens the field picker for the chosen entity or for assistant data, after checking that the
     * matching source is set. The current selection is passed in, and the reply comes back to
     * closedCallBack under the action id "propertyEdit".
     */
    public void edit(String code) {
        List list;
        String entityNumber;
        Object value;
        if (BaseDataTypeEnum.DATABASE.eqScene(code)) {
            value = this.getModel().getValue(VALUESOURCE);
            if (value == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“值来源”。", "ManageObjectPlugin_22", "epm-epbs-formplugin", new Object[0]));
                return;
            }

            entityNumber = this.getSourceNumber();
            list = this.getSelectValue();
            ManageRefPropsPlugin.openF7(this, ResManager.loadKDString("基础资料显示字段", "ManageObjectPlugin_24", "epm-epbs-formplugin", new Object[0]), entityNumber, list, "propertyEdit");
        } else {
            value = this.getModel().getValue(ASSISTANTTYPE);
            if (value == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“辅助值来源”。", "ManageObjectPlugin_23", "epm-epbs-formplugin", new Object[0]));
                return;
            }

            entityNumber = this.getSourceNumber();
            list = this.getSelectValue();
            ManageRefPropsPlugin.openF7(this, ResManager.loadKDString("辅助资料显示字段", "ManageObjectPlugin_25", "epm-epbs-formplugin", new Object[0]), entityNumber, list, "propertyEdit");
        }

    }

    /**
     * Deletes the focused custom row. Rows in a new record, or rows not yet saved (id 0), go at
     * once. For a saved row, a key row with stored data is refused, any other row with data asks
     * for confirmation (Yes leads to delete), and a row without data goes at once.
     */
    public void delCustom() {
        EntryGrid eg = (EntryGrid) this.getControl(CENTRYENTITY);
        int focusRow = eg.getEntryState().getFocusRow();
        if (focusRow < 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "ManageObjectPlugin_26", "epm-epbs-formplugin", new Object[0]));
        } else {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(CENTRYENTITY, focusRow);
            boolean isprimarykey = entryRowEntity.getBoolean(ISPRIMARYKEY);
            long id = entryRowEntity.getLong("id");
            if (!status.equals(OperationStatus.EDIT) || id == 0L) {
                int[] selectRows = new int[]{focusRow};
                this.addDelCustomCache(id);
                this.getModel().deleteEntryRows(CENTRYENTITY, selectRows);
                return;
            }

            DynamicObject basicData = this.getBasicData(id);
            if (isprimarykey && basicData != null) {
                this.getView().showTipNotification(ResManager.loadKDString("主键不可删除。", "ManageObjectPlugin_27", "epm-epbs-formplugin", new Object[0]));
                return;
            }

            if (basicData != null) {
                this.getView().showConfirm(ResManager.loadKDString("该字段下存在数据，是否继续进行删除？", "ManageObjectPlugin_28", "epm-epbs-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("callbackid_delete_confirm", this));
            } else {
                int[] selectRows = new int[]{focusRow};
                this.addDelCustomCache(id);
                this.getModel().deleteEntryRows(CENTRYENTITY, selectRows);
            }
        }

    }

    /**
     * Adds a saved entry id to the cached set of deleted fields; id 0 (an unsaved row) is not
     * recorded, because it has no column to release.
     */
    public void addDelCustomCache(Long id) {
        Set<Long> idsSet = Sets.newHashSetWithExpectedSize(16);
        String delCustomCacheStr = this.getPageCache().get(DELCUSTOM_CACHE);
        if (StringUtils.isNotEmpty(delCustomCacheStr)) {
            idsSet = SerializationUtils.fromJsonString(delCustomCacheStr, Set.class);
        }

        if (id != 0L) {
            idsSet.add(id);
            this.getPageCache().put(DELCUSTOM_CACHE, SerializationUtils.toJsonString(idsSet));
        }

    }

    /**
     * Returns a stored data row of this object whose column for the field is not null. It returns
     * null when the field has no column assigned or no value is stored.
     */
    public DynamicObject getBasicData(long id) {
        DynamicObject basicData = null;
        QFilter[] qFilters = (new QFBuilder("fieldid", "=", id)).toArray();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epbs_basedatarelation", "fieldname", qFilters);
        if (dynamicObject != null) {
            String fieldname = dynamicObject.getString("fieldname");
            String objectid = this.getModel().getValue("id").toString();
            qFilters = (new QFBuilder("objectid", "=", Long.parseLong(objectid))).add(new QFilter(fieldname, "is not null", "")).toArray();
            basicData = QueryServiceHelper.queryOne("epbs_basedata", fieldname, qFilters);
        }

        return basicData;
    }

    public void addCustom() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CENTRYENTITY);
        String cacheStr = this.getPageCache().get(ISPRIMARYKEY_CACHE);
        // Disables the primary-key box on the last row once the object has stored data.
        if (StringUtils.isNotEmpty(cacheStr) && !entryEntity.isEmpty()) {
            this.getView().setEnable(Boolean.valueOf(false), entryEntity.size() - 1, new String[]{ISPRIMARYKEY});
        }

    }

    /**
     * Empties the preview rows before closing. A copied record is returned to the parent if it was
     * saved and deleted otherwise. Any other record returns the ids cached at save, or its own id
     * in EDIT status.
     */
    public void barClose() {
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection(PENTRYENTITY);
        rows.clear();
        String objectStr = this.getPageCache().get(OBJECT_CLOSE_CACHE);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object isCopy = map.get("isCopy");
        if (Objects.equals(isCopy, true)) {
            // an unsaved copy is discarded on close
            String isSave = this.getPageCache().get(ISSAVE_CACHE);
            if ("T".equals(isSave)) {
                this.getView().returnDataToParent(this.getModel().getValue("id"));
            } else {
                Object id = this.getModel().getValue("id");
                QFBuilder qb = new QFBuilder("id", "=", id);
                DeleteServiceHelper.delete("epbs_basedataobject", qb.toArrays());
            }
        } else if (StringUtils.isNotEmpty(objectStr)) {
            this.getView().returnDataToParent(SerializationUtils.fromJsonString(objectStr, List.class));
        } else {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (status.equals(OperationStatus.EDIT)) {
                this.getView().returnDataToParent(this.getModel().getValue("id"));
            }
        }

        this.getView().close();
    }

    /**
     * Runs after the delete prompt is confirmed. It deletes the focused row and records a saved
     * row's id, so its stored values are cleared and its column released after the next save.
     */
    private void delete() {
        EntryGrid eg = (EntryGrid) this.getControl(CENTRYENTITY);
        int focusRow = eg.getEntryState().getFocusRow();
        if (focusRow >= 0) {
            int[] selectRows = new int[]{focusRow};
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(CENTRYENTITY, focusRow);
            long id = entryRowEntity.getLong("id");
            if (id != 0L) {
                this.addDelCustomCache(id);
            }

            this.getModel().deleteEntryRows(CENTRYENTITY, selectRows);
        }

    }
}
