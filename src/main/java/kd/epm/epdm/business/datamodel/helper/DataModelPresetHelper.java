/*
 * Queries the epdm_dm_preset field settings of data models. User-added dimension fields become
 * list filter columns, voucher line dimension fields are listed in dseq order, and presets can be
 * grouped by their type. getDimSetting and getDimToConfig then link presets to the voucher entry
 * properties dim1 to dim100 through column aliases.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.filter.FilterColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.enums.DataModelPresetFieldTypeEnum;
import kd.epm.epdm.common.enums.DataModelPresetLabelEnum;

/**
 * 预置模型的字段（epdm_dm_preset）
 */
public class DataModelPresetHelper {

    private static final String EPDM_DATAMODEL_PRESET = "epdm_dm_preset";

    /** 模型中用户新增的维度字段作为列表的过滤列（字段去掉前缀 f） */
    public static void userSettingToFilterColumn(DataModelPresetEnum model, Consumer<FilterColumn> addFilterColumn) {
        // Only non-preset fields labelled as dimensions are used, in dseq order.
        QFilter filter = new QFilter("datamodel", "=", model.getId()).and("ispreset", "=", false)
                .and("label", "=", DataModelPresetLabelEnum.DIM.getValue());
        QueryServiceHelper.query(EPDM_DATAMODEL_PRESET, "field", filter.toArray(), "dseq")
                .forEach(row -> addFilterColumn.accept(new FilterColumn(row.getString("field").substring(1))));
    }

    /** 凭证分录上的维度字段，按顺序 */
    public static DynamicObjectCollection queryVoucherDim() {
        // Limited to the voucher model's line fields that carry the dimension label.
        QFilter filter = new QFilter("datamodel", "=", DataModelPresetEnum.T_EPM_VOUCHER.getId())
                .and("type", "=", DataModelPresetFieldTypeEnum.Line.name())
                .and("label", "=", DataModelPresetLabelEnum.DIM.getValue());
        return QueryServiceHelper.query(EPDM_DATAMODEL_PRESET, "field,content,datatype,remark,reftype,ref,reffield,showfields",
                filter.toArray(), "dseq");
    }

    /** 凭证分录的核算维度字段 dim1..dim100 */
    private static final int VOUCHER_DIM_COUNT = 100;

    /** 按过滤条件查询预置字段，按所属位置（表头、表体）分组 */
    public static Multimap<String, EPDMDataModelPreset> queryPresetByFilter(UnaryOperator<QFilter> filterDealer) {
        // The caller's operator receives the base condition "field is not null", and whatever it
        // returns is the filter that is queried.
        QFilter filter = filterDealer.apply(new QFilter("field", "is not null", null));
        Multimap<String, EPDMDataModelPreset> presets = LinkedListMultimap.create();
        // Rows are grouped by type. LinkedListMultimap keeps the dseq order and also keeps
        // duplicate entries.
        QueryServiceHelper.query(EPDM_DATAMODEL_PRESET, "type,field,content,reftype,ref,label", filter.toArray(), "dseq")
                .forEach(row -> presets.put(row.getString("type"), new EPDMDataModelPreset(row.getString("field"),
                        row.getString("content"), row.getString("reftype"), row.getString("ref"))));
        return presets;
    }

    /** 凭证分录的核算维度字段：dim1..dim100 */
    public static Set<String> getDimSetting() {
        // LinkedHashSet keeps dim1 to dim100 in numeric order.
        Set<String> dims = new LinkedHashSet<>(VOUCHER_DIM_COUNT);
        for (int i = 1; i <= VOUCHER_DIM_COUNT; i++) {
            dims.add("dim" + i);
        }
        return dims;
    }

    /** 核算维度字段（属性名）-> 其预置字段配置 */
    public static Map<String, EPDMDataModelPreset> getDimToConfig(Multimap<String, EPDMDataModelPreset> presets,
            Map<String, IDataEntityProperty> aliasToProperty) {
        Set<String> dims = getDimSetting();
        Map<String, EPDMDataModelPreset> dimToConfig = new LinkedHashMap<>(16);
        presets.values().forEach(preset -> {
            // The field is upper-cased with Locale.ROOT before lookup, so aliasToProperty must be
            // keyed by upper-case aliases; for example, field abc looks up ABC.
            IDataEntityProperty property = aliasToProperty.get(preset.getField().toUpperCase(Locale.ROOT));
            // Only presets whose property is one of dim1 to dim100 are kept. If two presets map to
            // the same property, the one iterated later wins.
            if (property != null && dims.contains(property.getName())) {
                dimToConfig.put(property.getName(), preset);
            }
        });
        return dimToConfig;
    }
}
