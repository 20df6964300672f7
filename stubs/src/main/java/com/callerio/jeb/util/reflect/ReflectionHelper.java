// Stand-in for the engine's library: reflection helpers.
package com.callerio.jeb.util.reflect;

import java.lang.reflect.Field;

public class ReflectionHelper {
    /**
     * Read a field of an object (null for a static field), even if it is not accessible.
     * 
     * @throws IllegalAccessException if access cannot be granted
     */
    public static Object get2(Field field, Object obj) throws IllegalAccessException {
        field.setAccessible(true);
        return field.get(obj);
    }
}
