/*
 * Helpers for a data-flow trigger form. resetParams rebuilds the "params" entry from the filter
 * rows marked as variables, keeping the name, type, description and value of each parameter number
 * that still exists. It also shows or hides the parameter panel. getRecentTopPlansDesc lists the
 * next run times of a Quartz cron expression as text, one line per run. When a run falls after the
 * end time, the list stops with an explanation.
 */
package kd.epm.epdm.formplugin.etl.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.etl.vo.iscx.flow.ParamTypeEnum;
import kd.epm.epdm.common.enums.CompareTypeEnum;

import org.quartz.CronExpression;

public class DataFlowTriggerUtil {


    public static void  resetParams(AbstractFormPlugin form, IDataModel model) {
        DynamicObjectCollection filterEntries = model.getEntryEntity("filters");
        DynamicObjectCollection paramEntries = model.getEntryEntity("params");

        if (!filterEntries.isEmpty()) {
            Map<String, Object> valMap = new HashMap(16);
            Map<String, Object> typeMap = new HashMap(16);
            Map<String, Object> descMap = new HashMap(16);
            Map<String, Object> nameMap = new HashMap(16);
            if (!paramEntries.isEmpty()) {
                // Takes a snapshot of the old parameters keyed by param_number before the entry is
                // cleared; if two rows share a number, the later one wins.
                for (DynamicObject obj : paramEntries) {
                    valMap.put(obj.getString("param_number"), obj.getString("param_value"));
                    typeMap.put(obj.getString("param_number"), obj.getString("param_type"));
                    descMap.put(obj.getString("param_number"), obj.getString("param_desc"));
                    nameMap.put(obj.getString("param_number"), obj.getString("param_name"));
                }
            }

            paramEntries.clear();
            // Tracks the parameter names generated in this pass so that a repeated name can be
            // told apart.
            Map<String,Integer> pNameMap = new HashMap<>(filterEntries.size());

            for(DynamicObject row : filterEntries) {
                // Only rows where D.x of "isvar" is true become parameters, and rows with an empty
                // filter column are skipped.
                if (D.x(row.get("isvar"))) {
                    String filterColumn = D.s(row.get("filter_column"));
                    if (StringUtils.isEmpty(filterColumn)) {
                        continue;
                    }
                    CompareTypeEnum compareType = CompareTypeEnum.get(row.getString("filter_compare"));
                    String enName = "";
                    String paramNumber;
                    // A dot after the first character splits off a prefix. For example, column
                    // "org.number" with an enum constant named EQ gives prefix "org" and number
                    // "org_number_eq". A column with no dot, or with a leading dot, gets no
                    // prefix, and the column plus the constant name are lower-cased.
                    int pos = filterColumn.indexOf(".");
                    if (pos > 0) {
                        enName = filterColumn.substring(0, pos);
                        paramNumber = (filterColumn.replace(".", "_") + "_" + compareType.name()).toLowerCase(Locale.ROOT);
                    } else {
                        paramNumber = (filterColumn + "_" + compareType.name()).toLowerCase(Locale.ROOT);
                    }
                    DynamicObject paramsEntry = paramEntries.addNew();
                    paramsEntry.set("param_number", paramNumber);
                    if(nameMap.containsKey(paramNumber)){
                        paramsEntry.set("param_name", nameMap.get(paramNumber));
                    }else{
                        // A new name is prefix + filter label + "_" + the compare type's Chinese
                        // name. If that name was already made in this pass, the lower-cased column
                        // is put in front. Names reused from the old snapshot are not tracked.
                        String paramName = enName + row.get("filter_label") + "_" + compareType.getCnName();
                        if(pNameMap.containsKey(paramName)){
                            //添加列名-允许过滤条件列相同
                            paramName = row.getString("filter_column").toLowerCase(Locale.ROOT) + paramName;
                        }
                        pNameMap.put(paramName,1);
                        paramsEntry.set("param_name", paramName);
                    }

                    if(typeMap.containsKey(paramNumber)) {
                        paramsEntry.set("param_type", typeMap.get(paramNumber));
                    }else{
                        // The type is taken from the filter's type only for numbers that had no
                        // earlier type.
                        String paramType = ParamTypeEnum.getByName(row.getString("filter_type")).getNumber();
                        paramsEntry.set("param_type", paramType);
                    }

                    paramsEntry.set("param_desc", descMap.getOrDefault(paramNumber, ""));
                    paramsEntry.set("param_value", valMap.getOrDefault(paramNumber, ""));
                    // Only the "in" and "not in" comparisons accept several values.
                    if(!"in".equals(row.get("filter_compare")) && !"not in".equals(row.get("filter_compare"))){
                        paramsEntry.set("ismultiple", 0);
                    }else{
                        paramsEntry.set("ismultiple", 1);
                    }
                }
            }

            form.getView().setVisible(Boolean.TRUE, new String[]{"advconap311111"});
            // Sets the rebuilt collection back on the data entity before refreshing, so the view
            // shows the new rows.
            model.getDataEntity(true).set("params", paramEntries);
            form.getView().updateView("params");
        } else {
            // With no filters, any existing parameters are removed and the panel is hidden.
            if (!paramEntries.isEmpty()) {
                paramEntries.clear();
                model.getDataEntity(true).set("params", paramEntries);
                form.getView().updateView("params");
            }

            form.getView().setVisible(Boolean.FALSE, new String[]{"advconap311111"});
        }
    }

