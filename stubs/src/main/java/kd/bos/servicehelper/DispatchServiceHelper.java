/*
 * Stand-in for the host platform's DispatchServiceHelper: finds a micro-service by application and
 * service name in the mservice.properties files on the classpath ("app.Service=implementing class";
 * this application's services ship with the main code, other applications' stand-ins with stubs/, built
 * into stubs/mservice.properties so the two files don't overwrite each other),
 * and calls the named method on one instance of it.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** The class that implements app.service, or null. */
    public static String serviceClass(String appId, String serviceName) {
        Properties all = new Properties();
        try {
            for (String name : new String[] {"mservice.properties", "stubs/mservice.properties"}) {
                Enumeration<URL> files = DispatchServiceHelper.class.getClassLoader().getResources(name);
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        all.load(in);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return all.getProperty(appId + "." + serviceName);
    }

    public static Object service(String appId, String serviceName) {
        return SERVICES.computeIfAbsent(appId + "." + serviceName, k -> {
            String cls = serviceClass(appId, serviceName);
            if (cls == null) {
                throw new IllegalArgumentException("no micro-service " + k);
            }
            try {
                return Class.forName(cls).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The method of the service that takes these arguments. */
    public static Method method(Class<?> cls, String methodName, Object[] params) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                boolean fits = true;
                for (int i = 0; i < params.length; i++) {
                    Class<?> t = m.getParameterTypes()[i];
                    fits &= params[i] == null || t.isPrimitive() || t.isInstance(params[i]);
                }
                if (fits) {
                    return m;
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " on " + cls.getName());
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = service(appId, serviceName);
        try {
            return (T) method(service.getClass(), methodName, params).invoke(service, params);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
