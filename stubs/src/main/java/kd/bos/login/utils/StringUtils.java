// Stand-in for the Kingdee Cosmic platform: string helpers of the login package.
package kd.bos.login.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
