// Stand-in for the Kingdee Cosmic platform: saves records into the database.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Database;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        return Arrays.stream(objects).map(Database::save).toArray();
    }
}
