// Stand-in for the Kingdee Cosmic platform: the current user, tenant, account and language, from system properties.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext getOrCreate() {
        return get();
    }

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        return System.getProperty("kd.bos.user.id", "1");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public Lang getLang() {
        return Lang.valueOf(System.getProperty("kd.bos.lang", Lang.zh_CN.name()));
    }

    public String getTenantCode() {
        return System.getProperty("kd.bos.tenant", "tenant");
    }

    public String getAccountId() {
        return System.getProperty("kd.bos.account.id", "1");
    }
}
