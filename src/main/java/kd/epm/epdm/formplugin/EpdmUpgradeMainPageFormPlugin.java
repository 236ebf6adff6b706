/*
 * Shows the EPDM upgrade notice on the main page. afterCreateNewData registers the client callback
 * "upgradeNotice", and when the client calls back, showNotice looks up the current user's notice
 * record for app "epdm". The notice form opens modally unless that record's version is "v1", the
 * value EpdmUpgradeNoticeFormPlugin.saveRecord writes after the user ticks "notips".
 */
package kd.epm.epdm.formplugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 7.0版本升级通知替换主页
 */
public class EpdmUpgradeMainPageFormPlugin extends AbstractFormPlugin {

    private final static String EPDM_UPGRADE_NOTICE = "epdm_upgrade_notice";

    private final static String EPDM_UPGRADE_NOTICEUSER = "epdm_upgrade_noticeuser";

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if ("upgradeNotice".equals(e.getName())) {
            this.showNotice();
        }
    }


    private void showNotice() {

        long currentUserId = RequestContext.get().getCurrUserId();
        QFilter qFilter = new QFilter("user", "=", currentUserId);
        qFilter.and("appnum", "=", "epdm");
        DynamicObject dy = QueryServiceHelper.queryOne(EPDM_UPGRADE_NOTICEUSER, "id,version", qFilter.toArray());
        // No record, or any other version such as "v0", shows the notice again.
        if (null == dy || !"v1".equals(dy.getString("version"))) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(EPDM_UPGRADE_NOTICE);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The notice is deferred to a client callback, with 100 as its delay argument, rather than
        // shown while new data is being created.
        this.getView().addClientCallBack("upgradeNotice", 100);
    }
}
