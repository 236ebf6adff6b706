/*
 * Drives the voucher bill form. It fills the model according to the openType show parameter and
 * hands listener, property-change, item-click and close-callback events to a per-view
 * EPMDVoucherBaseService. It also handles the save, submit, posting, reject and continuous-add
 * operations after they run. Save and submit share doSave, which checks permissions, fills name
 * strings, persists through EPMDVoucherHelper.saveNew and writes the returned number back. Submit,
 * posting and reject change the stored status through EPMDVoucherHelper.changeStatus and update
 * the model only when that succeeds, then refresh the status label, choose edit or view mode and
 * report through successTip.
 */
package kd.epm.epdm.formplugin.voucher;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epdm.business.voucher.EPMDVoucherHelper;
import kd.epm.epdm.business.voucher.EPMDVoucherServiceHelper;
import kd.epm.epdm.common.constant.EPMDVoucherConstant;
import kd.epm.epdm.common.constant.EPMDVoucherDescConstant;
import kd.epm.epdm.service.voucher.EPMDVoucherBaseService;

public class EPMDVoucherPlugin extends AbstractBasePlugIn {
    /**
     * Bill status label
     */
    private static final String STATUS_LABEL = "billstatuslabel";
    /**
     * Number panel
     */
    private static final String NUMBER_PANEL = "numberpanel";
    /**
     * Other fields panel
     */
    private static final String OTHER_PANEL = "otherfieldpanel";


    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_SUBMIT = "btn_submit";
    private static final String BTN_POSTING = "btn_posting";
    private static final String BTN_REJECT = "btn_reject";
    private static final String BTN_CONTINUOUS_ADD = "btn_continuousadd";

    private static final String ORG = "org";
    private static final String PERIOD = "period";
    private static final String COLLECTION_TASK = "collectiontask";

    /**
     * Created in initialize from the current view and used by registerListener, closedCallBack,
     * afterBindData, propertyChanged and itemClick, so it must exist before any of those events
     * fire.
     */
    private EPMDVoucherBaseService epmdVoucherBaseService;

