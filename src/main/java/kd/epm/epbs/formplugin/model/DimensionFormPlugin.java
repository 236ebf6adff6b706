/*
 * Drives a three-step wizard that adds a dimension to a model. Step one picks a dimension type
 * from one list. Step two either picks an existing base data record and gives it a short number
 * (radio value "1"), or takes a number, name, short number and description typed by hand. Passing
 * step two validates the input, saves the dimension, logs the save and keeps the new id in the
 * page cache, which beforeClosed hands back to the parent view. The page cache also holds the
 * current tab key that getCurrentTab, next and previous share. When a non-zero bizModelId is
 * passed in, the new dimension is also linked to that business model.
 */
package kd.epm.epbs.formplugin.model;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.dimension.DimensionServiceHelper;
import kd.epm.epbs.common.bean.ModelBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.BizModelDimBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;

/**
 * As an IMetaDataEntity, the plugin gets getMetaDataEntity, which resolves the "epbs_dimension"
 * entity used for duplicate checks and for building the new dimension.
 */
public class DimensionFormPlugin extends AbstractBasePlugIn
        implements ClickListener, IConfirmCallBack, IMetaDataEntity {

    private static final Log log = LogFactory.getLog(DimensionFormPlugin.class);

    /**
     * Keys of the wizard's tab pages, matched in processNext, previous and the tab select
     * listener; moving between tabs follows the order of the Tab control's items, not these
     * constants.
     */
    private static final String STEP1 = "tabpageap";
    private static final String STEP2 = "tabpageap1";
    private static final String STEP3 = "tabpageap2";
    private static final String NEXT = "btnnext";
    private static final String PRE = "btnprev";
    private static final String FINISH = "finish";
    /**
     * Holds the saved dimension id as a string; saveData writes it and beforeClosed reads it.
     */
    public static final String ID_CACHE = "id_cache";
    /**
     * Holds the key of the tab last activated by next or previous; getCurrentTab returns it
     * whenever it is non-blank and differs from what the Tab control reports.
     */
    public static final String CURRENTTAB_CACHE = "currenttab_cache";

    private static final String BILLLISTAP = "billlistap";
    private static final String RADIOGROUPFIELD = "radiogroupfield";
    private static final String BASEBILLLISTAP = "basebilllistap";
    private static final String ADDFLEXPANELAP = "addflexpanelap";
    private static final String BASEFLEXPANELAP = "baseflexpanelap";
    /**
     * Key written into the grandparent view's page cache, holding the business model id as a
     * string once a dimension reference is saved.
     */
    public static final String ID_CACHE_CHANGE = "id_cache_change";

    @Override
    public void initialize() {
        super.initialize();
        BillList billlistapList = (BillList) this.getView().getControl(BILLLISTAP);
        // Both lists share setFilter, which tells them apart by the key of the event's source
        // list.
        billlistapList.addSetFilterListener(this::setFilter);

        billlistapList.setOrderBy("desq");

        BillList basebillList = (BillList) this.getView().getControl(BASEBILLLISTAP);
        basebillList.addSetFilterListener(this::setFilter);
        // The replacement provider fetches each page as usual, then sets the result's data count
        // to getRealCount() before returning the rows.
        basebillList.addCreateListDataProviderListener(args -> {
            args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int startRow, int pageSize) {
                    DynamicObjectCollection rows = super.getData(startRow, pageSize);
                    this.getQueryResult().setDataCount(this.getRealCount());
                    return rows;
                }
            });
        });
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the radio group and the Next and Prev buttons get click handling here.
        this.addClickListeners(new String[]{RADIOGROUPFIELD, NEXT, PRE});
        Tab tab = this.getControl("guidecontent");
        // When the step-three tab is selected, the handler sleeps one second on the current thread
        // and then closes the view; beforeClosed then returns the cached id. An interrupt during
        // the sleep is rethrown unchecked.
        tab.addTabSelectListener(evt -> {
            String key = evt.getTabKey();
            if (key.equals(STEP3)) {
                try {
                    Thread.sleep(1000);
                    this.getView().close();
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sets the starting state of step one: the wizard bar is disabled, Finish and Prev are
        // hidden, the base data list and its panel are hidden, and no input field is required yet.
        this.getView().setEnable(false, "wizardap");
        this.getView().setVisible(Boolean.FALSE,new String[]{FINISH, PRE});
        this.getView().setVisible(Boolean.FALSE, new String[]{BASEBILLLISTAP, BASEFLEXPANELAP});
        setMustInput(false);
        FieldEdit number = this.getControl("baseshortnumber");
        number.setMustInput(false);
        // Refreshing also clears any selection in both lists.
        refreshBillList(BILLLISTAP);
        refreshBillList(BASEBILLLISTAP);
    }

    @Override
    public void click(EventObject evt) {
        // Locking on the plugin instance makes clicks handled by the same instance run one at a
        // time.
        synchronized (this) {
            super.click(evt);
            String key = ((Control) evt.getSource()).getKey();
            switch (key) {
                case NEXT:
                    // processNext validates the current step and does its work; the wizard moves
                    // on only if that returns true.
                    boolean flag = processNext();
                    if (flag) {
                        next();
                    }
                    break;
                case PRE:
                    previous();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        switch (key) {
            case RADIOGROUPFIELD:
                // Re-selecting the same option changes nothing.
                if(newValue.equals(oldValue))
                    return;
                // Option "1" means picking from base data: the manual panel is hidden, the base
                // list is shown and refreshed, and the old short number is cleared. Any other
                // value switches to manual entry, makes the manual fields required and clears
                // them.
                if("1".equals(newValue)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{ADDFLEXPANELAP});
                    this.getView().setVisible(Boolean.TRUE, new String[]{BASEBILLLISTAP, BASEFLEXPANELAP});
                    this.getView().getModel().setValue("baseshortnumber", null);
                    this.setMustInput(false);
                    refreshBillList(BASEBILLLISTAP);
                } else {
                    this.setMustInput(true);
                    this.getView().setVisible(Boolean.TRUE, new String[]{ADDFLEXPANELAP});
                    this.getView().setVisible(Boolean.FALSE, new String[]{BASEBILLLISTAP, BASEFLEXPANELAP});
                    this.getView().getModel().setValue("dimnumber", null);
                    this.getView().getModel().setValue("dimname", null);
                    this.getView().getModel().setValue("dimshortnumber", null);
                    this.getView().getModel().setValue("description", null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String idstr = getPageCache().get(ID_CACHE);
        // A blank id means no save happened, so the parent gets nothing back.
        if(!StringUtils.isBlank(idstr)) {
            this.getView().returnDataToParent(Long.parseLong(idstr));
        }
    }

    /**
     * Filters the type list to the model's source app number with status "1", and the base data
     * list to enabled rows. If a "dimTypeList" parameter is present, it is parsed as a JSON array
     * and both lists are further limited to rows whose type is in it.
     */
    public void setFilter(SetFilterEvent e) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
        ModelBean model = modelCache.getModel();
        BillList source = (BillList) e.getSource();
        String key = source.getKey();
        if (BILLLISTAP.equals(key)) {
            e.getQFilters().add(new QFilter("appnumber", "=",model.getSrcAppNum()).and("status","=","1"));
        } else {
            e.getQFilters().add(new QFilter("enable", "=", "1"));
        }

        Object dimTypeList = this.getView().getFormShowParameter().getCustomParam("dimTypeList");
        if (dimTypeList != null) {
            String dimensionIdStr = (String) dimTypeList;
            List<String> typeList = SerializationUtils.fromJsonString(dimensionIdStr, List.class);
            e.getQFilters().add(new QFilter("type", "in", typeList));
        }
    }

    /**
     * Reads the "model" parameter as a Long and falls back to 0L when it is absent; that value is
     * then used as the key for model cache lookups.
     */
    private Long getModelId() {
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        if (model != null) {
            return (Long) model;
        } else {
            return 0L;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    /**
     * Returns the cached tab key when it is set and differs from the control's current tab, and
     * the control's value otherwise. For example, if the control reports "tabpageap" but the cache
     * holds "tabpageap1", the result is "tabpageap1".
     */
    private String getCurrentTab() {
        Tab tab = this.getView().getControl("guidecontent");
        String currentTabCache = getPageCache().get(CURRENTTAB_CACHE);
        String currentTab = tab.getCurrentTab();
        if(!StringUtils.isBlank(currentTabCache) && !currentTab.equals(currentTabCache)) {
            currentTab = currentTabCache;
        }
        return currentTab;
    }

    /**
     * Finds the current tab among the Tab items and activates the next one, caching its key. If
     * the current tab is the last item, the check on the first pass of the loop shows a Yes/No
     * exit prompt instead. With items tabpageap, tabpageap1, tabpageap2 and current tabpageap1,
     * the loop matches at index 1 and activates tabpageap2.
     */
    private void next() {
        Tab tab = this.getView().getControl("guidecontent");
        String currentTab = getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            if (currentTab.equals(tab.getItems().get(tab.getItems().size() - 1).getKey())) {
                this.getView().showConfirm(ResManager.loadKDString("向导已完成，是否退出本页?", "DimensionFormPlugin_1",
                                "epm-epbs-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("exitGuideCallBack"));
                break;
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                String key = tab.getItems().get(i + 1).getKey();
                //缓存当前页签，getCurrentTab优先取缓存值
                this.getPageCache().put(CURRENTTAB_CACHE,key);
                tab.activeTab(key);
                this.getView().updateView("guidecontent");
                break;
            }
        }

    }

    /**
     * Moves back one tab. Leaving step two first relaxes the required flags on the base short
     * number and the manual fields and hides Prev, because step one needs none of them.
     */
    private void previous() {
        FieldEdit number = this.getControl("baseshortnumber");
        Tab tab = this.getView().getControl("guidecontent");
        String currentTab = getCurrentTab();
        switch (currentTab) {
            case STEP2:
                number.setMustInput(false);
                setMustInput(false);
                this.getView().setVisible(Boolean.FALSE,new String[]{PRE});
                break;
            case STEP1:
            case STEP3:
            default:
                break;
        }

        for (int i = 0; i < tab.getItems().size(); i++) {
            // On the first tab there is nowhere to go back to; this check also keeps the i - 1
            // below from ever running with i = 0.
            if (currentTab.equals(tab.getItems().get(0).getKey())) {
                break;
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)){
                String key = tab.getItems().get(i - 1).getKey();
                //缓存当前页签，getCurrentTab优先取缓存值
                this.getPageCache().put(CURRENTTAB_CACHE,key);
                tab.activeTab(key);
                break;
            }
        }
    }

    /**
     * Checks and performs the work of the current step, and returns whether the wizard may
     * advance. On step three or any unknown tab it returns true without doing anything.
     */
    private boolean processNext() {
        boolean flag = true;
        // Pushes the view state to the client before the step's checks run.
        this.getView().updateView();
        FieldEdit number = this.getControl("baseshortnumber");
        switch (getCurrentTab()) {
            case STEP1:
                BillList billList =  this.getView().getControl(BILLLISTAP);
                Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
                // Step one cannot pass without a chosen dimension type. After that, the step-two
                // inputs become required and Prev appears.
                if (selectedIds == null || selectedIds.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择维度类型。", "DimensionFormPlugin_2",
                            "epm-epbs-formplugin", new Object[0]));
                    return false;
                }
                number.setMustInput(true);
                setMustInput(true);
                this.getView().setVisible(Boolean.TRUE,new String[]{PRE});
                break;
            case STEP2:
                String addType = (String) getModel().getValue(RADIOGROUPFIELD);
                // In base data mode, a selected record is required, followed by checkBaseData. In
                // manual mode, DimensionServiceHelper.checkAddData returns an error text, where a
                // blank text means the input passed.
                if ("1".equals(addType)) {
                    BillList baseBillList = this.getView().getControl(BASEBILLLISTAP);
                    Object[] selectedBaseIds = baseBillList.getSelectedRows().getPrimaryKeyValues();
                    if (selectedBaseIds == null || selectedBaseIds.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择基础资料。", "DimensionFormPlugin_3",
                                "epm-epbs-formplugin", new Object[0]));
                        return false;
                    }
                    flag = checkBaseData();
                } else {
                    String msg = DimensionServiceHelper.checkAddData(this);
                    if (!StringUtils.isBlank(msg)) {
                        flag = false;
                        this.getView().showTipNotification(msg);
                    } else {
                        flag = true;
                    }
                }
                // Only a successful check saves the dimension; Next is then swapped for Finish.
                if (flag)  {
                    saveData();
                    this.getView().setVisible(Boolean.FALSE,new String[]{NEXT});
                    this.getView().setVisible(Boolean.TRUE, new String[]{FINISH});
                }
                break;
            case STEP3:
            default:
                break;
        }
        return flag;
    }

    /**
     * Validates base data mode in this order: the short number must be non-blank and pass
     * NumberRuleUtils; the first selected base record must still load; its number, and then the
     * short number, must not already exist on a dimension of this model; and the two must differ.
     * Duplicates only block in ADDNEW status. For example, number "D01" with short number "D01"
     * passes both duplicate checks if neither exists, then fails the last check.
     */
    private boolean checkBaseData() {
        Object shortnumberValue = getView().getModel().getValue("baseshortnumber");
        String shortnumber = shortnumberValue == null ? "" : shortnumberValue.toString();
        Object model = this.getView().getFormShowParameter().getCustomParam("model");
        if (StringUtils.isBlank(shortnumber) || !NumberRuleUtils.checkShortNumber(shortnumber)) {
            this.getView().showTipNotification(NumberRuleUtils.getShrotNumberMessage());
            return false;
        }
        BillList billList = this.getView().getControl(BASEBILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Only the first selected primary key is used, even if more rows are selected.
        DynamicObject sourceobj = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0],
                billList.getEntityType().getName(), "id,number");
        if (sourceobj == null) {// 有可能在其他地方被删除了，但缓存的选择行没及时清理
            this.getView().showTipNotification(ResManager.loadKDString("基础资料不存在，请刷新列表数据后再操作。",
                    "DimensionFormPlugin_4", "epm-epbs-formplugin", new Object[0]));
            return false;
        }
        Object number = sourceobj.get("number");
        //编码重复性校验
        QFilter filter = new QFilter("number", "=", String.valueOf(number)).and(new QFilter("model","=",model));
        boolean existRepeatNumber = QueryServiceHelper.exists(getMetaDataEntity(getView(),"epbs_dimension"),
                new QFilter[]{ filter });
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.ADDNEW) && existRepeatNumber) {
            this.getView().showTipNotification(String.format((ResManager.loadKDString("”%s“编码重复。",
                    "ManageObjectPlugin_5", "epm-epbs-formplugin", new Object[0])),number));
            return false;
        }
        //简码重复性校验
        filter = new QFilter("shortnumber", "=", String.valueOf(shortnumber)).and(new QFilter("model","=",model));
        existRepeatNumber = QueryServiceHelper.exists(getMetaDataEntity(getView(),"epbs_dimension"),
                new QFilter[]{ filter });
        if (status.equals(OperationStatus.ADDNEW) && existRepeatNumber) {
            this.getView().showTipNotification(String.format((ResManager.loadKDString("”%s“简码重复。",
                    "DimensionFormPlugin_6", "epm-epbs-formplugin", new Object[0])),shortnumber));
            return false;
        }
        if(shortnumber.equals(String.valueOf(number))) {
            this.getView().showTipNotification(ResManager.loadKDString("编码和简码不能一致。",
                    "DimensionFormPlugin_7", "epm-epbs-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * The result of getRealCount is discarded. After refreshing, the selection is cleared, so a
     * record chosen earlier must be picked again before processNext accepts the step.
     */
    private void refreshBillList(String activebill) {
        BillList activebillList = (BillList) this.getView().getControl(activebill);
        activebillList.getRealCount();
        activebillList.refresh();
        activebillList.clearSelection();
    }

    /**
     * Toggles the required flag on the manual number, name and short number fields together;
     * description is left as it is.
     */
    private void setMustInput(boolean flag) {
        FieldEdit number = this.getControl("dimnumber");
        number.setMustInput(flag);
        FieldEdit name = this.getControl("dimname");
        name.setMustInput(flag);
        FieldEdit shortnumber = this.getControl("dimshortnumber");
        shortnumber.setMustInput(flag);
    }

    /**
     * Builds a new epbs_dimension and fills it from either the selected base record (radio value
     * "1") or the manual fields. It then adds the shared fields, saves through
     * DimensionServiceHelper, writes an operation log, and caches the returned "dimId".
     */
    private void saveData() {
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject(getMetaDataEntity(getView(),
                "epbs_dimension"));
        String addType = (String) getModel().getValue(RADIOGROUPFIELD);
        if ("1".equals(addType)) {
            BillList billList = this.getView().getControl(BASEBILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            DynamicObject sourceobj = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0],
                billList.getEntityType().getName(), "id,number,name");
            // If the base record no longer exists, a tip is shown and nothing is saved.
            if (sourceobj == null) {// 有可能在其他地方被删除了，但缓存的选择行没及时清理
                this.getView().showTipNotification(ResManager.loadKDString("基础资料不存在，请刷新列表数据后再操作。",
                        "DimensionFormPlugin_4", "epm-epbs-formplugin", new Object[0]));
                return ;
            }
            Object number = sourceobj.get("number");
            dimension.set("number", number);
            dimension.set("shortnumber", getView().getModel().getValue("baseshortnumber"));
            dimension.set("name", sourceobj.getLocaleString("name"));
            dimension.set("basedataid", sourceobj.get("id"));
            dimension.set("description", null);
        } else {
            dimension.set("basedataid", null);
            DynamicObject modelobj = getModel().getDataEntity();
            String number = modelobj.getString("dimnumber");
            Object name = modelobj.get("dimname");
            String shortnumber = modelobj.getString("dimshortnumber");
            Object description = modelobj.get("description");
            // A multilingual field value arrives as a Map and is turned into a LocaleString; any
            // other value is stored as its string form.
            if (name instanceof Map) {
                dimension.set("name", LocaleString.fromMap((Map) name));
            } else {
                dimension.set("name", name.toString());
            }
            if (description instanceof Map) {
                dimension.set("description", LocaleString.fromMap((Map) description));
            } else {
                dimension.set("description", description.toString());
            }
            dimension.set("number", number);
            dimension.set("shortnumber", shortnumber);
        }
        // The radio value is stored as the dimension's type, so base data dimensions get "1".
        dimension.set("type", addType);
        dimension.set("model", this.getView().getFormShowParameter().getCustomParam("model"));
        BillList billList = this.getView().getControl(BILLLISTAP);
        Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
        // The dimension type is the first row selected in the step-one list, which processNext has
        // already checked is non-empty.
        dimension.set("dtypeid", selectedIds[0]);
        dimension.set("issysdimension", 0);
        Long bizModelId = (Long)this.getView().getFormShowParameter().getCustomParam("bizModelId");
        // A non-zero bizModelId marks the dimension as referenced by that business model, with
        // reftype 2.
        if (bizModelId != null && bizModelId != 0L) {
            dimension.set("refid", bizModelId);
            dimension.set("reftype", 2);
        }
        JSONObject jsonObject = DimensionServiceHelper.saveData(dimension);
        // The app number is lowercased with Locale.ENGLISH, so the result does not depend on the
        // server's default locale.
        String appNum = ModelCacheHelper.getModel(getModelId()).getSrcAppNum().toLowerCase(Locale.ENGLISH);
        OperationLogUtil.writeLog(appNum, getView().getEntityId(), OperationTypeEnum.SAVE,
                OperationMsgUtil.getSaveSucTipWithNumber(dimension.getString("number")));
        getPageCache().put(ID_CACHE,jsonObject.getString("dimId"));

        saveDimRefByParamJump(dimension);
    }

    /**
     * Runs only for a non-zero bizModelId. It saves an epbs_dimmodelref row that links the
     * dimension to the business model, adds the dimension's default view when one exists, and then
     * clears the model cache.
     */
    private void saveDimRefByParamJump(DynamicObject dimension) {
        Long bizModelId = (Long)this.getView().getFormShowParameter().getCustomParam("bizModelId");
        if (bizModelId != null && bizModelId != 0L) {
            // The existing dimension map is read before the cache is cleared below, so the
            // ordering number comes from the cached state.
            Map<Long, BizModelDimBean> dimBeanMap = EpbsModelCacheHelper.get(getModelId())
                    .getBizModelById(bizModelId).getDimMap();
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            DynamicObject dimRef = BusinessDataServiceHelper
                    .newDynamicObject(modelCache.getMetaDataEntity("epbs_dimmodelref"));
            long dimRefId = GlobalIdUtil.genGlobalLongId();
            dimRef.set("id", dimRefId);
            dimRef.set("businessdomain", 0);
            dimRef.set("bizmodel", bizModelId);
            Long dimensionId = dimension.getLong("id");
            dimRef.set("dimension", dimensionId);
            dimRef.set("model", getModelId());
            dimRef.set("sourcedim", 0);
            dimRef.set("aggoprttype", 3);
            dimRef.set("createtype", 1);
            //缺省-否
            dimRef.set("issync", "0");
            //顺序号，找最大值+1
            Integer maxDseq = findMaxDseq(dimBeanMap);
            if (maxDseq == null) {
                maxDseq = 99;
            }
            dimRef.set("dseq", maxDseq + 1);
            //缺省视图
            DynamicObjectCollection dimviews = dimRef.getDynamicObjectCollection("dimviews");
            // The collection is emptied so that it holds at most the single default view added
            // below.
            dimviews.clear();
            ViewBean defaultView = modelCache.getDefaultView(dimensionId);
            if (defaultView != null) {
                Long viewId = defaultView.getId();
                // A view id of 0 means there is no view to attach.
                if (viewId != 0L) {
                    //默认视图
                    DynamicObject viewRef = new DynamicObject(dimviews.getDynamicObjectType());
                    viewRef.set("view", viewId);
                    dimviews.add(viewRef);
                }
            }
            SaveServiceHelper.save(new DynamicObject[] { dimRef });
            // The cached model is invalidated so later reads see the new reference row.
            EpbsModelCacheHelper.invalidateModelKeyById(getModelId());

            //在上上级页面缓存业务模型id，标识已关联维度
            try {
                // A failure while writing the flag into the grandparent view is only logged; the
                // saved reference is kept.
                if (getView().getParentView() != null && getView().getParentView().getParentView() != null) {
                    getView().getParentView().getParentView().getPageCache().put(ID_CACHE_CHANGE, String.valueOf(bizModelId));
                }
            } catch (Exception e) {
                log.error(e);
            }

        }
    }

    /**
     * Returns the largest dseq among the business model's dimensions, or null when the map has no
     * entries.
     */
    public static Integer findMaxDseq(Map<Long, BizModelDimBean> dimBeanMap) {
        Optional<Integer> maxDseqOptional = dimBeanMap.values().stream()
                .map(BizModelDimBean::getDseq)
                .max(Integer::compareTo);
        return maxDseqOptional.orElse(null);
    }

}
