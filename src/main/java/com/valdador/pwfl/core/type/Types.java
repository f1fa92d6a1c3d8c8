/*
 * Keeps a static registry of value types in a name map and a class map, filled as the constants
 * initialize from top to bottom. Scalar types are registered under their name and every Java class
 * that maps to them. Each array type is then built from its element type and registered under its
 * own name and the array classes of the element's classes. get resolves a lowercased name, and
 * typeOf resolves an exact class or else a registered supertype; the nested classes hold the
 * conversion rules.
 */
package com.valdador.pwfl.core.type;

import com.valdador.pwfl.core.data.TableStore;
import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.type.support.JsonTypeBase;
import com.valdador.pwfl.customfile.ComponentFile;
import com.valdador.pwfl.workflow.variable.Variable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * The types known to functions, components and variables, looked up by name or by Java class.
 */
public final class Types {

    /**
     * Both maps must stay declared above the constants, because static fields initialize in
     * textual order and register and arrayOf write to them.
     */
    private static final Map<String, Type<?>> BY_NAME = new HashMap<>();
    private static final Map<Class<?>, Type<?>> BY_CLASS = new HashMap<>();

    public static final StringType STRING = register(new StringType(), String.class);
    /**
     * An int, short or byte class also resolves to integer through typeOf; convert widens such
     * values to Long.
     */
    public static final Type<Long> INTEGER = register(new IntegerType(), Long.class, long.class, Integer.class, int.class, Short.class,
            short.class, Byte.class, byte.class);
    /**
     * BigDecimal also maps to float, and FloatType converts it with doubleValue, so digits beyond
     * double precision are lost.
     */
    public static final Type<Double> FLOAT = register(new FloatType(), Double.class, double.class, Float.class, float.class, BigDecimal.class);
    public static final Type<Boolean> BOOLEAN = register(new BooleanType(), Boolean.class, boolean.class);
    public static final DateType DATE = register(new DateType(), LocalDate.class);
    public static final DateTimeType DATETIME = register(new DateTimeType(), LocalDateTime.class);
    public static final Type<FunctionCall> FUNCTION = register(new ObjectType<>("function", FunctionCall.class), FunctionCall.class);
    public static final Type<Variable> VARIABLE = register(new ObjectType<>("variable", Variable.class), Variable.class);
    public static final Type<ComponentFile> FILE = register(new ObjectType<>("file", ComponentFile.class), ComponentFile.class);
    public static final Type<TableStore> TABLE_STORE = register(new ObjectType<>("tablestore", TableStore.class), TableStore.class);

    /**
     * Each array constant must come after its element constant, since arrayOf copies the element's
     * class entries already in BY_CLASS.
     */
    public static final ArrayType<String> STRING_ARRAY = arrayOf(STRING);
    public static final ArrayType<Long> INTEGER_ARRAY = arrayOf(INTEGER);
    public static final ArrayType<Double> FLOAT_ARRAY = arrayOf(FLOAT);
    public static final ArrayType<Boolean> BOOLEAN_ARRAY = arrayOf(BOOLEAN);
    public static final ArrayType<LocalDate> DATE_ARRAY = arrayOf(DATE);
    public static final ArrayType<LocalDateTime> DATETIME_ARRAY = arrayOf(DATETIME);
    public static final ArrayType<FunctionCall> FUNCTION_ARRAY = arrayOf(FUNCTION);
    public static final ArrayType<Variable> VARIABLE_ARRAY = arrayOf(VARIABLE);
    public static final ArrayType<ComponentFile> FILE_ARRAY = arrayOf(FILE);

    private Types() {
    }

    /**
     * Type by its name, in any letter case ("string", "INTEGER", "datetime[]").
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static Type<?> get(String name) {
        // The name is trimmed and lowercased in the root locale, so " STRING " finds the string
        // type; a null name ends in the same exception.
        Type<?> type = name == null ? null : BY_NAME.get(name.trim().toLowerCase(Locale.ROOT));
        if (type == null) {
            throw new IllegalArgumentException("Unknown type: " + name);
        }
        return type;
    }

    /**
     * Type of the values of the given Java class (primitives and arrays included).
     *
     * @throws IllegalArgumentException for a class of no known type
     */
    public static Type<?> typeOf(Class<?> clazz) {
        // An exact class match wins; the fallback scans a HashMap, so a class assignable to two
        // registered classes gets whichever entry comes first.
        Type<?> type = BY_CLASS.get(clazz);
        if (type == null) {
            // Primitive keys are skipped since isAssignableFrom on a primitive matches only that
            // same primitive, which the exact lookup already tried.
            for (Map.Entry<Class<?>, Type<?>> entry : BY_CLASS.entrySet()) {
                // implementations, e.g. of Variable or FunctionCall subclasses
                if (!entry.getKey().isPrimitive() && entry.getKey().isAssignableFrom(clazz)) {
                    return entry.getValue();
                }
            }
            throw new IllegalArgumentException("No type for class " + clazz.getName());
        }
        return type;
    }