    @Override
    public void initialize() {
        super.initialize();
        this.epmdVoucherBaseService = new EPMDVoucherBaseService(getView());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        epmdVoucherBaseService.registerListener(this);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Pushes the status the form was opened with to the client and the page cache;
        // afterBindData later replaces it through changeViewStatus.
        setOperationStatus(status);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        epmdVoucherBaseService.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String openTypeString = (String) parameter.getCustomParam("openType");
        // valueOf needs the exact name of an OpenType constant: a missing openType parameter
        // throws NullPointerException and an unknown name throws IllegalArgumentException. NEW and
        // any type not tested below leave the bound model as it is.
        EPMDVoucherConstant.OpenType openType = EPMDVoucherConstant.OpenType.valueOf(openTypeString);
        IDataModel dataModel = getModel();

        // Becomes the final dirty flag: true after a template fill or a copy, so the prefilled
        // data counts as unsaved; the pre-fill flag for hyperlinks; false otherwise.
        boolean dataChanged = false;
        if (EPMDVoucherConstant.OpenType.TEMPLATE == openType) {
            Object tempId = parameter.getCustomParam("tempId");
            // Without a tempId the template branch fills nothing and the flag stays false.
            if (tempId != null) {
                EPMDVoucherHelper.fillByTemplate(tempId, dataModel);
                dataModel.setValue("createdate", new Date());
                dataModel.setValue("creater", RequestContext.get().getCurrUserId());
                dataChanged = true;
            }
        } else if (EPMDVoucherConstant.OpenType.COPY == openType) {
            // copy the source voucher, then reset it to a new manually entered draft
            ThreeTuple<String, String, String> uniqueKey = new ThreeTuple(
                    parameter.getCustomParam("numberrow"),
                    parameter.getCustomParam("sourcesysrow"),
                    parameter.getCustomParam("sourcestyperow"));
            // The key is ordered as number, source system, source type, the same order used by
            // currentVoucher and the submit branch.
            EPMDVoucherHelper.fillByQuery(uniqueKey, dataModel);
            dataModel.setValue("billstatus", EPMDVoucherDescConstant.BillStatus.A.getCode());
            dataModel.setValue("sourcestype", EPMDVoucherDescConstant.SourcesType.B.getCode());
            dataModel.setValue("sourcesys", "epm".toUpperCase(Locale.ROOT));
            // Clearing number makes doSave treat the copy as new, so it checks the save permission
            // rather than the modify one and takes the number returned by saveNew.
            dataModel.setValue("number", null);
            dataModel.setValue(COLLECTION_TASK, null);
            dataModel.setValue("createdate", new Date());
            dataModel.setValue("creater", RequestContext.get().getCurrUserId());
            dataModel.setValue("createrstr", null);
            dataChanged = true;

        } else if (EPMDVoucherConstant.OpenType.HYPER_LINK == openType) {
            // Read before fillByQuery so that loading the linked voucher does not by itself leave
            // the form marked dirty.
            dataChanged = dataModel.getDataChanged();
            ThreeTuple<String, String, String> uniqueKey = new ThreeTuple(
                    parameter.getCustomParam("numberrow"),
                    parameter.getCustomParam("sourcesysrow"),
                    parameter.getCustomParam("sourcestyperow"));
            EPMDVoucherHelper.fillByQuery(uniqueKey, dataModel);

        }

        // The row callback does nothing here.
        this.epmdVoucherBaseService.afterBindData(rowNum -> {
        });
        changeBillStatus();
        // Applied after every model write in this method, because each setValue above can mark the
        // model as changed.
        dataModel.setDataChanged(dataChanged);
        changeViewStatus();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        epmdVoucherBaseService.propertyChanged(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String itemKey = eventArgs.getOperateKey();

        if (BTN_SAVE.equals(itemKey)) {
            // Save runs with no extra validation.
            doSave(dataEntity -> {
            });
            // Cleared because the model now matches the entity that was just saved.
            getModel().setDataChanged(false);
            successTip(currentVoucher(), EPMDVoucherServiceHelper.ButtonEnum.SAVE);
        } else if (BTN_SUBMIT.equals(itemKey)) {
            // checkSubmit runs inside doSave just before saveNew, so bad org, period or row data
            // throws before anything is persisted. The status check below runs only after the save
            // has succeeded.
            DynamicObject[] save = doSave(dataEntity -> checkSubmit(dataEntity));
            Object billStatus = getModel().getValue("billstatus");
            EPMDVoucherDescConstant.BillStatus status = EPMDVoucherDescConstant.BillStatus.getBillStatusByCode(billStatus);
            // Only status codes A, C and E may be submitted. Any other status, or a code
            // getBillStatusByCode does not recognise and returns as null, shows an error and
            // stops, and the data already saved stays saved.
            if (EPMDVoucherDescConstant.BillStatus.A != status
                    && EPMDVoucherDescConstant.BillStatus.C != status
                    && EPMDVoucherDescConstant.BillStatus.E != status) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u975e\u8349\u7a3f\u3001\u5df2\u9a73\u56de\u6216\u53cd\u8fc7\u8d26\u72b6\u6001,\u4e0d\u80fd\u63d0\u4ea4\u3002"
                        , "EPMDVoucherPlugin_1", "epm-epbs-formplugin", new Object[0]));
                return;
            }

            EPMDVoucherDescConstant.BillStatus targetStatus = EPMDVoucherDescConstant.BillStatus.B;

            // Keys come from the saved entities, so a number assigned by saveNew is included.
            Collection<ThreeTuple<String, String, String>> numberSys = Arrays.stream(save)
                    .map(dy -> new ThreeTuple<>(dy.getString("number"),
                            dy.getString("sourcesys"),
                            dy.getString("sourcestype")))
                    .collect(Collectors.toList());

