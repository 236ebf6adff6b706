// Stand-in for the Kingdee Cosmic platform: permission helpers: dimension types, entity names (bos_entityobject),
// the entities of forms, closing data sets.
package kd.bos.permission.cache.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.standin.Query;

public class PermCommonUtil {

    public static String[] getSuitableDimType(String dimension) {
        return new String[]{dimension};
    }

    /** entity number -> name */
    public static Map<String, String> getAllEntNumAndNameMap() {
        Map<String, String> names = new HashMap<>();
        Query.load("bos_entityobject", null, null).forEach(e -> names.put(e.getString("number"), e.getString("name")));
        return names;
    }

    /** Marks in the map the entities whose permissions the dimension does not control (all are controlled here). */
    public static void ifCtrlAndMatchDim(String dimension, Map<String, String> ifControlMap) {
    }

    /** form number -> its entity number (a form is its entity here) */
    public static Map<String, String> getEntityNumsByFormNums(List<String> formNumbers) {
        Map<String, String> result = new HashMap<>();
        formNumbers.forEach(f -> result.put(f, f));
        return result;
    }

    public static void closeDataSet(DataSet[] dataSets) {
        for (DataSet ds : dataSets) {
            if (ds != null) {
                ds.close();
            }
        }
    }
}
