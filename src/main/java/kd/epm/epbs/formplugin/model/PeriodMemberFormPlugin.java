/*
 * Form plugin for period dimension members. Before binding, it copies the start and end year,
 * month and day from the selected member's record into the form, then fills each day dropdown with
 * as many days as its month allows. When the start or end month changes, the matching day list is
 * rebuilt and its value is reset to day 1.
 */
package kd.epm.epbs.formplugin.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.model.DayEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * 期间
 */
public class PeriodMemberFormPlugin extends AbstractFormPlugin implements IMetaDataEntity {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The model cache supplies the dimension type, which names the entity that holds the
        // member's base record.
        EpbsModelCache modelCache = EpbsModelCacheHelper.get((Long) this.getModel().getValue("model_id"));
        DynamicObject member = (DynamicObject) this.getModel().getValue("member");
        if (member != null) {
            DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId((Long) this.getModel().getValue("dimension_id"));
            // Loads only the six period fields from the member's base record.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(member.getPkValue(), dimTypeBean.getBaseMemberModel(), "startyear,startmonth,startday,endyear,endmonth,endday");
            this.getModel().setValue("startyear", dynamicObject.get("startyear"));
            this.getModel().setValue("startmonth", dynamicObject.get("startmonth"));
            this.getModel().setValue("startday", dynamicObject.get("startday"));
            this.getModel().setValue("endyear", dynamicObject.get("endyear"));
            this.getModel().setValue("endmonth", dynamicObject.get("endmonth"));
            this.getModel().setValue("endday", dynamicObject.get("endday"));
        }
        String startMonth = (String) this.getModel().getValue("startmonth");
        String endMonth = (String) this.getModel().getValue("endmonth");
        createDayItem("startday", startMonth, false);
        createDayItem("endday", endMonth, false);
        // Marks the model unchanged, so the values copied in above do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        if ("startmonth".equals(name)) {
            createDayItem("startday", (String) changeData.getNewValue(), true);
        } else if ("endmonth".equals(name)) {
            createDayItem("endday", (String) changeData.getNewValue(), true);
        }
    }

    /**
     * Sizes the day list from the month: February allows 29 days so a leap day fits, months 4, 6,
     * 9 and 11 allow 30, and all others allow 31. For example, "4" yields items "1" through "30".
     * An empty month leaves the list unchanged, and a non-numeric month makes parseInt throw
     * NumberFormatException.
     */
    private void createDayItem(String key, String monthStr, boolean setDefault) {
        if (StringUtils.isNotEmpty(monthStr)) {
            int month = Integer.parseInt(monthStr);
            int max = 31;
            if (month == 2) {
                max = 29;
            } else if (month == 4 || month == 6 || month == 9 || month == 11) {
                max = 30;
            }
            List<ComboItem> items = new ArrayList<>(max);
            ComboEdit control = this.getControl(key);
            for (int i = 1; i <= max; i++) {
                String value = String.valueOf(i);
                items.add(new ComboItem(DayEnum.get(value).getBridge().getLocaleString(), value));
            }
            control.setComboItems(items);
            if (setDefault) {
                // Resets the day to the first item, "1", so a day that was valid for the previous
                // month cannot stay selected past the new month's end.
                this.getModel().setValue(key, items.get(0).getValue());
            }
        }
    }

}
