/*
 * Picks one of two branch values according to a Boolean condition, for every supported value type
 * and its array form. The ifFn overloads receive both branches as finished values. The typed
 * ifFn... variants receive FunctionCall objects and invoke call() only on the chosen one, so the
 * other branch's work never runs. Every method funnels through determineValueByCondition, which
 * turns a null condition into an IllegalArgumentException before any branch is chosen or called.
 * The class keeps no state.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.util.annotation.Deprecated;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

@Functions
public class ConditionalFunctions {

    /**
     * @deprecated Use {@link ConditionalFunctions#ifFnInteger(Boolean, FunctionCall, FunctionCall)} instead
     */
    @Deprecated(since = "4.2", forRemoval = true, replacement = "ifFnInteger")
    @Function
    public Long ifFn(Boolean condition, Long trueParam, Long falseParam) {
        // Both arguments are already values here, so whatever produced them has run regardless of
        // the condition; a null branch value is passed back unchanged.
        return determineValueByCondition(condition, trueParam, falseParam);
    }

    /**
     * @deprecated Use {@link ConditionalFunctions#ifFnIntegerArray(Boolean, FunctionCall, FunctionCall)} instead
     */
    @Deprecated(since = "4.2", forRemoval = true, replacement = "ifFnIntegerArray")
    @Function
    public Long[] ifFn(Boolean condition, Long[] trueParam, Long[] falseParam) {
        // The chosen array is returned as the same reference, not a copy, so changes the caller
        // makes to it are seen by whoever supplied it.
        return determineValueByCondition(condition, trueParam, falseParam);
    }

    /**
     * @deprecated Use {@link ConditionalFunctions#ifFnFloat(Boolean, FunctionCall, FunctionCall)} instead
     */
    @Deprecated(since = "4.2", forRemoval = true, replacement = "ifFnFloat")
    @Function
    public Double ifFn(Boolean condition, Double trueParam, Double falseParam) {
        return determineValueByCondition(condition, trueParam, falseParam);
    }

    /**
     * @deprecated Use {@link ConditionalFunctions#ifFnFloatArray(Boolean, FunctionCall, FunctionCall)} instead
     */
    @Deprecated(since = "4.2", forRemoval = true, replacement = "ifFnFloatArray")
    @Function
    public Double[] ifFn(Boolean condition, Double[] trueParam, Double[] falseParam) {
        return determineValueByCondition(condition, trueParam, falseParam);
    }

    /**
     * @deprecated Use {@link ConditionalFunctions#ifFnString(Boolean, FunctionCall, FunctionCall)} instead
     */
    @Deprecated(since = "4.2", forRemoval = true, replacement = "ifFnString")
    @Function
    public String ifFn(Boolean condition, String trueParam, String falseParam) {
        return determineValueByCondition(condition, trueParam, falseParam);
    }

    /**
     * @deprecated Use {@link ConditionalFunctions#ifFnStringArray(Boolean, FunctionCall, FunctionCall)} instead
     */
    @Deprecated(since = "4.2", forRemoval = true, replacement = "ifFnStringArray")
    @Function
    public String[] ifFn(Boolean condition, String[] trueParam, String[] falseParam) {
        return determineValueByCondition(condition, trueParam, falseParam);
    }

    /**
     * @deprecated Use {@link ConditionalFunctions#ifFnDate(Boolean, FunctionCall, FunctionCall)} instead
     */
    @Deprecated(since = "4.2", forRemoval = true, replacement = "ifFnDate")
    @Function
    public LocalDate ifFn(Boolean condition, LocalDate trueParam, LocalDate falseParam) {
        return determineValueByCondition(condition, trueParam, falseParam);
    }

    /**
     * @deprecated Use {@link ConditionalFunctions#ifFnDateArray(Boolean, FunctionCall, FunctionCall)} instead
     */
    @Deprecated(since = "4.2", forRemoval = true, replacement = "ifFnDateArray")
    @Function
    public LocalDate[] ifFn(Boolean condition, LocalDate[] trueParam, LocalDate[] falseParam) {
        return determineValueByCondition(condition, trueParam, falseParam);
    }

    /**
     * @deprecated Use {@link ConditionalFunctions#ifFnDateTime(Boolean, FunctionCall, FunctionCall)} instead
     */
    @Deprecated(since = "4.2", forRemoval = true, replacement = "ifFnDateTime")
    @Function
    public LocalDateTime ifFn(Boolean condition, LocalDateTime trueParam, LocalDateTime falseParam) {
        return determineValueByCondition(condition, trueParam, falseParam);
    }

    /**
     * @deprecated Use {@link ConditionalFunctions#ifFnDateTimeArray(Boolean, FunctionCall, FunctionCall)} instead
     */
    @Deprecated(since = "4.2", forRemoval = true, replacement = "ifFnDateTimeArray")
    @Function
    public LocalDateTime[] ifFn(Boolean condition, LocalDateTime[] trueParam, LocalDateTime[] falseParam) {
        return determineValueByCondition(condition, trueParam, falseParam);
    }

    /**
     * @deprecated Use {@link ConditionalFunctions#ifFnBoolean(Boolean, FunctionCall, FunctionCall)} instead
     */
    @Deprecated(since = "4.2", forRemoval = true, replacement = "ifFnBoolean")
    @Function
    public Boolean ifFn(Boolean condition, Boolean trueParam, Boolean falseParam) {
        return determineValueByCondition(condition, trueParam, falseParam);
    }

    /**
     * @deprecated Use {@link ConditionalFunctions#ifFnBooleanArray(Boolean, FunctionCall, FunctionCall)} instead
     */
    @Deprecated(since = "4.2", forRemoval = true, replacement = "ifFnBooleanArray")
    @Function
    public Boolean[] ifFn(Boolean condition, Boolean[] trueParam, Boolean[] falseParam) {
        return determineValueByCondition(condition, trueParam, falseParam);
    }

    @Function
    public Long ifFnInteger(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
        // Only the FunctionCall picked by the condition is invoked: with condition true,
        // trueParam.call() runs and falseParam is never called. The Object result is cast, so a
        // branch that yields a non-Long value throws ClassCastException, while a null result
        // passes the cast and is returned.
        return (Long) determineValueByCondition(condition, trueParam, falseParam).call();
    }

    @Function
    public Long[] ifFnIntegerArray(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
        // The array cast checks the runtime array type: a Long[] passes, but an Object[] holding
        // only Long elements fails with ClassCastException.
        return (Long[]) determineValueByCondition(condition, trueParam, falseParam).call();
    }

    @Function
    public Double ifFnFloat(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
        // No numeric widening happens: a branch returning a Long fails this Double cast instead of
        // being converted.
        return (Double) determineValueByCondition(condition, trueParam, falseParam).call();
    }

    @Function
    public Double[] ifFnFloatArray(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
        return (Double[]) determineValueByCondition(condition, trueParam, falseParam).call();
    }

    @Function
    public String ifFnString(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
        // A non-String branch result is not turned into text; it fails the cast.
        return (String) determineValueByCondition(condition, trueParam, falseParam).call();
    }

    @Function
    public String[] ifFnStringArray(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
        return (String[]) determineValueByCondition(condition, trueParam, falseParam).call();
    }

    @Function
    public LocalDate ifFnDate(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
        // LocalDate and LocalDateTime are separate Joda types, so a branch yielding a
        // LocalDateTime fails this cast rather than being cut down to its date.
        return (LocalDate) determineValueByCondition(condition, trueParam, falseParam).call();
    }

    @Function
    public LocalDate[] ifFnDateArray(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
        return (LocalDate[]) determineValueByCondition(condition, trueParam, falseParam).call();
    }

    @Function
    public LocalDateTime ifFnDateTime(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
        return (LocalDateTime) determineValueByCondition(condition, trueParam, falseParam).call();
    }

    @Function
    public LocalDateTime[] ifFnDateTimeArray(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
        return (LocalDateTime[]) determineValueByCondition(condition, trueParam, falseParam).call();
    }

    @Function
    public Boolean ifFnBoolean(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
        // A branch whose call() yields null makes this return null, so callers cannot assume a
        // definite true or false.
        return (Boolean) determineValueByCondition(condition, trueParam, falseParam).call();
    }

    @Function
    public Boolean[] ifFnBooleanArray(Boolean condition, FunctionCall trueParam, FunctionCall falseParam) {
        // Whatever array the chosen branch built comes back as is, so an empty array or one with
        // null elements passes through unchanged.
        return (Boolean[]) determineValueByCondition(condition, trueParam, falseParam).call();
    }

    /**
     * Shared by both families: T is the value type for the ifFn overloads and FunctionCall for the
     * typed variants, so for the latter it only selects, and invocation happens in the caller.
     */
    private <T> T determineValueByCondition(Boolean condition, T trueParam, T falseParam) {
        // The explicit check is needed because the conditional expression below unboxes condition,
        // which would otherwise fail with a NullPointerException lacking this message.
        if (condition == null) {
            throw new IllegalArgumentException("Condition in ifFn cannot be null!");
        }

        // Worked case: condition false with branches 1L and 2L returns 2L; no branch value is
        // inspected, so equal or null branches behave the same way.
        return condition ? trueParam : falseParam;
    }
}