            // A non-empty result means the transition failed; the model status is updated only
            // after an empty result.
            List<String> result = EPMDVoucherHelper.changeStatus(numberSys,
                    status, targetStatus, false);
            if (!result.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u63d0\u4ea4\u5931\u8d25\u3002"
                        , "EPMDVoucherPlugin_2", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            getModel().setValue("billstatus", targetStatus.getCode());
            changeBillStatus();
            changeViewStatus();
            // Reset last, because the setValue on billstatus marks the model as changed.
            getModel().setDataChanged(false);
            successTip(numberSys, EPMDVoucherServiceHelper.ButtonEnum.SUBMIT);
        } else if (BTN_POSTING.equals(itemKey)) {
            EPMDVoucherDescConstant.BillStatus sourceStatus = EPMDVoucherDescConstant.BillStatus.B;
            EPMDVoucherDescConstant.BillStatus targetStatus = EPMDVoucherDescConstant.BillStatus.D;
            Collection<ThreeTuple<String, String, String>> numberSys = currentVoucher();
            // Posting moves the stored voucher from B to D using the key currently in the model,
            // without saving first, so unsaved edits are not part of it.
            List<String> result = EPMDVoucherHelper.changeStatus(numberSys, sourceStatus, targetStatus, false);
            if (!result.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u8fc7\u8d26\u5931\u8d25\u3002"
                        , "EPMDVoucherPlugin_3", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            getModel().setValue("billstatus", targetStatus.getCode());
            changeBillStatus();
            changeViewStatus();
            getModel().setDataChanged(false);
            successTip(numberSys, EPMDVoucherServiceHelper.ButtonEnum.POSTING);
        } else if (BTN_REJECT.equals(itemKey)) {
            EPMDVoucherDescConstant.BillStatus sourceStatus = EPMDVoucherDescConstant.BillStatus.B;
            EPMDVoucherDescConstant.BillStatus targetStatus = EPMDVoucherDescConstant.BillStatus.C;
            Collection<ThreeTuple<String, String, String>> numberSys = currentVoucher();
            // Reject follows the same path as posting, from B to C.
            List<String> result = EPMDVoucherHelper.changeStatus(numberSys, sourceStatus, targetStatus, false);
            if (!result.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u9a73\u56de\u5931\u8d25\u3002"
                        , "EPMDVoucherPlugin_4", "epm-epbs-formplugin", new Object[0]));
                return;
            }

