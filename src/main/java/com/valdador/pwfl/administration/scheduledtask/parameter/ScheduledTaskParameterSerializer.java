/*
 * Turns a Java value into the string stored in a task parameter entity's parameter_value.
 * serializeTo first checks that the value's array shape matches the parameter and that the value's
 * class matches the entity's recorded type name. It then converts the value into a JSON-ready
 * form. For component parameters it finally wraps that form in an object carrying the component
 * id. Conversion recurses into array elements and into component files, which are stored as their
 * file id.
 */
package com.valdador.pwfl.administration.scheduledtask.parameter;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.valdador.pwfl.administration.scheduledtask.exception.ScheduledTaskParameterNotCompatibleException;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.customfile.ComponentFile;
import com.valdador.pwfl.customfile.ComponentFileImpl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTaskParameterSerializer {
	
	@Autowired
	private ScheduledTaskHelper scheduledTaskHelper;
	
	
	public void serializeTo(ScheduledTasksParametersTable entityParameter, Class<?> valueClass, Object value) {
		// Validation runs before any change, so a rejected value leaves the entity's stored value
		// untouched. valueClass must be non-null even when value is null.
		validateInputValue(entityParameter, valueClass, value);
		
		Object jsonCandidate = toJsonCandidate(valueClass, value);
		String serializedValue = componentAwareValue(entityParameter, jsonCandidate);
		
		entityParameter.setParameter_value(serializedValue);
	}
	
	
	private void validateInputValue(ScheduledTasksParametersTable entityParameter, Class<?> valueClass, Object value) {
		validateValueBasicConstraints(entityParameter, valueClass, value);
		validateValueTypeConstraints(entityParameter, valueClass);
	}
	
	private void validateValueBasicConstraints(ScheduledTasksParametersTable entityParameter, Class<?> valueClass, Object value) {
		// A null value passes for a non-array parameter but is rejected for an array parameter.
		if (scheduledTaskHelper.isArray(entityParameter)) {
			if (value == null) {
				throw new ScheduledTaskParameterNotCompatibleException("Tried to change array parameter with null value");
			}
			if (!valueClass.isArray()) {
				throw new ScheduledTaskParameterNotCompatibleException("Tried to change array parameter with non-array value");
			}
		}
		else if (valueClass.isArray()) {
			throw new ScheduledTaskParameterNotCompatibleException("Tried to change non-array parameter with array value");
		}
	}
	
	private void validateValueTypeConstraints(ScheduledTasksParametersTable entityParameter, Class<?> valueClass) {
		String valueClassName = valueClass.getName();
		// The lookup is by exact class. For example, ComponentFileImpl.class fails here while
		// ComponentFile.class matches.
		ScheduledTaskParameterTypes parameterType = ScheduledTaskParameterTypes.findByClass(valueClass)
				.orElseThrow(() -> new ScheduledTaskParameterNotCompatibleException(
						String.format("Tried to assign value of unknown type %s", valueClassName)));
		
		String representationClassName = parameterType.getRepresentationClass().getName();
		// The entity stores the representation class's getName text, for example java.lang.Long,
		// or [Ljava.lang.String; for String[]. Because of this, int and Integer count as different
		// types.
		if (!representationClassName.equals(entityParameter.getParameter_type())) {
			throw new ScheduledTaskParameterNotCompatibleException(String.format(
					"Tried to assign value of invalid type %s to parameter of type %s", 
					valueClassName, entityParameter.getParameter_type()));
		}
	}
	
	@SneakyThrows
	private String componentAwareValue(ScheduledTasksParametersTable entityParameter, Object jsonCandidate) {
		// For example, id abc with value 5 stores {"id":"abc","value":"5"}. With org.json, putting
		// a null value leaves the value key out.
		if (scheduledTaskHelper.isComponent(entityParameter)) {
			return new JSONObject()
					.put("id", scheduledTaskHelper.getComponentParameterId(entityParameter))
					.put("value", jsonCandidate)
					.toString();
		}
		else {
			// A JSONArray becomes its JSON text, and null stays null rather than the text null.
			return jsonCandidate != null ? jsonCandidate.toString() : null;
		}
	}
	
	@SneakyThrows
	private Object toJsonCandidate(Class<?> valueClass, Object value) {
		if (value == null) {
			return null;
		}
		else if (valueClass.equals(String.class)) {
			return value;
		}
		else if (isSupportedPrimitiveOrItsWrapper(valueClass)) {
			// Numbers and booleans become their toString text with commas turned into dots and
			// spaces removed. The result is a string, so it appears quoted inside JSON arrays and
			// component objects, e.g. ["1.5","2"].
			return value.toString()
					.replaceAll(",", ".")
					.replaceAll(" ", "");
		}
		else if (valueClass.equals(LocalDate.class)) {
			LocalDate dateValue = (LocalDate)value;
			// Dates are written as yyyy-MM-dd, for example 2020-03-05. Date-times below use
			// yyyy-MM-dd HH:mm:ss.
			DateTimeFormatter dateFormatter = new DateTimeFormatterBuilder()
					.appendPattern("yyyy-MM-dd")
					.toFormatter();
			return dateValue.toString(dateFormatter);
		}
		else if (valueClass.equals(LocalDateTime.class)) {
			LocalDateTime dateTimeValue = (LocalDateTime)value;
			DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder()
					.appendPattern("yyyy-MM-dd HH:mm:ss")
					.toFormatter();
			return dateTimeValue.toString(dateTimeFormatter);
		}
		else if (valueClass.equals(ComponentFile.class)) {
			// Casts to the implementation to reach getFile. The file id is then serialized as an
			// int, which gives its decimal text.
			ComponentFileImpl componentFileValue = (ComponentFileImpl)value;
			Long fileId = componentFileValue.getFile().getId();
			return toJsonCandidate(int.class, fileId);
		}
		else if (valueClass.isArray()) {
			Class<?> elementType = valueClass.getComponentType();
			List<Object> serializedValueArrayCandidate = new ArrayList<>();
			// Each element is converted with the array's component type, so int[] elements go
			// through the primitive branch, and null elements are passed on as null.
			for (int i=0; i < Array.getLength(value); i++) {
				Object rawElementValue = Array.get(value, i);
				Object serializedElementValue = toJsonCandidate(elementType, rawElementValue);
				serializedValueArrayCandidate.add(serializedElementValue);
			}
			return new JSONArray(serializedValueArrayCandidate);
		}
		else {
			// Reached only for classes not handled above. Every class listed in the types enum has
			// a branch, so validation normally stops such values earlier.
			throw new ScheduledTaskParameterNotCompatibleException(
					String.format("Could not serialize value of type %s", value.getClass().getName()));
		}
	}
	
	/**
	 * char and Character are not accepted, matching the types enum.
	 */
	private boolean isSupportedPrimitiveOrItsWrapper(Class<?> valueClass) {
		return valueClass.equals(Long.class) || valueClass.equals(long.class) ||
				valueClass.equals(Integer.class) || valueClass.equals(int.class) ||
				valueClass.equals(Double.class) || valueClass.equals(double.class) ||
				valueClass.equals(Float.class) || valueClass.equals(float.class) ||
				valueClass.equals(Short.class) || valueClass.equals(short.class) ||
				valueClass.equals(Byte.class) || valueClass.equals(byte.class) ||
				valueClass.equals(Boolean.class) || valueClass.equals(boolean.class);
	}
}
