/*
 * Drives the EPDM upgrade notice dialog. Before binding, it fills the label with localized
 * description text and selects an instruction image for the user's language. When "know" is
 * clicked with "notips" ticked, saveRecord stores a per-user record with version "v1".
 * EpdmUpgradeMainPageFormPlugin checks this record and stops showing the notice once it finds that
 * version.
 */
package kd.epm.epdm.formplugin;

import java.io.File;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.TXUtils;

/**
 * 7.0版本升级通知
 */
public class EpdmUpgradeNoticeFormPlugin extends AbstractFormPlugin {

    private final static String EPDM_UPGRADE_NOTICEUSER = "epdm_upgrade_noticeuser";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("know".equals(itemKey)) {
            Boolean noNotice = (Boolean) this.getModel().getValue("notips");
            if (Boolean.TRUE.equals(noNotice)) {
                this.saveRecord(getAppNum());
            }
        }
    }

    /**
     * The app number is used both as the image folder name and as the appnum filter of the saved
     * record.
     */
    protected String getAppNum(){
        return "epdm";
    }

    @Override
    public void beforeBindData(EventObject e) {
        Label label = this.getControl("labelap");
        // The text is loaded by key from the resource project, and the Chinese string serves as
        // the default.
        label.setText(ResManager.loadKDString("为满足企业一本账、财报/管报数据同源等诉求，产品在7.0版本提供了凭证池、余额表等功能，支持用户一键采集异构系统的凭证、余额数据到EPM数据管理平台中来；平台还提供了数据建模、连接、采集、清洗加工等数据集成服务能力，可以实现异构/同构系统的数据端到端的集成、加工到各主题的目标表中。",
                "EpdmUpgradeNoticeFormPlugin_1", "epm-epbs-formplugin",
                new Object[0]));
        Lang lang = Lang.get();
        // The folder comes from getAppNum, so overriding it changes where the image is looked up,
        // e.g. kingdee/epdm/images/upgrade/.
        String path = Arrays.asList("kingdee", getAppNum(), "images", "upgrade", "").stream().
                collect(Collectors.joining(File.separator));
        // Languages other than simplified or traditional Chinese use the en_US image.
        if (lang != Lang.zh_CN && lang != Lang.zh_TW) {
            lang = Lang.en_US;
        }

        HashMap<String, Object> imageMap = new HashMap<>(1);
        imageMap.put("imageKey", path + "upgrade_instruction_" + lang.getLangTag() + ".png");
        this.getView().updateControlMetadata("imageap", imageMap);
    }

    /**
     * Updates or creates the record in one transaction: it loads the current user's record for the
     * app, creates a new one only when none is found, then sets version "v1" and saves. Repeated
     * clicks therefore update the existing record.
     */
    private void saveRecord(String appNum) {
        // The user id is read from the request context before entering the transaction callback.
        long currentUserId = RequestContext.get().getCurrUserId();
        TXUtils.required(tx -> {
            QFilter qFilter = new QFilter("user", "=", currentUserId);
            qFilter.and("appnum", "=", appNum);
            // loadSingle returns null when no record matches, which leads to creating a new one.
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(EPDM_UPGRADE_NOTICEUSER, "id,user,appnum,version", qFilter.toArray());
            if (null == dy) {
                dy = BusinessDataServiceHelper.newDynamicObject(EPDM_UPGRADE_NOTICEUSER);
            }
            dy.set("user", currentUserId);
            dy.set("appnum", appNum);
            dy.set("version", "v1");
            SaveServiceHelper.save(new DynamicObject[]{dy});
        });
    }

}
