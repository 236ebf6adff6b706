// Stand-in for the Kingdee Cosmic platform: the code-rule service that gives new records their numbers.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /** The entity's enabled code rule for the record, or null when it has none. */
    CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId);

    /** The next number of the entity's code rule for the record (the serial is taken). */
    String getNumber(String entityNumber, DynamicObject data, String orgId);
}
