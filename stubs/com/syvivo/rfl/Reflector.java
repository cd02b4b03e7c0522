/*
 * Stand-in for the maker's unpublished reflection helper com.syvivo.rfl.Reflector,
 * written from its callers in mongo4j: only the members they call.
 */
package com.syvivo.rfl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Reflection over one object or class at a time. A failure is kept for
 * {@link #getError()}, never thrown.
 */
public class Reflector {

    private Object target;
    private Class<?> type;
    private Field field;
    private Constructor<?> constructor;
    private Exception error;

    /**
     * @param o an instance, or a {@code Class} for static use and {@link #create()}.
     */
    public Reflector on(Object o) {
        target = (o instanceof Class) ? null : o;
        type = (o instanceof Class) ? (Class<?>) o : (o == null ? null : o.getClass());
        field = null;
        constructor = null;
        return this;
    }

    /**
     * Selects a field declared by the class, made accessible.
     */
    public Reflector field(String name) {
        field = null;
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            field = f;
        } catch (Exception ex) {
            error = ex;
        }
        return this;
    }

    public Field field() {
        return field;
    }

    public boolean isFieldPresent() {
        return field != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        try {
            return (T) field.get(target);
        } catch (Exception ex) {
            error = ex;
            return null;
        }
    }

    public Reflector set(Object value) {
        try {
            field.set(target, value);
        } catch (Exception ex) {
            error = ex;
        }
        return this;
    }

    /**
     * Selects the declared constructor with the given parameter types
     * ({@code null} for the one without arguments), made accessible.
     */
    public Reflector constructor(Class... params) {
        constructor = null;
        try {
            Constructor<?> c = type.getDeclaredConstructor(params);
            c.setAccessible(true);
            constructor = c;
        } catch (Exception ex) {
            error = ex;
        }
        return this;
    }

    public boolean isConstructorPresent() {
        return constructor != null;
    }

    /**
     * @return a new instance made through the constructor without arguments, or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T create() {
        if (!constructor(null).isConstructorPresent()) {
            return null;
        }
        try {
            return (T) constructor.newInstance();
        } catch (Exception ex) {
            error = ex;
            return null;
        }
    }

    /**
     * @return the last failure, or null.
     */
    public Exception getError() {
        return error;
    }
}
