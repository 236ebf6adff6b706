// Stand-in for the Kingdee Cosmic platform: string helpers of the data-entity layer.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
