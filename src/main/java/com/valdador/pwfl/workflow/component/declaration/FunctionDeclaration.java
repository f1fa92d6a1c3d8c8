/*
 * Records a declared function: its name, its argument declarations in order, and a separate
 * ordered list of argument types; nothing here ties the two lists together or checks that their
 * sizes match.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.valdador.pwfl.core.type.Type;

import java.util.List;

public class FunctionDeclaration {

	private String name;
	private List<ParameterDeclaration> parameters = Lists.newArrayList();
	private List<Type<?>> parameterTypes = Lists.newArrayList();

	public FunctionDeclaration(String name){
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<ParameterDeclaration> getParameters() {
		return parameters;
	}

	public void addParameter(ParameterDeclaration parameter) {
		this.parameters.add(parameter);
	}

	public List<Type<?>> getParameterTypes() {
		return parameterTypes;
	}

	/**
	 * Builds a new Type array from the list on each call, so changing the array leaves the list as
	 * it was.
	 */
	public Type<?>[] getParameterTypesArray() {
		return Iterables.toArray(parameterTypes, Type.class);
	}

	public void addParameterTypes(Type<?> type){
		this.parameterTypes.add(type);
	}
}
