/*
 * Creates objects by class name through reflection, by picking a public constructor that fits the
 * given arguments.
 */
package kd.epm.epbs.common.util;

import java.lang.reflect.Constructor;

import kd.bos.exception.KDBizException;

/**
 * 反射工具
 */
public class ReflectUtils {

    /**
     * 按类名和构造参数创建实例（取参数个数相同且类型相容的构造器）
     */
    public static Object newInstance(String className, Object[] args) {
        try {
            // Constructors are tried in the order getConstructors returns them, and the first one
            // that fits is used.
            for (Constructor<?> constructor : Class.forName(className).getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                if (types.length == args.length && accepts(types, args)) {
                    return constructor.newInstance(args);
                }
            }
            // This runs when no public constructor of the class fits the arguments.
            throw new KDBizException("no constructor of " + className + " takes these arguments");
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("cannot create " + className + ": " + e.getMessage());
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            // A null argument fits any parameter type. A non-null argument must be an instance of
            // the declared type.
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
