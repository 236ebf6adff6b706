/*
 * Builds a two-level index, formId -> button -> PermItemBean, from flat keys of the form
 * permitem.<form>.<button>. getResult takes the local application's configuration,
 * getResultWithRemote asks that application's PermItemListService for its properties, and both
 * hand the result to the same group method.
 */
package kd.epm.epbs.common.configuration.register;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;

/**
 * 按钮权限项登记：应用配置中的 permitem.&lt;业务对象&gt;.&lt;按钮&gt;=&lt;权限项id&gt;，按业务对象、按钮分组。
 * 其他应用(合并、分析报告、预算)的登记由该应用的服务远程给出
 */
public class PermItemListRegister {

    private static final String PREFIX = "permitem.";

    /** 本应用登记的权限项：业务对象 -> 按钮 -> 权限项 */
    public Map<String, Map<String, PermItemBean>> getResult(String appNum) {
        return group(ConfigurationContext.INSTANCE.loadByAppNum(appNum));
    }

    /** 其他应用登记的权限项，由该应用的服务给出 */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, PermItemBean>> getResultWithRemote(String appNum) {
        // Calls getPermItemProps of the application's PermItemListService; if it answers null,
        // group returns an empty map.
        Map<String, String> props = (Map<String, String>) DispatchServiceHelper.invokeBizService("epm", appNum,
                "PermItemListService", "getPermItemProps", appNum);
        return group(props);
    }

    private static Map<String, Map<String, PermItemBean>> group(Map<String, String> props) {
        Map<String, Map<String, PermItemBean>> result = new LinkedHashMap<>();
        if (props == null) {
            return result;
        }
        props.forEach((key, permItemId) -> {
            // The key needs a dot after the prefix, e.g. permitem.bd_a.btnsave=100 gives form bd_a
            // and button btnsave; the last dot separates form from button, so permitem.x.y.btn
            // gives form x.y.
            if (key.startsWith(PREFIX) && key.indexOf('.', PREFIX.length()) > 0) {
                String rest = key.substring(PREFIX.length());
                String formId = rest.substring(0, rest.lastIndexOf('.'));
                String button = rest.substring(rest.lastIndexOf('.') + 1);
                result.computeIfAbsent(formId, k -> new LinkedHashMap<>()).put(button, new PermItemBean(permItemId, formId));
            }
        });
        return result;
    }
}
