/*
 * Runs the edit page of a multidimensional business model. It checks and saves the model record
 * and its dimension grid, enables or disables the model against the OLAP store, and opens the
 * priority and dimension-view sub-forms. A save first passes the checks in beforeDoOperation, then
 * afterDoOperation calls saveMultiBtn, which writes the model and hands off to saveDimList and
 * addInheritDim to rebuild the dimension reference rows. The page cache carries state between
 * events: "id_cache" holds the saved model id so later saves update rather than insert,
 * "view_cache" holds each dimension's saved views, and "old_view_cache" guards a view rollback.
 * Grid rows with source_l "1" are dimensions inherited from the business domain and are protected
 * from deletion and editing.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlRefParam;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.TXUtils;

/**
 * @Description 多维模型form插件
 */
public class BizModelMuitlFormPlugin extends BizModelDomainFormPlugin implements HyperLinkClickListener {

    /**
     * Item keys of the enable and disable toolbar buttons, also used as confirm callback ids.
     * PRIORITY_CACHE names the page cache key that propertyChanged clears when the priority field
     * is emptied.
     */
    public static final String BTN_ENABLE = "btn_enable";
    public static final String BTN_DISABLE = "btn_disable";
    public static final String PRIORITY_CACHE = "priority_cache";

    /**
     * Registers toolbar item clicks, clicks on the priority field and hyperlink clicks in the
     * dimlist grid, so these events reach itemClick, click and hyperLinkClick below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners("priority");
        EntryGrid entryGrid = this.getView().getControl("dimlist");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Cancels save and delete-entry operations that would leave the model invalid. Each failing
     * check shows one tip, sets cancel and returns, so each attempt shows at most one message and
     * skips the later checks.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operation = ((FormOperate) (args.getSource())).getOperateKey();
        // Both save variants share the same checks, in this order: required fields, code format, a
        // unique code on first insert, dimension consistency, and the four mandatory dimension
        // types.
        if ("savemulti".equals(operation)
                || "saveenablemulti".equals(operation)) {
            // This runs before the pattern match because it rejects a blank code; Pattern.matcher
            // would throw on a null code.
            if (this.beforeCheckNullView()) {
                args.setCancel(true);
                return;
            }

            String number = (String) getModel().getValue("number");
            // The code must have 3 to 50 letters, digits, underscores or hyphens, must not start
            // with "_" or "-", and must pass NumberRuleUtils.checkKeyWords. For example, "ab-1"
            // passes, while "-ab" matches the pattern but fails the startsWith check.
            boolean flag = Pattern.compile("^(?!_)[A-Za-z0-9_-]{3,50}$").matcher(number).matches()
                    && !number.startsWith("_") && !number.startsWith("-") && NumberRuleUtils.checkKeyWords(number);
            if (!flag) {
                this.getView().showTipNotification(ResManager.loadKDString("编码长度应为3到50个字符，仅可包含半角数字、字母、横线。编码不能以横线开头。请避免使用保留字段：all、other、none。", "BizModelMuitlFormPlugin_1", "epm-epbs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            String id = this.getPageCache().get("id_cache");
            // Uniqueness is checked only on a first insert: ADDNEW status with no id_cache, which
            // is the same condition saveMultiBtn uses to build a new record. Once a save has
            // stored id_cache, later saves on this page update the record and skip this query. The
            // lookup is scoped by number and the current model id.
            if (status.equals(OperationStatus.ADDNEW) && StringUtils.isBlank(id)) {
                if (QueryServiceHelper.exists(this.getMetaDataEntity(getView(), "epbs_bizmodel"), new QFilter("number", "=", number).and("model", "=", this.getModelId()).toArray())) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前体系下已存在编码为“%s”的模型。", "BizModelMuitlFormPlugin_2", "epm-epbs-formplugin", new Object[0]), number));
                    args.setCancel(true);
                    return;
                }
            }

            // checkDim returns a non-blank message when the grid is invalid, and that message
            // blocks the save.
            String dimCheckMsg = this.checkDim();
            if (!StringUtils.isBlank(dimCheckMsg)) {
                this.getView().showTipNotification(dimCheckMsg);
                args.setCancel(true);
                return;
            }
            // containerDefaultDim receives super.defaultDimList and returns the required dimension
            // types that are still missing; these are joined with "、" into the tip. A null or
            // empty set lets the save continue.
            Set defaultDimSet = this.containerDefaultDim(super.defaultDimList);
            if (defaultDimSet != null && defaultDimSet.size() > 0) {
                String nameStr = String.join("、", defaultDimSet);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("多维模型需包含“主体、科目、财年、期间”四个维度类型，需增加“%s”维度类型的维度。", "BizModelMuitlFormPlugin_3", "epm-epbs-formplugin", new Object[0]), nameStr));
                args.setCancel(true);
                return;
            }
        }
        //删除行前校验
        if (args.getSource() instanceof DeleteEntry) {
            // The model id comes from id_cache when it is set, otherwise from getId(). Each
            // selected row is classified. A row referenced by a relation model cancels at once.
            // Inherited and already-synced rows are collected and reported after the loop, with
            // inherited rows reported first.
            String idData = this.getPageCache().get("id_cache");
            Long id = this.getId();
            if (!StringUtils.isBlank(idData)) {
                id = Long.parseLong(idData);
            }
            EntryGrid entryGrid = (EntryGrid) this.getControl("dimlist");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length > 0) {
                List<String> errorMsgInheritList = new ArrayList<>();
                List<String> errorMsgCreateList = new ArrayList<>();
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("dimlist");
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject dynamicObject = entryEntity.get(selectRows[i]);
                    String sourceL = dynamicObject.getString("source_l");
                    long dimension = dynamicObject.getLong("id");
                    // A row with source_l "1" is inherited from the business domain and goes to
                    // the inherited list without the OLAP or relation checks.
                    if ("1".equals(sourceL)) {
                        errorMsgInheritList.add(dynamicObject.getString("dimname_l"));
                    } else {
                        String cubenumber = this.getView().getModel().getValue("cubenumber").toString();
                        // A dimension that already exists in the OLAP cube named by cubenumber
                        // cannot be removed from the grid.
                        boolean exists = OlapServiceHelper.isExistDimension(cubenumber, getModelId(), dynamicObject.get("dimnumber_l").toString());
                        if (exists) {
                            errorMsgCreateList.add(dynamicObject.getString("dimname_l"));
                        } else {
                            // Otherwise this looks for relation-model entries that use this
                            // dimension and select this model. The id != 0 test skips the block
                            // for a model that was never saved.
                            DynamicObjectCollection datas = QueryServiceHelper.query(this.getMetaDataEntity(getView(), "epbs_relationmodelentity"), "id,name,number,bizmodel,bizmodel.name", new QFilter[]{(new QFilter("dimensionid", "=", dimension)).and(new QFilter("selectmodelid", "=", id))});
                            if (datas.size() > 0 && id != 0) {
                                StringBuilder errorMsgBuf = new StringBuilder();
                                for (DynamicObject data : datas) {
                                    // Builds a list such as “A-r1“、“B-r2“、, and the substring
                                    // below drops the trailing 、 before the list goes into the
                                    // message.
                                    errorMsgBuf.append("“").append(data.getString("bizmodel.name")).append("-").append(data.getString("name")).append("“、");
                                }
                                String errorMsg = errorMsgBuf.toString();
                                if (errorMsg.length() > 0) {
                                    errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
                                }
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("维度”%1$s“被关系模型%2$s引用，不可删除。", "BizModelMuitlFormPlugin_4", "epm-epbs-formplugin", new Object[0]), dynamicObject.getString("dimname_l"), errorMsg));
                                args.setCancel(true);
                                return;
                            }
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(errorMsgInheritList)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("”%s“是从业务模型继承的维度，不可删除。", "BizModelMuitlFormPlugin_5", "epm-epbs-formplugin", new Object[0]), String.join("、", errorMsgInheritList)));
                    args.setCancel(true);
                    return;
                }

                if (CollectionUtils.isNotEmpty(errorMsgCreateList)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("”%s“已同步到多维库，不可删除。", "BizModelMuitlFormPlugin_6", "epm-epbs-formplugin", new Object[0]), String.join("、", errorMsgCreateList)));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Clicking the priority field opens the priority editor; other keys are handled only by the
     * parent.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("priority".equals(key)) {
            showPriorityEdit(key);
        }
    }

    /**
     * A refresh discards unsaved grid edits, so when isChangeDimListData reports changes the user
     * must confirm first. The Yes answer arrives in confirmCallBack under "btn_mrefresh", which
     * runs the same createData and success tip as the else branch.
     */
    @Override
    public void refreshDimListData() {
        boolean changeDimListData = this.isChangeDimListData();
        if (changeDimListData) {
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改维度内容，是否不保存直接刷新？若不保存，将丢失这些更改。", "BizModelMuitlFormPlugin_7", "epm-epbs-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_mrefresh", this));
        } else {
            this.createData();
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "BizModelMuitlFormPlugin_8", "epm-epbs-formplugin", new Object[0]));
        }
    }

    /**
     * Dispatches confirmations by callback id and acts only on Yes. "btn_mrefresh" reloads the
     * grid, and "btn_enable" enables without saving pending grid edits. "btn_showdowdku" first
     * saves the model as "savemulti" and then opens the dimension view.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes == evt.getResult()) {
            switch (evt.getCallBackId()) {
                case "btn_mrefresh":
                    this.createData();
                    this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "BizModelMuitlFormPlugin_8", "epm-epbs-formplugin", new Object[0]));
                    break;
                case "btn_enable":
                    this.enableData();
                    break;
                case "btn_showdowdku":
                    OperationStatus status = this.getView().getFormShowParameter().getStatus();
                    this.saveMultiBtn(status, this.getBusinessdomainid(), "savemulti");
                    // The custom value is the row's dimension id, passed as a string by
                    // hyperLinkClick; a blank value opens the view with null.
                    String dimId = evt.getCustomVaule();
                    if (StringUtils.isNotBlank(dimId)) {
                        super.showDoWdKu(Long.parseLong(dimId));
                    } else {
                        super.showDoWdKu(null);
                    }
            }
        }

    }

    /**
     * 刷新维度
     */
    public void createData() {
        // The order matters. createMutillDimList removes "default_dimtype_cache", clears the grid
        // and reloads the inherited rows; createDimList then runs on that grid, and only after it
        // does createLackDimList fill that cache key with super.defaultDimList.
        this.createMutillDimList();
        this.createDimList();
        this.createLackDimList("default_dimtype_cache", super.defaultDimList);
    }

    /**
     * Calls checkDimRefChanged(false) and ignores its result. For the dimlist grid it then applies
     * the inherited-row field locks of setEnable.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        super.checkDimRefChanged(false);
        String entryGridKey = ((EntryGrid) evt.getSource()).getKey();
        if ("dimlist".equals(entryGridKey)) {
            this.setEnable();
        }
    }

    /**
     * Reads the current dimlist row. For a row with source_l "1" it disables the dimview and
     * aggoprttype fields, so inherited dimensions keep their settings. A null row entity is
     * ignored.
     */
    public void setEnable() {
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("dimlist");
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("dimlist", entryCurrentRowIndex);
        if (entryRowEntity != null) {
            String sourceL = entryRowEntity.getString("source_l");
            if ("1".equals(sourceL)) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"dimview", "aggoprttype"});
            }
        }

    }

    /**
     * Handles the enable, disable and refresh toolbar items. Enable and disable first require
     * checkDimRefChanged(false) to return true.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_enable":
                if (!checkDimRefChanged(false)) {
                    return;
                }
                // Enabling needs a saved model: an id in id_cache or an "id" custom parameter the
                // form was opened with. With neither, the user is told to save first.
                String id = this.getPageCache().get("id_cache");
                if (StringUtils.isBlank(id)) {
                    Object sourceId = this.getView().getFormShowParameter().getCustomParam("id");
                    if (StringUtils.isBlank(sourceId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先保存数据后再进行操作。", "BizModelMuitlFormPlugin_9", "epm-epbs-formplugin", new Object[0]));
                        return;
                    }
                }
                // Enabling does not save pending grid edits, so the user confirms through
                // "btn_enable" first. With no changes, enableData runs at once.
                boolean changeDimListData = this.isChangeDimListData();
                if (changeDimListData) {
                    this.getView().showConfirm(ResManager.loadKDString("检测到您有维度更改内容，是否不保存直接启用？若不保存，将丢失这些更改。", "BizModelMuitlFormPlugin_10", "epm-epbs-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_enable", this));
                } else {
                    this.enableData();
                }
                break;
            case "btn_disable":
                if (!checkDimRefChanged(false)) {
                    return;
                }
                // A blank result from setStatus stops the handler before the form, the cache or
                // the log are touched.
                String resStatus = BizModelServiceHelper.setStatus(false, this, this.getMetaDataEntity(getView(), "epbs_bizmodel"));
                if (StringUtils.isBlank(resStatus)) {
                    return;
                }
                // After disabling, enable is set to "0" and the view is unlocked. The cached model
                // key is then invalidated, setEnableflexVisible(false) is called and a disable log
                // entry with the model code is written.
                this.getModel().setValue("enable", "0");
                this.lockOrUnlockView(false);
                EpbsModelCacheHelper.invalidateModelKeyById(this.getModelId());
                this.setEnableflexVisible(false);

                // The log's app number is the model's source app number lowercased with the
                // English locale, so the result does not depend on the server's default locale.
                String appNum = ModelCacheHelper.getModel(getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
                if (!StringUtils.isBlank(resStatus)) {
                    OperationLogUtil.writeLog(appNum, getView().getEntityId(), OperationTypeEnum.DISABLE, OperationMsgUtil.getDisableSucWithNumber((String) this.getModel().getValue("number")));
                }
                break;
            case "btn_mrefresh":
                this.refreshDimListData();
                break;
        }

    }


    /**
     * Enables the saved model. It first runs the same dimension and mandatory-type checks as
     * saving; a failed check shows a tip and returns. Inside one TXUtils.required block it then
     * sets the status, marks unsynced dimension references as synced, builds the enable
     * parameters, and runs the OLAP enable and initialisation. Finally it updates the form and
     * writes the log.
     */
    public void enableData() {
        String dimCheckMsg = this.checkDim();
        if (!StringUtils.isBlank(dimCheckMsg)) {
            this.getView().showTipNotification(dimCheckMsg);
            return;
        }

        Set defaultDimSet = containerDefaultDim(super.defaultDimList);
        if (defaultDimSet != null && defaultDimSet.size() > 0) {
            String nameStr = String.join("、", defaultDimSet);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("多维模型需包含“主体、科目、财年、期间”四个维度类型，需增加“%s”维度类型的维度。", "BizModelMuitlFormPlugin_3", "epm-epbs-formplugin", new Object[0]), nameStr));
            return;
        }
        TXUtils.required((txhandle) -> {
            // The model cache is read before setStatus and invalidated near the end of the block,
            // after the enable calls have used it.
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            String resStatus = BizModelServiceHelper.setStatus(true, this, this.getMetaDataEntity(getView(), "epbs_bizmodel"));
            if (StringUtils.isBlank(resStatus)) {
                return;
            }
            // Resolves the model id the same way itemClick does. If the "id" parameter is empty,
            // it exits without a message.
            String id = this.getPageCache().get("id_cache");
            if (StringUtils.isBlank(id)) {
                Object sourceId = this.getView().getFormShowParameter().getCustomParam("id");
                if (ObjectUtils.isEmpty(sourceId)) {
                    return;
                }
                id = sourceId.toString();
            }
            // Selects the dimension references of this model whose issync is "0" and sets them to
            // "1" before enabling. Rows holding any other value are left as they are.
            Set<Long> idSet = QueryServiceHelper.query(this.getMetaDataEntity(getView(), "epbs_dimmodelref"), "id", (new QFilter("bizmodel.id", "=", Long.parseLong(id))).and(new QFilter("issync", "=", "0")).toArray()).stream().map((c) -> {
                return c.getLong("id");
            }).collect(Collectors.toSet());
            Object[] idArray = idSet.toArray();
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.getMetaDataEntity(getView(), "epbs_dimmodelref"));
            DynamicObject[] tempObjs = BusinessDataServiceHelper.load(idArray, dataEntityType);
            if (tempObjs != null) {
                for (DynamicObject tempObj : tempObjs) {
                    tempObj.set("issync", "1");
                }
                SaveServiceHelper.save(tempObjs);
            }
            // creteBizModelMuitlRefParam is given the cache, the model id and an empty params
            // object. executeBizModelMuitlEnable then receives that object, and initOLAPBase runs
            // after it.
            BizModelMuitlRefParam params = new BizModelMuitlRefParam();
            BizModelServiceHelper.creteBizModelMuitlRefParam(modelCache, Long.parseLong(id), params);
            BizModelServiceHelper.executeBizModelMuitlEnable(this.getModelId(), Long.parseLong(id), params);
            BizModelInitHelper.initOLAPBase(Long.parseLong(id), modelCache);
            // The form is marked enabled ("1") and locked only after the enable and OLAP
            // initialisation calls return.
            this.getModel().setValue("enable", "1");
            this.lockOrUnlockView(true);
            EpbsModelCacheHelper.invalidateModelKeyById(this.getModelId());
            this.setEnableflexVisible(true);
            String appNum = ModelCacheHelper.getModel(getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
            OperationLogUtil.writeLog(appNum, getView().getEntityId(), OperationTypeEnum.ENABLE, OperationMsgUtil.getEnableSucWithNumber((String) this.getModel().getValue("number")));
        });
    }

    /**
     * For a new form the inherited rows are loaded before the parent builds its data. The missing
     * default types are computed after the parent runs, and the priority value and text are
     * initialised last.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.createMutillDimList();
        super.afterCreateNewData(e);
        this.createLackDimList("default_dimtype_cache", super.defaultDimList);
        BizModelServiceHelper.setPriorityValue(this, "priorityvalue");
        BizModelServiceHelper.setPriorityText(this, "priority", true);
    }

    /**
     * Handles three fields before passing the event to the parent: dimview edits on synced
     * dimensions, clearing of priority, and dimname changes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newData = e.getChangeSet()[0].getNewValue();
        Object oldData = e.getChangeSet()[0].getOldValue();
        if ("dimview".equals(name)) {
            //多维模型视图新旧值比较，不允许删除同步库视图
            String modelentity = (String) getModel().getValue("modelentity");
            // flag is true when the edited record is the business domain itself; the synced-view
            // rule applies only when it is false.
            boolean flag = this.getMetaDataEntity(getView(), "epbs_businessdomain").equals(modelentity);
            // "old_view_cache" is set just before the rollback below. The setValue that restores
            // the old views raises this event again, and this branch consumes the flag so that the
            // second event is not checked.
            String oldViewStr = getPageCache().get("old_view_cache");
            if (!StringUtils.isBlank(oldViewStr)) {
                getPageCache().remove("old_view_cache");
            } else {
                if (!flag && newData != oldData) {
                    //修改已同步的维度视图
                    int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("dimlist");
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("dimlist", entryCurrentRowIndex);
                    // The rule applies only when the current row's dimension already exists in the
                    // cube; entryRowEntity is tested for null before it is read.
                    boolean exists = entryRowEntity != null && OlapServiceHelper.isExistDimension(this.getView().getModel().getValue("cubenumber").toString(), getModelId(), entryRowEntity.get("dimnumber_l").toString());
                    if (exists && newData != null && entryRowEntity != null) {
                        MulBasedataDynamicObjectCollection viewList = ((MulBasedataDynamicObjectCollection) newData);
                        // view_cache is written by saveDimList as dimension id -> [saved dimview
                        // string, comma-joined view names]. Index 0 gives the saved view ids and
                        // index 1 the names shown in the tip.
                        LinkedHashMap<Long, List<String>> viewsFromCache = getViewsFromCache(this.getPageCache(), "view_cache");
                        List<String> list = viewsFromCache.get(entryRowEntity.getLong("id"));
                        if (list.size() == 2) {
                            // The new view ids come from the third property of each selected
                            // multi-basedata row, parsed as long.
                            List<Long> newViewIds = viewList.stream().map((c) -> {
                                return Long.parseLong(c.get(2).toString());
                            }).collect(Collectors.toList());
                            String dimviewStr = list.get(0);

                            List<Long> viewIds = Arrays.asList(getViewIds(dimviewStr));
                            // The new selection must keep every saved view. For example, saved
                            // views {7, 9} with a new selection of {7} fail, while {7, 9, 12}
                            // pass. On failure the old value is restored and the method returns
                            // without calling the parent handler.
                            boolean contains = newViewIds.containsAll(viewIds);
                            if (!contains) {
                                this.getPageCache().put("old_view_cache", oldData.toString());
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”为已同步的维度，必须包括“%2$s”视图。", "BizModelMuitlFormPlugin_15", "epm-epbs-formplugin", new Object[0]), entryRowEntity.get("dimnumber_l").toString(), list.get(1)));
                                this.getView().getModel().setValue("dimview", oldData);
                                return;
                            }
                        }
                    }
                }

            }
        }else if ("priority".equals(name)) {
            // Clearing the priority field also clears priorityvalue and the priority cache entry.
            if (StringUtils.isBlank(newData)) {
                this.getView().getModel().setValue("priorityvalue", "");
                this.getPageCache().put("priority_cache", "");
            }
        } else if ("dimname".equals(name)) {
            dimNameChanged();
        }
        super.propertyChanged(e);
    }


    /**
     * Does nothing after a failed operation. Both save operations go to saveMultiBtn, which writes
     * the records. After deleteentry the inherited-row locks and the priority text are refreshed,
     * because the rows changed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        Long businessdomainid = this.getBusinessdomainid();
        if (!"savemulti".equals(operateKey)
                && !"saveenablemulti".equals(operateKey)) {
            if ("deleteentry".equals(operateKey)) {
                this.setEnable();
                BizModelServiceHelper.setPriorityText(this, "priority", true);
            }

        } else {
            saveMultiBtn(status, businessdomainid, operateKey);

        }
    }

    /*
     * 处理保存按钮
     * */
    private void saveMultiBtn(OperationStatus status, Long businessdomainid, String operateKey) {
        // Writes the model record and then its dimension rows. A new record is built only when the
        // status is ADDNEW and id_cache is empty. Otherwise the record is loaded by id_cache or by
        // the "id" parameter, and only the modifier fields are refreshed.
        DynamicObject bizModel = null;
        // An id is generated up front; in the existing-record branch it is replaced by the parsed
        // id of the loaded record.
        long bizModelId = GlobalIdUtil.genGlobalLongId();
        String id = this.getPageCache().get("id_cache");
        if (status.equals(OperationStatus.ADDNEW) && StringUtils.isBlank(id)) {
            bizModel = BusinessDataServiceHelper.newDynamicObject(this.getMetaDataEntity(getView(), "epbs_bizmodel"));
            bizModel.set("id", bizModelId);
            bizModel.set("number", this.getModel().getValue("number"));
            // creator and modifier are the current request's user id, parsed to long.
            bizModel.set("creator", Long.parseLong(RequestContext.get().getUserId()));
            bizModel.set("createtime", TimeServiceHelper.now());
            bizModel.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            bizModel.set("modifytime", TimeServiceHelper.now());
            bizModel.set("businessdomainid", businessdomainid);
            bizModel.set("model", this.getModelId());
        } else {
            Object soucreId = id;
            if (StringUtils.isBlank(id)) {
                soucreId = this.getView().getFormShowParameter().getCustomParam("id");
            }
            bizModelId = Long.parseLong(soucreId.toString());
            bizModel = BusinessDataServiceHelper.loadSingle(soucreId, this.getMetaDataEntity(getView(), "epbs_bizmodel"));
            bizModel.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            bizModel.set("modifytime", TimeServiceHelper.now());
        }
        // The cube number is the model id followed by the code; for example, model 1001 with code
        // "sales" gives "1001sales". It is recomputed on every save and written back to the form
        // below.
        String cubeNumber = String.valueOf(this.getModelId()) + this.getModel().getValue("number");
        bizModel.set("cubenumber", cubeNumber);
        // "saveenablemulti" stores enable "1" and locks the view. "savemulti" stores "2" when no
        // cube with this number exists yet and "0" when one does. The view is unlocked in both
        // non-enable cases.
        if ("saveenablemulti".equals(operateKey)) {
            bizModel.set("enable", "1");
            this.lockOrUnlockView(true);
        } else {
            if ("savemulti".equals(operateKey)) {
                boolean existCube = OlapServiceHelper.isExistCube(cubeNumber, this.getModelId());
                if (!existCube) {
                    bizModel.set("enable", "2");
                } else {
                    bizModel.set("enable", "0");
                }
            } else {
                bizModel.set("enable", "0");
            }
            this.lockOrUnlockView(false);
        }
        bizModel.set("name", this.getModel().getValue("name"));
        // The priority comes from the priorityvalue field that closedCallBack fills from the
        // priority form, not from the displayed priority text.
        bizModel.set("priority", this.getModel().getValue("priorityvalue"));
        bizModel.set("type", "1");
        // Copies into final locals because the lambda below cannot capture the reassigned
        // variables.
        DynamicObject finalBizModel = bizModel;
        long finalBizModelId = bizModelId;
        // The record save, the id_cache update, the dimension rewrite and the cache invalidation
        // run in one TXUtils.required block. id_cache is set right after the save, so saveDimList,
        // createData and any later save on this page treat the model as existing.
        TXUtils.required(txhandle -> {
            SaveServiceHelper.save(new DynamicObject[]{finalBizModel});
            this.getPageCache().put("id_cache", String.valueOf(finalBizModelId));
            //保存维度
            this.saveDimList(finalBizModel.getLong("id"), operateKey);
            // The invalidation runs before EpbsModelCacheHelper.get supplies the cache to
            // initOLAPBase.
            EpbsModelCacheHelper.invalidateModelKeyById(this.getModelId());
            if ("saveenablemulti".equals(operateKey)) {
                BizModelInitHelper.initOLAPBase(finalBizModelId, EpbsModelCacheHelper.get(this.getModelId()));
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizModelMuitlFormPlugin_16", "epm-epbs-formplugin", new Object[0]));
            this.getView().getModel().setValue("cubenumber", String.valueOf(this.getModelId()) + this.getModel().getValue("number"));
            // The code field is locked after saving; the cube number above is derived from it.
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"});

            String appNum = ModelCacheHelper.getModel(getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
            OperationLogUtil.writeLog(appNum, getView().getEntityId(), OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber((String) getModel().getValue("number")));
            this.getView().updateView();
        });
    }


    /**
     * Receives the priority form's result under action id "priority". A null or empty map changes
     * nothing. A null "selectData" is stored as an empty string, and the value and text helpers
     * then refresh the display.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("priority".equals(actionId)) {
            Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
            if (returnData != null && returnData.size() > 0) {
                String _cacheStr = returnData.get("selectData") == null ? "" : (String) returnData.get("selectData");
                this.getModel().setValue("priorityvalue", _cacheStr);
                BizModelServiceHelper.setPriorityValue(this, "priorityvalue");
                BizModelServiceHelper.setPriorityText(this, "priority", true);
            }
        }
    }

    //多业务模型维度超链接点击事件
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Clicking a dimension code opens that dimension's view through showDoWdKu, but the grid
        // must pass checkDim first. With unsaved changes, a model that was never saved (id 0) is
        // refused. Otherwise the user is asked to save, and the dimension id is passed as the
        // confirm's custom value for confirmCallBack.
        String column = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if ("dimnumber_l".equals(column)) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("dimlist", rowIndex);
            long dimId = entryRowEntity.getLong("id");
            String dimCheckMsg = this.checkDim();
            if (!StringUtils.isBlank(dimCheckMsg)) {
                this.getView().showTipNotification(dimCheckMsg);
                return;
            }
            boolean changeDimListData = this.isChangeDimListData();
            if (changeDimListData) {
                Long id = getBizModelId();
                if (id == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存模型。", "BizModelDomainFormPlugin_11", "epm-epbs-formplugin", new Object[0]));
                    return;
                }
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_showdowdku", this);
                this.getView().showConfirm(ResManager.loadKDString("检测到您对当前界面有改动，是否保存当前模型？", "BizModelMuitlFormPlugin_19", "epm-epbs-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks, null, String.valueOf(dimId));
            } else {
                showDoWdKu(dimId);
            }
        }
    }

    /**
     * Opens the priority form as a modal, passing the grid rows as JSON and the current
     * priorityvalue. The close callback, keyed by the field key, routes the result to
     * closedCallBack. The page id joins this page's id with the form id, so each parent page has
     * its own priority page.
     */
    private void showPriorityEdit(String key) {
        String jsonString = SerializationUtils.toJsonString(createDimMap());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(this.getMetaDataEntity(getView(), "epbs_priorityref"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.setCustomParam("dimlist", jsonString);
        formShowParameter.setCustomParam("priority_cache", getModel().getValue("priorityvalue"));
        formShowParameter.setPageId(this.getView().getPageId() + formShowParameter.getFormId());
        formShowParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(formShowParameter);
    }

    /*
     * 获取维度信息换成map
     * */
    private List<Map<String, String>> createDimMap() {
        // Copies each grid row's id, code, name, type, aggregation, description, source and view
        // string into its own map. Maps are added in grid order, so an empty grid gives an empty
        // list.
        List<Map<String, String>> result = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        for (DynamicObject dim : entryEntity) {
            Map map = new HashMap();
            map.put("id", dim.get("id"));
            map.put("dimnumber_l", dim.get("dimnumber_l"));
            map.put("dimname_l", dim.get("dimname_l"));
            map.put("dimtype_l", dim.get("dimtype_l"));
            map.put("aggoprttype_l", dim.get("aggoprttype_l"));
            map.put("dimdescription_l", dim.getString("dimdescription_l"));
            map.put("source_l", dim.getString("source_l"));
            map.put("dimview_l", dim.getString("dimview_l"));
            result.add(map);
        }
        return result;

    }


    /**
     * 此为multi保存的维度，保存到bizmodel或businessdomain上
     */
    protected void saveDimList(Long mainId, String operateKey) {
        // Rebuilds the dimension references of mainId from the grid. Each grid row gets a new
        // reference with a fresh id and a 1-based dseq in grid order. Own rows are kept unless the
        // business domain already references that dimension; inherited rows only record their
        // dseq, and addInheritDim supplies their references. Old references of mainId are then
        // deleted, the new list is saved and the grid is reloaded.
        Map<Long, Long> dimIdAndViewIdMap = Maps.newHashMapWithExpectedSize(7);
        Long businessdomainid = this.getBusinessdomainid();
        // busDimSet holds the dimension ids referenced by the business domain; own rows with those
        // ids are not added to the list.
        DynamicObject[] dimModels = BusinessDataServiceHelper.load(this.getMetaDataEntity(getView(), "epbs_dimmodelref"), "dimension", new QFilter("businessdomain", "=", businessdomainid).toArray());
        Set<Long> busDimSet = Arrays.stream(dimModels).map((c) -> {
            return c.getLong("dimension.id");
        }).collect(Collectors.toSet());
        String modelEntity = (String) getModel().getValue("modelentity");
        // The owner column is "businessdomain" when the edited record is the business domain and
        // "bizmodel" otherwise; the same key scopes the delete below.
        String mainKey = this.getMetaDataEntity(getView(), "epbs_businessdomain").equals(modelEntity) ? "businessdomain" : "bizmodel";
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimlist");
        LinkedHashMap<Long, List<String>> result = new LinkedHashMap<>(16);
        List<DynamicObject> dimRefList = new ArrayList<>(10);
        String cubenumber = this.getView().getModel().getValue("cubenumber").toString();
        Map<Long, Integer> dseqMap = new HashMap<>(16);
        int dseq = 1;
        for (DynamicObject dim : entryEntity) {
            DynamicObject dimRef = BusinessDataServiceHelper.newDynamicObject(this.getMetaDataEntity(getView(), "epbs_dimmodelref"));
            long dimRefId = GlobalIdUtil.genGlobalLongId();
            dimRef.set(mainKey, mainId);
            dimRef.set("id", dimRefId);
            long dimId = dim.getLong("id");
            dimRef.set("dimension", dimId);
            // saveDimNameAndId is called for every row, inherited ones included.
            this.saveDimNameAndId(dim, dimId);
            dimRef.set("model", this.getModelId());
            dimRef.set("aggoprttype", dim.getString("aggoprttype_l"));
            dimRef.set("createtype", dim.getString("createtype_l"));
            dimRef.set("dseq", dseq);
            DynamicObjectCollection dimviews = dimRef.getDynamicObjectCollection("dimviews");
            dimviews.clear();
            // Each view id parsed from dimview_l becomes one dimviews row, and the view names are
            // read back from those rows for view_cache.
            String dimviewStr = dim.getString("dimview_l");
            Long[] viewIds = this.getViewIds(dimviewStr);
            List viewNameList = new ArrayList(viewIds.length);
            for (Long viewId : viewIds) {
                DynamicObject viewRef = new DynamicObject(dimviews.getDynamicObjectType());
                viewRef.set("view", viewId);
                dimviews.add(viewRef);
                viewNameList.add(viewRef.get("view.name"));
            }

            // With "saveenablemulti", every reference is marked synced and the first view of each
            // dimension is recorded for the enable parameters. Otherwise a reference is marked
            // synced only if its dimension already exists in the cube.
            if ("saveenablemulti".equals(operateKey)) {
                dimRef.set("issync", "1");
                if (viewIds != null && viewIds.length > 0) {
                    dimIdAndViewIdMap.put(dimId, viewIds[0]);
                }
            } else {
                boolean exists = OlapServiceHelper.isExistDimension(cubenumber, this.getModelId(), dim.get("dimnumber_l").toString());
                if (exists) {
                    dimRef.set("issync", "1");
                }
            }

            // Example: grid rows A (inherited), B and C get dseq 1, 2 and 3. A's 1 goes into
            // dseqMap for addInheritDim, while B and C are saved unless the business domain
            // already references them.
            String sourceL = dim.getString("source_l");
            if ("1".equals(sourceL)) {
                dseqMap.put(dim.getLong("id"), dseq);
            } else if (!busDimSet.contains(dimId)) {
                dimRefList.add(dimRef);
            }
            String viewNameStr = String.join(",", viewNameList);
            // Each view_cache entry is the pair [dimview string, view names] that propertyChanged
            // reads to stop synced views from being removed. The cache is replaced only when the
            // grid has rows.
            result.put(dim.getLong("id"), Arrays.asList(dimviewStr, viewNameStr));
            ++dseq;
        }
        if (result.size() > 0) {
            this.cacheViews(this.getPageCache(), result, "view_cache");
        }


        //继承的业务模型维度需要增加bizodelId
        this.addInheritDim(mainKey, mainId, dimRefList, dseqMap, operateKey);

        //先删后增
        DeleteServiceHelper.delete(this.getMetaDataEntity(getView(), "epbs_dimmodelref"), (new QFilter(mainKey, "=", mainId)).toArray());
        // Own and inherited references are saved together under fresh ids, so the previous
        // reference ids do not survive a save.
        SaveServiceHelper.save(dimRefList.toArray(new DynamicObject[0]));
        // For save-and-enable, the enable call receives only the first-view map built in the loop.
        if ("saveenablemulti".equals(operateKey)) {
            BizModelMuitlRefParam params = new BizModelMuitlRefParam();
            params.setDimIdAndViewIdMap(dimIdAndViewIdMap);
            BizModelServiceHelper.executeBizModelMuitlEnable(this.getModelId(), mainId, params);
        }
        // createData reloads the grid after the model id has been placed in id_cache.
        this.createData();
    }


    /**
     * 继承载入的维度增加bizmodelid
     */
    private void addInheritDim(String mainKey, Long mainId, List<DynamicObject> dimRefList, Map<Long, Integer> dseqMap, String operateKey) {
        // Applies only to a business model under a non-zero business domain. Each reference of the
        // business domain is copied into a new reference owned by mainId. The copy gets sourcedim
        // and dimension set to the same dimension, createtype BUSINESSDIM, the domain's
        // aggregation and views, and the dseq recorded in dseqMap.
        String cubenumber = this.getView().getModel().getValue("cubenumber").toString();
        String modelEntity = (String) getModel().getValue("modelentity");
        if (!this.getMetaDataEntity(getView(), "epbs_businessdomain").equals(modelEntity)) {
            Long businessdomainid = this.getBusinessdomainid();
            if (businessdomainid != 0) {
                DynamicObject[] dimRefs = BusinessDataServiceHelper.load(this.getMetaDataEntity(getView(), "epbs_dimmodelref"), "dimension,aggoprttype,dimviews.view,sourcedim", (new QFilter("businessdomain", "=", businessdomainid)).toArray());
                if (dimRefs != null && dimRefs.length > 0) {
                    for (int i = 0; i < dimRefs.length; ++i) {
                        DynamicObject dimRef = BusinessDataServiceHelper.newDynamicObject(this.getMetaDataEntity(getView(), "epbs_dimmodelref"));
                        DynamicObject dimDynamicObject = dimRefs[i];
                        DynamicObject dimension = dimDynamicObject.getDynamicObject("dimension");
                        long dimRefId = GlobalIdUtil.genGlobalLongId();
                        dimRef.set("sourcedim", dimension.getLong("id"));
                        dimRef.set(mainKey, mainId);
                        Integer dseq = dseqMap.get(dimension.getLong("id"));
                        dimRef.set("dseq", dseq);
                        dimRef.set("id", dimRefId);
                        long dimId = dimension.getLong("id");
                        dimRef.set("dimension", dimId);
                        dimRef.set("model", this.getModelId());
                        dimRef.set("createtype", BizModelCreateTypeEnum.BUSINESSDIM.getValue());
                        // Sync marking follows saveDimList, but the cube lookup uses the
                        // dimension's own number instead of a grid column.
                        if ("saveenablemulti".equals(operateKey)) {
                            dimRef.set("issync", "1");
                        } else {
                            boolean exists = OlapServiceHelper.isExistDimension(cubenumber, this.getModelId(), dimension.get("number").toString());
                            if (exists) {
                                dimRef.set("issync", "1");
                            }
                        }
                        dimRef.set("aggoprttype", dimDynamicObject.getString("aggoprttype"));
                        DynamicObjectCollection dimviews = dimRef.getDynamicObjectCollection("dimviews");
                        dimviews.clear();
                        dimDynamicObject.getDynamicObjectCollection("dimviews").stream().forEach((c) -> {
                            DynamicObject viewRef = new DynamicObject(dimviews.getDynamicObjectType());
                            viewRef.set("view", c.getLong("view.id"));
                            dimviews.add(viewRef);
                        });
                        dimRefList.add(dimRef);
                    }
                }

            }
        }
    }


    /**
     * 拿到业务模型维度默认信息
     */
    public void createMutillDimList() {
        // Reloads the inherited part of the grid. It removes "default_dimtype_cache" for
        // createLackDimList and clears the grid. For a model with no id it then loads the business
        // domain's references and adds them with source "1"; for a saved model the grid is left
        // empty here. Without a business domain the grid is simply cleared.
        String modelentity = (String) getModel().getValue("modelentity");
        this.getPageCache().remove("default_dimtype_cache");
        Long businessdomainid = this.getBusinessdomainid();
        if (businessdomainid != 0) {
            // A non-zero getId() is copied into id_cache, but an id read from id_cache beforehand
            // still decides whether references are loaded.
            String idData = this.getPageCache().get("id_cache");
            Long id = this.getId();
            if (id != 0) {
                this.getPageCache().put("id_cache", String.valueOf(id));
            }
            if (!StringUtils.isBlank(idData)) {
                id = Long.parseLong(idData);
            }
            DynamicObject[] dimRefs = new DynamicObject[0];
            if (id == 0) {
                dimRefs = BusinessDataServiceHelper.load(this.getMetaDataEntity(getView(), "epbs_dimmodelref"), "dimension,aggoprttype,dimviews.view,sourcedim,createtype", (new QFilter("businessdomain", "=", businessdomainid)).toArray());
            }
            getModel().deleteEntryData("dimlist");
            if (dimRefs.length > 0) {
                this.setDimListData(dimRefs, modelentity, "1");
            }
            this.getView().updateView("dimlist");
        } else {
            getModel().deleteEntryData("dimlist");
        }
    }


    /**
     * Returns true and shows one tip when the code or the name is missing. Each missing field
     * appends a quoted label ending in "、", and the last character is cut before formatting, so
     * two missing fields give both labels joined by a single 、. The name is the default-language
     * item of the localized value.
     */
    private boolean beforeCheckNullView() {
        String number = (String) getModel().getValue("number");
        String name = ((OrmLocaleValue) getModel().getValue("name")).getDefaultItem();
        String errorMsg = ResManager.loadKDString("请按要求填写%s。", "BizModelRelationFormPlugin_4", "epm-epbs-formplugin", new Object[0]);
        String errorMsgDetail = "";

        if (StringUtils.isBlank(number)) {
            errorMsgDetail = errorMsgDetail + ResManager.loadKDString("“编码”、", "BizModelRelationFormPlugin_5", "epm-epbs-formplugin", new Object[0]);
        }

        if (ObjectUtils.isEmpty(name)) {
            errorMsgDetail = errorMsgDetail + ResManager.loadKDString("“名称”、", "BizModelRelationFormPlugin_6", "epm-epbs-formplugin", new Object[0]);
        }

        if (StringUtils.isBlank(errorMsgDetail)) {
            errorMsg = "";
        } else {
            errorMsg = String.format(errorMsg, errorMsgDetail.substring(0, errorMsgDetail.length() - 1));
        }

        if (StringUtils.isNotBlank(errorMsg)) {
            this.getView().showTipNotification(errorMsg);
            return true;
        } else {
            return false;
        }
    }
}
