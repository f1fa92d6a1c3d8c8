/*
 * Wraps a reflected component method and calls it with arguments gathered from a list of binders.
 * For each parameter, invoke asks the binders in order and takes the value from the first one that
 * can bind it. It then fits that value to the declared type before calling Method.invoke. The
 * parameter name that binders match on comes from Param or, failing that, from reflection.
 */
package com.valdador.pwfl.component.support;

import com.valdador.pwfl.component.annotation.Param;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * A method of a component (or function) invoked with values that {@link ParameterBinder}s give.
 */
public class InvocableMethod {

    private final Method method;

    public InvocableMethod(Method method) {
        this.method = method;
        // Makes non-public methods and methods of non-public classes callable through invoke.
        ReflectionUtils.makeAccessible(method);
    }

    public Method getMethod() {
        return method;
    }

    public Class<?> getDeclaringClass() {
        return method.getDeclaringClass();
    }

    public int getParameterCount() {
        return method.getParameterCount();
    }

    public Class<?> getParameterClass(int index) {
        return method.getParameterTypes()[index];
    }

    /**
     * The id given by {@link Param}, else the parameter's name in the compiled class.
     */
    public String getParameterName(int index) {
        Param param = method.getParameters()[index].getAnnotation(Param.class);
        if (param != null && StringUtils.hasText(param.value())) {
            return param.value();
        }
        // Reflection gives the real name only when the class was compiled with parameter names;
        // otherwise it returns names such as arg0, which then will not match ids.
        return method.getParameters()[index].getName();
    }

    /**
     * Invokes the method; each parameter takes its value from the first binder that binds it.
     *
     * @throws IllegalArgumentException when no binder binds a parameter
     */
    public Object invoke(Object instance, ParameterBinder[] binders) throws InvocationTargetException, IllegalAccessException {
        Object[] args = new Object[getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            args[i] = adapt(bind(i, binders), getParameterClass(i));
        }
        // An exception thrown by the method itself arrives wrapped in InvocationTargetException.
        return method.invoke(instance, args);
    }

    private Object bind(int index, ParameterBinder[] binders) {
        for (ParameterBinder binder : binders) {
            // Binder order sets precedence: an earlier binder shadows later ones for the same
            // parameter.
            if (binder.canBind(this, index)) {
                return binder.bind(this, index);
            }
        }
        throw new IllegalArgumentException("No value for parameter [" + getParameterName(index) + "] of method " + method);
    }

    /**
     * Fits numbers and arrays to the declared class, e.g. Long to int, Long[] to long[].
     */
    private static Object adapt(Object value, Class<?> target) {
        // A null stays null; for a primitive parameter Method.invoke then throws
        // IllegalArgumentException.
        if (value == null) {
            return null;
        }
        // Boxes a primitive target, e.g. int to Integer, so the isInstance check accepts an
        // Integer value.
        Class<?> wrapper = ClassUtils.resolvePrimitiveIfNecessary(target);
        if (wrapper.isInstance(value)) {
            return value;
        }
        // Narrowing keeps only the low bits, e.g. Long 4294967297 becomes int 1.
        if (value instanceof Number) {
            Number number = (Number) value;
            if (wrapper == Integer.class) {
                return number.intValue();
            } else if (wrapper == Long.class) {
                return number.longValue();
            } else if (wrapper == Double.class) {
                return number.doubleValue();
            } else if (wrapper == Float.class) {
                return number.floatValue();
            } else if (wrapper == Short.class) {
                return number.shortValue();
            } else if (wrapper == Byte.class) {
                return number.byteValue();
            }
        }
        if (target.isArray() && value.getClass().isArray()) {
            int length = Array.getLength(value);
            Object array = Array.newInstance(target.getComponentType(), length);
            for (int i = 0; i < length; i++) {
                Object element = adapt(Array.get(value, i), target.getComponentType());
                // Array.set rejects null for a primitive element, so a null in Long[] leaves 0 in
                // the long[] result.
                if (element != null || !target.getComponentType().isPrimitive()) {
                    Array.set(array, i, element);
                }
            }
            return array;
        }
        // Other mismatches are passed on unchanged, and Method.invoke decides whether they fit.
        return value;
    }

    @Override
    public String toString() {
        return method.toString();
    }

}
