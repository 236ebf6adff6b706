/*
 * Reads, copies and checks the permission settings stored in epbs_auth_set. queryAuthSets loads
 * one permission type's records for a model or for its app defaults, turns each into an
 * AuthBizBean with rows and display names and sorts them by tab; createAuthBizBean and queryNames
 * supply the bean identity and the names. copyDefaultAuthSet2Model seeds a model from its app
 * defaults, and groupCheck tells whether groups already have data-permission records.
 */
package kd.epm.epbs.business.permission.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.common.bean.ModelBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;

/**
 * 权限集（epbs_auth_set）：每种权限类型下各授权方式（标签页）的设置行。体系 0 的记录是应用的默认设置，
 * 体系首次使用时复制为它自己的设置；一行（分组）的数据权限记录（epbs_dataperm_assign.authgroup）以分组 id 指向它
 */
public class AuthSetUtils {

    public static final String AUTH_SET_FORM = "epbs_auth_set_form";

    /** 打开一种权限类型的权限集设置界面 */
    public static void openF7(IFormView view, CloseCallBack closeCallBack, AuthTypeEnum authType) {
        // The empty setter keeps the default parameters.
        openF7(view, closeCallBack, authType, p -> { });
    }

    /** 打开一种权限类型的权限集设置界面，setter 补充界面参数 */
    public static void openF7(IFormView view, CloseCallBack closeCallBack, AuthTypeEnum authType, Consumer<FormShowParameter> setter) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(AUTH_SET_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("authtype", authType.getType() + "");
        parameter.setCloseCallBack(closeCallBack);
        // setter runs last, so it can override the defaults set above.
        setter.accept(parameter);
        view.showForm(parameter);
    }

    public static final String AUTH_SET = "epbs_auth_set";

    public static final String AUTH_BIZSET = "epbs_auth_bizset";

    private static final String AUTH_SET_FIELDS = "id,model,appnum,authtype,authbiz,enable,"
            + "entryentity.group,entryentity.entitynumber,entryentity.dimnumber,entryentity.seq,entryentity.hasperm";

