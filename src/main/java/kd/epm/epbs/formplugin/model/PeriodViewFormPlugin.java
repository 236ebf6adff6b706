/*
 * Backs the edit form of a period view record, keeping its day dropdowns, end date and proposed
 * number consistent with the fields the user picks. On binding, a new record gets as its parent
 * the group row of its dimension, a start day of 1 and a proposed number. An edited record keeps
 * its stored day and locks the half-year and quarter flags that are already on. Property changes
 * then rebuild the start-day list, recompute the end year, month and day, or re-propose the
 * number, depending on which field changed.
 */
package kd.epm.epbs.formplugin.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.enums.model.DayEnum;
import kd.epm.epbs.common.enums.model.PeriodTypeEnum;
import kd.epm.epbs.common.util.DateBean;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class PeriodViewFormPlugin extends AbstractBaseFormPlugin {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // Read once before branching because both the new and edit paths rebuild the start-day
        // list from it.
        String startMonth = (String) this.getModel().getValue("startmonth");
        if (formShowParameter.getStatus() == OperationStatus.ADDNEW) {
            // The cast unboxes to a primitive long, so dimension_id must already hold a value or
            // this throws.
            long dimensionId = (long) this.getModel().getValue("dimension_id");
            QFilter qFilter = new QFilter("dimension", "=", dimensionId).and("isgroup", "=", true);
            // Expects one group row for this dimension in the period view entity, and its id
            // becomes the new record's parent.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(getMetaDataEntity(getView(), "epbs_period_view"), "id", qFilter.toArray());
            this.getModel().setValue("parent", dynamicObject.getLong("id"));
            // True selects day 1, because a new record has no stored start day to keep.
            createDayItem(startMonth, true, "startday");
            setDefaultNumber((String) this.getModel().getValue("periodtype"));
        } else if (formShowParameter.getStatus() == OperationStatus.EDIT) {

            // A flag already true in the saved record becomes read-only, while a false flag stays
            // editable and can still be switched on.
            this.getView().setEnable(!((boolean) this.getModel().getValue("iscrehalf")), "iscrehalf");
            this.getView().setEnable(!((boolean) this.getModel().getValue("iscrequarter")), "iscrequarter");

            // False keeps the stored start day instead of resetting it to 1.
            createDayItem(startMonth, false, "startday");
        }


        // Built for month 12, so the end-day list always offers 1 to 31 and any end day that
        // setEndDate computes has a matching item.
        createDayItem("12", false, "endday");

        // The values set above are programmatic, so the form is marked unchanged and is not
        // flagged as dirty on open.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, since these fields are edited one row at
        // a time.
        ChangeData changeData = e.getChangeSet()[0];

        if ("startmonth".equals(name)) {
            //修改开始日期date下拉框日
            createDayItem((String) changeData.getNewValue(),true, "startday");
            //修改结束日期date
            setEndDate();
        } else if ("startday".equals(name) || "startyear".equals(name)) {
            //修改结束日期date
            setEndDate();
        } else if ("periodtype".equals(name)) {
            // Switching between custom and other types changes both the prefix and the set of
            // numbers counted.
            String periodType = (String) changeData.getNewValue();
            setDefaultNumber(periodType);
        }
    }

    /**
     * 设置默认编码
     * @param periodType
     */
    private void setDefaultNumber(String periodType) {
        // Builds prefix plus (highest numeric suffix + 1) over the non-default rows of the same
        // dimension and type family. Example: existing P1, P3 and Pabc give max 3 and the result
        // P4. With no rows, the result is P1.
        long dimensionId = (long) this.getModel().getValue("dimension_id");

        // 构造查询条件，排除默认项
        QFilter qFilter = new QFilter("dimension", "=", dimensionId)
                .and("isdefault", "=", false);

        String number;
        // 根据当前选中的期间类型附加筛选条件
        if (PeriodTypeEnum.CUSTOM.getValue().equals(periodType)) {
            // Custom types are numbered apart with Z, and the other types share the P sequence.
            number = "Z";
            qFilter.and("periodtype", "=", PeriodTypeEnum.CUSTOM.getValue());
        } else {
            number = "P";
            qFilter.and("periodtype", "!=", PeriodTypeEnum.CUSTOM.getValue());
        }

        // 获取已有编码列表
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                getMetaDataEntity(getView(), "epbs_period_view"),
                "number",
                qFilter.toArray()
        );

        int max = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            try {
                String _number = dynamicObject.getString("number");
                // substring(1) drops the first character whatever it is, and a suffix that is not
                // an integer, such as "abc", is skipped by the catch.
                max = Math.max(max, Integer.parseInt(_number.substring(1)));
            } catch (NumberFormatException ignored) {
            }
        }

        // String concatenation, so "P" plus 4 gives "P4".
        number += max + 1;
        // 显示默认编码
        this.getModel().setValue("number", number);
    }

    /**
     * 设置结束日期
     */
    private void setEndDate() {
        // All three start fields hold numeric strings, and a null or empty one makes parseInt
        // throw.
        int year = Integer.parseInt((String) this.getModel().getValue("startyear"));
        int startMonth = Integer.parseInt((String) this.getModel().getValue("startmonth"));
        int startDay = Integer.parseInt((String) this.getModel().getValue("startday"));
        //设置结束日期
        DateBean dateBean = DateTimeUtils.getPreviousDayOfNextYearSameDay(year, startMonth, startDay);
        this.getModel().setValue("endyear", String.valueOf(dateBean.getYear()));
        this.getModel().setValue("endmonth", String.valueOf(dateBean.getMonth()));
        this.getModel().setValue("endday", String.valueOf(dateBean.getDay()));
    }

    /**
     * 创建天数值
     *
     * @param monthStr
     */
    private void createDayItem(String monthStr,boolean setDefault, String key) {
        // A null or empty month leaves the list and value untouched. Example: "4" gives 30 items,
        // "2" always gives 29 whatever the year, and any other month gives 31.
        if (StringUtils.isNotEmpty(monthStr)) {
            int month = Integer.parseInt(monthStr);
            int maxDay=31;
            if (month==2){
                maxDay = 29;
            }else if (month==4 ||month==6||month==9||month==11){
                maxDay = 30;
            }

            List<ComboItem> items = new ArrayList<>(maxDay);
            ComboEdit control = getControl(key);
            for (int i = 1; i <= maxDay; i++) {
                String value = String.valueOf(i);
                // Item labels come from the localized text of DayEnum, and each value is the plain
                // day number as a string.
                items.add(new ComboItem(DayEnum.get(value).getBridge().getLocaleString(), value));
            }
            control.setComboItems(items);

            if (setDefault){
                // The first item's value is always "1".
                this.getModel().setValue(key, items.get(0).getValue());
            }
        }
    }
}
