/*
 * Holds one workflow variable's value, checked against its Type, and converts that value into two
 * outward forms. One form is the basic-type form, where arrays become ";"-joined strings and
 * numbers are read as the basic type's Java type. The other is the Pmidx form, where dates,
 * booleans and datetimes become strings. A phantom flag is raised by each setValue after
 * construction and cleared by valueSynchronized.
 */
package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.util.Assert;

/**
 * Implementation of the {@link Variable} interface.
 */
public class VariableImpl implements Variable {
    @Getter
    private final String id;
    @Getter
    private final String name;
    @Getter
    @Setter
    private String description;
    @Getter
    private final Type<?> type;
    @Getter
    private final Type<?> basicType;
    /**
     * Only ever assigned through resolveValue, so it is either null or accepted by
     * type.isInstance.
     */
    private Object value;
    @Getter
    private final boolean array;
    /**
     * Stays false after construction, so a constructor value never counts as phantom.
     */
    private boolean phantom = false;

	/**
	 * Creates instance from given args.
	 * It resolves concrete value immediately. If you pass value as null,
	 * it assigns {@code type's} default value.
	 *
	 * @param id          variable id
	 * @param name        variable name
	 * @param type        variable type
	 * @param basicType   corresponding basic type
	 * @param value       variable value
	 */
	public VariableImpl(String id, String name, Type<?> type, Type<?> basicType, Object value) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.basicType = basicType;
        // When true, both conversion methods cast value to Object[].
        this.array = type instanceof ArrayType;
        this.value = resolveValue(value);
    }

	private Object resolveValue(Object value) {
		if (value == null) {
			// The default may itself be null, which the assertion below lets through.
			value = type.defaultValue();
		}
		// The raw cast lets isInstance take an Object despite the wildcard; a failing check throws
		// IllegalArgumentException.
		Assert.isTrue((value == null) || ((Type)type).isInstance(value), "Value [" + value + "] is not instance of [" + type + "] type from Variable [" + id + "]");
		return value;
	}

    @SuppressWarnings("unchecked")
	@Override
    public <T> T getValue() {
        return (T) value;
    }

    @Override
    public void setValue(Object value) {
        // Resolving first means a rejected value leaves both value and phantom unchanged.
        this.value = resolveValue(value);
        this.phantom = true;
    }

    @Override
    public Object getValueAsBasicType() {
        // The array check comes first, so array variables are joined whatever their basicType.
        if (isArray()) {
            return arrayToDelimitedString((Object[]) value);
        } else if (basicType == Types.STRING) {
            return (value == null ?  "" : value.toString());
        } else if (basicType == Types.INTEGER || basicType == Types.FLOAT) {
			return ((Type)type).readAs(value, basicType.javaType());
        } else if (type == Types.DATETIME) {
			return ((Type)type).readAs(value, Date.class);
        } else {
            return value;
        }
    }

	public Type<?> getPmidxType() {
		// These three types are reported as STRING because asPmidxType turns their values into
		// strings.
		if(type == Types.DATE || type == Types.BOOLEAN || type == Types.DATETIME) {
			return Types.STRING;
		}

		return type;
	}

	public Object getValueAsPmidxType() {
		if(isArray()) {
			Object[] array = (Object[])value;
			// A new array is filled, so the stored value is not changed.
			Object[] pmidxArray = new Object[array.length];

			for(int i=0; i < array.length; i++) {
				pmidxArray[i] = asPmidxType(array[i],type);
			}

			return pmidxArray;
		}

		return asPmidxType(value, type);
	}

	private static Object asPmidxType(Object value, Type<?> type) {
		if(type == Types.STRING || type == Types.DATE || type == Types.BOOLEAN) {
			// Null stays null here, unlike the basic-type path, which yields "".
			return value == null ? null : value.toString();
		}

		if(type == Types.INTEGER || type == Types.FLOAT) {
			return ((Type)type).readAs(value, type.javaType());
		}

		if(type == Types.DATETIME) {
			if(value == null) {
				return null;
			}

			// Minute precision, so seconds are dropped; a value that is not a Joda LocalDateTime
			// fails the cast with ClassCastException.
			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");
			LocalDateTime localDateTime = (LocalDateTime)value;

			return localDateTime.toString(formatter);
		}

		return value;
	}

    public boolean hasPhantomValue() {
        return this.phantom;
    }

    public void valueSynchronized() {
        // hasPhantomValue then returns false until the next setValue.
        this.phantom = false;
    }
    
    private String arrayToDelimitedString(Object[] values) {
        // A null or empty array yields "".
        if (ArrayUtils.isEmpty(values)) return "";
        final int lastIndex = values.length - 1;
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Null elements become empty slots, e.g. {1, null, 3} gives "1;;3".
            builder.append(values[i] == null ? "" : values[i]);
            if (i < lastIndex) {
                builder.append(";");
            }
        }
        return builder.toString();
    }
    
    @Override
    public String toString() {
        // For example, id "amount" prints as "$amount".
        return "$" + getId();
    }
}
