/*
 * Caches one instance per register class, created through its no-argument constructor on first
 * request; a reflection failure surfaces as IllegalStateException, and nothing is cached for that
 * class.
 */
package kd.epm.epbs.common.configuration.register;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 配置登记的工厂：每种登记一个实例
 */
public class PropRegisterFactory {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    public static Object createInstance(Class<?> registerClass) {
        return INSTANCES.computeIfAbsent(registerClass, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
