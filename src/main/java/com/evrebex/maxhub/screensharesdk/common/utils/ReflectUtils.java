package com.evrebex.maxhub.screensharesdk.common.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls methods by name through reflection, for hidden platform methods:
 * {@code ReflectUtils.reflect(adapter).method("getConnectionState").get()}.
 * <p>
 * The method is looked up on the object's class and its superclasses, public or not, by name,
 * number of arguments and argument types (a boxed argument matches a primitive parameter; a null
 * argument matches any non-primitive parameter). Failures throw {@link ReflectException}.
 */
public final class ReflectUtils {

    private static final Map<Class<?>, Class<?>> BOXED = new HashMap<>();

    static {
        BOXED.put(boolean.class, Boolean.class);
        BOXED.put(byte.class, Byte.class);
        BOXED.put(char.class, Character.class);
        BOXED.put(short.class, Short.class);
        BOXED.put(int.class, Integer.class);
        BOXED.put(long.class, Long.class);
        BOXED.put(float.class, Float.class);
        BOXED.put(double.class, Double.class);
    }

    private final Object mObject;

    private ReflectUtils(Object object) {
        mObject = object;
    }

    /**
     * @param object the object whose methods are called
     */
    public static ReflectUtils reflect(Object object) {
        if (object == null) {
            throw new ReflectException("reflect on null");
        }
        return new ReflectUtils(object);
    }

    /**
     * Calls the method on the object.
     *
     * @return a ReflectUtils holding the method's return value (null for void)
     */
    public ReflectUtils method(String name, Object... args) {
        if (mObject == null) {
            throw new ReflectException("call of " + name + " on null");
        }
        Object[] arguments = args == null ? new Object[0] : args;
        Method method = findMethod(mObject.getClass(), name, arguments);
        try {
            method.setAccessible(true);
            return new ReflectUtils(method.invoke(mObject, arguments));
        } catch (InvocationTargetException e) {
            throw new ReflectException(name + " threw " + e.getCause(), e.getCause());
        } catch (IllegalAccessException | RuntimeException e) {
            throw new ReflectException("call of " + name + " failed: " + e, e);
        }
    }

    /**
     * @return the object held: the reflected object, or the last method call's return value
     */
    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) mObject;
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && !Modifier.isAbstract(method.getModifiers())
                        && matches(method.getParameterTypes(), args)) {
                    return method;
                }
            }
        }
        // interface default or public methods not declared in the class chain
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) {
                return method;
            }
        }
        throw new ReflectException("no method " + name + " with " + args.length
                + " matching argument(s) in " + type.getName());
    }

    private static boolean matches(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            Class<?> parameter = parameterTypes[i];
            if (args[i] == null) {
                if (parameter.isPrimitive()) {
                    return false;
                }
                continue;
            }
            Class<?> wanted = parameter.isPrimitive() ? BOXED.get(parameter) : parameter;
            if (!wanted.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * A reflective call could not be made or threw.
     */
    public static class ReflectException extends RuntimeException {
        public ReflectException(String message) {
            super(message);
        }

        public ReflectException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
