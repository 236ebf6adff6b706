// Stand-in for the Kingdee Cosmic platform: ids from the one sequence.
package kd.bos.servicehelper;

import kd.bos.standin.Database;

public class DBServiceHelper {

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Database.newId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Database.newId();
    }
}
