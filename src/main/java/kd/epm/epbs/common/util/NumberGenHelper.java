/*
 * Produces the next number for an entity through the platform code-rule service.
 */
package kd.epm.epbs.common.util;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按实体的编码规则生成新记录的编码；实体没有编码规则时为空
 */
public class NumberGenHelper {

    private final String entityNumber;

    public NumberGenHelper(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String genCode() {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        // The code-rule service gets a fresh, empty data object of the entity to build the number
        // from.
        return service.getNumber(entityNumber, BusinessDataServiceHelper.newDynamicObject(entityNumber), null);
    }
}