    /**
     * 体系一种权限类型的授权方式，每种一个，带其各行；各项名称取自标签页选数据的实体（维度或业务类型）的当前数据（已删除的为空）；体系不存在（如未选体系）时没有
     *
     * @param scope 0 体系所属应用的默认设置；1 体系自己的设置；2 体系自己的设置中已有行的（可用于授权的）
     * @param filter 另加的条件，可为空
     */
    public static List<AuthBizBean> queryAuthSets(AuthTypeEnum authType, long modelId, int scope, QFilter filter) {
        // An unknown model returns an empty list without further queries.
        ModelBean model = ModelCacheHelper.getModel(modelId);
        if (model == null) {
            return new ArrayList<>();
        }
        String appnum = model.getSrcAppNum();
        QFilter qf = new QFilter("authtype", "=", authType.getType() + "");
        qf.and("enable", "=", "1");
        // Scope 0 reads the app defaults (model 0 and the model's source app); scopes 1 and 2 read
        // only the model's own records, with no app filter.
        if (scope == 0) {
            qf.and("model", "=", 0L);
            qf.and("appnum", "=", appnum);
        } else {
            qf.and("model", "=", modelId);
        }
        if (filter != null) {
            qf.and(filter);
        }
        // All business sets of the app keyed by id; on a duplicate id the first one is kept.
        Map<Long, DynamicObject> bizsets = QueryServiceHelper.query(AUTH_BIZSET, "id,number,name,type,entitynumber,biztype,dseq",
                new QFilter("appnum", "=", appnum).toArray()).stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (a, b) -> a));
        // A business set with biztype "0" supplies the dimension entity; with several, the first
        // in the map's iteration order wins; with none, dimension-based beans get a null entity
        // and an empty type.
        DynamicObject dim = bizsets.values().stream().filter(e -> "0".equals(e.getString("biztype"))).findFirst().orElse(null);
        // Names are cached per entity across all records of this call.
        Map<String, Map<String, String>> names = new HashMap<>(8);
        List<AuthBizBean> beans = new ArrayList<>();
        for (DynamicObject set : BusinessDataServiceHelper.load(AUTH_SET, AUTH_SET_FIELDS, qf.toArray())) {
            AuthBizBean bean = createAuthBizBean(set.getLong("authbiz"), bizsets, dim);
            // Records whose business type is missing from bizsets are skipped.
            if (bean == null) {
                continue;
            }
            bean.setAuthType(authType.getType());
            List<DynamicObject> rows = new ArrayList<>(set.getDynamicObjectCollection("entryentity"));
            // Entries are sorted by seq so each group's items come back in saved order.
            rows.sort(Comparator.comparingInt(e -> e.getInt("seq")));
            for (DynamicObject row : rows) {
                long group = row.getLong("group");
                String entity = row.getString("entitynumber");
                String number = row.getString("dimnumber");
                // 业务权限每行的第一项是业务类型本身
                boolean isBiz = authType == AuthTypeEnum.BIZ && !bean.getDatas().containsKey(group);
                // Names are looked up in the bean's entity, not the entry's; an unknown code gets
                // an empty name.
                String name = isBiz ? bean.getName() : names.computeIfAbsent(bean.getEntityNumber(), k -> queryNames(k, modelId, appnum)).getOrDefault(number, "");
                bean.addData(group, new AuthSetDetailBean(entity, number, name), row.getBoolean("hasperm"));
            }
            // Scope 2 drops modes with no rows; the other scopes keep them.
            if (scope != 2 || !bean.getDatas().isEmpty()) {
                beans.add(bean);
            }
        }
        // Orders by the tab enum's position, then by the business set's dseq; fixed tabs, absent
        // from bizsets, use 0.
        beans.sort(Comparator.comparingInt((AuthBizBean b) -> AuthTypeTabEnum.indexofBizAuthId(b.getAuthbiz()).ordinal())
                .thenComparingInt(b -> bizsets.containsKey(b.getAuthbiz()) ? bizsets.get(b.getAuthbiz()).getInt("dseq") : 0));
        return beans;
    }

    /** 授权方式的标签页数据：固定的授权方式选维度（管理权限的业务数据选业务类型），业务类型的也选维度 */
    private static AuthBizBean createAuthBizBean(long authbiz, Map<Long, DynamicObject> bizsets, DynamicObject dim) {
        String dimEntity = dim == null ? null : dim.getString("entitynumber");
        AuthTypeTabEnum tab = AuthTypeTabEnum.indexofBizAuthId(authbiz);
        AuthBizBean bean;
        if (tab != AuthTypeTabEnum.BIZ) {
            // Fixed tabs use the enum name in lower case as their number; ADMIN_BIZ rows pick
            // business types, the others pick dimension members.
            bean = new AuthBizBean(authbiz, tab.name().toLowerCase(), tab.getDesc().loadKDString(),
                    tab == AuthTypeTabEnum.ADMIN_BIZ ? AUTH_BIZSET : dimEntity);
            bean.setType(dim == null ? "" : dim.getString("type"));
        } else {
            DynamicObject bizset = bizsets.get(authbiz);
            if (bizset == null) {
                // Returning null tells the caller to skip this record.
                return null;
            }
            bean = new AuthBizBean(authbiz, bizset.getString("number"), bizset.getString("name"), dimEntity);
            bean.setType(bizset.getString("type"));
        }
        return bean;
    }

    /** 实体中各编码的名称：有体系的实体（维度）取该体系的，有应用的（业务类型）取该应用的 */
    private static Map<String, String> queryNames(String entity, long modelId, String appnum) {
        Map<String, String> names = new HashMap<>(16);
        // A null entity or unknown metadata gives an empty map.
        MainEntityType type = entity == null ? null : MetadataServiceHelper.getDataEntityType(entity);
        if (type == null) {
            return names;
        }
        QFilter qf = null;
        // A model field takes precedence when an entity has both fields; with neither, the whole
        // entity is read.
        if (type.getProperty("model") != null) {
            qf = new QFilter("model", "=", modelId);
        } else if (type.getProperty("appnum") != null) {
            qf = new QFilter("appnum", "=", appnum);
        }
        QueryServiceHelper.query(entity, "number,name", qf == null ? null : qf.toArray())
                .forEach(e -> names.put(e.getString("number"), e.getString("name")));
        return names;
    }

    /**
     * 体系还没有权限设置时，复制其所属应用的默认设置（分组不变，已有的数据权限记录仍指向它们）
     */
    public static void copyDefaultAuthSet2Model(long modelId) {
        // Model 0 is the defaults itself; a model with any record of any permission type is not
        // seeded again.
        if (modelId == 0L || QueryServiceHelper.exists(AUTH_SET, new QFilter("model", "=", modelId).toArray())) {
            return;
        }
        String appnum = ModelCacheHelper.getModel(modelId).getSrcAppNum();
        DynamicObject[] defaults = BusinessDataServiceHelper.load(AUTH_SET, AUTH_SET_FIELDS,
                new QFilter("model", "=", 0L).and("appnum", "=", appnum).toArray());
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject set : defaults) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(AUTH_SET);
            // Only these fields are copied, enable included, so disabled defaults stay disabled in
            // the copy.
            for (String field : new String[]{"appnum", "authtype", "authbiz", "enable"}) {
                copy.set(field, set.get(field));
            }
            copy.set("model", modelId);
            DynamicObjectCollection rows = copy.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : set.getDynamicObjectCollection("entryentity")) {
                DynamicObject rowCopy = rows.addNew();
                for (String field : new String[]{"group", "entitynumber", "dimnumber", "seq", "hasperm"}) {
                    rowCopy.set(field, row.get(field));
                }
            }
            copies.add(copy);
        }
        SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
    }

    /**
     * 这些分组（权限设置的行）是否已有数据权限记录；体系为 0（默认设置）时看所有体系
     */
    public static boolean groupCheck(long modelId, Collection<?> groupIds) {
        if (groupIds == null || groupIds.isEmpty()) {
            // With no groups there is nothing to find.
            return false;
        }
        // Ids are compared as strings because authgroup holds text, e.g. 42 becomes "42".
        QFilter qf = new QFilter("authgroup", "in", groupIds.stream().map(String::valueOf).collect(Collectors.toList()));
        if (modelId != 0L) {
            qf.and("model", "=", modelId);
        }
        return QueryServiceHelper.exists("epbs_dataperm_assign", qf.toArray());
    }
}
