/*
 * Runs the start form of a data import, where the user picks an approved import scheme and an
 * import type and uploads a data file. It then hands those three values to the "epdm_importing"
 * form, opened in the same window. The "datamodel" custom parameter narrows the scheme picker and
 * picks the title. The scheme's candidate-key contents are joined into "keyfields" whenever the
 * scheme is set or changed. Upload and reset switch between the upload panel and the uploaded-file
 * panel, and the chosen import type picks the tip text; input is checked only when OK is clicked.
 */
package kd.epm.epdm.formplugin.importscheme;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.common.constant.EPDMImportLogConstant;
import kd.epm.epdm.common.constant.EPDMImportSchemeConstant;
import kd.epm.epdm.common.enums.DataModelPresetEnum;

/**
 * 数据引入插件
 */
public class EPDMImportStartPlugin extends AbstractFormPlugin implements UploadListener {
    /**
     * IMPORT_SCHEME, FILE_PATH and IMPORT_TYPE name both model fields here and the
     * custom-parameter keys that EPDMImportingPlugin reads back, so renaming one breaks that
     * handoff.
     */
    public static final String IMPORT_SCHEME = "importscheme";
    public static final String FILE_PATH = "filepath";
    private static final String BTN_OK = "btnok";
    public static final String BTN_RESETFILE = "btnresetfile";
    public static final String BTN_CLOSETIPS = "btnclosetips";
    public static final String IMPORT_TYPE = "importtype";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(BTN_CLOSETIPS, BTN_RESETFILE, BTN_OK);
        // The upload control is an Image; registering this form as its listener is what routes
        // finished uploads to afterUpload.
        Image upload = this.getControl("btnupload");
        upload.addUploadListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit importScheme = this.getControl(IMPORT_SCHEME);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Read once at registration and captured by the lambda below; only a Number adds the
        // data-model filter, so any other value leaves schemes of every data model selectable.
        Object param = parameter.getCustomParam("datamodel");
        importScheme.addBeforeF7SelectListener(event -> {
            List<QFilter> customQFilters = event.getCustomQFilters();
            if (param instanceof Number) {
                customQFilters.add(new QFilter("datamodel", "=", param));
            }
            // The billstatus B filter is added on every F7 open, whether or not a data model was
            // passed.
            customQFilters.add(new QFilter("billstatus", "=", EPDMImportSchemeConstant.BillStatus.B.name()));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object importScheme = parameter.getCustomParam("importscheme");
        // Preselects the scheme passed by the caller; keyfields is computed after it because
        // queryKeyFieldNames reads the scheme back from the model.
        this.getModel().setValue(IMPORT_SCHEME, importScheme);
        this.getModel().setValue("keyfields", this.queryKeyFieldNames());
        Object param = parameter.getCustomParam("datamodel");
        Label label = this.getControl("title");
        // Matching uses equals on the preset id, so the parameter must have the same boxed type as
        // getId returns; null or any other value falls through to the generic title.
        if (DataModelPresetEnum.T_EPM_BALANCE.getId().equals(param)) {
            label.setText(ResManager.loadKDString("余额", "EPDMImportStartPlugin_1", "epm-epbs-formplugin"));
        } else if (DataModelPresetEnum.T_EPM_VOUCHER.getId().equals(param)) {
            label.setText(ResManager.loadKDString("凭证", "EPDMImportStartPlugin_2", "epm-epbs-formplugin"));
        } else {
            label.setText(ResManager.loadKDString("EPM库", "EPDMImportStartPlugin_3", "epm-epbs-formplugin"));
        }
        this.showUpdateTips(Boolean.FALSE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after each bind, so the upload panel shows and the uploaded-file panel stays hidden
        // until afterUpload reports a file.
        uploadState(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Button) {
            Button btOK = (Button) evt.getSource();
            String key = btOK.getKey();
            if (BTN_OK.equals(key)) {
                // getParams throws before the importing form opens if any required value is
                // missing.
                Map<String, Object> params = this.getParams();
                this.openImporting(params);
            } else if (BTN_RESETFILE.equals(key)) {
                // Clearing both fields makes getParams reject OK until a new file is uploaded.
                this.getModel().setValue("filename", null);
                this.getModel().setValue(FILE_PATH, null);
                this.uploadState(false);
            } else if (BTN_CLOSETIPS.equals(key)) {
                this.showUpdateTips(Boolean.FALSE);
            }
        }
    }

    private void showUpdateTips(boolean isVisible) {
        this.getView().setVisible(isVisible, "updatetipspanel");
    }

    /**
     * Checks import type, then file path, then scheme, and the first missing one throws a
     * localized KDBizException, so one click reports one problem. The map carries the scheme's
     * primary key, not the object.
     */
    private Map<String, Object> getParams() {
        String importType = (String) this.getModel().getValue("importtype");
        if (StringUtils.isEmpty(importType)) {
            throw new KDBizException(ResManager.loadKDString("请选择一种导入类型。", "EPDMImportStartPlugin_4", "epm-epbs-formplugin"));
        }
        String filepath = (String) this.getModel().getValue(FILE_PATH);
        if (StringUtils.isEmpty(filepath)) {
            throw new KDBizException(ResManager.loadKDString("请上传要导入的数据文件。", "EPDMImportStartPlugin_5", "epm-epbs-formplugin"));
        }
        DynamicObject importScheme = (DynamicObject) this.getModel().getValue(IMPORT_SCHEME);
        if (null == importScheme) {
            throw new KDBizException(ResManager.loadKDString("请选择导入方案。", "EPDMImportStartPlugin_6", "epm-epbs-formplugin"));
        }
        Map<String, Object> params = new HashMap<>();
        params.put(IMPORT_TYPE, importType);
        params.put(IMPORT_SCHEME, importScheme.getPkValue());
        params.put(FILE_PATH, filepath);
        return params;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Called on every property change; setImportStartTypeTip itself ignores properties other
        // than importtype.
        this.setImportStartTypeTip(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        if (IMPORT_SCHEME.equals(name)) {
            // Recomputed on any scheme change; clearing the scheme gives an empty string.
            this.getModel().setValue("keyfields", this.queryKeyFieldNames());
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        super.afterBindData(evt);
        Object[] names = evt.getNames();
        Object[] urls = evt.getUrls();
        // Only the first URL is kept, even when several files arrive.
        if (names.length > 0) {
            String url = (String) urls[0];
            // The file name is the text after the last '/', e.g. "a/b/data.xlsx" gives
            // "data.xlsx"; without '/' lastIndexOf is -1, so the whole URL is kept.
            this.getModel().setValue("filename", url.substring(url.lastIndexOf("/") + 1));
            this.getModel().setValue(FILE_PATH, url);
            uploadState(true);
        }
    }

    private void openImporting(Map<String, Object> params) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epdm_importing");
        // InCurrentForm replaces this form; copying the parent page id and close callback lets the
        // importing form report back to whoever opened the start form.
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        showParameter.setParentPageId(showParam.getParentPageId());
        showParameter.setCloseCallBack(showParam.getCloseCallBack());
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }

    /**
     * The two panels are always set to opposite visibility.
     */
    private void uploadState(boolean isUploaded) {
        this.getView().setVisible(isUploaded, "filepaneluploadsuccess");
        this.getView().setVisible(!isUploaded, "uploadpanel");
    }

    /**
     * Queries epdm_importscheme for the content of entry rows flagged iscandidatekey on the
     * current scheme and joins them with "+" in query order, e.g. "account" and "period" give
     * "account+period"; no scheme or no flagged rows gives "".
     */
    private String queryKeyFieldNames() {
        DynamicObject importScheme = (DynamicObject) this.getModel().getValue(IMPORT_SCHEME);
        if (null == importScheme) {
            return "";
        }
        Object pkValue = importScheme.getPkValue();
        String candidateKey = String.join(".", "entryentity", "iscandidatekey");
        QFBuilder qfBuilder = new QFBuilder("id", "=", pkValue).and(candidateKey, "=", true);
        String colName = String.join(".", "entryentity", "content");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper
                .query("epdm_importscheme", colName, qfBuilder.toArray());
        return dynamicObjects.stream()
                .map(dy -> dy.getString(colName))
                .reduce((a, b) -> String.join("+", a, b))
                .orElseGet(() -> "");
    }


    private void setImportStartTypeTip(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (IMPORT_TYPE.equalsIgnoreCase(propertyName)) {
            // String.valueOf turns a cleared value into "null", which matches none of the three
            // numbers, so the tip stays as it was.
            String importType = String.valueOf(this.getModel().getValue(propertyName));
            if (EPDMImportLogConstant.ImportTypeEnum.NEW_ADD.getNumber().equals(importType)) {
                this.updateTipContent(ResManager.loadKDString("引入时在系统中添加全新的数据。", "EPDMImportStartPlugin_7", "epm-epbs-formplugin"));
                // Add-new still rewrites the tip text but hides the tips panel; both override
                // types show it.
                this.showUpdateTips(Boolean.FALSE);
            }
            if (EPDMImportLogConstant.ImportTypeEnum.OVERRIDE.getNumber().equals(importType)) {
                this.updateTipContent(ResManager.loadKDString("引入时根据数据替换规则的唯一值定义的匹配字段，做唯一性匹配，匹配系统中已存在的唯一一条数据，对其进行数据更新。", "EPDMImportStartPlugin_8", "epm-epbs-formplugin"));
                this.showUpdateTips(Boolean.TRUE);
            }
            if (EPDMImportLogConstant.ImportTypeEnum.OVERRIDE_NEW.getNumber().equals(importType)) {
                this.updateTipContent(ResManager.loadKDString("引入时先根据更新规则，匹配系统中已存在的数据进行更新，未匹配到的数据，按添加新数据逻辑执行。", "EPDMImportStartPlugin_9", "epm-epbs-formplugin"));
                this.showUpdateTips(Boolean.TRUE);
            }
        }
    }

    /**
     * Replaces the "tips" metadata of the labelap control with the given text.
     */
    private void updateTipContent(String content) {
        Map<String, Object> controlMap = new HashMap<>();
        Map<String, Object> contentMap = new HashMap<>();
        contentMap.put("content", content);
        controlMap.put("tips", contentMap);
        this.getView().updateControlMetadata("labelap", controlMap);
    }
}
