/*
 * Invokes a method the way the engine does through JNI: the first declared method on type with
 * that name and argument count is made accessible and called on target, which is null for static
 * methods. Overloads with equal counts aren't told apart, and reflection failures, including
 * exceptions thrown inside the method, surface as AssertionError.
 */
package com.bradero.ghsdk;

import java.lang.reflect.Method;

/** Calls a private method of the SDK as the engine does through JNI. */
public class Jni {
    public static Object call(Class<?> type, Object target, String name, Object... args) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
