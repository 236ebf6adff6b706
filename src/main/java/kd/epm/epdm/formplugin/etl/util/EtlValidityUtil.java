/*
 * Checks and completes ETL job settings that are held either in a form's IDataModel or in a
 * DynamicObject. Every public check takes a plain Object and branches on these two types. The
 * form-level checks, validityTab, validityTarAndMaping and valueConvertValidity, build on two
 * primitives. modeValueValidity tests a single field or a property of a referenced object.
 * entityValidity tests that an entry collection has rows and that its rows fill the required
 * columns. setDefValue fills defaults into a model, and validityTab returns localized messages
 * while recording each tab's pass or fail in an array the caller owns.
 */
package kd.epm.epdm.formplugin.etl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;

public class EtlValidityUtil {

    /**
     * 设置默认值
     * @param model 数据模型
     */
    public static void setDefValue(IDataModel model) {
        // Each default is written only when the current value is empty or, for the numeric fields,
        // when D.i of it is below 1, so values already entered are kept and calling this again
        // changes nothing.
        if(StringUtils.isEmpty(D.s(model.getValue("data_action")))) {
            model.setValue("data_action", "_SAVE");
        }
        if(StringUtils.isEmpty(D.s(model.getValue("run_type")))) {
            model.setValue("run_type", "manual");
        }
        if(D.i(model.getValue("batch_size")) < 1) {
            model.setValue("batch_size", 1);
        }
        if(D.i(model.getValue("timeout")) < 1) {
            model.setValue("timeout", 3);
        }
        if(D.i(model.getValue("max_threads")) < 1) {
            model.setValue("max_threads", 1);
        }
        if(D.i(model.getValue("work_area_size")) < 1) {
            model.setValue("work_area_size", 300);
        }
        if(D.i(model.getValue("checkpoint")) < 1) {
            model.setValue("checkpoint", 30);
        }

        // Unlike the fields above, log_level is cast straight to String, so this field must hold a
        // String or null.
        if(StringUtils.isEmpty((String)model.getValue("log_level"))) {
            model.setValue("log_level", "ERROR");
        }
    }

    /**
     * Accepts an IDataModel or a DynamicObject. For any other type, or when either entry
     * collection is absent, nothing is compared and the empty string is returned, which callers
     * treat as passing. Only one kind of problem is reported per call.
     */
    public static String validityTarAndMaping(Object obj) {
        DynamicObjectCollection tarFields = null; DynamicObjectCollection mappingEntries = null;
        if (obj instanceof IDataModel) {
            IDataModel model = (IDataModel)obj;
            tarFields = model.getEntryEntity("tar_fields");
            mappingEntries = model.getEntryEntity("mapping_entries");
        } else if (obj instanceof DynamicObject){
            DynamicObject dy = (DynamicObject) obj;
            tarFields = dy.getDynamicObjectCollection("tar_fields");
            mappingEntries = dy.getDynamicObjectCollection("mapping_entries");
        }
        StringBuilder validityMsg = new StringBuilder();
        if(null != tarFields && null != mappingEntries) {
            // Both directions are compared by name with List.contains. Target fields read
            // field_name_tar, and mapping rows read tar_column.
            List<String> tarFieldList = tarFields.stream().map(o -> o.getString("field_name_tar"))
                    .collect(Collectors.toList());
            List<String> mappingList = mappingEntries.stream().map(o -> o.getString("tar_column"))
                    .collect(Collectors.toList());
            List<String> notMapping = new ArrayList<>(10);
            // For example, target fields [A, B, C] and mapping columns [A, C, D] yield the message
            // for B only and return at once. D is reported only after every target field is
            // mapped.
            for (String tarField : tarFieldList) {
                if (!mappingList.contains(tarField)) {
                    notMapping.add(tarField);
                }
            }
            if (!notMapping.isEmpty()) {
                validityMsg.append(String.format(ResManager.loadKDString("%s未做字段映射。", "EtlValidityUtil_1", "epm-epbs-formplugin"), String.join("、", notMapping)));
                return validityMsg.toString();
            }

            List<String> notTar = new ArrayList<>(10);
            // Mapping columns whose target field does not exist are checked only when every target
            // field already has a mapping.
            for (String tarField : mappingList) {
                if (!tarFieldList.contains(tarField)) {
                    notTar.add(tarField);
                }
            }
            if (!notTar.isEmpty()) {
                validityMsg.append(String.format(ResManager.loadKDString("清洗加工-字段映射中配置的目标字段：%s在目标-目标字段中不存在。", "EtlValidityUtil_2", "epm-epbs-formplugin"), String.join("、", notTar)));
            }
        }
        return validityMsg.toString();
    }

