package com.valdador.pwfl.workflow.component.declaration;

import com.google.common.collect.Maps;

import java.util.Map;

import org.springframework.util.Assert;

public class ComponentDeclaration {

	private String id;

	private ConditionDeclaration condition;

	/**
	 * Linked map keeps parameters in insertion order, matching the order they were read from JSON.
	 */
	private Map<String, ParameterDeclaration> parameters = Maps.newLinkedHashMap();

	/**
	 * The id must contain text; a null, empty or blank id is rejected by the assertion.
	 */
	public ComponentDeclaration(String id) {
		Assert.hasText(id);
		this.id = id;
	}

	public ComponentDeclaration(String id, ConditionDeclaration condition) {
		this(id);
		this.condition = condition;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ConditionDeclaration getCondition() {
		return condition;
	}

	public void setCondition(ConditionDeclaration condition) {
		this.condition = condition;
	}

	public Map<String, ParameterDeclaration> getParameters() {
		return parameters;
	}

	public ParameterDeclaration getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameters(Map<String, ParameterDeclaration> parameters) {
		this.parameters = parameters;
	}
	
	public void addParameter(String name, ParameterDeclaration parameter){
		this.parameters.put(name, parameter);
	}
	
	/**
	 * Only replaces an existing non-null entry; an unknown name, or one mapped to null, is left
	 * unchanged.
	 */
	public void changeParameter(String name, ParameterDeclaration parameter){
		if (this.parameters.get(name)!=null){
			this.parameters.put(name, parameter);
		}
	}
}
