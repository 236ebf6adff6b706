/*
 * Carries the state a member picker needs between the caller and the picker form. The object
 * travels as JSON, so getters marked serialize=false are computed values and are left out of it.
 * The expected call order is check, then loadData: both rely on modelId, and loadData fills the
 * dimension fields that filters and the entity accessors then read. filters turns model,
 * dimension, view and the disable flag into a query, and getSelectedData parses the selection
 * strings. The remaining non-final methods are extension points a subclass can override for its
 * own entities, trees and permission filters.
 */
package kd.epm.epbs.common.member.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * 维度成员F7 的参数：调用方设置体系、维度、视图、已选成员与界面开关，
 * 以 JSON 经页面参数 Member_F7_Param（类名 Member_F7_Param_ClassName）传入F7；
 * F7 打开时 check() 校验、loadData() 补全维度信息（名称、成员实体、根成员）。
 */
public abstract class AbstractMemberF7Parameter implements Serializable {

    /**
     * Fixed so that Java-serialized instances stay readable across builds that keep the fields
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long version;

    /**
     * Required: check rejects a missing value, and every cache lookup and query in this class is
     * scoped by it.
     */
    private Long modelId;
    /**
     * Set by the caller or resolved from dimensionNumber in loadData. Setting it directly does not
     * refresh the name, entity or root.
     */
    private Long dimensionId;
    /**
     * Used for lookup only when dimensionId is missing; initDimensionInfo overwrites it with the
     * cached dimension's number.
     */
    private String dimensionNumber;
    private String dimensionName;
    /** 成员树实体 */
    private String entityNumber;
    /**
     * Holds the id of the member whose parent is 0 in this model and dimension, or null when the
     * query finds none.
     */
    private Long rootMemberId;
    /**
     * When set, filters restricts members to this view.
     */
    private Long viewId;
    private String viewNumber;
    private String viewSign;
    private Long bizModelId;

    /** 已选成员：成员id@范围 */
    private List<String> selectIds;
    /** 级次范围的级次：成员id -> 级次 */
    private Map<Long, Integer> rangeLevel;
    /** 排除的成员 */
    private List<Long> excludeMemberIds;
    /** 有数据权限的成员；为空时不控制 */
    private Set<Long> permissionIds;

    /**
     * multiSelect, newReturn, showChildren, showLeaf, showView and enableView default to true, and
     * the other switches to false. Of these, only showDisable is read in this class.
     */
    private boolean multiSelect = true;
    private boolean mustSelected;
    private boolean newReturn = true;
    private boolean includeChildren;
    private boolean showChildren = true;
    private boolean showDisable;
    private boolean showLeaf = true;
    private boolean stepLoad;
    private boolean showView = true;
    private boolean enableView = true;
    private boolean view;
    private boolean clearSelectWhenChangeView;
    private int functionType = 1;
    private String showType;
    private String orderBy = "longnumber";
    private String defRangeValue;
    private boolean showLevel;
    private boolean showExclude;
    private boolean lockRangeSelect;
    private boolean showCustomProperty;
    private boolean verifyPermission;

