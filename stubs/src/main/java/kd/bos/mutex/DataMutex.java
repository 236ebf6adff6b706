// Stand-in for the Kingdee Cosmic platform: the data mutex: an operation on a record is held by one user at a time (in the one host process, a map of the JVM).
package kd.bos.mutex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex {
    /** entity/record/operation -> the user holding it */
    private static final Map<String, String> HOLDERS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String dataObjId, String entityKey, String operationKey) {
        return entityKey + "/" + dataObjId + "/" + operationKey;
    }

    /** Takes the mutex for the current user: granted when free or already the user's. */
    public boolean require(String dataObjId, String entityKey, String operationKey) {
        String user = RequestContext.get().getUserId();
        return user.equals(HOLDERS.computeIfAbsent(key(dataObjId, entityKey, operationKey), k -> user));
    }

    /** The user holding the mutex, null when free. */
    public String getLockUserId(String dataObjId, String entityKey, String operationKey) {
        return HOLDERS.get(key(dataObjId, entityKey, operationKey));
    }

    /** Gives the mutex back, when the current user holds it. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        return HOLDERS.remove(key(dataObjId, entityKey, operationKey), RequestContext.get().getUserId());
    }
}