    /**
     * 按tab页检查实体类必填字段填写情况
     * @param object 视图对象
     * @param idx 当前tab页
     * @param stepValidity 各tab页面的校验状态
     * @return 校验提示信息
     */
    public static String validityTab(Object object, int idx, Boolean[] stepValidity) {
        // Messages from failed checks are concatenated without a separator, each ending in its own
        // full stop. stepValidity must have an element at idx for idx 0 to 3; any other idx leaves
        // the array untouched and returns the empty string.
        String validityMsg = "";
        switch (idx) {
            case 0:
                // The first check of each tab assigns stepValidity[idx] outright, which discards
                // any earlier result. The later checks only ever set it to false, so the tab
                // passes only when all its checks pass.
                stepValidity[idx] = modeValueValidity(object, "linksrc", "number");
                if(!stepValidity[idx]) {
                    validityMsg += ResManager.loadKDString("来源：连接配置不能为空。", "EtlValidityUtil_3", "epm-epbs-formplugin");
                }
                //来源需要选择数据模型

                if(!modeValueValidity(object, "datamodesrc", "number") ) {
                    validityMsg += ResManager.loadKDString("来源：模型编码不能为空。", "EtlValidityUtil_4", "epm-epbs-formplugin");
                    stepValidity[idx] = false;
                }
                // Needs at least one result_fields row, and every row that lacks a seq property or
                // has seq of 1 or more must have field_name filled.
                if(!entityValidity(object, "result_fields", "field_name")) {
                    validityMsg += ResManager.loadKDString("来源：取数字段不能为空。", "EtlValidityUtil_5", "epm-epbs-formplugin");
                    stepValidity[idx] = false;
                }
                break;
            case 1:
                stepValidity[idx] = modeValueValidity(object, "linktar", "number");
                if(!stepValidity[idx]) {
                    validityMsg += ResManager.loadKDString("目标：连接配置不能为空。", "EtlValidityUtil_6", "epm-epbs-formplugin");
                }

                if(!modeValueValidity(object, "datamodetar", "number")) {
                    validityMsg += ResManager.loadKDString("目标：模型编码不能为空。", "EtlValidityUtil_7", "epm-epbs-formplugin");
                    stepValidity[idx] = false;
                }
                if(!modeValueValidity(object, "data_action")) {
                    validityMsg += ResManager.loadKDString("目标：请选择数据操作。", "EtlValidityUtil_8", "epm-epbs-formplugin");
                    stepValidity[idx] = false;
                }
                // For an object that is neither type, batchSize stays 0, so this check fails.
                int batchSize = 0;
                if (object instanceof IDataModel) {
                    IDataModel model = (IDataModel)object;
                    batchSize = D.i(model.getValue("batch_size"));
                } else if (object instanceof DynamicObject) {
                    DynamicObject dy = (DynamicObject) object;
                    batchSize = D.i(dy.get("batch_size"));
                }
                if(batchSize < 1) {
                    validityMsg += ResManager.loadKDString("目标：批量大小必须大于等于1。", "EtlValidityUtil_9", "epm-epbs-formplugin");
                    stepValidity[idx] = false;
                }
                // The break skips the candidate-key check, so an empty target table gives one
                // message rather than two.
                if(!entityValidity(object, "tar_fields", "field_name_tar")) {
                    validityMsg += ResManager.loadKDString("目标：目标字段不能为空。", "EtlValidityUtil_10", "epm-epbs-formplugin");
                    stepValidity[idx] = false;
                    break;
                }
                DynamicObjectCollection tarFields = null;
                if (object instanceof IDataModel) {
                    IDataModel model = (IDataModel)object;
                    tarFields = model.getEntryEntity("tar_fields");
                } else if (object instanceof DynamicObject){
                    DynamicObject dy = (DynamicObject) object;
                    tarFields = dy.getDynamicObjectCollection("tar_fields");
                }
                // At least one target row must have is_candidate_key set. Unlike entityValidity,
                // this loop does not skip rows by seq.
                boolean hasCandidateKey = false;
                if(null != tarFields) {
                    for (DynamicObject obj : tarFields) {
                        if (obj.getBoolean("is_candidate_key")) {
                            hasCandidateKey = true;
                            break;
                        }
                    }
                }
                if(!hasCandidateKey) {
                    validityMsg += ResManager.loadKDString("保存失败:目标配置页面必须指定一个/多个目标字段作为候选键。", "EtlValidityUtil_11", "epm-epbs-formplugin");
                    stepValidity[idx] = false;
                }
                break;
            case 2:
                // The comma form "src_column,fixed_value" means either column may be filled: each
                // counted row needs tar_column plus at least one of src_column and fixed_value.
                stepValidity[idx] = entityValidity(object, "mapping_entries", "tar_column", "src_column,fixed_value");
                if(!stepValidity[idx]) {
                    validityMsg += ResManager.loadKDString("清洗加工：字段映射配置不完整。", "EtlValidityUtil_12", "epm-epbs-formplugin");
                }
                // A timeout is required only when default_script is set. Only presence is checked,
                // not range.
                if(modeValueValidity(object, "default_script") && !modeValueValidity(object, "timeout")) {
                    validityMsg += ResManager.loadKDString("清洗加工：脚本执行超时配置错误。", "EtlValidityUtil_13", "epm-epbs-formplugin");
                    stepValidity[idx] = false;
                }
                break;
            case 3:
                // modeValueValidity checks presence only, so any non-empty value passes here.
                // Raising values below 1 is done by setDefValue.
                stepValidity[idx] = modeValueValidity(object, "max_threads");
                if(!stepValidity[idx]) {
                    validityMsg += ResManager.loadKDString("启动方案：最大线程数配置错误。", "EtlValidityUtil_14", "epm-epbs-formplugin");
                }
                if(!modeValueValidity(object, "work_area_size")) {
                    validityMsg += ResManager.loadKDString("启动方案：工作区大小配置错误。", "EtlValidityUtil_15", "epm-epbs-formplugin");
                    stepValidity[idx] = false;
                }
                String runType = null;
                if (object instanceof IDataModel) {
                    IDataModel model = (IDataModel)object;
                    runType = D.s(model.getValue("run_type"));
                } else if (object instanceof DynamicObject) {
                    DynamicObject dy = (DynamicObject) object;
                    runType = D.s(dy.get("run_type"));
                }
                // A schedule is required only when run_type is exactly "scheduled".
                if("scheduled".equals(runType) && !modeValueValidity(object, "schedule")) {
                    validityMsg += ResManager.loadKDString("启动方案：执行计划配置错误。", "EtlValidityUtil_16", "epm-epbs-formplugin");
                    stepValidity[idx] = false;
                }
                // The property-less call passes whenever params has rows, so an empty params table
                // is allowed. When rows exist, every counted row needs both param_name and
                // param_value.
                if(entityValidity(object, "params") && !entityValidity(object, "params", "param_name", "param_value")) {
                    validityMsg += ResManager.loadKDString("启动方案：参数绑定配置不完整。", "EtlValidityUtil_17", "epm-epbs-formplugin");
                    stepValidity[idx] = false;
                }

                String retryInterval = null;
                if (object instanceof IDataModel) {
                    IDataModel model = (IDataModel)object;
                    retryInterval = D.s(model.getValue("retry_interval"));
                } else if (object instanceof DynamicObject) {
                    DynamicObject dy = (DynamicObject) object;
                    retryInterval = D.s(dy.get("retry_interval"));
                }
                // Only a value that is exactly "0" after trimming is rejected. Values such as
                // "5,15,30" or "0,5" pass this check.
                if(!StringUtils.isEmpty(retryInterval) &&  "0".equals(retryInterval.trim())) {
                    validityMsg += ResManager.loadKDString("重试间隔(分钟)：不能为0，如果需要分别指定各次重试的延时，使用逗号分隔。例如：5,15,30。", "EtlValidityUtil_18", "epm-epbs-formplugin");
                    stepValidity[idx] = false;
                }
                break;
            default:
                break;
        }
        return validityMsg;
    }

