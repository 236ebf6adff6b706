// Stand-in for the Kingdee Cosmic platform: code rules are rows of bos_coderule (entity, prefix, date format of the
// record's createtime, serial length, the last serial given); a number is prefix + date + the next serial, zero-padded.
package kd.bos.standin;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleService implements ICodeRuleService {

    private static DynamicObject rule(String entityNumber) {
        QFilter filter = new QFilter("bizobject", "=", entityNumber).and("enable", "=", true);
        DynamicObject[] rules = BusinessDataServiceHelper.load("bos_coderule", "id,number,bizobject,prefix,dateformat,seriallength,maxserial,enable", filter.toArray());
        return rules.length == 0 ? null : rules[0];
    }

    @Override
    public CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        DynamicObject rule = rule(entityNumber);
        return rule == null ? null : new CodeRuleInfo(rule.getPkValue(), rule.getString("number"));
    }

    @Override
    public synchronized String getNumber(String entityNumber, DynamicObject data, String orgId) {
        DynamicObject rule = rule(entityNumber);
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("maxserial") + 1;
        rule.set("maxserial", serial);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        String dateFormat = rule.getString("dateformat");
        Object createTime = data != null && data.containsProperty("createtime") ? data.get("createtime") : null;
        String date = dateFormat == null || dateFormat.isEmpty() ? ""
                : new SimpleDateFormat(dateFormat).format(createTime instanceof Date ? (Date) createTime : new Date());
        int length = Math.max(rule.getInt("seriallength"), 1);
        return rule.getString("prefix") + date + String.format("%0" + length + "d", serial);
    }
}
