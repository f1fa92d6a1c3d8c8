/*
 * Array functions registered as overload sets, one per element type: indexed access with and
 * without a fallback, length, inclusive-range slicing, and element-wise formatting. Formatting is
 * delegated to one shared StringFunctions instance.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

@Functions
public class ArrayFunctions {

	/**
	 * Shared by every instance of this class; the formatting methods delegate to it element by
	 * element.
	 */
	private static StringFunctions stringFunctions = new StringFunctions();
	
	@Function
	public Boolean item(int index, Boolean[] array) {
		// An index outside the array throws ArrayIndexOutOfBoundsException; itemOrElse is the
		// variant that returns a fallback instead.
		return array[index];
	}

	@Function
	public String item(int index, String[] array) {
		return array[index];
	}

	@Function
	public Long item(int index, Long[] array) {
		return array[index];
	}

	@Function
	public Double item(int index, Double[] array) {
		return array[index];
	}
	
	@Function
	public LocalDate item(int index, LocalDate[] array) {
		return array[index];
	}
	
	@Function
	public LocalDateTime item(int index, LocalDateTime[] array) {
		return array[index];
	}

	@Function
	public int length(Boolean[] array) {
		return array.length;
	}

	@Function
	public int length(String[] array) {
		return array.length;
	}

	@Function
	public int length(Long[] array) {
		return array.length;
	}

	@Function
	public int length(Double[] array) {
		return array.length;
	}
	
	@Function
	public int length(LocalDate[] array) {
		return array.length;
	}
	
	@Function
	public int length(LocalDateTime[] array) {
		return array.length;
	}

	@Function
	public String[] formatTextArray(String[] schema, String[] parameters) {
		// Uses "#" as the customRegex argument for formatText.
		return formatTextArray(schema, parameters, "#");
	}

	@Function
	public String[] formatTextArray(String[] schema, String[] parameters, String customRegex) {
		for (int index = 0; index < schema.length; index++) {
			schema[index] = stringFunctions.formatText(schema[index], parameters, customRegex);
		}
		return schema;
	}

	/**
	 * Returns a new array the same length as value, each element formatted with the same length
	 * and separators.
	 */
	@Function
	public String[] formatArray(double[] value, long decimalLen, String decimalSeparator, String thousandSeparator) {
		String[] result = new String[value.length];
		for (int index = 0; index < result.length; index++) {
			result[index] = stringFunctions.format(value[index], decimalLen, decimalSeparator, thousandSeparator);
		}
		return result;
	}

	@Function
	public String[] formatArray(long[] value, long decimalLen, String decimalSeparator, String thousandSeparator) {
		String[] result = new String[value.length];
		for (int index = 0; index < result.length; index++) {
			result[index] = stringFunctions.format(value[index], decimalLen, decimalSeparator, thousandSeparator);
		}
		return result;
	}
	
	/**
	 * An empty or null array yields a new empty array. to is inclusive and becomes the exclusive
	 * end via to + 1; for [a, b, c, d] with from 1 and to 2 the call is subarray(array, 1, 3)
	 * giving [b, c]. ArrayUtils clamps out-of-range bounds and returns an empty array when the end
	 * is not past the start.
	 */
	@Function
	public Boolean[] subArray(Boolean[] array, int from, int to) {
		if(ArrayUtils.isEmpty(array)) {
			return new Boolean[0];
		}
		return ArrayUtils.subarray(array, from, to + 1);
	}
	
	@Function
	public String[] subArray(String[] array, int from, int to) {
		if(ArrayUtils.isEmpty(array)) {
			return new String[0];
		}
		return ArrayUtils.subarray(array, from, to + 1);
	}
	
	@Function
	public Long[] subArray(Long[] array, int from, int to) {
		if(ArrayUtils.isEmpty(array)) {
			return new Long[0];
		}
		return ArrayUtils.subarray(array, from, to + 1);
	}
	
	@Function
	public Double[] subArray(Double[] array, int from, int to) {
		if(ArrayUtils.isEmpty(array)) {
			return new Double[0];
		}
		return ArrayUtils.subarray(array, from, to + 1);
	}
	
	@Function
	public LocalDate[] subArray(LocalDate[] array, int from, int to) {
		if(ArrayUtils.isEmpty(array)) {
			return new LocalDate[0];
		}
		return ArrayUtils.subarray(array, from, to + 1);
	}
	
	@Function
	public LocalDateTime[] subArray(LocalDateTime[] array, int from, int to) {
		if(ArrayUtils.isEmpty(array)) {
			return new LocalDateTime[0];
		}
		return ArrayUtils.subarray(array, from, to + 1);
	}
	
	@Function
	public String itemOrElse(int index, String[] array, String otherValue) {
		return checkIfArrayIndexExists(index, array) ? array[index] : otherValue;
	}
	
	@Function
	public Long itemOrElse(int index, Long[] array, Long otherValue) {
		return checkIfArrayIndexExists(index, array) ? array[index] : otherValue;
	}
	
	@Function
	public Double itemOrElse(int index, Double[] array, Double otherValue) {
		return checkIfArrayIndexExists(index, array) ? array[index] : otherValue;
	}
	
	@Function
	public Boolean itemOrElse(int index, Boolean[] array, Boolean otherValue) {
		return checkIfArrayIndexExists(index, array) ? array[index] : otherValue;
	}
	
	@Function
	public LocalDate itemOrElse(int index, LocalDate[] array, LocalDate otherValue) {
		return checkIfArrayIndexExists(index, array) ? array[index] : otherValue;
	}
	
	@Function
	public LocalDateTime itemOrElse(int index, LocalDateTime[] array, LocalDateTime otherValue) {
		return checkIfArrayIndexExists(index, array) ? array[index] : otherValue;
	}
	
	/**
	 * Valid indexes run from 0 to length - 1; the array must not be null, since its length is
	 * read.
	 */
	private boolean checkIfArrayIndexExists(int index, Object[] array) {
		return index > -1 && index < array.length;
	}

}