    public static String getRecentTopPlansDesc(String cron, int size) {
       // With no start or end time, the runs are counted from now and no end limit applies.
       return getRecentTopPlansDesc(null,null, cron, size);
    }

    /**
     * 根据cron获取执行时间，开始时间与当前时间选大的，若超过结束时间则提示结束时间
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param cron cron表达式
     * @param size 计算次数
     * @return 执行时间描述
     */
    public static String getRecentTopPlansDesc(Timestamp startTime,Timestamp endTime, String cron, int size) {
        StringBuilder sb = new StringBuilder();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            if (CronExpression.isValidExpression(cron)) {
                Date date = getStartDate(startTime);

                // Each run is found after the previous one, so the i-th line holds the i-th next
                // run. For example, an hourly cron checked at 10:20 with size 3 gives 11:00, 12:00
                // and 13:00.
                for (int i = 1; i <= size; i++) {
                    CronExpression cronExe = new CronExpression(cron);

                    date = cronExe.getNextValidTimeAfter(date);
                    // When a run passes the end time, the exception's message is added after the
                    // lines already built, so the text shows the runs that fit and then the
                    // notice.
                    checkDateIsExpired(date, i, format, endTime);
                    sb.append(ResManager.loadKDString("第","DataFlowTriggerUtil_1","epm-epbs-formplugin")).append(i).append(ResManager.loadKDString("次：","DataFlowTriggerUtil_2","epm-epbs-formplugin")).append(format.format(date)).append('\n');
                }
            } else {
                sb.append(String.format(ResManager.loadKDString("表格内填写内容解析的Cron表达式:%s非法，无法计算，请参考上方tips规则更改。","DataFlowTriggerUtil_3","epm-epbs-formplugin"), cron));
            }
        } catch (Exception e) {
            sb.append(e.getMessage());
        }
        return sb.toString();
    }

    private static Date getStartDate(Timestamp startTime) {
        // A start time in the past, or none at all, is replaced by the current time.
        return startTime != null && startTime.getTime() >= System.currentTimeMillis() ? startTime : new Date();
    }

    private static void checkDateIsExpired(Date date, int i, SimpleDateFormat format, Timestamp endTime) {
        // An end time of zero or less counts as no end. The message says the task stops after i-1
        // runs.
        if (endTime != null && endTime.getTime() > 0L && date.getTime() > endTime.getTime()) {
            throw new KDBizException(String.format(ResManager.loadKDString("根据调度计划计算，第%1$s次执行时间是%2$s,大于结束时间%3$s，当前任务将在执行%4$s次后停止。", "DataFlowTriggerUtil_4", "epm-epbs-formplugin"), i, format.format(date), format.format(D.t(endTime)), i - 1));
        }
    }
}
