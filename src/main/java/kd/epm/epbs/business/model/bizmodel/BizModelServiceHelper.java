/*
 * Validates and maintains the business models of a model: number rules, checks on which dimensions
 * and dimension types a multidimensional model or business domain may reference, cube building on
 * enable, page-cache handling of the priority field, and enable/disable. The validation methods
 * return an empty string when the input passes and a localized message otherwise; checkNumber
 * instead returns a boolean, paired with getMessage. Cube work goes through OlapServiceHelper to
 * test whether a cube exists and through OlapManagerHelper's saveCube command on the model's data
 * source. Enabling uses creteBizModelMuitlRefParam to collect each dimension's view, then
 * executeBizModelMuitlEnable to send the members.
 */
package kd.epm.epbs.business.model.bizmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlRefParam;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.ds.DataConnectCacheUtil;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.OlapManagerHelper;

import com.alibaba.fastjson.JSON;

/**
 * 业务模型
 */
public class BizModelServiceHelper {

    /** 业务模型可多次引用的维度类型：不因已引用而排除 */
    public static final List<String> excludeDimList = Collections.singletonList(DimTypeEnum.Custom.getValue());

    /** 业务域的默认维度类型：组织、财年、期间 */
    public static final List<String> defaultDimainDimList = Arrays.asList(DimTypeEnum.Entity.getValue(),
            DimTypeEnum.Year.getValue(), DimTypeEnum.Period.getValue());

    /** 立方已建立时仍可加入的维度类型 */
    public static final List<String> existCubeTypeList = Collections.singletonList(DimTypeEnum.Custom.getValue());

    /**
     * Compared in lower case, so "All" or "NONE" are rejected too.
     */
    private static final List<String> RESERVED = Arrays.asList("all", "other", "none");

    /**
     * Type value that marks a multidimensional business model in the bizmodel entity.
     */
    private static final String MULTI_TYPE = "1";

    /**
     * 编码：3到50个字符，仅数字、字母和下划线，不以下划线开头，不为保留字段
     */
    public static boolean checkNumber(String number) {
        // Requires a length of 3 to 50, a letter or digit first, then letters, digits or
        // underscores; for example, "ab" fails on length, "_abc" fails the pattern, "Other" is
        // reserved, and "a_1" passes.
        return number != null && number.length() >= 3 && number.length() <= 50 && number.matches("[A-Za-z0-9][A-Za-z0-9_]*")
                && !RESERVED.contains(number.toLowerCase(Locale.ENGLISH));
    }

    public static String getMessage() {
        return ResManager.loadKDString("编码长度应为3到50个字符，仅可包含数字、字母和下划线，编码不能以下划线开头。请避免使用保留字段：all、other、none。",
                "BizModelServiceHelper_0", "epm-epbs-business");
    }

    /**
     * 立方是否已建立：多维模型看它的立方编码；业务域看其下的多维模型
     */
    public static boolean isExistCube(Object cubenumber, Long businessdomainid, Long modelId, String bizModelEntity) {
        // A model with no data source cannot have a cube, so no store call is made.
        if (!hasDataSource(modelId)) {
            return false;
        }
        // A non-empty cube number decides the result on its own, and the domain id is not
        // consulted.
        if (cubenumber != null && StringUtils.isNotEmpty(cubenumber.toString())) {
            return OlapServiceHelper.isExistCube(cubenumber.toString(), modelId);
        }
        // With no cube number and a null or zero domain id, there is nothing to check.
        if (businessdomainid == null || businessdomainid == 0L) {
            return false;
        }
        // Returns true as soon as any multidimensional model in the domain has a built cube.
        return QueryServiceHelper.query(bizModelEntity, "cubenumber", new QFilter("businessdomainid", "=", businessdomainid)
                        .and("type", "=", MULTI_TYPE).toArray()).stream()
                .anyMatch(m -> OlapServiceHelper.isExistCube(m.getString("cubenumber"), modelId));
    }

    private static boolean hasDataSource(Long modelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epbs_model");
        // A missing model counts the same as one without a data source.
        return model != null && model.getDynamicObject("datasource") != null;
    }

