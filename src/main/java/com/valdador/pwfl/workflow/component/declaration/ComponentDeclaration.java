/*
 * Holds the declared form of a workflow component: a required non-blank id, an optional condition,
 * an inactive flag, a free-text description and named parameters. Every constructor chains down to
 * the id-only one, so the id check runs for each overload, while setId and the other setters
 * change fields later without any check.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.google.common.collect.Maps;

import java.util.Map;

import org.springframework.util.Assert;

public class ComponentDeclaration {

	private String id;

	private ConditionDeclaration condition;

	private boolean inactive;

	protected String customDescription;

	/**
	 * The linked map keeps parameters in insertion order; putting an existing name again replaces
	 * its value but keeps its original position.
	 */
	private Map<String, ParameterDeclaration> parameters = Maps.newLinkedHashMap();

	public ComponentDeclaration(String id) {
		Assert.hasText(id, "Component id must not be empty");
		this.id = id;
	}

	public ComponentDeclaration(String id, ConditionDeclaration condition) {
		this(id);
		this.condition = condition;
	}

	public ComponentDeclaration(String id, boolean inactive) {
		this(id);
		this.inactive = inactive;
	}

	public ComponentDeclaration(String id, ConditionDeclaration condition, boolean inactive) {
		this(id, condition);
		this.inactive = inactive;
	}

	public boolean isInactive() {
		return inactive;
	}

	public String getCustomDescription() {
		return customDescription;
	}

	public void setCustomDescription(String customDescription) {
		this.customDescription = customDescription;
	}

	/**
	 * The custom description on one line and cut to 100 characters ("..." appended); null when
	 * there is none.
	 */
	public String getShortenedCustomDescription() {
		if (customDescription == null) {
			return null;
		}
		// Each run of line breaks, such as "\r\n\n", collapses to one space before the length is
		// measured, so a 150-character result becomes its first 100 characters plus "...", 103 in
		// all.
		String description = customDescription.replaceAll("\\R+", " ");
		if (description.length() > 100) {
			description = description.substring(0, 100).concat("...");
		}
		return description;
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
	 * Only replaces an existing mapping: a name that is absent, or mapped to null, is left out
	 * rather than added.
	 */
	public void changeParameter(String name, ParameterDeclaration parameter){
		if (this.parameters.get(name)!=null){
			this.parameters.put(name, parameter);
		}
	}
}
