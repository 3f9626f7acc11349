// Stand-in for the host's reflection helper: an object's fields as text, for toString.
package com.company.product.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringJoiner;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /** "Type{field=value, ...}" over the instance fields of the class and its superclasses. */
    public static String asString(Object object) {
        StringJoiner fields = new StringJoiner(", ", object.getClass().getSimpleName() + "{", "}");
        for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    fields.add(field.getName() + "=" + field.get(object));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    fields.add(field.getName() + "=?");
                }
            }
        }
        return fields.toString();
    }
}
