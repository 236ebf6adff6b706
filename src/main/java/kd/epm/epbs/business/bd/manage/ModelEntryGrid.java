/*
 * Holds everything needed to read and edit one base-data object's grid: which object and source
 * entity, which source fields and custom fields fill the a- and b-columns, which columns are
 * required or key columns, and the filter and value-to-text conversions. BaseDataDivisionTask
 * reads getObjectId and getEntityName to pick field definitions, then hands the whole model to
 * ManageHelper to count and load rows. The plain getters and setters keep no checks or copies of
 * their own.
 */
package kd.epm.epbs.business.bd.manage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基础资料管理右侧表格的模型：实体、取数字段、过滤、转换与自定义字段，序列化存于页面缓存
 */
public class ModelEntryGrid {

    /** 基础资料实体 id */
    private long objectId;

    /** 基础资料实体名称 */
    private String name;

    /** 所属分类 id */
    private long catalogId;

    /** 数据来源实体（数据库、辅助资料类型）；自定义类型为空 */
    private String entityName;

    /** 辅助资料类别编码，或导入时的基础资料实体编码 */
    private String number;

    /** 来源实体的取数字段，按表格列 a0,a1,... 的顺序 */
    private String selectFields;

    /** 自定义字段编码，按表格列 b0,b1,... 的顺序 */
    private String customSelectFields;

    /** 必录的表格列 */
    private List<String> mustinputList = new ArrayList<>();

    /** 主键的表格列 */
    private List<String> isprimarykeyList = new ArrayList<>();

    /** 过滤条件（序列化的 QFilter） */
    private String filterStr;

    private String orderBys;

    private String strategy;

    private long orgfield;

    /** 字段 -> (值 -> 显示文本) */
    private Map<String, HashMap<String, String>> conversionMap = new HashMap<>();

    /** 页面缓存中表格修改记录的键 */
    private String changeCacheName;

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(long catalogId) {
        this.catalogId = catalogId;
    }

    /**
     * BaseDataDivisionTask treats a null or empty value here as the custom type. It then reads the
     * custom field list and names columns b0, b1, and so on.
     */
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getCustomSelectFields() {
        return customSelectFields;
    }

    public void setCustomSelectFields(String customSelectFields) {
        this.customSelectFields = customSelectFields;
    }

    /**
     * Returns the held list itself, so adding to it changes this model; the setter replaces the
     * list with the caller's.
     */
    public List<String> getMustinputList() {
        return mustinputList;
    }

    public void setMustinputList(List<String> mustinputList) {
        this.mustinputList = mustinputList;
    }

    public List<String> getIsprimarykeyList() {
        return isprimarykeyList;
    }

    public void setIsprimarykeyList(List<String> isprimarykeyList) {
        this.isprimarykeyList = isprimarykeyList;
    }

    public String getFilterStr() {
        return filterStr;
    }

    public void setFilterStr(String filterStr) {
        this.filterStr = filterStr;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public long getOrgfield() {
        return orgfield;
    }

    public void setOrgfield(long orgfield) {
        this.orgfield = orgfield;
    }

    /**
     * The map is returned as held, so conversions put into it are kept on this model.
     */
    public Map<String, HashMap<String, String>> getConversionMap() {
        return conversionMap;
    }

    public void setConversionMap(Map<String, HashMap<String, String>> conversionMap) {
        this.conversionMap = conversionMap;
    }

    public String getChangeCacheName() {
        return changeCacheName;
    }

    public void setChangeCacheName(String changeCacheName) {
        this.changeCacheName = changeCacheName;
    }
}