    /**
     * Checks a value-conversion form. In insert mode it first rejects a number that already exists
     * in epdm_etl_vc_form, then checks the section named by id. It appends one localized message
     * to messageBuffer and returns false at the first failure. An id not listed below passes.
     */
    public static boolean valueConvertValidity(final IDataModel model, final String id, StringBuffer messageBuffer, final boolean insert) {
        if(insert) {
            // The duplicate lookup runs only on insert, so saving an existing record is not
            // flagged against itself.
            QFilter filter = new QFilter("number", "=", model.getValue("number"));
            DynamicObject update = QueryServiceHelper.queryOne("epdm_etl_vc_form", "id,number", new QFilter[]{filter});
            if (null != update && !StringUtils.isEmpty(D.s(update.get("number")))) {
                messageBuffer.append(String.format(ResManager.loadKDString("基础资料编码[%s]重复。", "EtlValidityUtil_19", "epm-epbs-formplugin"),  update.getString("number")));
                return false;
            }
        }
        // Table ids require every counted row to fill the listed columns, while text ids such as
        // sql_tag only need a non-empty value.
        if("constant_entity".equals(id)) {
            if(!entityValidity(model, id, "src", "tar")) {
                messageBuffer.append(ResManager.loadKDString("常量转换表配置错误。", "EtlValidityUtil_20", "epm-epbs-formplugin"));
                return false;
            }
        } else if("sql_tag".equals(id)) {
            if(!modeValueValidity(model, id)) {
                messageBuffer.append(ResManager.loadKDString("SQL配置不能为空。", "EtlValidityUtil_21", "epm-epbs-formplugin"));
                return false;
            }
        } else if("script_tag".equals(id)) {
            if(!modeValueValidity(model, id)) {
                messageBuffer.append(ResManager.loadKDString("脚本配置不能为空。", "EtlValidityUtil_22", "epm-epbs-formplugin"));
                return false;
            }
        } else if("class_name".equals(id)) {
            if(!modeValueValidity(model, id)) {
                messageBuffer.append(ResManager.loadKDString("Java配置不能为空。", "EtlValidityUtil_23", "epm-epbs-formplugin"));
                return false;
            }
        } else if("fields_mapping".equals(id)) {
            if(!entityValidity(model, id, "tar_column", "src_column")) {
                messageBuffer.append(ResManager.loadKDString("候选键映射表配置错误。", "EtlValidityUtil_24", "epm-epbs-formplugin"));
                return false;
            }
        } else if("sub_rules".equals(id)) {
            if(!entityValidity(model, id, "vc_rule")) {
                messageBuffer.append(ResManager.loadKDString("组合规则表配置错误。", "EtlValidityUtil_25", "epm-epbs-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when the value is non-null and its toString is non-empty, so a numeric 0
     * or a false Boolean counts as present. Any other object type gives false.
     */
    public static boolean modeValueValidity(final Object object, final String id) {
        if (object instanceof IDataModel) {
            IDataModel model = (IDataModel)object;
            Object obj = model.getValue(id);
            return null == obj || StringUtils.isEmpty(obj.toString()) ? false : true;
        } else if (object instanceof DynamicObject){
            DynamicObject dy = (DynamicObject) object;
            Object obj = dy.get(id);
            return null == obj || StringUtils.isEmpty(obj.toString()) ? false : true;
        }
        return false;
    }

    /**
     * Used for fields that reference another object. It passes only when the referenced object is
     * set and the named property on it is non-null and non-empty. In the IDataModel branch the
     * value is cast to DynamicObject, so id must name such a reference field.
     */
    public static boolean modeValueValidity(final Object object, final String id, String property) {
        if (object instanceof IDataModel) {
            IDataModel model = (IDataModel)object;
            DynamicObject dy = (DynamicObject)(model.getValue(id));
            return null == dy || null == dy.get(property) || StringUtils.isEmpty(dy.getString(property)) ? false : true;
        } else if (object instanceof DynamicObject){
            DynamicObject dy = (DynamicObject) object;
            DynamicObject obj = dy.getDynamicObject(id);
            return null == obj || null == obj.get(property) || StringUtils.isEmpty(obj.getString(property)) ? false : true;
        }
        return false;
    }

    /**
     * id分录下的property字段必须填写数据，多个字段用逗号分割，有一个填写即可
     *
     * @param object 数据模型或数据对象
     * @param id 分录标识
     * @param properties 需校验的字段
     * @return 校验是否通过
     */
    public static boolean entityValidity(final Object object, final String id, final String... properties) {
        DynamicObjectCollection entries = null;
        if (object instanceof IDataModel) {
            IDataModel model = (IDataModel)object;
            entries = model.getEntryEntity(id);
        } else if (object instanceof DynamicObject){
            DynamicObject dy = (DynamicObject) object;
            entries = dy.getDynamicObjectCollection(id);
        }

        // A missing or empty collection fails, whatever properties are requested.
        if (null == entries || entries.isEmpty()) {//至少要配置一行
            return false;
        }
        if (null != properties) {
            String seqKey = "seq";
            for (String property : properties) {
                // An empty property name is skipped, which is how the two-argument overload checks
                // only that rows exist.
                if (!StringUtils.isEmpty(property)) {
                    // When pos is above 0, the text is split at the first comma into two column
                    // names, and a row passes if either is filled. Everything after the first
                    // comma forms the second name. A leading comma gives pos 0, so the whole text
                    // is used as one name.
                    int pos = property.indexOf(",");
                    for (DynamicObject obj : entries) {

                        if(null == obj)
                            return false;

                        // Rows whose seq property is below 1 are not checked. Rows without a seq
                        // property are always checked.
                        if(obj.containsProperty(seqKey) && D.i(obj.get(seqKey)) < 1)
                            continue;

                        if (pos > 0) {
                            if (StringUtils.isEmpty(D.s(obj.get(property.substring(0, pos)))) && StringUtils.isEmpty(D.s(obj.get(property.substring(pos + 1))))) {
                                return false;
                            }
                        } else {
                            if (StringUtils.isEmpty(D.s(obj.get(property)))) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Passes whenever the entry collection has at least one row.
     */
    public static boolean entityValidity(final Object object,final String id) {
        return entityValidity(object, id, "");
    }
}
