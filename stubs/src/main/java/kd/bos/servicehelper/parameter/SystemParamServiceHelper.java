// Stand-in for the Kingdee Cosmic platform: an app's system parameters; none is set on this machine, so the map is empty.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return new HashMap<>();
    }
}
