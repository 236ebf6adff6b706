// Stand-in for the Kingdee Cosmic platform: the platform's services by name (the code-rule service).
package kd.bos.service;

import kd.bos.standin.CodeRuleService;

public class ServiceFactory {

    public static Object getService(String name) {
        if ("ICodeRuleService".equals(name)) {
            return new CodeRuleService();
        }
        throw new IllegalArgumentException("no service " + name);
    }
}
