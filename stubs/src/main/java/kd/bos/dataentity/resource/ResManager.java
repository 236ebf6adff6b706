// Stand-in for the Kingdee Cosmic platform: resource texts; returns the text, formatted with its arguments.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** A text with its placeholders %1, %2 ... replaced by the arguments. */
    public static LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new LocaleString(loadKDString(text, resourceId, systemType));
    }

    public static String loadResFormat(String text, String resourceId, String systemType, Object... args) {
        String result = text;
        for (int i = 0; args != null && i < args.length; i++) {
            result = result.replace("%" + (i + 1), String.valueOf(args[i]));
        }
        return result;
    }
}
