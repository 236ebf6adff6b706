/*
 * Converts objects to and from text. One pair uses Java serialization wrapped in Base64, so the
 * result can be stored as a string. Another pair uses fastjson. The last method rebuilds a
 * platform data object from JSON, using the entity's metadata type.
 */
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

/**
 * 对象序列化：字节序列化（Base64 文本，存页面缓存或参数）与 JSON
 */
public class ObjectSerialUtil {

    public static String toByteSerialized(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Closing the stream through try-with-resources flushes it, so the byte array read
            // afterwards is complete. Objects that are not Serializable fail here as an
            // IOException.
            out.writeObject(obj);
        } catch (IOException e) {
            throw new KDBizException("序列化失败：" + e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializedBytes(String serial) {
        // The input must be the Base64 text produced by toByteSerialized. Classes that cannot be
        // found are reported the same way as I/O errors.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(serial)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException("反序列化失败：" + e.getMessage());
        }
    }

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /** 由导出的 JSON（字段名 -> 值）还原实体的数据对象 */
    public static Object deSerializedToDynaObj(String entityName, String json) {
        // The entity name selects the data entity type that guides deserialization.
        return DataEntitySerializer.deSerializerFromString(json, EntityMetadataCache.getDataEntityType(entityName));
    }
}