    /**
     * 校验参数：必须指定体系
     */
    public void check() {
        // A caller that sets only the dimension number fails here before any query runs, because
        // loadData needs the model to reach the cache.
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException(ResManager.loadKDString("维度成员f7参数缺少体系", "AbstractMemberF7Parameter_1", "epm-epbs-common"));
        }
    }

    /**
     * 补全维度信息：按编码找到维度，再取维度的名称、成员实体与根成员
     */
    public void loadData() {
        // Uses the number only when no id was given. If both are missing, the dimension fields
        // stay as they are and nothing is queried.
        if (IDUtils.isNull(dimensionId) && dimensionNumber != null) {
            // The queried entity is whatever the model cache returns for epbs_dimension. The match
            // is on both model and number, so equal numbers in other models do not interfere.
            DynamicObject dimension = QueryServiceHelper.queryOne(getModelCache().getMetaDataEntity("epbs_dimension"), "id",
                    new QFilter("model", "=", modelId).and("number", "=", dimensionNumber).toArray());
            if (dimension == null) {
                // Formats the missing number into the message.
                throw new KDBizException(ResManager.loadKDString("维度%s不存在", "AbstractMemberF7Parameter_2", "epm-epbs-common", dimensionNumber));
            }
            dimensionId = dimension.getLong("id");
        }
        if (IDUtils.isNotNull(dimensionId)) {
            initDimensionInfo(dimensionId);
        }
    }

    /**
     * 切换到该维度：编码、名称、成员实体与根成员
     */
    public void initDimensionInfo(Long dimensionId) {
        // Assigns the id first, so if the lookup below throws, the id has already changed while
        // the other dimension fields still describe the previous dimension.
        this.dimensionId = dimensionId;
        EpbsModelCache cache = getModelCache();
        DimensionBean dimension = cache.getDimensionById(dimensionId);
        if (dimension == null) {
            throw new KDBizException(ResManager.loadKDString("维度不存在", "AbstractMemberF7Parameter_3", "epm-epbs-common"));
        }
        this.dimensionNumber = dimension.getNumber();
        this.dimensionName = dimension.getNameString();
        // The member entity depends on the dimension, so the root query below must use this value,
        // not an earlier one.
        this.entityNumber = cache.getMemberTreeModelByDimensionId(dimensionId);
        DynamicObject root = QueryServiceHelper.queryOne(entityNumber, "id",
                new QFilter("model", "=", modelId).and("dimension", "=", dimensionId).and("parent", "=", 0L).toArray());
        this.rootMemberId = root == null ? null : root.getLong("id");
    }

    protected EpbsModelCache getModelCache() {
        // Looks up the cache on every call with the current modelId, so changing the model
        // switches the cache used afterwards.
        return EpbsModelCacheHelper.get(modelId);
    }

    /**
     * 成员的过滤：体系、维度、所选视图，未显示禁用时只取启用的
     */
    public QFBuilder filters() {
        QFBuilder builder = new QFBuilder();
        // For example, modelId 10, dimensionId 20, no view and showDisable false give model = 10,
        // dimension = 20 and enable = true.
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        if (IDUtils.isNotNull(viewId)) {
            builder.add("view", "=", viewId);
        }
        // Setting showDisable drops the enable condition, so disabled members are listed too.
        if (!showDisable) {
            builder.add("enable", "=", true);
        }
        return builder;
    }

    /**
     * 成员列表的过滤
     */
    public QFBuilder listFilter() {
        // Returns the base filters unchanged; override this to narrow only the list.
        return filters();
    }

    /**
     * 成员树
     */
    public BaseTreeBuilder getTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        // Takes the parameter explicitly, so a caller can build a tree for an instance other than
        // this one.
        return new BaseTreeBuilder(f7Parameter);
    }

    /**
     * 自定义属性树：属性下挂属性值
     */
    public BaseTreeBuilder getCustomPropertyTreeBuilder(AbstractMemberF7Parameter f7Parameter) {
        return new BaseTreeBuilder(f7Parameter, true);
    }

    /**
     * 维度类型是否有自定义属性
     */
    public boolean canShowCustomProperty() {
        // Without a dimension id no cache lookup happens and the result is false.
        DimTypeBean dimType = IDUtils.isNull(dimensionId) ? null : getModelCache().getDimTypeByDimensionId(dimensionId);
        DimTypeEnum type = dimType == null ? null : DimTypeEnum.getDimType(dimType.getType());
        // An Account dimension yields true. A Period dimension, or a type string the enum does not
        // know, yields false.
        return type != null && type.isHasCustomProperty();
    }

    /**
     * Excluded from JSON because it is a constant rather than state.
     */
    @JSONField(serialize = false)
    public String getCustomPropertyForm() {
        return "epbs_propertydefined";
    }

    @JSONField(serialize = false)
    public String getCustomPropertyValueForm() {
        return "epbs_membpropval";
    }

    /**
     * 列表所列的实体
     */
    public String baseEntityNumber() {
        // Returns the member tree entity filled by initDimensionInfo, so it is null until a
        // dimension is loaded.
        return entityNumber;
    }

    /**
     * 视图成员列表的实体：未单列时即成员树实体
     */
    @JSONField(serialize = false)
    public String getViewMemberFormId() {
        // Both this method and baseEntityNumber return entityNumber here, so setEntityNumber
        // changes both.
        return entityNumber;
    }

    /**
     * 视图列表中已选的成员行
     */
    public ListSelectedRowCollection selectedListRows() {
        // Adds one row for each distinct selected id, in selectIds order and regardless of range;
        // the result is empty when there is no selection.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Map<Long, Integer> selected = getSelectedData();
        if (selected != null) {
            selected.keySet().forEach(id -> rows.add(new ListSelectedRow(id)));
        }
        return rows;
    }

    /**
     * 已选成员与其范围，由 selectIds（成员id@范围）得出；无已选时为 null
     */
    @JSONField(serialize = false)
    public Map<Long, Integer> getSelectedData() {
        if (selectIds == null) {
            return null;
        }
        Map<Long, Integer> selected = new LinkedHashMap<>();
        for (String selectId : selectIds) {
            // "1001@40" maps 1001 to 40 (DESCENDANTS), and "1002" maps 1002 to 10 (ONLY). A later
            // entry for the same id replaces the range but keeps the first position, and a
            // non-numeric range throws NumberFormatException.
            String[] parts = selectId.split("@");
            selected.put(IDUtils.toLong(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : RangeEnum.ONLY.getIndex());
        }
        return selected;
    }

    /**
     * 范围下拉的选项
     */
    @JSONField(serialize = false)
    public List<ComboItem> getRangeItems() {
        List<ComboItem> items = new ArrayList<>();
        // Adds one item per range in declaration order, captioned in the current language and
        // valued by its code as a string, such as "170" for LEVEL.
        for (RangeEnum range : RangeEnum.values()) {
            items.add(new ComboItem(new LocaleString(range.getName()), String.valueOf(range.getIndex())));
        }
        return items;
    }

    /**
     * 数据权限所在的字段
     */
    public String pkField() {
        // Defaults to the member id; override it when permissionIds hold ids of a different field.
        return "id";
    }

    /**
     * 另有的数据权限过滤；无则按 pkField 与 permissionIds 过滤
     */
    @JSONField(serialize = false)
    public QFilter getPermissionIdFilter() {
        return null;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        // Changing the model after loadData leaves the dimension fields from the old model in
        // place, so call loadData or initDimensionInfo again.
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        // Sets only the id; use initDimensionInfo to keep the number, name, entity and root in
        // step.
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        // Also changes what baseEntityNumber and getViewMemberFormId return.
        this.entityNumber = entityNumber;
    }

    public Long getRootMemberId() {
        return rootMemberId;
    }

    public void setRootMemberId(Long rootMemberId) {
        this.rootMemberId = rootMemberId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        // Takes effect in the next filters call. Null, or an id IDUtils treats as null, removes
        // the view condition.
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public String getViewSign() {
        return viewSign;
    }

    public void setViewSign(String viewSign) {
        this.viewSign = viewSign;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<String> getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(List<String> selectIds) {
        // Entries take the form id@range code, such as "1001@50". Null means no selection, so
        // getSelectedData returns null.
        this.selectIds = selectIds;
    }

    public Map<Long, Integer> getRangeLevel() {
        return rangeLevel;
    }

    public void setRangeLevel(Map<Long, Integer> rangeLevel) {
        this.rangeLevel = rangeLevel;
    }

    public List<Long> getExcludeMemberIds() {
        return excludeMemberIds;
    }

    public void setExcludeMemberIds(List<Long> excludeMemberIds) {
        this.excludeMemberIds = excludeMemberIds;
    }

    public Set<Long> getPermissionIds() {
        return permissionIds;
    }

    public void setPermissionIds(Set<Long> permissionIds) {
        this.permissionIds = permissionIds;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public boolean isNewReturn() {
        return newReturn;
    }

    public void setNewReturn(boolean newReturn) {
        this.newReturn = newReturn;
    }

    public boolean isIncludeChildren() {
        return includeChildren;
    }

    public void setIncludeChildren(boolean includeChildren) {
        this.includeChildren = includeChildren;
    }

    public boolean isShowChildren() {
        return showChildren;
    }

    public void setShowChildren(boolean showChildren) {
        this.showChildren = showChildren;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    public void setShowDisable(boolean showDisable) {
        // Passing true removes the enable = true condition from filters.
        this.showDisable = showDisable;
    }

    public boolean isShowLeaf() {
        return showLeaf;
    }

    public void setShowLeaf(boolean showLeaf) {
        this.showLeaf = showLeaf;
    }

    public boolean isStepLoad() {
        return stepLoad;
    }

    public void setStepLoad(boolean stepLoad) {
        this.stepLoad = stepLoad;
    }

    public boolean isShowView() {
        return showView;
    }

    public void setShowView(boolean showView) {
        this.showView = showView;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    /** 列表是否列视图成员 */
    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public boolean isClearSelectWhenChangeView() {
        return clearSelectWhenChangeView;
    }

    public void setClearSelectWhenChangeView(boolean clearSelectWhenChangeView) {
        this.clearSelectWhenChangeView = clearSelectWhenChangeView;
    }

    public int getFunctionType() {
        return functionType;
    }

    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        // The default is "longnumber"; this class only stores the value.
        this.orderBy = orderBy;
    }

    public String getDefRangeValue() {
        return defRangeValue;
    }

    public void setDefRangeValue(String defRangeValue) {
        this.defRangeValue = defRangeValue;
    }

    public boolean isShowLevel() {
        return showLevel;
    }

    public void setShowLevel(boolean showLevel) {
        this.showLevel = showLevel;
    }

    public boolean isShowExclude() {
        return showExclude;
    }

    public void setShowExclude(boolean showExclude) {
        this.showExclude = showExclude;
    }

    public boolean isLockRangeSelect() {
        return lockRangeSelect;
    }

    public void setLockRangeSelect(boolean lockRangeSelect) {
        this.lockRangeSelect = lockRangeSelect;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public boolean isVerifyPermission() {
        return verifyPermission;
    }

    public void setVerifyPermission(boolean verifyPermission) {
        this.verifyPermission = verifyPermission;
    }
}
