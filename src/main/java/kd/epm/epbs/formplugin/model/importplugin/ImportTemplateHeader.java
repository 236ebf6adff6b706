/*
 * Builds the spreadsheet template description for importing or exporting one dimension's members.
 * It sets the file and sheet titles from the context's dimension name, an ordered set of column
 * headers, a notes line, and a drop-down for the aggregation column. getTemplateData returns the
 * entity from the page cache when one is stored there; otherwise it builds it with
 * createTemplateData, which fills the headers through getHeaderData and then runs
 * dealDimImportEntity. Subclasses can override the protected methods to change columns or tips,
 * and getTemplateData and the cache keep working unchanged.
 */
package kd.epm.epbs.formplugin.model.importplugin;

import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

/**
 * 成员导入模版生成器
 */
public class ImportTemplateHeader {

    /**
     * Page-cache key under which getTemplateData stores the finished template as a
     * Base64-serialized string.
     */
    public final static String CACHE_TEMPLATE_DATA = "templateDataCache";

    /**
     * Provides the page cache and the dimension name used in every title.
     */
    private final ImportContext context;

    /**
     * Convenience factory that is the same as the constructor and returns a new instance on each
     * call.
     */
    public static ImportTemplateHeader get(ImportContext context) {
        return new ImportTemplateHeader(context);
    }

    protected ImportContext getContext() {
        return context;
    }

    public ImportTemplateHeader(ImportContext context) {
        this.context = context;
    }

    /**
     * 获取导入模版信息
     *
     * @return 返回导入模版信息
     */
    public ImportEntity getTemplateData(boolean isImport) {
        ImportEntity importEntity;
        // Without a page cache the template is rebuilt on every call.
        if (getContext().getPageCache() != null) {
            String cache = getContext().getPageCache().get(CACHE_TEMPLATE_DATA);
            if (cache != null) {
                // The entity is deserialized from the stored string, so changing the returned
                // object does not change what the cache holds.
                importEntity = SerializationUtils.deSerializeFromBase64(cache);
            } else {
                importEntity = createTemplateData(isImport);
                // The entity is stored after its headers and drop-downs are complete, so later
                // calls skip every resource lookup.
                getContext().getPageCache().put(CACHE_TEMPLATE_DATA, SerializationUtils.serializeToBase64(importEntity));
            }
        } else {
            importEntity = createTemplateData(isImport);
        }
        return importEntity;
    }

    /**
     * 创建导入模版信息
     *
     * @return 导入模版信息
     */
    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity importData = new ImportEntity();

