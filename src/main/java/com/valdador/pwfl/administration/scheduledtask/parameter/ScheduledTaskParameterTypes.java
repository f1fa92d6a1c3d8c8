/*
 * Lists the Java classes a scheduled-task parameter value may have, pairing each constant with its
 * representation class. findByClass returns the first constant whose class equals the given one
 * exactly, or empty if none does. The serializer uses it to reject unknown classes and compares
 * the matched class's name with the type stored on the parameter. Wrappers, primitives and their
 * arrays are separate constants, so Integer and int never match each other.
 */
package com.valdador.pwfl.administration.scheduledtask.parameter;

import com.valdador.pwfl.customfile.ComponentFile;

import java.util.Arrays;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

@AllArgsConstructor
@Getter
public enum ScheduledTaskParameterTypes {
	STRING(String.class),
	LONG(Long.class),
	INTEGER(Integer.class),
	DOUBLE(Double.class),
	FLOAT(Float.class),
	SHORT(Short.class),
	BYTE(Byte.class),
	BOOLEAN(Boolean.class),
	LOCAL_DATE(LocalDate.class),
	LOCAL_DATE_TIME(LocalDateTime.class),
	/**
	 * This is the interface type, so a value must be described as ComponentFile.class, not as an
	 * implementing class, to be found.
	 */
	COMPONENT_FILE(ComponentFile.class),
	STRING_ARRAY(String[].class),
	LONG_ARRAY(Long[].class),
	INTEGER_ARRAY(Integer[].class),
	DOUBLE_ARRAY(Double[].class),
	FLOAT_ARRAY(Float[].class),
	SHORT_ARRAY(Short[].class),
	BYTE_ARRAY(Byte[].class),
	BOOLEAN_ARRAY(Boolean[].class),
	LOCAL_DATE_ARRAY(LocalDate[].class),
	LOCAL_DATE_TIME_ARRAY(LocalDateTime[].class),
	COMPONENT_FILE_ARRAY(ComponentFile[].class),
	LONG_PRIMITIVE(long.class),
	INT_PRIMITIVE(int.class),
	DOUBLE_PRIMITIVE(double.class),
	FLOAT_PRIMITIVE(float.class),
	SHORT_PRIMITIVE(short.class),
	BYTE_PRIMITIVE(byte.class),
	BOOLEAN_PRIMITIVE(boolean.class),
	LONG_PRIMITIVE_ARRAY(long[].class),
	INT_PRIMITIVE_ARRAY(int[].class),
	DOUBLE_PRIMITIVE_ARRAY(double[].class),
	FLOAT_PRIMITIVE_ARRAY(float[].class),
	SHORT_PRIMITIVE_ARRAY(short[].class),
	BYTE_PRIMITIVE_ARRAY(byte[].class),
	BOOLEAN_PRIMITIVE_ARRAY(boolean[].class);
	
	/**
	 * Each constant has its own class, so findByClass finds at most one match.
	 */
	private final Class<?> representationClass;
	
	public static Optional<ScheduledTaskParameterTypes> findByClass(Class<?> clazz){
		return Arrays.stream(values())
				.filter(type -> type.getRepresentationClass().equals(clazz))
				.findFirst();
	}
}
