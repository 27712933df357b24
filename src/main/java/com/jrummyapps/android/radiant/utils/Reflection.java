package com.jrummyapps.android.radiant.utils;

import java.lang.reflect.Field;

public final class Reflection {

    private Reflection() {
    }

    /**
     * Reads a field, private ones included, declared by the object's class or any superclass.
     */
    public static Object getFieldValue(Object object, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        // The walk goes up to Object, and the first class that declares the name wins, so a
        // subclass field hides a superclass field of the same name.
        for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(fieldName);
    }
}