        // True selects the import wording and false the export wording; in both cases the %s
        // placeholders are replaced by the dimension name.
        if(isImport){
            importData.setTemplateName(String.format(ResManager.loadKDString("%s导入模板", "ImportTemplateHeader_26", "epm-epbs-formplugin",
                    new Object[0]),getContext().getDimName()));
            importData.setSheetTitle(String.format(ResManager.loadKDString("%s—导入", "ImportTemplateHeader_25",
                    "epm-epbs-formplugin",
                    new Object[0]),getContext().getDimName()));
        }else{
            importData.setTemplateName(String.format(ResManager.loadKDString("%s导出数据", "ImportTemplateHeader_24",
                    "epm-epbs-formplugin",
                    new Object[0]), getContext().getDimName()));
            importData.setSheetTitle(String.format(ResManager.loadKDString("%s—导出", "ImportTemplateHeader_23",
                    "epm-epbs-formplugin",
                    new Object[0]),getContext().getDimName()));
        }
        // Headers must be set before dealDimImportEntity runs, because it reads them to locate the
        // aggregation column.
        importData.setSheetHeaderMap(getHeaderData());
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。更新时，编码不可更改。", "ImportTemplateHeader_1",
                "epm-epbs-formplugin",
                new Object[0]));

        // 处理维度导入
        dealDimImportEntity(importData);
        return importData;
    }

    /**
     * 处理维度导入
     *
     * @param importData 导入模版信息
     */
    protected void dealDimImportEntity(ImportEntity importData) {
        // 处理聚合运算符
        Map<Integer, String[]> comboBoxList = importData.getComboBoxList();
        // Inverts the header map so a column can be found by the value getColumnNum returns; each
        // string position key is parsed back to an int, and a non-numeric key would throw
        // NumberFormatException.
        Map<String, Integer> headerMap = Maps.newHashMapWithExpectedSize(importData.getSheetHeaderMap().size());
        for (Map.Entry<String, Header> _header : importData.getSheetHeaderMap().entrySet()) {
            headerMap.put(_header.getValue().getColumnNum(), Integer.parseInt(_header.getKey()));
        }
        // With the default headers the aggregation header sits at key "4", so the drop-down lands
        // on column index 4.
        Integer index = headerMap.get("aggoprt");
        // Header sets without an "aggoprt" column get no drop-down.
        if (index != null) {
            // The three choices are put into the entity's combo-box map, keyed by column index.
            comboBoxList.put(index, new String[] {
                    ResManager.loadKDString("加(+)", "ImportTemplateHeader_2", "epm-epbs-formplugin",
                            new Object[0]),
                    ResManager.loadKDString("减(-)", "ImportTemplateHeader_3", "epm-epbs-formplugin",
                            new Object[0]),
                    ResManager.loadKDString("忽略(~)", "ImportTemplateHeader_4", "epm-epbs-formplugin",
                            new Object[0])
            });
        }
    }

    /**
     * 获取模版头部信息
     *
     * @return 模版头部信息
     */
    protected Map<String, Header> getHeaderData() {
        // Extension hook; the default columns come from getDefaultHeaderData.
        return getDefaultHeaderData();
    }

    /**
     * 获取默认的模版头部信息
     *
     * @return 模版头部信息
     */
    protected Map<String, Header> getDefaultHeaderData() {
        // Insertion order is column order: number, name, parent number, short name, aggregation,
        // description, the four audit fields, and status.
        Map<String, Header> headerData = new LinkedHashMap<>();
        // size++ gives the consecutive keys "0" to "10"; inserting or moving a column shifts every
        // later key, and dealDimImportEntity follows the aggregation column automatically.
        int size = 0;

        headerData.put(String.valueOf(size++), new Header("number", ResManager.loadKDString("*编码", "ImportTemplateHeader_5",
                "epm-epbs-formplugin",
                new Object[0]), ResManager.loadKDString("必填项", "ImportTemplateHeader_6", "epm-epbs-formplugin",
                new Object[0])));
        headerData.put(String.valueOf(size++), new Header("name", ResManager.loadKDString("*名称", "ImportTemplateHeader_7",
                "epm-epbs-formplugin",
                new Object[0]), ResManager.loadKDString("必填项", "ImportTemplateHeader_6", "epm-epbs-formplugin",
                new Object[0])));
        // The tip comes from getParentNumberTips so subclasses can change it without rebuilding
        // the header list.
        headerData.put(String.valueOf(size++), new Header("parent.number",
                ResManager.loadKDString("上级编码", "ImportTemplateHeader_8", "epm-epbs-formplugin",
                        new Object[0]), getParentNumberTips()));
        headerData.put(String.valueOf(size++), new Header("shortname", ResManager.loadKDString("简称", "ImportTemplateHeader_9",
                "epm-epbs-formplugin",
                new Object[0]), ResManager.loadKDString("非必填项", "ImportTemplateHeader_10", "epm-epbs-formplugin",
                new Object[0])));
        headerData.put(String.valueOf(size++), new Header("aggoprt",
                ResManager.loadKDString("聚合算法", "ImportTemplateHeader_11", "epm-epbs-formplugin",
                        new Object[0]), ResManager.loadKDString("非必填项，默认加(+)", "ImportTemplateHeader_12",
                "epm-epbs-formplugin",
                new Object[0])));
        headerData.put(String.valueOf(size++), new Header("description", ResManager.loadKDString("说明", "ImportTemplateHeader_13",
                "epm-epbs-formplugin",
                new Object[0]), ResManager.loadKDString("非必填项，默认无", "ImportTemplateHeader_14",
                "epm-epbs-formplugin",
                new Object[0])));
        // One "view only, ignored on import" tip is shared by the creator, create-time, modifier
        // and modify-time columns.
        String comment = ResManager.loadKDString("仅供查看，导入无效。", "ImportTemplateHeader_15", "epm-epbs-formplugin", new Object[0]);
        headerData.put(String.valueOf(size++),
                new Header("creator.name", ResManager.loadKDString("创建人", "ImportTemplateHeader_16",
                        "epm-epbs-formplugin",
                        new Object[0]), comment));
        headerData.put(String.valueOf(size++), new Header("createtime",
                ResManager.loadKDString("创建时间", "ImportTemplateHeader_17", "epm-epbs-formplugin",
                        new Object[0]), comment));
        headerData.put(String.valueOf(size++), new Header("modifier.name",
                ResManager.loadKDString("最后修改人", "ImportTemplateHeader_18", "epm-epbs-formplugin",
                        new Object[0]), comment));
        headerData.put(String.valueOf(size++),
                new Header("modifytime",
                        ResManager.loadKDString("最后修改时间", "ImportTemplateHeader_19", "epm-epbs-formplugin",
                                new Object[0]), comment));
        // The status column is last, at key "10".
        headerData.put(String.valueOf(size++), new Header("disable", ResManager.loadKDString("状态", "ImportTemplateHeader_20",
                "epm-epbs-formplugin",
                new Object[0]), ResManager.loadKDString("仅供查看，如需修改请使用系统的启用禁用功能，导入无效",
                "ImportTemplateHeader_21", "epm-epbs-formplugin",
                new Object[0])));

        return headerData;
    }

    /**
     * 获取上级编码提示信息
     *
     * @return 上级编码提示信息
     */
    protected String getParentNumberTips() {
        // Default tip for the parent column; subclasses override it to describe a different
        // default parent.
        return ResManager.loadKDString("非必填项，默认根节点", "ImportTemplateHeader_22", "epm-epbs-formplugin", new Object[0]);
    }
}
