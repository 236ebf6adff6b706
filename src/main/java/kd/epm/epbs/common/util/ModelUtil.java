/*
 * Looks up model (system) records and dimension members through the platform query service.
 * getAppType reads the cached model bean and maps its source app number to an AppTypeEnum.
 * getDimMemberDyn returns the members it finds, keyed by number. getMemberInfoStr can then format
 * a number together with a looked-up member, which may be null.
 */
package kd.epm.epbs.common.util;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.ModelBean;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * 体系的应用类型等
 */
public class ModelUtil {

    /** 体系的来源应用；体系不存在时为 null */
    public static AppTypeEnum getAppType(long modelId) {
        ModelBean model = ModelCacheHelper.getModel(modelId);
        // A model missing from the cache gives null here, without going through the enum lookup.
        return model == null ? null : AppTypeEnum.getEnumByAppnum(model.getSrcAppNum());
    }

    /** 体系（id、来源应用等） */
    public static DynamicObjectCollection queryEpbsModel(QFilter filter) {
        // A null filter passes a null filter array, so the query runs over all epbs_model records.
        return QueryServiceHelper.query("epbs_model", "id,shownumber,name,srcappnum", filter == null ? null : filter.toArray());
    }

    /** 体系某维度下这些编码的成员：编码 -> 成员（id、编码、名称） */
    public static Map<String, DynamicObject> getDimMemberDyn(Long modelId, Dimension dimension, Set<String> memberNumbers) {
        QFilter filter = new QFilter("model", "=", modelId).and("dimension.number", "=", dimension.getNumber())
                .and("number", "in", memberNumbers);
        // The merge function keeps the first record when two rows share a number. Requested
        // numbers with no member are simply absent from the map.
        return QueryServiceHelper.query("epbs_member", "id,number,name", filter.toArray()).stream()
                .collect(Collectors.toMap(m -> m.getString("number"), Function.identity(), (a, b) -> a));
    }

    /** 成员的显示：编码 名称；成员不存在时只有编码 */
    public static String getMemberInfoStr(String memberNumber, DynamicObject member) {
        // For example, "A01" with a member named "Sales" gives "A01 Sales", and a null member
        // gives "A01".
        return member == null ? memberNumber : memberNumber + " " + member.getString("name");
    }
}
