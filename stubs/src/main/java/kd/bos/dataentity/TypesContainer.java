// Stand-in for the host platform's kd.bos.dataentity.TypesContainer: creates objects by class name, and keeps singletons.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    private static Class<?> getOrRegister(String className) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            return Class.forName(className, true, cl != null ? cl : TypesContainer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("class not found: " + className, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) getOrRegister(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className + ": " + e, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        Object o = SINGLETONS.get(className);
        if (o == null) {
            synchronized (SINGLETONS) {
                o = SINGLETONS.get(className);
                if (o == null) {
                    o = createInstance(className);
                    SINGLETONS.put(className, o);
                }
            }
        }
        return (T) o;
    }
}
