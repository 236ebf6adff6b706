// Stand-in for the Kingdee Cosmic platform: reflection helpers.
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Field;

/**
 * Thin wrappers over java.lang.reflect: setField rethrows an IllegalAccessException as an
 * IllegalStateException.
 */
public class ReflectionUtils {

    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }

    public static void setField(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
