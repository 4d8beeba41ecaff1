/*
 * Stand-in for the Xposed API: class lookup, exact-signature hooks, and calls and field reads by
 * name through plain reflection over the class and its superclasses.
 */
package de.robv.android.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Looks up classes and reaches methods and fields by name through reflection, walking superclasses
 * for calls and field reads.
 */
public final class XposedHelpers {
    private XposedHelpers() {}

    public static final class ClassNotFoundError extends Error {
        ClassNotFoundError(Throwable cause) {
            super(cause);
        }
    }

    public static Class<?> findClass(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundError(e);
        }
    }

    public static Class<?> findClassIfExists(String name, ClassLoader loader) {
        try {
            return findClass(name, loader);
        } catch (ClassNotFoundError e) {
            return null;
        }
    }

    /** The last argument is the callback; the ones before it are the parameter classes. */
    public static void findAndHookMethod(Class<?> cls, String name, Object... typesAndCallback) {
        Class<?>[] types = new Class<?>[typesAndCallback.length - 1];
        // Parameter types must be Class objects here; Xposed also accepts class names as strings.
        for (int i = 0; i < types.length; i++) types[i] = (Class<?>) typesAndCallback[i];
        try {
            XposedBridge.hookMethod(cls.getDeclaredMethod(name, types),
                    (XC_MethodHook) typesAndCallback[types.length]);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(cls.getName() + "#" + name);
        }
    }

    public static Object callMethod(Object obj, String name, Object... args) {
        return invoke(obj.getClass(), obj, name, args);
    }

    public static Object callStaticMethod(Class<?> cls, String name, Object... args) {
        return invoke(cls, null, name, args);
    }

    public static Object getObjectField(Object obj, String name) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalAccessError(e.getMessage());
            }
        }
        throw new NoSuchFieldError(obj.getClass().getName() + "#" + name);
    }

    private static Object invoke(Class<?> cls, Object obj, String name, Object[] args) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && (obj != null || Modifier.isStatic(m.getModifiers()))
                        && fits(m.getParameterTypes(), args)) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(obj, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the target's exception as is, where Xposed wraps it in
                        // InvocationTargetError.
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                        if (cause instanceof Error) throw (Error) cause;
                        throw new RuntimeException(cause);
                    } catch (IllegalAccessException e) {
                        throw new IllegalAccessError(e.getMessage());
                    }
                }
            }
        }
        throw new NoSuchMethodError(cls.getName() + "#" + name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            // Boxed arguments must match the parameter's exact box type, so an Integer fits no
            // long parameter, unlike Xposed.
            if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == boolean.class) return Boolean.class;
        if (t == long.class) return Long.class;
        if (t == float.class) return Float.class;
        if (t == double.class) return Double.class;
        if (t == char.class) return Character.class;
        if (t == byte.class) return Byte.class;
        return t == short.class ? Short.class : Void.class;
    }
}
