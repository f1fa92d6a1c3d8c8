/*
 * Provides boolean operators for function expressions: a negation plus and/or over either plain
 * Boolean arrays or arrays of deferred FunctionCall objects. Plain values go through the bool
 * helper, which reads null as false. The FunctionCall variants evaluate calls only until the
 * result is decided.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;

import org.springframework.util.Assert;

@Functions
public class LogicalFunctions {

    @Function
    public Boolean not(Boolean value) {
        return !bool(value);
    }

    @Function
    @com.valdador.pwfl.util.annotation.Deprecated(since = "4.2", forRemoval = true)
    public Boolean and(Boolean[] values) {
        // Spring Assert throws IllegalArgumentException for a null or zero-length array, so an
        // empty and() is an error rather than true.
        Assert.notNull(values, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notEmpty(values, "[Assertion failed] - this array must not be empty: it must contain at least 1 element");
        // Stops at the first false or null: and([true, null, true]) returns false at index 1.
        for (Boolean v : values) {
            if (!bool(v)) {
                return false;
            }
        }
        return true;
    }

    @Function
    @com.valdador.pwfl.util.annotation.Deprecated(since = "4.2", forRemoval = true)
    public Boolean or(Boolean[] values) {
        Assert.notNull(values, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notEmpty(values, "[Assertion failed] - this array must not be empty: it must contain at least 1 element");
        // Returns true at the first TRUE element; nulls count as false, so or([null, false]) is
        // false.
        for (Boolean v : values) {
            if (bool(v)) {
                return true;
            }
        }
        return false;
    }

    @Function
    public Boolean and(FunctionCall[] functions) {
        Assert.notNull(functions, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notEmpty(functions, "[Assertion failed] - this array must not be empty: it must contain at least 1 element");
        // Calls run in array order, and later calls are skipped once one returns false. Each
        // result is cast to Boolean and unboxed, so a call must return a non-null Boolean.
        for (FunctionCall f : functions) {
            if (!((Boolean) f.call())) {
                return false;
            }
        }
        return true;
    }

    @Function
    public Boolean or(FunctionCall[] functions) {
        Assert.notNull(functions, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notEmpty(functions, "[Assertion failed] - this array must not be empty: it must contain at least 1 element");
        // Mirrors the FunctionCall and(): evaluation ends at the first call returning true.
        for (FunctionCall f : functions) {
            if ((Boolean) f.call()) {
                return true;
            }
        }
        return false;
    }

    private boolean bool(Boolean value) {
        return value != null ? value : false;
    }

}