    /**
     * 立方已建立时，维度类型（或维度的类型）须在 existCubeTypeList 中
     */
    public static String checkExistCubeTypeList(long dimtype, Long dimensionId, Long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // The dimension type id takes precedence; when it is 0, the type comes from the dimension
        // id, and when both are absent, type is null and the check passes.
        String type = dimtype != 0L ? modelCache.getDimTypeById(dimtype).getType()
                : dimensionId == null || dimensionId == 0L ? null : modelCache.getDimTypeByDimensionId(dimensionId).getType();
        // For example, a custom dimension passes while the cube exists, while an entity or year
        // type gets the message.
        if (type == null || existCubeTypeList.contains(type)) {
            return "";
        }
        return ResManager.loadKDString("多维模型的立方已建立，仅可增删自定义维度。", "BizModelServiceHelper_1", "epm-epbs-business");
    }

    /**
     * 体系来源应用的维度类型，除去已用的（可重复的类型保留）
     */
    public static List<String> queryDimTypeByRemoveList(Long modelId, List<String> dimList) {
        String appNum = EpbsModelCacheHelper.get(modelId).getModel().getSrcAppNum();
        List<String> result = new ArrayList<>(16);
        // Only enabled types (status 1) of the model's source app are candidates.
        QueryServiceHelper.query("epbs_dimtype", "type", new QFilter("appnumber", "=", appNum).and("status", "=", "1").toArray())
                .forEach(t -> {
                    String type = t.getString("type");
                    // A type is kept if it is unused, or if it is the custom or entity type even
                    // when used, and result.contains removes repeats; for example, with dimList
                    // [Entity, Year], Entity and Custom stay and Year is dropped.
                    if ((!dimList.contains(type) || excludeDimList.contains(type) || DimTypeEnum.Entity.getValue().equals(type))
                            && !result.contains(type)) {
                        result.add(type);
                    }
                });
        return result;
    }

