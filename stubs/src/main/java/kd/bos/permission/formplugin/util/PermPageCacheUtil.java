// Stand-in for the Kingdee Cosmic platform: the permission forms' page values: the page cache, else the form's parameter.
package kd.bos.permission.formplugin.util;

import kd.bos.form.IFormView;

public class PermPageCacheUtil {
    private final IFormView view;

    public PermPageCacheUtil(IFormView view) {
        this.view = view;
    }

    public String get(String key) {
        String cached = view.getPageCache().get(key);
        if (cached != null) {
            return cached;
        }
        Object param = view.getFormShowParameter().getCustomParam(key);
        return param == null ? null : param.toString();
    }
}
