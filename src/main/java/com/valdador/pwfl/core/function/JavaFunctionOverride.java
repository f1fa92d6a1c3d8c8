/*
 * Adapts one reflected Java method into a single callable overload of a named function, holding
 * its parameter definitions, target instance, accessibility and deprecation data. A caller
 * choosing among overloads can test a candidate with matchesReturnType and matchesArgs, then run
 * it through call. call wraps the raw values into Argument objects paired with the parameter
 * definitions, builds a Parameters from them, and notifies the listener. It then invokes the
 * method with a single ParametersBinder, turning any failure into a FunctionCallException.
 */
package com.valdador.pwfl.core.function;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.support.ParameterBinder;
import com.valdador.pwfl.component.support.ParametersBinder;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.LocalizedString;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class JavaFunctionOverride implements FunctionOverride {
	
	private static final Logger logger = LoggerFactory.getLogger(JavaFunctionOverride.class);
	
	private final FunctionListener listener;
	@Getter
	private final JavaFunction function;
	private final LocalizedString description;
	private final Object instance;
	private final FunctionMethod method;
	@Getter
	private final boolean context;
	@Getter
	private final Function.FunctionAccessibility accessibility;
	@Getter
	private final List<ParameterDefinition<?>> parameters;
	@Getter
	private boolean deprecated;
	@Getter
	private String replacement;
	private LocalizedString deprecationDescription;

	/**
	 * Convenience form with these defaults: no description, accessibility ALL, not deprecated,
	 * replacement "" and no deprecation description.
	 */
	public JavaFunctionOverride(FunctionListener listener, JavaFunction function, FunctionMethod method,
			List<ParameterDefinition<?>> parameters, boolean context, Object instance) {
		this(listener, function, null, method, parameters, context, Function.FunctionAccessibility.ALL, instance, false, "", null);
	}

	public JavaFunctionOverride(@NonNull FunctionListener listener, JavaFunction function, LocalizedString description,
			FunctionMethod method, List<ParameterDefinition<?>> parameters, boolean context,
			Function.FunctionAccessibility accessibility, Object instance, boolean deprecated, String replacement, LocalizedString deprecationDescription) {
		super();
		Assert.notNull(function, "[Assertion failed] - this argument is required; it must not be null");
		Assert.notNull(method, "[Assertion failed] - this argument is required; it must not be null");
		Assert.notNull(parameters, "[Assertion failed] - this argument is required; it must not be null");
		this.listener = listener;
		// The method must be assigned before createInstance runs, because createInstance reads
		// this.method to decide whether to keep the instance.
		this.method = method;
		this.instance = createInstance(instance);
		this.function = function;
		this.description = description;
		// Defensive immutable copy; Guava's copyOf also rejects a list that contains null
		// elements.
		this.parameters = ImmutableList.copyOf(parameters);
		this.context = context;
		this.accessibility = accessibility;
		this.deprecated = deprecated;
		this.replacement = replacement;
		this.deprecationDescription = deprecationDescription;
	}

	// static methods are invoked without a target instance
	private Object createInstance(Object instance) {
		Method method = this.method.getMethod();
		if (!Modifier.isStatic(method.getModifiers())) {
			return instance;
		}
		return null;
	}

	@Override
	public String getName() {
		return getFunction().getName();
	}

	@Override
	public String getDescription() {
		return LocalizedString.getOrEmpty(description);
	}
	
	@Override
	public String getDeprecationDescription() {
		return LocalizedString.getOrEmpty(deprecationDescription);
	}

	@Override
	public Type<?>[] getParameterTypes() {
		return method.getParameterTypes();
	}

	@Override
	public Type<?> getReturnType() {
		return method.getReturnType();
	}

	/**
	 * Accepts when no type is expected, when either function type is expected, when the expected
	 * type is this overload's return type, or when it is an array whose element type is that
	 * return type. Type objects are compared by identity, not equals.
	 */
	boolean matchesReturnType(Type<?> returnType) {
		return returnType == null
				|| returnType == Types.FUNCTION
				|| returnType == Types.FUNCTION_ARRAY
				|| returnType == getReturnType()
				|| returnType instanceof ArrayType && ((ArrayType) returnType).getElementType() == getReturnType();
	}

	boolean matchesArgs(Object... args) {
		// The length check must come first: wrapArguments looks up parameters.get(i) for each
		// argument, so extra arguments would index past the definitions.
		if (args.length != parameters.size()) {
			return false;
		}
		try {
			List<Argument> arguments = wrapArguments(args);
			for (int i = 0; i < parameters.size(); i++) {
				if (!arguments.get(i).matches(parameters.get(i).getType())) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T call(Object... args) {
		try {
			// No length check happens here; an exception while wrapping, such as more arguments
			// than definitions, ends in the generic "unknown error" branch.
			Parameters parameters = new Parameters(wrapArguments(args));
			listener.beforeCall(this, parameters, args);
			// The Java method is not given the raw arguments; it receives one ParametersBinder
			// array built from the wrapped Parameters.
			return (T) method.invoke(instance, new ParameterBinder[] { new ParametersBinder(parameters, false) });
		} catch (IllegalArgumentException e) {
			logger.info("Error invoking function {} with arguments {} and resolved values {}", this, args, parameters.toString());
			throw new FunctionCallException(this, "illegal arguments", e);
		} catch (InvocationTargetException e) {
			logger.info("Error invoking function {} with arguments {} and resolved values {}", this, args, parameters.toString());
			throw new FunctionCallException(this, "function threw exception", e);
		} catch (Exception e) {
			logger.info("Error invoking function {} with arguments {} and resolved values {}", this, args, parameters.toString());
			throw new FunctionCallException(this, "unknown error", e);
		}
	}

	/**
	 * Pairs each argument with the definition at the same position; the caller must pass no more
	 * arguments than there are definitions.
	 */
	private List<Argument> wrapArguments(Object... args) {
		List<Argument> arguments = Lists.newArrayList();
		for (int i = 0; i < args.length; i++) {
			arguments.add(Argument.wrap(args[i], parameters.get(i)));
		}
		return arguments;
	}

	@Override
	public String toString() {
		// Renders a signature such as "name( T a, U b )"; with no parameters the result is "name(
		// )".
		StringBuilder toString = new StringBuilder().append(getName()).append("( ");
		if (!parameters.isEmpty()) {
			for (ParameterDefinition<?> param : parameters) {
				toString.append(param.getType()).append(" ").append(param.getId()).append(", ");
			}
			// Removes the trailing ", " left by the last parameter.
			toString.setLength(toString.length() - 2);
		}
		return toString.append(" )").toString();
	}
	
}
