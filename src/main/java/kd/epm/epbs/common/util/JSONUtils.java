/*
 * Wraps one shared Jackson ObjectMapper that ignores unknown properties. The parse methods read
 * text into a class, a JavaType or a TypeReference, and toString writes any object. I/O and
 * mapping errors from these are rethrown as KDBizException with the original message.
 */
package kd.epm.epbs.common.util;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.exception.KDBizException;

/**
 * JSON 工具：一个共用的 Jackson ObjectMapper，文本与对象互转
 */
public class JSONUtils {

    /**
     * ObjectMapper is thread-safe once configured, so one static instance serves all callers; a
     * setting changed through getMapper affects every caller.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static <T> T parse(String json, Class<T> clazz) {
        try {
            // Jackson's JsonProcessingException is an IOException, so both malformed JSON and type
            // mismatches reach this catch.
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new KDBizException("JSON解析失败：" + e.getMessage());
        }
    }

    public static <T> T parse(String json, JavaType type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new KDBizException("JSON解析失败：" + e.getMessage());
        }
    }

    public static <T> T parse(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new KDBizException("JSON解析失败：" + e.getMessage());
        }
    }

    /** 由属性名到值的 Map 构造对象 */
    public static <T> T parseFormMap(Map<?, ?> map, Class<T> clazz) {
        // convertValue reports problems as IllegalArgumentException, which is not wrapped as
        // KDBizException.
        return MAPPER.convertValue(map, clazz);
    }

    public static String toString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new KDBizException("JSON序列化失败：" + e.getMessage());
        }
    }
}
