// Stand-in for the Kingdee Cosmic platform: an app's menus, in order; the apps here bring no menus.
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.devportal.AppMenuElement;

public class PermTreeUtil {

    public static List<AppMenuElement> getSortedMenuList(String appId) {
        return new ArrayList<>();
    }
}
