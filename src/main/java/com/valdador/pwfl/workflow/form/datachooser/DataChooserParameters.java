/*
 * Turns evaluated chooser parameters into plain values kept in argument order. Function parameters
 * are called once, during construction, and variables are unwrapped to their values. Equality and
 * hashing depend on these resolved values. hasContextFunction works on the raw arguments instead
 * and searches nested function arguments for a call to a context function.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.google.common.collect.Maps;
import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.core.function.FunctionCall;
import com.valdador.pwfl.core.type.TypedValue;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DataChooserParameters {

    /**
     * Resolved plain values, keyed by parameter id.
     */
    private Map<String, Object> parameters;
    /**
     * Raw arguments, kept for the context-function search.
     */
    private Map<String, Argument> arguments;
    private boolean hasFunctionParameter = false;

    public DataChooserParameters(Parameters parameters) {
        arguments = parameters.getRawValues();
        this.parameters = Maps.newLinkedHashMap();
        for (String parameterId : arguments.keySet()) {
            Argument arg = parameters.getRawValues().get(parameterId);
            Object resolved = parameters.get(parameterId);

            // Null values are stored as null without calling or unwrapping anything.
            if (resolved != null) {
                if (arg.getParameter().getType() == Types.FUNCTION) {
                    FunctionCall fn = (FunctionCall) resolved;
                    resolved = fn.call();
                } else if (arg.getParameter().getType() == Types.VARIABLE) {
                    resolved = ((Variable) resolved).getValue();
                }
            }
            this.parameters.put(parameterId, resolved);
        }
    }

    public boolean hasContextFunction() {
        for (Argument arg : arguments.values()) {
            if (hasContextFunction(arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-array raw value is one TypedValue; an array is checked element by element and stops at
     * the first match.
     */
    private boolean hasContextFunction(Argument argument) {
        if (!argument.isArray()) {
            TypedValue<?> value = (TypedValue<?>) argument.getRaw();
            return hasContextFunction(value);
        } else {
            TypedValue<?>[] values = (TypedValue<?>[]) argument.getRaw();
            for (TypedValue<?> value : values) {
                if (hasContextFunction(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only function values can match. A function whose override is a context function matches at
     * once; otherwise each call argument is wrapped with the override parameter at the same index
     * and searched again, to any depth. A null function or any other type gives false.
     */
    private boolean hasContextFunction(TypedValue<?> value) {
        if (value.getType() == Types.FUNCTION) {
            FunctionCall fn = (FunctionCall) value.get();
            if (fn != null) {
                if (fn.getOverride().isContext()) {
                    return true;
                }
                Object[] args = fn.getArgs();
                for (int i = 0; i < args.length; i++) {
                    Object arg = args[i];
                    Argument wrappedArg = Argument.wrap(arg, (ParameterDefinition) fn.getOverride().getParameters().get(i));
                    if (hasContextFunction(wrappedArg)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Equal when the class matches, the sizes match and every key of this map maps to an equal
     * value in the other map.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (obj.getClass() != getClass()) {
            return false;
        }

        DataChooserParameters other = (DataChooserParameters) obj;
        EqualsBuilder builder = new EqualsBuilder();
        builder.append(parameters.size(), other.parameters.size());
        for (String id : parameters.keySet()) {
            builder.append(parameters.get(id), other.parameters.get(id));
        }
        return builder.isEquals();
    }

    /**
     * Combines the size with the sum of each value's hash; summing makes the result independent of
     * entry order, and keys add nothing.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(parameters.size());
        int valuesHash = 0;
        for (Object value : parameters.values()) {
            valuesHash += new HashCodeBuilder().append(value).toHashCode();
        }
        builder.append(valuesHash);
        return builder.toHashCode();
    }

}
