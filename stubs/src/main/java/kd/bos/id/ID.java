// Stand-in for the Kingdee Cosmic platform: ids that carry their creation time (milliseconds * 1000 + a counter).
package kd.bos.id;

import java.util.Date;

public class ID {
    private static long last;

    public static synchronized long genLongId() {
        last = Math.max(last + 1, System.currentTimeMillis() * 1000);
        return last;
    }

    public static Date getCreateTime(long id) {
        return new Date(id / 1000);
    }
}
