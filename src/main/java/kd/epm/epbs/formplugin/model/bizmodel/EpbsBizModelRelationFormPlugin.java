/*
 * Supplies the member F7 parameter for relation model editing, so that member selection is limited
 * to the current model and to the dimension held in the form's dimension_id field.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;

/**
 * 关系模型编辑（企业绩效）：维度库字段的成员范围在所选维度中选择
 */
public class EpbsBizModelRelationFormPlugin extends BizModelRelationFormPlugin {

    @Override
    protected AbstractMemberF7Parameter getMemberF7Paramter() {
        MemberF7Parameter parameter = new MemberF7Parameter();
        parameter.setModelId(getModelId());
        // The cast expects dimension_id to hold a Long or null.
        parameter.setDimensionId((Long) this.getModel().getValue("dimension_id"));
        return parameter;
    }
}
