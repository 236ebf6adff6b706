// Stand-in for the Kingdee Cosmic platform: trace ids of requests, shown in hexadecimal.
package kd.bos.trace.util;

public class TraceIdUtil {

    public static String idToHex(long id) {
        return Long.toHexString(id);
    }
}
