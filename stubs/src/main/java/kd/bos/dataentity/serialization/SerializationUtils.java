// Stand-in for the Kingdee Cosmic platform: JSON serialization (fastjson; plain maps, sets and lists read as jackson
// reads them, nested objects as LinkedHashMap).
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        if (json != null && clazz.isInterface() && (Map.class.isAssignableFrom(clazz) || Collection.class.isAssignableFrom(clazz))) {
            try {
                return MAPPER.readValue(json, clazz);
            } catch (IOException e) {
                throw new IllegalArgumentException(json, e);
            }
        }
        return JSON.parseObject(json, clazz);
    }
}
