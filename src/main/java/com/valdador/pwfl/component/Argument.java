package com.valdador.pwfl.component;

import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.TypedValue;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.variable.Variable;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Value given for one parameter: a typed value, or typed values for an array parameter. Functions
 * and variables in it are resolved when the value is read.
 */
public class Argument {

    private final Object raw;
    private final ParameterDefinition<?> parameter;

    public Argument(TypedValue<?> value, ParameterDefinition<?> parameter) {
        this((Object) value, parameter);
    }

    public Argument(TypedValue<?>[] values, ParameterDefinition<?> parameter) {
        this((Object) values, parameter);
    }

    private Argument(Object raw, ParameterDefinition<?> parameter) {
        this.raw = raw;
        this.parameter = parameter;
    }

    /**
     * Wraps a call argument: typed values are kept, plain values get the parameter's type (for an
     * array parameter each element gets the element type).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Argument wrap(Object arg, ParameterDefinition<?> parameter) {
        if (arg instanceof TypedValue) {
            return new Argument((TypedValue<?>) arg, parameter);
        }
        if (parameter.isArray()) {
            if (arg == null) {
                return new Argument((TypedValue<?>[]) null, parameter);
            }
            Type elementType = ((ArrayType) parameter.getType()).getElementType();
            Object[] items = arg.getClass().isArray() ? toObjectArray(arg) : new Object[]{arg};
            TypedValue<?>[] values = new TypedValue[items.length];
            for (int i = 0; i < items.length; i++) {
                values[i] = items[i] instanceof TypedValue ? (TypedValue<?>) items[i] : new TypedValue(items[i], elementType);
            }
            return new Argument(values, parameter);
        }
        return new Argument(new TypedValue(arg, parameter.getType()), parameter);
    }

    private static Object[] toObjectArray(Object array) {
        Object[] items = new Object[Array.getLength(array)];
        for (int i = 0; i < items.length; i++) {
            items[i] = Array.get(array, i);
        }
        return items;
    }

    public ParameterDefinition<?> getParameter() {
        return parameter;
    }

    public boolean isArray() {
        return raw instanceof TypedValue[];
    }

    /**
     * The typed value, or the typed values of an array argument.
     */
    public Object getRaw() {
        return raw;
    }

    /**
     * Whether the value can be given for a parameter of the type: a function matches by its return
     * type, a variable by its type or value, a plain value when it is of the type.
     */
    public boolean matches(Type<?> type) {
        if (raw == null) {
            return true;
        }
        if (isArray()) {
            if (!(type instanceof ArrayType)) {
                return false;
            }
            Type<?> elementType = ((ArrayType<?>) type).getElementType();
            for (TypedValue<?> value : (TypedValue<?>[]) raw) {
                if (!matchesSingle(value, elementType)) {
                    return false;
                }
            }
            return true;
        }
        return matchesSingle((TypedValue<?>) raw, type);
    }

    private static boolean matchesSingle(TypedValue<?> value, Type<?> type) {
        Object object = value == null ? null : value.get();
        if (object == null) {
            return true;
        }
        if (type == Types.FUNCTION) {
            return object instanceof FunctionCall;
        }
        if (type == Types.VARIABLE) {
            return object instanceof Variable;
        }
        if (object instanceof FunctionCall) {
            Type<?> returnType = ((FunctionCall) object).getOverride().getReturnType();
            return returnType == type;
        }
        if (object instanceof Variable) {
            Variable variable = (Variable) object;
            return variable.getType() == type || variable.getValue() == null || type.isInstance(variable.getValue());
        }
        return type.isInstance(object);
    }

    /**
     * The resolved value, as {@link #resolve()}.
     */
    public Object get() {
        return resolve();
    }

    /**
     * The value to give to the method: functions are called and variables read, unless the
     * parameter takes the function or variable itself; then converted to the parameter type.
     */
    public Object resolve() {
        if (raw == null) {
            return null;
        }
        if (isArray()) {
            Type<?> elementType = ((ArrayType<?>) parameter.getType()).getElementType();
            TypedValue<?>[] values = (TypedValue<?>[]) raw;
            Object array = Array.newInstance(elementType.javaType(), values.length);
            for (int i = 0; i < values.length; i++) {
                Array.set(array, i, resolveSingle(values[i], elementType));
            }
            return array;
        }
        return resolveSingle((TypedValue<?>) raw, parameter.getType());
    }

    private static Object resolveSingle(TypedValue<?> typedValue, Type<?> type) {
        if (typedValue == null) {
            return null;
        }
        Object value = typedValue.get();
        if (value instanceof FunctionCall && type != Types.FUNCTION) {
            value = ((FunctionCall) value).call();
        }
        if (value instanceof Variable && type != Types.VARIABLE) {
            value = ((Variable) value).getValue();
        }
        return type.convert(value);
    }

    @Override
    public String toString() {
        return parameter.getId() + "=" + (isArray() ? Arrays.toString((Object[]) raw) : String.valueOf(raw));
    }

}