    /**
     * A later put for the same name or class replaces the earlier one, so each class should be
     * listed for one type only.
     */
    private static <T extends Type<?>> T register(T type, Class<?>... classes) {
        BY_NAME.put(type.name(), type);
        for (Class<?> clazz : classes) {
            BY_CLASS.put(clazz, type);
        }
        return type;
    }

    /**
     * Besides its name and javaType, the array type takes the array class of each other class
     * mapped to the element; for INTEGER that adds long[], Integer[], int[], Short[], short[],
     * Byte[] and byte[].
     */
    private static <E> ArrayType<E> arrayOf(Type<E> elementType) {
        ArrayType<E> type = new ArrayType<>(elementType);
        BY_NAME.put(type.name(), type);
        BY_CLASS.put(type.javaType(), type);
        // The loop iterates a copy because it puts into BY_CLASS, and changing a HashMap while
        // iterating it throws ConcurrentModificationException.
        for (Map.Entry<Class<?>, Type<?>> entry : new HashMap<>(BY_CLASS).entrySet()) {
            if (entry.getValue() == elementType && entry.getKey() != elementType.javaType()) {
                // e.g. long[] and Integer[] are integer[] too
                BY_CLASS.put(java.lang.reflect.Array.newInstance(entry.getKey(), 0).getClass(), type);
            }
        }
        return type;
    }

    static final class IntegerType extends JsonTypeBase<Long> {

        IntegerType() {
            super("integer", Long.class);
        }

        @Override
        public Long convert(Object value) {
            if (value == null || value instanceof Long) {
                return (Long) value;
            }
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            // Text with a dot goes through Double and is truncated, so "7.9" gives 7; "1e3" has no
            // dot, and Long.valueOf throws NumberFormatException for it.
            String text = value.toString().trim();
            if (text.isEmpty()) {
                return null;
            }
            // integer values may be stored as doubles, e.g. "1.0"
            return text.contains(".") ? Double.valueOf(text).longValue() : Long.valueOf(text);
        }
    }

    static final class FloatType extends JsonTypeBase<Double> {

        FloatType() {
            super("float", Double.class);
        }

        @Override
        public Double convert(Object value) {
            if (value == null || value instanceof Double) {
                return (Double) value;
            }
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            String text = value.toString().trim();
            // Commas become dots, so "3,5" reads as 3.5, but "1.234,5" becomes "1.234.5" and
            // throws NumberFormatException.
            return text.isEmpty() ? null : Double.valueOf(text.replace(',', '.'));
        }
    }

    static final class BooleanType extends JsonTypeBase<Boolean> {

        BooleanType() {
            super("boolean", Boolean.class);
        }

        @Override
        public Boolean convert(Object value) {
            if (value == null || value instanceof Boolean) {
                return (Boolean) value;
            }
            String text = value.toString().trim();
            // Only text equal to "true", ignoring case, gives true; "yes", "1" or any other
            // nonblank text gives false, never an error.
            return text.isEmpty() ? null : Boolean.valueOf(text);
        }
    }

    /**
     * Types whose values are objects with no text form (functions, variables, files, tables).
     */
    static final class ObjectType<T> implements Type<T> {

        private final String name;
        private final Class<T> javaType;

        ObjectType(String name, Class<T> javaType) {
            this.name = name;
            this.javaType = javaType;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public Class<T> javaType() {
            return javaType;
        }

        @Override
        public boolean isInstance(Object value) {
            return javaType.isInstance(value);
        }

        @Override
        public T defaultValue() {
            return null;
        }

        /**
         * No conversion happens: a value of another class, its text form included, is rejected
         * with IllegalArgumentException.
         */
        @Override
        public T convert(Object value) {
            if (value == null) {
                return null;
            }
            if (!javaType.isInstance(value)) {
                throw new IllegalArgumentException("Value [" + value + "] is not of type " + name);
            }
            return javaType.cast(value);
        }

        @Override
        public String toString() {
            return name;
        }
    }


    /**
     * Whether the type is an array type (e.g. string[]).
     */
    public static boolean isArray(Type<?> type) {
        return type instanceof ArrayType;
    }

}
