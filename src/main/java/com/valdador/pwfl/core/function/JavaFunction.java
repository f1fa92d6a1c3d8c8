/*
 * A named function that keeps its JavaFunctionOverride list in insertion order and picks one
 * override per call. Selection first keeps the overrides whose parameters fit, either by argument
 * values or by an exact type array. It then prefers the first candidate whose return type matches,
 * falling back to the first candidate. The call methods resolve an override this way and delegate
 * to it, throwing FunctionCallException when none fits.
 */
package com.valdador.pwfl.core.function;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.valdador.pwfl.core.type.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.Assert;

/**
 * Represents single Java function i.e. method with various parameters
 *
 */
public class JavaFunction implements Function {

    /**
     * Name of the function
     */
    private final String name;

    /**
     * List of overrides
     */
    private final List<JavaFunctionOverride> overrides = Lists.newArrayList();


    public JavaFunction(final String name) {
        // The name only has to be non-blank here; the name pattern is enforced by the registry.
        Assert.hasText(name, "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        this.name = name;
    }

    @Override
    public void addOverride(final FunctionOverride override) {
        Assert.notNull(override, "[Assertion failed] - this argument is required; it must not be null");
        // A non-Java override fails with IllegalArgumentException. Duplicate signatures are not
        // rejected here.
        Assert.isTrue(override instanceof JavaFunctionOverride, "Override must be instance of JavaFunctionOverride");
        this.overrides.add((JavaFunctionOverride) override);
    }

    @Override
    public void removeOverride(final FunctionOverride override) {
        // Removal goes by equals, and an override that is absent is ignored.
        this.overrides.remove(override);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public List<FunctionOverride> getOverrides() {
        // Returns a copy, so callers cannot change the internal list and later adds do not show in
        // it.
        return ImmutableList.copyOf(this.overrides);
    }

    @Override
    public JavaFunctionOverride getOverride(final Object... args) {
        // Passes a null return type into the selection below.
        return this.getOverride(null, args);
    }

    @Override
    public JavaFunctionOverride getOverride(final Type<?> returnType, final Object... args) {
        return this.getOverride(returnType, (override) -> override.matchesArgs(args));
    }

    private JavaFunctionOverride getOverride(final Type<?> returnType, final List<Type<?>> parameterTypes) {
        // Converts the list to an array and then uses exact type matching.
        return this.getOverride(returnType, parameterTypes.toArray(new Type[parameterTypes.size()]));
    }

    @Override
    public JavaFunctionOverride getOverride(final Type<?>... parameterTypes) {
        return this.getOverride(null, parameterTypes);
    }

    @Override
    public JavaFunctionOverride getOverride(final Type<?> returnType, final Type<?>... parameterTypes) {
        // Requires exact array equality, so count and order must match: (INTEGER, STRING) does not
        // match (STRING, INTEGER).
        return this.getOverride(returnType, (override) -> Arrays.equals(parameterTypes, override.getParameterTypes()));
    }

    /**
     * Consider overrides A returning X and B returning Y, both matching the arguments. A request
     * for Y gives B. A request for Z gives A, the first candidate. If no override matches the
     * arguments, the result is null.
     */
    private JavaFunctionOverride getOverride(final Type<?> returnType,
                                             final java.util.function.Function<JavaFunctionOverride, Boolean> argumentsMatches) {
        final List<JavaFunctionOverride> candidateOverrides = new ArrayList<>();

        // select overrides that matches arguments
        for (final JavaFunctionOverride override : this.overrides) {
            if (argumentsMatches.apply(override)) {
                candidateOverrides.add(override);
            }
        }

        // look for override that matches return type
        for (final JavaFunctionOverride override : candidateOverrides) {
            if (override.matchesReturnType(returnType)) {
                return override;
            }
        }

        // if no matching override was found then use one of those that matches arguments
        return candidateOverrides.isEmpty() ? null : candidateOverrides.get(0);
    }

    public <T> T call(final Type<?> returnType, final Object... args) {
        // Resolves by argument values. A null result becomes FunctionCallException with the
        // arguments in the message.
        final JavaFunctionOverride override = this.getOverride(returnType, args);
        if (override != null) {
            return override.call(args);
        }

        throw new FunctionCallException(this, "no function matching args " + Arrays.toString(args));
    }

    public <T> T call(final Object... args) {
        // The cast selects the (Type, Object...) overload. A bare null would also fit the
        // List-taking overload.
        return this.call((Type<?>) null, args);
    }

    public <T> T call(final Type<?> returnType, final List<Type<?>> parameterTypes, final Object... args) throws FunctionCallException {
        // Resolves by exact parameter types instead of argument values. The arguments are passed
        // to the chosen override unchanged.
        final JavaFunctionOverride override = this.getOverride(returnType, parameterTypes);
        if (override != null) {
            return override.call(args);
        }

        throw new FunctionCallException(this, "no function matching parameters types " + parameterTypes);
    }

    public <T> T call(final List<Type<?>> parameterTypes, final Object... args) throws FunctionCallException {
        return this.call(null, parameterTypes, args);
    }

    @Override
    public String toString() {
        // Prints, for example, "sum() [2 overrides]".
        return this.name + "() [" + this.overrides.size() + " overrides]";
    }

}
