package kd.epm.epdm.business.datamodel.helper;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
        QFilter filter = new QFilter("datamodel", "=", model.getId()).and("ispreset", "=", false)
                .and("label", "=", DataModelPresetLabelEnum.DIM.getValue());
        QueryServiceHelper.query(EPDM_DATAMODEL_PRESET, "field", filter.toArray(), "dseq")
                .forEach(row -> addFilterColumn.accept(new FilterColumn(row.getString("field").substring(1))));
    }

    /** 凭证分录上的维度字段，按顺序 */
    public static DynamicObjectCollection queryVoucherDim() {
        QFilter filter = new QFilter("datamodel", "=", DataModelPresetEnum.T_EPM_VOUCHER.getId())
                .and("type", "=", DataModelPresetFieldTypeEnum.Line.name())
                .and("label", "=", DataModelPresetLabelEnum.DIM.getValue());
        return QueryServiceHelper.query(EPDM_DATAMODEL_PRESET, "field,content,datatype,remark,reftype,ref,reffield,showfields",
                filter.toArray(), "dseq");
    }
}
