// Stand-in of the host (Forge 14.23.5.2859): finds members by their readable or SRG name.
package net.minecraftforge.fml.relauncher;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionHelper {
    private ReflectionHelper() {}

    public static class UnableToFindMethodException extends RuntimeException {
        public UnableToFindMethodException(String message, Throwable cause) { super(message, cause); }
    }

    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(String message, Throwable cause) { super(message, cause); }
    }

    /** Tries the readable name, then the SRG name; the method found is made accessible. */
    public static <E> Method findMethod(Class<? super E> clazz, String methodName, String methodObfName, Class<?>... parameterTypes) {
        Exception last = null;
        for (String name : new String[] {methodName, methodObfName}) {
            if (name == null) continue;
            try {
                Method m = clazz.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (Exception e) {
                last = e;
            }
        }
        throw new UnableToFindMethodException(clazz.getName() + "." + methodName + "/" + methodObfName, last);
    }

    /** Tries each name in turn; the field found is made accessible. */
    public static Field findField(Class<?> clazz, String... fieldNames) {
        Exception last = null;
        for (String name : fieldNames) {
            try {
                Field f = clazz.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Exception e) {
                last = e;
            }
        }
        throw new UnableToFindFieldException(clazz.getName() + "." + String.join("/", fieldNames), last);
    }
}
