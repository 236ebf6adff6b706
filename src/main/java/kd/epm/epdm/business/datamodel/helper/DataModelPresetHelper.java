package kd.epm.epdm.business.datamodel.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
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

    /** 凭证分录上的维度字段，按顺序 */
    public static DynamicObjectCollection queryVoucherDim() {
        QFilter filter = new QFilter("datamodel", "=", DataModelPresetEnum.T_EPM_VOUCHER.getId())
                .and("type", "=", DataModelPresetFieldTypeEnum.Line.name())
                .and("label", "=", DataModelPresetLabelEnum.DIM.getValue());
        return QueryServiceHelper.query(EPDM_DATAMODEL_PRESET, "field,content,datatype,remark,reftype,ref,reffield,showfields",
                filter.toArray(), "dseq");
    }
}