    /**
     * 业务域下的关系模型是否已有与该维度同编码的字段（关系模型从业务域得到的字段 businessdomainid 不算）
     */
    public static String checkRelationNumber(Long businessdomainid, String relationEntity, String dimensionEntity, Long dimensionId) {
        // A missing domain or dimension id skips the check.
        if (businessdomainid == null || businessdomainid == 0L || dimensionId == null || dimensionId == 0L) {
            return "";
        }
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionId, dimensionEntity, "number");
        if (dimension == null) {
            return "";
        }
        String number = dimension.getString("number");
        for (DynamicObject field : QueryServiceHelper.query(relationEntity, "number,bizmodel.number bizmodelnumber",
                new QFilter("bizmodel.businessdomainid", "=", businessdomainid).and("businessdomainid", "=", 0L).toArray())) {
            // The comparison ignores case, so a dimension numbered ACCOUNT clashes with a field
            // named account.
            if (number.equalsIgnoreCase(field.getString("number"))) {
                return String.format(ResManager.loadKDString("维度“%1$s”已被关系模型“%2$s”的字段使用。", "BizModelServiceHelper_2", "epm-epbs-business"),
                        number, field.getString("bizmodelnumber"));
            }
        }
        return "";
    }

    /**
     * 业务域下不能有多个多维模型引用同一维度与视图（多维模型从业务域继承的维度 sourcedim 不算）
     */
    public static String checkMuitlBizModelData(Long businessdomainid, Long modelId, String dimensionId, Set<String> viewSet, String refEntity) {
        // Without a domain there is no other multidimensional model to clash with.
        if (businessdomainid == null || businessdomainid == 0L) {
            return "";
        }
        // dimensionId must be a numeric string; dimviews is loaded so each reference's views can
        // be compared.
        DynamicObject[] refs = BusinessDataServiceHelper.load(refEntity, "bizmodel,dimension,dimviews.view",
                new QFilter("bizmodel.businessdomainid", "=", businessdomainid).and("dimension", "=", Long.parseLong(dimensionId))
                        .and("model", "=", modelId).and("sourcedim", "=", 0L).toArray());
        for (DynamicObject ref : refs) {
            for (DynamicObject view : ref.getDynamicObjectCollection("dimviews")) {
                // Views are matched as decimal id strings, and the first reference with any
                // overlapping view produces the message.
                if (viewSet.contains(String.valueOf(view.getLong("view.id")))) {
                    return String.format(ResManager.loadKDString("维度“%1$s”及其视图已被多维模型“%2$s”引用。", "BizModelServiceHelper_3", "epm-epbs-business"),
                            ref.getString("dimension.number"), ref.getString("bizmodel.number"));
                }
            }
        }
        return "";
    }

    /**
     * 业务域及其多维模型中，同一维度类型（可重复的类型除外）只能引用一个维度
     */
    public static String checkDimTypeData(Long businessdomainid, Long modelId, String dimensionId, Set<String> viewSet, String refEntity) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // Both overloads resolve the type from the cache and call checkDimType; this one passes
        // the dimension's own id so that its existing references do not count against it, while
        // the other passes 0 so that any reference of the type does.
        long dimId = Long.parseLong(dimensionId);
        return checkDimType(businessdomainid, modelId, refEntity, modelCache.getDimTypeByDimensionId(dimId).getType(), dimId);
    }

    public static String checkDimTypeData(Long businessdomainid, Long modelId, String refEntity, long dimtype) {
        return checkDimType(businessdomainid, modelId, refEntity, EpbsModelCacheHelper.get(modelId).getDimTypeById(dimtype).getType(), 0L);
    }

    private static String checkDimType(Long businessdomainid, Long modelId, String refEntity, String type, long dimensionId) {
        // No domain, the custom type or the entity type means no restriction applies.
        if (businessdomainid == null || businessdomainid == 0L || excludeDimList.contains(type) || DimTypeEnum.Entity.getValue().equals(type)) {
            return "";
        }
        // Collects this model's references made either through a business model in the domain or
        // on the domain itself.
        DynamicObjectCollection refs = QueryServiceHelper.query(refEntity, "dimension.id dimid,dimension.number dimnumber,dimension.dtypeid.type dimtype",
                new QFilter("model", "=", modelId).and(new QFilter("bizmodel.businessdomainid", "=", businessdomainid)
                        .or("businessdomain", "=", businessdomainid)).toArray());
        for (DynamicObject ref : refs) {
            // Any reference with the same type but a different dimension id produces the message.
            if (type.equals(ref.getString("dimtype")) && ref.getLong("dimid") != dimensionId) {
                return String.format(ResManager.loadKDString("维度类型“%1$s”已被维度“%2$s”使用。", "BizModelServiceHelper_4", "epm-epbs-business"),
                        type, ref.getString("dimnumber"));
            }
        }
        return "";
    }

    /**
     * 多维模型启用的参数：模型引用的各维度及其（第一个）视图
     */
    public static void creteBizModelMuitlRefParam(EpbsModelCache modelCache, long bizModelId, BizModelMuitlRefParam params) {
        // References are loaded in dseq order, with dimviews so the first view can be taken.
        for (DynamicObject ref : BusinessDataServiceHelper.load(modelCache.getMetaDataEntity("epbs_dimmodelref"), "dimension,dimviews.view",
                new QFilter("bizmodel", "=", bizModelId).toArray(), "dseq")) {
            DynamicObjectCollection views = ref.getDynamicObjectCollection("dimviews");
            // A reference without views maps to 0, which executeBizModelMuitlEnable reads as no
            // view filter.
            params.getDimIdAndViewIdMap().put(ref.getLong("dimension.id"), views.isEmpty() ? 0L : views.get(0).getLong("view.id"));
        }
    }

    /**
     * 多维模型启用：各维度在其视图下的成员写入模型的立方体
     */
    public static void executeBizModelMuitlEnable(long modelId, long bizModelId, BizModelMuitlRefParam params) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DynamicObject bizModel = QueryServiceHelper.queryOne(modelCache.getMetaDataEntity("epbs_bizmodel"), "cubenumber",
                new QFilter("id", "=", bizModelId).toArray());
        Map<String, Object> dimensions = new LinkedHashMap<>(8);
        params.getDimIdAndViewIdMap().forEach((dimensionId, viewId) -> {
            QFilter filter = new QFilter("dimension", "=", dimensionId);
            // A null or 0 view sends all members of the dimension; otherwise, only members of that
            // view are sent.
            if (viewId != null && viewId != 0L) {
                filter.and("view", "=", viewId);
            }
            dimensions.put(modelCache.getDimensionById(dimensionId).getNumber(), QueryServiceHelper.query(
                    modelCache.getMemberTreeModelByDimensionId(dimensionId), "number", filter.toArray()).stream()
                    .map(m -> m.getString("number")).collect(Collectors.toList()));
        });
        Map<String, Object> args = new HashMap<>(4);
        args.put("cube", bizModel.getString("cubenumber"));
        args.put("dimensions", dimensions);
        // One saveCube call carries every dimension with its member numbers.
        OlapManagerHelper.execute(DataConnectCacheUtil.getDataSourceByModel(modelId), "saveCube", args);
    }

    /** 已选的优先级（唯一性校验）字段在页面缓存中的键：&lt;行id, [编码, 名称]&gt; */
    private static final String PRIORITY_CACHE = "priority_cache";

    /**
     * 按字段 valueField 中逗号分隔的维度列表（dimlist）行id，依其顺序缓存所选行的编码与名称
     */
    public static void setPriorityValue(AbstractFormPlugin plugin, String valueField) {
        // value holds dimlist row ids separated by commas; ids not found among the current rows
        // are skipped.
        Object value = plugin.getModel().getValue(valueField);
        Map<String, DynamicObject> rows = new HashMap<>(16);
        plugin.getModel().getEntryEntity("dimlist").forEach(row -> rows.put(String.valueOf(row.get("id")), row));
        // Insertion order follows the ids in the value, and that order later decides the order of
        // the displayed text.
        LinkedHashMap<String, List<String>> selected = new LinkedHashMap<>(16);
        if (value != null && StringUtils.isNotEmpty(value.toString())) {
            for (String id : value.toString().split(",")) {
                DynamicObject row = rows.get(id);
                if (row != null) {
                    // Stores [number, name] so that setPriorityText can pick index 0 or 1.
                    selected.put(id, Arrays.asList(row.getString("dimnumber_l"), row.getString("dimname_l")));
                }
            }
        }
        cachePriority(plugin, selected);
    }

    /**
     * 把缓存的所选行（仍在维度列表中的）显示在字段 textField：byNumber 为真时显示编码，否则显示名称
     */
    public static void setPriorityText(AbstractFormPlugin plugin, String textField, boolean byNumber) {
        // Reads the map written by cachePriority, which is Base64 of gzip-compressed JSON.
        String cache = plugin.getPageCache().get(PRIORITY_CACHE);
        LinkedHashMap<String, List<String>> selected = new LinkedHashMap<>(16);
        if (StringUtils.isNotEmpty(cache)) {
            // Parsed into a LinkedHashMap so the cached order is kept.
            selected = JSON.parseObject(GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(cache)), LinkedHashMap.class);
        }
        Set<String> rowIds = plugin.getModel().getEntryEntity("dimlist").stream().map(row -> String.valueOf(row.get("id"))).collect(Collectors.toSet());
        // Drops rows removed from the dimension list since caching, then caches the trimmed map
        // again.
        selected.keySet().retainAll(rowIds);
        cachePriority(plugin, selected);
        // For example, cached {r1:[A,Account], r2:[E,Entity]} shows "A,E" when byNumber is true
        // and "Account,Entity" otherwise; an empty map gives an empty text.
        plugin.getModel().setValue(textField, selected.values().stream().map(v -> v.get(byNumber ? 0 : 1)).collect(Collectors.joining(",")));
    }

    private static void cachePriority(AbstractFormPlugin plugin, LinkedHashMap<String, List<String>> selected) {
        // An empty map is stored as an empty string, which setPriorityText reads as nothing
        // selected.
        plugin.getPageCache().put(PRIORITY_CACHE, selected.isEmpty() ? ""
                : SerializationUtils.serializeToBase64(GZIPUtils.compress(JSON.toJSONString(selected))));
    }

    /**
     * 启用或禁用编辑页面的业务模型（页面缓存 id_cache，或参数 id）
     * @return 模型的新状态；模型未保存时为空
     */
    public static String setStatus(boolean enable, AbstractFormPlugin plugin, String bizModelEntity) {
        // The page-cache id wins, and the show-parameter id is used only when the cache has none.
        Object id = plugin.getPageCache().get("id_cache");
        if (StringUtils.isEmpty((String) id)) {
            id = plugin.getView().getFormShowParameter().getCustomParam("id");
        }
        // Null, empty or "0" means the model is unsaved: a tip is shown and an empty status is
        // returned.
        if (id == null || StringUtils.isEmpty(id.toString()) || "0".equals(id.toString())) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先保存数据后再进行操作。", "BizModelServiceHelper_8", "epm-epbs-business"));
            return "";
        }
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(Long.parseLong(id.toString()), bizModelEntity);
        String status = enable ? "1" : "0";
        // Status is stored as "1" or "0" in the enable field and saved immediately.
        bizModel.set("enable", status);
        SaveServiceHelper.save(new DynamicObject[]{bizModel});
        plugin.getView().showSuccessNotification(enable ? ResManager.loadKDString("启用成功。", "BizModelServiceHelper_9", "epm-epbs-business")
                : ResManager.loadKDString("禁用成功。", "BizModelServiceHelper_10", "epm-epbs-business"));
        return status;
    }
}
