/*
 * Drives the upgrade notice dialog. Before binding, it picks an instruction image in the user's
 * language. When the user clicks "know" with "notips" ticked, it stores a notice record through
 * NoticeUserHelper for the app number from getAppNum, which subclasses may override.
 */
package kd.epm.epbs.formplugin.upgradenotice;

import java.io.File;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.stream.Collectors;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.NoticeUserHelper;

/**
 * 升级通知
 */
public class EpbsUpgradeNoticeFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("know".equals(itemKey)) {
            Boolean noNotice = (Boolean) this.getModel().getValue("notips");
            // A null or unticked checkbox saves nothing, so the notice can appear again.
            if (Boolean.TRUE.equals(noNotice)) {
                NoticeUserHelper.saveRecord(getAppNum());
            }
        }
    }

    protected String getAppNum(){
        return AppTypeEnum.EPBS.getAppNum();
    }

    @Override
    public void beforeBindData(EventObject e) {

        Lang lang = Lang.get();
        // The trailing empty element leaves a separator at the end, so the file name can be
        // appended directly, e.g. kingdee/epbs/images/upgrade/ on Unix.
        String path = Arrays.asList("kingdee", "epbs", "images", "upgrade", "").stream().
                collect(Collectors.joining(File.separator));
        // Any language other than simplified or traditional Chinese falls back to en_US, so the
        // image name becomes upgrade_instruction_ plus that language tag plus .png.
        if (lang != Lang.zh_CN && lang != Lang.zh_TW) {
            lang = Lang.en_US;
        }

        HashMap<String, Object> imageMap = new HashMap<>(1);
        imageMap.put("imageKey", path+"upgrade_instruction_"+ lang.getLangTag() + ".png") ;
        this.getView().updateControlMetadata("imageap", imageMap);
    }
}
