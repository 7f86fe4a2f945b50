// Stand-in runtime: the micro-service registry behind DispatchServiceHelper and the platform ServiceFactory (project services by reflection, other apps' stand-ins by registration).
package standin.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.exception.KDException;

public final class Services {
    /** Registration key for a service that answers for any app of its cloud. */
    public static final String ANY_APP = "*";

    private static final Map<String, Object> BY_NAME = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> BY_TYPE = new ConcurrentHashMap<>();

    static {
        register("fi", "ai", "VchTemplateOperateService", new VchTemplates());
        register("bos", ANY_APP, "FormService", new BosFormService());
        register("bos", ANY_APP, "importService", new BosImportService());
        register("bd", "bd", "PacketImportService", new PacketImports());
    }

    private Services() {
    }

    /** Registers the object answering calls to {@code cloud/app/service} (app may be ANY_APP). */
    public static void register(String cloud, String app, String service, Object impl) {
        BY_NAME.put(key(cloud, app, service), impl);
    }

    /** Registers the implementation ServiceFactory.getService(type) answers. */
    public static <T> void registerType(Class<T> type, T impl) {
        BY_TYPE.put(type, impl);
    }

    public static Object find(String cloud, String app, String service) {
        Object o = BY_NAME.get(key(cloud, app, service));
        return o != null ? o : BY_NAME.get(key(cloud, ANY_APP, service));
    }

    /**
     * A business service: the project's own kd.&lt;cloud&gt;.&lt;app&gt;.servicehelper.ServiceFactory.getService(name) when
     * that class exists, else a registered stand-in.
     */
    public static Object bizService(String cloud, String app, String service) {
        String factory = "kd." + cloud + "." + app + ".servicehelper.ServiceFactory";
        Class<?> cls = null;
        try {
            cls = Class.forName(factory, true, loader());
        } catch (ClassNotFoundException e) {
            // not an app of this project: look for a registered stand-in below
        }
        if (cls != null) {
            try {
                return cls.getMethod("getService", String.class).invoke(null, service);
            } catch (InvocationTargetException e) {
                throw rethrow(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new KDException(factory + ".getService(String) cannot be called: " + e);
            }
        }
        Object o = find(cloud, app, service);
        if (o == null) {
            throw new KDException("no service " + service + " in app " + cloud + "/" + app);
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    public static <T> T byType(Class<T> type) {
        Object o = BY_TYPE.get(type);
        if (o == null) {
            String helper = HELPERS.get(type.getName());
            if (helper == null || !type.isInterface()) {
                throw new KDException("no service of type " + type.getName());
            }
            o = staticProxy(type, helper);
            BY_TYPE.put(type, o);
        }
        return (T) o;
    }

    /** Interfaces answered by a platform helper class's static methods of the same names. */
    private static final Map<String, String> HELPERS = new ConcurrentHashMap<>();

    static {
        HELPERS.put("kd.bos.coderule.api.ICodeRuleService", "kd.bos.servicehelper.coderule.CodeRuleServiceHelper");
    }

    private static Object staticProxy(Class<?> type, String helperClass) {
        return Proxy.newProxyInstance(loader(), new Class<?>[]{type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return type.getName() + " -> " + helperClass;
                }
            }
            Class<?> h = Class.forName(helperClass, true, loader());
            return invoke(h, null, m.getName(), args == null ? new Object[0] : args);
        });
    }

    /** Calls the public method of that name and argument count whose parameter types accept the arguments. */
    public static Object invoke(Object target, String method, Object[] args) {
        return invoke(target.getClass(), target, method, args == null ? new Object[0] : args);
    }

    private static Object invoke(Class<?> cls, Object target, String method, Object[] args) {
        Method best = null;
        Method candidate = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length
                    || (target == null) != Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            candidate = m;
            if (accepts(m.getParameterTypes(), args)) {
                best = m;
                break;
            }
        }
        Object[] callArgs = args;
        if (best == null && candidate != null) {
            // arguments cross a service boundary as data: convert them the way a JSON round trip would
            best = candidate;
            callArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                callArgs[i] = TypeUtils.cast(args[i], candidate.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
            }
        }
        if (best == null) {
            throw new KDException("no method " + method + " with " + args.length + " argument(s) on " + cls.getName());
        }
        try {
            best.setAccessible(true);
            return best.invoke(target, callArgs);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new KDException("cannot call " + cls.getName() + "." + method + ": " + e);
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (args[i] == null) {
                if (t.isPrimitive()) {
                    return false;
                }
            } else if (!box(t).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        if (t == float.class) {
            return Float.class;
        }
        if (t == short.class) {
            return Short.class;
        }
        if (t == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        KDException e = new KDException(String.valueOf(t));
        e.initCause(t);
        return e;
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : Services.class.getClassLoader();
    }

    private static String key(String cloud, String app, String service) {
        return String.valueOf(cloud).toLowerCase() + "/" + String.valueOf(app).toLowerCase() + "/" + service;
    }
}