            getModel().setValue("billstatus", targetStatus.getCode());
            changeBillStatus();
            changeViewStatus();
            getModel().setDataChanged(false);
            successTip(numberSys, EPMDVoucherServiceHelper.ButtonEnum.REJECT);
        } else if (BTN_CONTINUOUS_ADD.equals(itemKey)) {
            // Opens a fresh voucher form in a new main tab. The later setCustomParam call replaces
            // the earlier one, so the new form reads openType NEW.
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("epdm_voucher");
            showParameter.setStatus(OperationStatus.ADDNEW);
            showParameter.setCustomParam("openType", EPMDVoucherConstant.OpenType.TEMPLATE);
            showParameter.setCustomParam("openType", EPMDVoucherConstant.OpenType.NEW);
            // Close events of the new form come back to closedCallBack with action id
            // epdm_voucher, which passes them to the base service.
            showParameter.setCloseCallBack(new CloseCallBack(this, "epdm_voucher"));
            this.getView().showForm(showParameter);
            // close the current page if it has no unsaved changes
            if (!getModel().getDataChanged()) {
                getView().close();
            }

        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        epmdVoucherBaseService.itemClick(evt);
    }

    /**
     * Persists the current data entity and returns what saveNew returned. checkFun is the extra
     * validation hook, called after the permission checks and name filling and just before
     * saveNew. Every failure is thrown as KDBizException, so the caller's later steps do not run.
     */
    private DynamicObject[] doSave(Consumer<DynamicObject> checkFun) {

        DynamicObject dataEntity = getModel().getDataEntity(true);
        String sys = dataEntity.getString("sourcesys");
        String number = dataEntity.getString("number");
        String sourceType = dataEntity.getString("sourcestype");
        QFilter qFilter = EPMDVoucherHelper.uniqueFilter(new ThreeTuple<>(number, sys, sourceType));

        // an existing voucher needs the modify permission, a new one the save permission
        if (StringUtils.isNotEmpty(number) && QueryServiceHelper.exists("epdm_voucherdesc", new QFilter[]{qFilter})) {
            checkPermission("4715a0df000000ac",
                    ResManager.loadKDString("\u4fee\u6539", "EPMDVoucherPlugin_5", "epm-epbs-formplugin", new Object[0]));
        } else {
            checkPermission("0=KX5+QVF5+R", OperationTypeEnum.SAVE.getNameString());
        }

        // creater must hold a DynamicObject. createrstr is filled from its name only when empty,
        // as after a copy, so a name already set is kept.
        Object creator = getModel().getValue("creater");
        String creatorStr = (String) getModel().getValue("createrstr");
        if (StringUtils.isEmpty(creatorStr)) {
            getModel().setValue("createrstr", ((DynamicObject) creator).getString("name"));
        }
        Object modifier = getModel().getValue("modifier");
        // modifierstr is overwritten on every save, and modifier must also hold a DynamicObject.
        getModel().setValue("modifierstr", ((DynamicObject) modifier).getString("name"));

        // A source system equal to the SourcesType.A code stops the operation after the
        // permissions pass but before any row change or save.
        if (EPMDVoucherDescConstant.SourcesType.A.getCode().equals(sys)) {
            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u51ed\u8bc1\u6765\u6e90\u7c7b\u578b\u4e3aEPM\u51ed\u8bc1\u91c7\u96c6\uff0c\u4e0d\u80fd\u6267\u884c\u64cd\u4f5c\u3002",
                    "EPMDVoucherPlugin_6", "epm-epbs-formplugin", new Object[0]));
        }
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("voucherrows");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // Copies each row's currency number into the plain-text currencystr column before
            // saving.
            dynamicObject.set("currencystr", dynamicObject.getString("currency.number"));
        }
        checkFun.accept(dataEntity);
        DynamicObject[] save = EPMDVoucherHelper.saveNew(dataEntity);
        // Only the first saved entity feeds its number back into the model; updateView then
        // refreshes that field on the client.
        DynamicObject dynamicObject = save[0];
        getModel().setValue("number", dynamicObject.get("number"));
        getView().updateView("number");
        return save;
    }

    /**
     * Checks the current user against the given permission item on epdm_voucher in this view's
     * app. On failure, permissionName becomes the %1$s argument of the localized message.
     */
    private void checkPermission(String permItemId, String permissionName) {
        String appPkId = AppUtils.getAppPkId(getView());
        boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                appPkId, "epdm_voucher", permItemId);
        if (!permission) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u65e0\u201c\u51ed\u8bc1\u201d\u7684\u201c%1$s\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                    "EPMDVoucherPlugin_7", "epm-epbs-formplugin", new Object[0]), permissionName));
        }
    }

    /**
     * Checks for submit. Org and period must be non-empty with containsChinese false, and every
     * voucherrows entry needs an account under the same rule plus a currency. The first failing
     * check throws. Row messages use 1-based numbering, so i = 2 is reported as 3. An empty row
     * collection passes.
     */
    private void checkSubmit(DynamicObject dataEntity) {
        String org = dataEntity.getString(ORG);
        if (org == null || StringUtils.isEmpty(org)) {
            throw new KDBizException(ResManager.loadKDString("\u7ec4\u7ec7\u4e0d\u80fd\u4e3a\u7a7a",
                    "EPMDVoucherPlugin_8", "epm-epbs-formplugin", new Object[0]));
        } else if (containsChinese(org)) {
            throw new KDBizException(ResManager.loadKDString("\u7ec4\u7ec7\u4e0d\u80fd\u542b\u4e2d\u6587",
                    "EPMDVoucherPlugin_9", "epm-epbs-formplugin", new Object[0]));
        }
        String period = dataEntity.getString("period");
        if (period == null || StringUtils.isEmpty(period)) {
            throw new KDBizException(ResManager.loadKDString("\u671f\u95f4\u4e0d\u80fd\u4e3a\u7a7a",
                    "EPMDVoucherPlugin_10", "epm-epbs-formplugin", new Object[0]));
        } else if (containsChinese(period)) {
            throw new KDBizException(ResManager.loadKDString("\u671f\u95f4\u4e0d\u80fd\u542b\u4e2d\u6587",
                    "EPMDVoucherPlugin_11", "epm-epbs-formplugin", new Object[0]));
        }
        DynamicObjectCollection dynamicObjects = dataEntity.getDynamicObjectCollection("voucherrows");
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            String account = dynamicObject.getString("account");
            if (account == null || StringUtils.isEmpty(account)) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5206\u5f55\u884c\u7b2c%1$s\u79d1\u76ee\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                        "EPMDVoucherPlugin_12", "epm-epbs-formplugin", new Object[0]), (i + 1)));
            } else if (containsChinese(account)) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5206\u5f55\u884c\u7b2c%1$s\u79d1\u76ee\u4e0d\u80fd\u542b\u4e2d\u6587\u3002",
                        "EPMDVoucherPlugin_13", "epm-epbs-formplugin", new Object[0]), (i + 1)));
            }
            DynamicObject currency = dynamicObject.getDynamicObject("currency");
            if (currency == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("\u5206\u5f55\u884c\u7b2c%1$s\u884c\u5e01\u79cd\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                        "EPMDVoucherPlugin_14", "epm-epbs-formplugin", new Object[0]), (i + 1)));
            }
        }
    }


    /**
     * Checks whether the string contains Chinese characters.
     * @param str string to check
     * @return true if at least one Chinese character is found, otherwise false
     */
    private boolean containsChinese(String str)
    {
        Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }
    /**
     * Sends the status to the client as a setFormStatus action and records its name in the page
     * cache under OperationStatus; it returns the same status it was given.
     */
    private OperationStatus setOperationStatus(OperationStatus status) {
        IFormView view = getView();
        IClientViewProxy service = view.getService(IClientViewProxy.class);
        service.addAction("setFormStatus", status.getValue());
        getPageCache().put("OperationStatus", status.name());

        return status;
    }

    /**
     * Unique key (number, source system, source type) of the voucher shown in the form.
     *
     * @return {@link Collection<ThreeTuple<String, String, String>>}
     */
    private Collection<ThreeTuple<String, String, String>> currentVoucher() {
        String number = (String) getModel().getValue("number");
        String sys = (String) getModel().getValue("sourcesys");
        String type = (String) getModel().getValue("sourcestype");
        // Single-element list in the same number, source system, source type order that submit
        // builds from the saved entities.
        return Lists.newArrayList(new ThreeTuple<>(number, sys, type));
    }

    /**
     * Switches the form between edit and view state depending on source type and bill status,
     * and updates field visibility and button availability accordingly.
     */
    private void changeViewStatus() {
        IDataModel dataModel = getModel();
        Object billStatus = dataModel.getValue("billstatus");
        Object sys = dataModel.getValue("sourcestype");
        // Only source type codes B and C count as not collected. Any other code, including null,
        // makes the voucher read-only and disables save and submit.
        boolean isNotCollection = EPMDVoucherDescConstant.SourcesType.B.getCode().equals(sys)
                || EPMDVoucherDescConstant.SourcesType.C.getCode().equals(sys);
        EPMDVoucherDescConstant.BillStatus status = EPMDVoucherDescConstant.BillStatus.getBillStatusByCode(billStatus);
        OperationStatus operationStatus = OperationStatus.VIEW;
        // non-collected vouchers in status A, C or E stay editable
        if (isNotCollection && (EPMDVoucherDescConstant.BillStatus.A == status
                || EPMDVoucherDescConstant.BillStatus.C == status
                || EPMDVoucherDescConstant.BillStatus.E == status)) {
            operationStatus = OperationStatus.ADDNEW;
        }
        this.setOperationStatus(operationStatus);
        boolean isViewStatus = OperationStatus.VIEW == operationStatus;
        // The status label and the other-fields panel show only in view mode.
        this.getView().setVisible(isViewStatus, new String[]{STATUS_LABEL, OTHER_PANEL});
        // Each of org, period and account shows its plain field when the page cache has an entry
        // under that key or the form is in view mode, and otherwise its base-data picker. For
        // example, ADDNEW with no cached org hides org and shows orgbasedata.
        boolean isOrgStr = this.getPageCache().get(ORG) != null || isViewStatus;
        this.getView().setVisible(isOrgStr, new String[]{ORG});
        this.getView().setVisible(!isOrgStr, new String[]{"orgbasedata"});
        boolean isPeriodStr = this.getPageCache().get(PERIOD) != null || isViewStatus;
        this.getView().setVisible(isPeriodStr, new String[]{PERIOD});
        this.getView().setVisible(!isPeriodStr, new String[]{"periodbasedata"});
        boolean isAccountBase = this.getPageCache().get("account") != null || isViewStatus;
        this.getView().setVisible(isAccountBase, new String[]{"account"});
        this.getView().setVisible(!isAccountBase, new String[]{"accountbasedata"});

        // Reject is enabled only for a not-collected voucher in B. Posting is enabled for a
        // not-collected voucher in any status other than D.
        boolean isSubmit = isNotCollection && EPMDVoucherDescConstant.BillStatus.B == status;
        boolean isPosting = isNotCollection && EPMDVoucherDescConstant.BillStatus.D == status;
        this.getView().setEnable(isSubmit, new String[]{BTN_REJECT});
        this.getView().setEnable(isNotCollection && !isPosting, new String[]{BTN_POSTING});
        // Save and submit are disabled for collected vouchers; for other vouchers this method
        // leaves them as they were.
        if (!isNotCollection) {
            this.getView().setEnable(false, new String[]{BTN_SUBMIT, BTN_SAVE});
        }
    }

    /**
     * Shows the bill status description in the status label.
     */
    private void changeBillStatus() {
        Object billStatus = getModel().getValue("billstatus");
        Label billStatusControl = getControl(STATUS_LABEL);
        EPMDVoucherDescConstant.BillStatus status = EPMDVoucherDescConstant.BillStatus.getBillStatusByCode(billStatus);
        // A code with no matching BillStatus shows an empty label rather than failing.
        billStatusControl.setText(status == null ? "" : status.getDes());
    }

    /**
     * Builds the success text from each key's number and source system, joined by a full-width
     * space within a key and by ';' between keys. For example, keys (N1, EPM) and (N2, EPM) give
     * N1, wide space, EPM, then ';', then N2, wide space, EPM. The text is shown and then logged
     * against this form's entity, with the button's lower-case enum name as the operation type.
     */
    private void successTip(Collection<ThreeTuple<String, String, String>> dataUniqueKey,
                            EPMDVoucherServiceHelper.ButtonEnum buttonEnum) {
        StringJoiner stringJoiner = new StringJoiner(";");
        dataUniqueKey.forEach(threeTuple -> stringJoiner.add(threeTuple.item1 + "\u3000" + threeTuple.item2));
        MultiLangEnumBridge successTipLocale = buttonEnum.getSuccessTipLocale();
        MultiLangEnumBridge tip = new MultiLangEnumBridge(
                successTipLocale.getDescription(),
                successTipLocale.getResourceID(),
                successTipLocale.getSystemType(),
                new Object[]{stringJoiner.toString()});
        this.getView().showSuccessNotification(tip.loadKDString());
        OperationLogUtil.writeLog(this.getModel().getDataEntityType().getName(),
                new OperationTypeInfo(buttonEnum.name().toLowerCase(Locale.ENGLISH), buttonEnum.getButtonNameLocale()),
                tip);
    }

}
