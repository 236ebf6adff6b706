// Stand-in for the Kingdee Cosmic platform: gray (trial) releases of apps; this machine runs no gray release.
package kd.bos.framework.gray;

import java.util.HashMap;
import java.util.Map;

public class GrayStrategy {

    /** the gray app groups of a user: app number -> group */
    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        return new HashMap<>();
    }

    public static String getAppGroup(String appNumber) {
        return null;
    }
}
