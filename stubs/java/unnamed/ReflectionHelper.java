/*
 * Stand-in for the reflection hook that the published build routes reflective calls through.
 * It invokes the method as it is.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionHelper {

    private ReflectionHelper() {}

    public static Object invokeHook(Method method, Object receiver, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        return method.invoke(receiver, args);
    }
}
