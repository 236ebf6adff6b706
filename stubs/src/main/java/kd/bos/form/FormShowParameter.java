// Stand-in for the Kingdee Cosmic platform: what a form is opened with: its id, status, app and custom parameters.
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * The status starts as ADDNEW, and setStatus also marks it as chosen through statusSet;
 * setCustomParams copies the map it is given, while getCustomParams returns the live map, and
 * createFormShowParameter reads only formId from its settings.
 */
public class FormShowParameter implements Serializable {
    private final List<String> custPlugins = new ArrayList<>();
    private FormConfig formConfig;
    private String formId;
    private String caption;
    private String appId;
    private String pageId;
    private String parentPageId;
    private boolean sendToClient;
    private boolean hasRight;
    private OperationStatus status = OperationStatus.ADDNEW;
    /** whether the caller chose the status (a record given by pkId opens, unless the caller chose ADDNEW) */
    private boolean statusSet;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    /** a parameter from its settings: formId */
    public static FormShowParameter createFormShowParameter(java.util.Map<String, Object> settings) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) settings.get("formId"));
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
        this.statusSet = true;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = new HashMap<>(customParams);
    }

    public String getParentPageId() {
        return parentPageId;
    }

    /** a plug-in added to the form's own for this opening */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    private String parentFormId;

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public boolean isStatusSet() {
        return statusSet;
    }
}
