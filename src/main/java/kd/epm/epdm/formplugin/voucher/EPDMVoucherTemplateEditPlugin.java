/*
 * Edit-form plugin for a voucher template. It delegates listener registration, item clicks, close
 * callbacks, binding and property changes to an EPMDVoucherBaseService created in initialize,
 * whose setVisible is overridden to show a base-data field and hide its text field or the reverse.
 * Binding first copies matching custom parameters into the model, then, for copies, fills the
 * dates, number and name from EPDMVoucherTemplateHelper, restoring the changed flag captured after
 * the first step. Saving is blocked by a business exception unless the current user holds a given
 * permission on epdm_vouchertemplatebase. A base-info button opens that form modally and writes
 * its returned number, name, category and description back.
 */
package kd.epm.epdm.formplugin.voucher;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.util.AppUtils;
import kd.epm.epdm.business.voucher.EPDMVoucherTemplateHelper;
import kd.epm.epdm.service.voucher.EPMDVoucherBaseService;

public class EPDMVoucherTemplateEditPlugin extends AbstractBasePlugIn{
    private static final String BTN_BASE_INFO ="btn_baseinfo";
    private static final String BTN_SAVE ="btn_save";
    private static final String BACK_EDIT = "back_edit";
    /**
     * Created in initialize, which has to run before any delegated event below dereferences it.
     */
    private EPMDVoucherBaseService epmdVoucherBaseService;
    @Override
    public void initialize() {
        super.initialize();
        IFormView view = this.getView();
        // The anonymous subclass captures the view obtained in initialize, and the two fields it
        // toggles are always shown opposite each other.
        epmdVoucherBaseService = new EPMDVoucherBaseService(this.getView()) {
            @Override
            public void setVisible(String textField, String baseDataField, Boolean baseDataVisible) {
                // 基础资料显示，文本框隐藏
                view.setVisible(baseDataVisible, baseDataField);
                view.setVisible(!baseDataVisible, textField);
            }
        };
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.epmdVoucherBaseService.registerListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
        super.beforeDoOperation(eventArgs);
        // Only the save operation is checked; every other operation passes through unchanged.
        String operateKey = ((FormOperate) eventArgs.getSource()).getOperateKey();
        if(BTN_SAVE.equals(operateKey)){
            String appPkId = AppUtils.getAppPkId(this.getView());
            // Checks, for the current user, the app resolved from this view and the template base
            // entity, with the permission item passed as a literal.
            boolean permission = PermissionServiceHelper.checkPermission(
                    RequestContext.get().getCurrUserId(),
                    appPkId,
                    "epdm_vouchertemplatebase",
                    "0=KX5+QVF5+R"
            );
            if (!permission){
                // Throwing here stops the save with the localized message.
                throw new KDBizException(
                        ResManager.loadKDString("无“凭证模板”的“保存”权限，请联系管理员。","EPDMVoucherTemplateEditPlugin_1","epm-epbs-formplugin",new Object[0])
                );
            }
        }

    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // The service sees every item click first, and the base-info button is handled here in
        // addition.
        epmdVoucherBaseService.itemClick(evt);

        if(BTN_BASE_INFO.equals(evt.getItemKey())){
            showBaseInfo();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        epmdVoucherBaseService.closedCallBack(closedCallBackEvent);
        // Only the callback registered by showBaseInfo is handled here; other callbacks are left
        // to the service above. Return data that is null or not a DynamicObject changes nothing.
        if(BACK_EDIT.equals(closedCallBackEvent.getActionId())){
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData instanceof DynamicObject){
                DynamicObject returnDataDy = (DynamicObject) returnData;
                IDataModel dataModel = this.getModel();
                dataModel.setValue("number", returnDataDy.get("number"));
                dataModel.setValue("name", returnDataDy.get("name"));
                dataModel.setValue("category", returnDataDy.get("category"));
                dataModel.setValue("tmpdescription", returnDataDy.get("tmpdescription"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Custom parameters are applied before the changed flag is captured, so they count as a
        // change. The copy values and service binding that follow do not, because the flag is
        // restored at the end.
        afterNewAddBind();
        boolean dataChanged = this.getModel().getDataChanged();
        afterCopyBind();


        // No per-row action is needed here, so an empty consumer is passed.
        epmdVoucherBaseService.afterBindData(rowNum -> {});
        super.afterBindData(e);
        this.getModel().setDataChanged(dataChanged);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        epmdVoucherBaseService.propertyChanged(e);
    }

    private void afterCopyBind(){
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // A missing iscopy parameter counts as false, so only copy opens go on to the helper.
        boolean isCopy =  (Boolean) customParams.getOrDefault("iscopy" ,false);
        //只处理复制
        if (isCopy){
            IDataModel dataModel = this.getView().getModel();
            MainEntityType dataEntityType = dataModel.getDataEntityType();
            Object pkId = parameter.getPkId();
            // The helper is given the entity type and the source pk, and supplies the new business
            // date, booked date, number and name through the callback.
            EPDMVoucherTemplateHelper.afterCopy(dataEntityType, pkId, (bizDate,bookedDate,copyNumber,newName) ->{
                dataModel.setValue("bizdate", bizDate);
                dataModel.setValue("bookeddate",bookedDate);
                dataModel.setValue("number", copyNumber);
                dataModel.setValue("name", newName);
            });
        }
    }

    private void afterNewAddBind(){
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Only parameters whose key names a property of the bill entity are written. Keys such as
        // iscopy are therefore skipped unless the entity has such a property.
        customParams.entrySet()
                .stream()
                .filter(
                        entry -> properties.containsKey(entry.getKey())
                ).forEach(
                        entry -> this.getModel().setValue(entry.getKey(), entry.getValue())
                );

    }

    // 显示基础资料
    private void showBaseInfo() {
        // Opens the base info as a modal edit seeded with the current values. Its BACK_EDIT close
        // callback brings the edited values back through closedCallBack.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("epdm_vouchertemplatebase");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCloseCallBack(new CloseCallBack(this,BACK_EDIT));

        IDataModel dataModel = this.getModel();
        showParameter.setCustomParam("number", dataModel.getValue("number"));
        showParameter.setCustomParam("name", dataModel.getValue("name"));
        showParameter.setCustomParam("category", getCategory());
        showParameter.setCustomParam("tmpdescription", dataModel.getValue("tmpdescription"));
        this.getView().showForm(showParameter);


    }

    /**
     * Passes the category's primary key when a category object is set. Otherwise, for example when
     * the field is empty, it passes 0L.
     */
    private Object getCategory(){
        Object value = this.getModel().getValue("category");
        if(value instanceof DynamicObject){
            return ((DynamicObject)value).getPkValue();
        }
        return 0L;
    }


}
