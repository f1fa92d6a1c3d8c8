package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.InvokeComponentException;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.component.support.InvocableMethod;
import com.valdador.pwfl.component.support.ParameterBinder;
import com.valdador.pwfl.component.support.ParametersBinder;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A registered form component (data chooser, validator, variable setter...) that is run for an
 * activity with its resolved parameters. The method of the defining class gets its parameters by
 * their id (@Param or the parameter name) from the resolved arguments, the others by type from the
 * objects of the run (activity context map, context variables, the component's context); a @Param
 * without a value is passed as null.
 */
public abstract class InvocableComponent extends ComponentDefinition {

	private final InvocableMethod method;
	private final Object instance;

	protected InvocableComponent(ComponentDefinition definition) {
		this(definition, null, null);
	}

	protected InvocableComponent(ComponentDefinition definition, Method method, Object instance) {
		super(definition);
		this.method = method != null ? new InvocableMethod(method) : null;
		this.instance = instance;
	}

	public abstract void invoke(Parameters parameters, ActivityContextMap contextMap, ContextVariables contextVariables);

	/**
	 * Invokes the component's method and returns what it returns.
	 *
	 * @throws InvokeComponentException wrapping what the method threw
	 */
	protected Object invokeMethod(Parameters parameters, Object... runObjects) {
		ParameterBinder[] binders = new ParameterBinder[] {
				new ParametersBinder(parameters, true),
				new TypeBinder(runObjects),
				new MissingParameterBinder()
		};
		try {
			return method.invoke(instance, binders);
		} catch (InvocationTargetException e) {
			Throwable target = e.getTargetException();
			if (target instanceof RuntimeException && !(target instanceof IllegalArgumentException)) {
				throw (RuntimeException) target;
			}
			throw new InvokeComponentException("Component [" + getId() + "] failed: " + target.getMessage(), target);
		} catch (IllegalAccessException e) {
			throw new InvokeComponentException("Component [" + getId() + "] cannot be invoked", e);
		}
	}

	/**
	 * Binds a method parameter to the first run object of its class.
	 */
	public static class TypeBinder implements ParameterBinder {

		private final Object[] objects;

		public TypeBinder(Object[] objects) {
			this.objects = objects != null ? objects : new Object[0];
		}

		@Override
		public boolean canBind(InvocableMethod method, int index) {
			return find(method.getParameterClass(index)) != null;
		}

		@Override
		public Object bind(InvocableMethod method, int index) {
			return find(method.getParameterClass(index));
		}

		private Object find(Class<?> parameterClass) {
			for (Object object : objects) {
				if (object != null && parameterClass.isInstance(object)) {
					return object;
				}
			}
			return null;
		}
	}

	/**
	 * A parameter (@Param) without a value (an optional one left empty) is passed as null.
	 */
	public static class MissingParameterBinder implements ParameterBinder {

		@Override
		public boolean canBind(InvocableMethod method, int index) {
			return method.getMethod().getParameters()[index].isAnnotationPresent(Param.class);
		}

		@Override
		public Object bind(InvocableMethod method, int index) {
			return null;
		}
	}
}
