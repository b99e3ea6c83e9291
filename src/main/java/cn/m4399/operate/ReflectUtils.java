package cn.m4399.operate;

import java.lang.reflect.Constructor;

/**
 * Creating objects by class through their no-argument constructors.
 */
public class ReflectUtils {

    /**
     * A new instance of the class, or null when there is no class or it can't be made.
     */
    public static <T> T newInstance(Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * A new instance of the named class, or null when it can't be made or is not a {@code type}.
     */
    public static <T> T newInstance(String className, Class<T> type) {
        try {
            Class<?> clazz = Class.forName(className);
            return type.isAssignableFrom(clazz) ? type.cast(newInstance(clazz)) : null;
        } catch (Exception e) {
            Logger.error(e);
            return null;
        }
    }
}
