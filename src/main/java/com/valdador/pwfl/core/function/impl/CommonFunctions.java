/*
 * Comparison and emptiness predicates registered as overloads for strings, numbers, booleans,
 * dates, date-times and arrays of each. Scalar equality is null-safe via Guava's Objects.equal,
 * array equality is element-wise via Arrays.equals, and the any-variants scan an array against one
 * value. The class is also annotated with two script bundle paths.
 */
package com.valdador.pwfl.core.function.impl;

import com.google.common.base.Objects;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.function.annotation.FunctionsScript;
import com.valdador.pwfl.workflow.form.function.annotation.FunctionsFormScript;

import java.util.Arrays;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

@Functions
@FunctionsScript("/functions/functions-bundle.js")
@FunctionsFormScript("/functions/functions-form-bundle.js")
public class CommonFunctions {

    @Function
    public boolean eq(String v1, String v2) {
        return Objects.equal(v1, v2);
    }

    @Function
    public boolean eq(String[] v1, String[] v2) {
        // Element-wise and null-safe: two null arrays are equal, and one null array never equals a
        // non-null one.
        return Arrays.equals(v1, v2);
    }

    @Function
    public boolean eq(Long v1, Long v2) {
        return Objects.equal(v1, v2);
    }

    @Function
    public boolean eq(Long[] v1, Long[] v2) {
        return Arrays.equals(v1, v2);
    }

    @Function
    public boolean eq(Double v1, Double v2) {
        return Objects.equal(v1, v2);
    }

    @Function
    public boolean eq(Double[] v1, Double[] v2) {
        return Arrays.equals(v1, v2);
    }

    @Function
    public boolean eq(Boolean v1, Boolean v2) {
        return Objects.equal(v1, v2);
    }

    @Function
    public boolean eq(Boolean[] v1, Boolean[] v2) {
        return Arrays.equals(v1, v2);
    }
    
    @Function
    public boolean eq(LocalDate v1, LocalDate v2) {
        return Objects.equal(v1, v2);
    }

    @Function
    public boolean eq(LocalDate[] v1, LocalDate[] v2) {
        return Arrays.equals(v1, v2);
    }

    @Function
    public Boolean eq(LocalDateTime v1, LocalDateTime v2) {
        return Objects.equal(v1, v2);
    }

    @Function
    public Boolean eq(LocalDateTime[] v1, LocalDateTime[] v2) {
        return Arrays.equals(v1, v2);
    }
    
    @Function
    public Boolean ieq(String v1, String v2) {
		// A null first value gives false even when the second is null too, unlike eq.
		return v1 != null ? v1.equalsIgnoreCase(v2) : false;
    }
    
    @Function
    public Boolean ieq(String[] v1, String[] v2) {
		// Both arrays must be non-null. They match only with equal lengths and every pair equal
		// ignoring case; a null element in v1 makes the result false.
		if(v1.length == v2.length) {
			for(int i = 0; i < v1.length; i++) {
				if(!ieq(v1[i], v2[i])) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}   	
    }
    
    @Function
    public boolean empty(String value) {
        // Whitespace-only text counts as empty, so "  " is empty.
        return value == null || value.trim().isEmpty();
    }
    
    @Function
    public boolean empty(String[] values) {
    	// Besides the emptyArray cases, a single element exactly equal to "" counts as empty; a
    	// single "  " element does not, because no trim is applied here.
    	return emptyArray(values) || (values.length == 1 && values[0].equals(""));
    }
    
    @Function
    public boolean empty(Long value) {
        return emptyObject(value);
    }
    
    @Function
    public boolean empty(Long[] values) {
        return emptyArray(values);
    }
    
    @Function
    public boolean empty(Double value) {
        return emptyObject(value);
    }
    
    @Function
    public boolean empty(Double[] values) {
        return emptyArray(values);
    }
    
    @Function
    public boolean empty(Boolean value) {
        return emptyObject(value);
    }
    
    @Function
    public boolean empty(Boolean[] values) {
        return emptyArray(values);
    }
    
    @Function
    public boolean empty(LocalDate value) {
        return emptyObject(value);
    }
    
    @Function
    public boolean empty(LocalDate[] values) {
        return emptyArray(values);
    }
    
    @Function
    public boolean empty(LocalDateTime value) {
        return emptyObject(value);
    }
    
    @Function
    public boolean empty(LocalDateTime[] values) {
        return emptyArray(values);
    }
    
    private boolean emptyObject(Object value) {
        return value == null;
    }
    
    /**
     * A one-element array holding null counts as empty, but [null, null] does not.
     */
    private boolean emptyArray(Object[] array) {
    	return array == null || array.length == 0 || (array.length == 1 && array[0] == null);
    }

    @Function
    public boolean anyEq(String[] v1, String v2) {
        return anyEquals(v1, v2);
    }

    @Function
    public boolean anyEq(Long[] v1, Long v2) {
        return anyEquals(v1, v2);
    }

    @Function
    public boolean anyEq(Double[] v1, Double v2) {
        return anyEquals(v1, v2);
    }

    @Function
    public boolean anyEq(Boolean[] v1, Boolean v2) {
        return anyEquals(v1, v2);
    }

    @Function
    public boolean anyEq(LocalDate[] v1, LocalDate v2) {
        return anyEquals(v1, v2);
    }

    @Function
    public boolean anyEq(LocalDateTime[] v1, LocalDateTime v2) {
        return anyEquals(v1, v2);
    }

    @Function
    public boolean anyNotEq(String[] v1, String v2) {
        return anyNotEquals(v1, v2);
    }

    @Function
    public boolean anyNotEq(Long[] v1, Long v2) {
        return anyNotEquals(v1, v2);
    }

    @Function
    public boolean anyNotEq(Double[] v1, Double v2) {
        return anyNotEquals(v1, v2);
    }

    @Function
    public boolean anyNotEq(Boolean[] v1, Boolean v2) {
        return anyNotEquals(v1, v2);
    }

    @Function
    public boolean anyNotEq(LocalDate[] v1, LocalDate v2) {
        return anyNotEquals(v1, v2);
    }

    @Function
    public boolean anyNotEq(LocalDateTime[] v1, LocalDateTime v2) {
        return anyNotEquals(v1, v2);
    }

    /**
     * Returns true on the first element equal to v2; an empty array gives false, and a null v1
     * throws when iterated.
     */
    private boolean anyEquals(Object[] v1, Object v2) {
        for (Object v : v1) {
            if (Objects.equal(v, v2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one element differs from v2: [1, 2] with 1 gives true, [1, 1] with 1
     * gives false, and an empty array gives false.
     */
    private boolean anyNotEquals(Object[] v1, Object v2) {
        for (Object v : v1) {
            if (!Objects.equal(v, v2)) {
                return true;
            }
        }
        return false;
    }

}
