/*
 * Prepares and opens the forms that edit one ParamSettingModel. A page built from a record id and
 * model id reloads the record from epbs_preset_param before showing it; a page built from an
 * existing model and status uses that model as given. show opens the runtime edit form as a modal
 * dialog, and showDesign opens the design form in a new main tab. Both serialize the model into
 * the custom parameter PARAM_SETTING, which ParamSetEditOperation reads back, and both pass on the
 * caller's close callback.
 */
package kd.epm.epbs.formplugin.param.edit;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.enums.PsFormTypeEnum;
import kd.epm.epbs.business.paramsetting.model.ParamSetFormModel;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.util.ParamSettingUtils;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @desc Description: 基础预置参数编辑页面
 */
public class ParamSetEditPage {

    /**
     * Key under which the serialized model travels to the opened form.
     */
    public static final String PARAM_SETTING = "epbs_paramsetting_model";
    /**
     * 模型信息
     */
    private ParamSettingModel paramSettingModel;

    private OperationStatus status;

    /**
     * Set only by createEditPage(Long, Long); it tells initData to reload the record.
     */
    private boolean isQuery;

    private ParamSetEditPage(ParamSettingModel paramSettingModel, OperationStatus status) {
        this.paramSettingModel = paramSettingModel;
        this.status = status;
    }

    private void initData(boolean isDesign) {
        // Reloads only when the id is nonzero and isQuery is set, and throws KDBizException when
        // the record no longer exists.
        if (paramSettingModel.getId() != 0 && isQuery) {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(paramSettingModel.getId(), "epbs_preset_param");

            if (dy == null) {
                throw new KDBizException(ResManager.loadKDString("找不到可用的记录。", "ParamSetEditPage_1",
                        "epm-epbs-formplugin"));
            }
            long modelId = paramSettingModel.getModelId();
            // Rebuilds the model from the record. It keeps the model id for the runtime form and
            // passes 0 for the design form.
            paramSettingModel = ParamSettingModel.createInstance(dy, isDesign ? 0 : modelId);
        }
    }

    public static ParamSetEditPage createEditPage(Long id, Long modelId) {
        ParamSettingModel paramSettingModel = new ParamSettingModel();
        paramSettingModel.setId(id);
        paramSettingModel.setModelId(modelId);
        ParamSetEditPage page = new ParamSetEditPage(paramSettingModel, OperationStatus.EDIT);
        page.isQuery = true;
        return page;
    }

    public static ParamSetEditPage createEditPage(ParamSettingModel model, OperationStatus status) {
        return new ParamSetEditPage(model, status);
    }

    /**
     * 展示参数回写编辑界面
     * @see ParamSetEditOperation#actionSaveParam(kd.epm.epbs.business.paramsetting.model.PsResultModel )
     * 保存后回写参数。
     */
    public void show(IFormView formView, CloseCallBack closeCallBack) {
        initData(false);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(status);
        formShowParameter.setFormId(paramSettingModel.getFormId());
        String caption = ResManager.loadKDString("参数", "ParamSetEditPage_2", "epm-epbs-formplugin");
        // When an isolated parameter is edited, the caption also shows the owning model's name.
        if (status == OperationStatus.EDIT && paramSettingModel.isIsolate()) {
            caption += "-" + ModelCacheHelper.getModel(paramSettingModel.getModelId()).getNameString();
        }
        formShowParameter.setCaption(caption);

        // Form settings apply only when a form is defined and its type is not CUSTOM.
        if (StringUtils.isNotEmpty(paramSettingModel.getForm()) &&
                PsFormTypeEnum.CUSTOM.getIndex() != paramSettingModel.getFormType()) {

            ParamSetFormModel form = paramSettingModel.getFormModel();
            if (PsFormTypeEnum.COMMON.getIndex() == paramSettingModel.getFormType()) {
                StyleCss css = new StyleCss();
                if (CollectionUtils.isNotEmpty(form.getControls())) {
                    // Integer division grows the height by 50px per pair of controls. For example,
                    // 5 controls give 400+2*50=500px, and 14 give 750, which is capped at 700.
                    // With no controls no height is set.
                    int heigth = 400 + form.getControls().size() / 2 * 50;
                    css.setHeight((heigth > 700 ? 700 : heigth) + "px");
                    formShowParameter.getOpenStyle().setInlineStyleCss(css);
                }
            }

            if (StringUtils.isNotEmpty(form.getFormPlugin())) {
                formShowParameter.addCustPlugin(form.getFormPlugin());
            }
        }

        formShowParameter.setCustomParam(PARAM_SETTING, ObjectSerialUtil.toByteSerialized(paramSettingModel));
        formShowParameter.setCloseCallBack(closeCallBack);
        formView.showForm(formShowParameter);
    }

    public void showDesign(IFormView formView, CloseCallBack closeCallBack) {
        initData(true);

        // Outside dev mode, an existing system parameter is refused with a tip and no form opens.
        if (!ParamSettingUtils.isDevModel() && paramSettingModel.getId() > 0 && paramSettingModel.isSys()) {
            formView.showTipNotification(ResManager.loadKDString("系统预置参数不可以编辑。",
                    "ParamSetEditPage_3", "epm-epbs-formplugin"));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        // Only existing records get this caption; new ones keep the form's own caption.
        if (paramSettingModel.getId() > 0) {
            formShowParameter.setCaption(ResManager.loadKDString("编辑参数设置",
                    "ParamSetEditPage_4", "epm-epbs-formplugin"));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.setStatus(status);
        formShowParameter.setFormId("ebps_param_set_dev");

        // Passes the caller's app id on to the design form.
        formShowParameter.setCustomParam("fromAppId", formView.getFormShowParameter().getAppId());

        formShowParameter.setCustomParam(ParamSetEditPage.PARAM_SETTING, ObjectSerialUtil.toByteSerialized(paramSettingModel));
        formShowParameter.setCloseCallBack(closeCallBack);
        formView.showForm(formShowParameter);
    }

}
