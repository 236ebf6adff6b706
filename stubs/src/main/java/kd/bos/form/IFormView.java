// Stand-in for the Kingdee Cosmic platform: the view of an open form: its model, controls and what it shows the user.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getMainView();

    void activate();

    <T> T getService(Class<T> serviceClass);

    /** the form's status (e.g. view only) */
    default void setStatus(kd.bos.bill.OperationStatus status) {
        getFormShowParameter().setStatus(status);
    }

    /** Replaces a service of the view (e.g. its page cache). */
    default <T> void addService(Class<T> serviceClass, T service) {
    }

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void addCustomControls(String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void returnDataToParent(Object data);

    void close();

    void sendFormAction(IFormView view);

    void addClientCallBack(String name, int milliseconds);

    void download(String url);
    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void invokeOperation(String operationKey);

    void setFormTitle(LocaleString title);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
                     Map<Integer, String> buttonNames, String customValue);

    void openUrl(String url);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                     ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    /** controls built at run time join the form's controls */
    void createControlIndex(List<Control> controls);


    void showLoading(LocaleString message);

    void hideLoading();

}
