/*
 * Flattens a ComponentDefinition into a plain bean of names, lists and nested DTOs, with a
 * no-argument constructor and setters so a serializer can also build one empty and fill it. The
 * copying constructor turns categories into a set of names, hands parameter conversion to
 * ParameterDefinitionDto.fromParameters, and wraps each context variable in its own
 * ContextVariableDto.
 */
package com.valdador.pwfl.component;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valdador.pwfl.web.ui.Icon;
import com.valdador.pwfl.workflow.component.ContextVariable;

import java.util.List;
import java.util.Set;

public class ComponentDefinitionDto {

    private String id;
    private String name;
    private String description;
    private Icon icon;
    private Set<String> categories;
    private List<ParameterDefinitionDto> parameters;
    private List<ContextVariableDto> contextVariables;
    private ComponentSource source;
    private boolean deprecated;
    
    public ComponentDefinitionDto() {
        super();
    }

    /**
     * Copies every field in one pass; the category and context-variable lists are iterated
     * directly, so each must be non-null, while an empty list simply yields an empty collection.
     */
    public ComponentDefinitionDto(ComponentDefinition component) {
        this.id = component.getId();
        this.name = component.getName();
        this.description = component.getDescription();
        this.icon = component.getIcon();
        this.categories = buildCategories(component.getCategories());
        this.parameters = ParameterDefinitionDto.fromParameters(component.getParameters());
        this.contextVariables = buildContextVariables(component.getContextVariables());
        this.source = component.getSource();
        this.deprecated = component.deprecated;
    }
    
    /**
     * Collects names into a HashSet, so category order is lost and categories sharing a name
     * collapse: names [A, B, A] give {A, B}.
     */
    private Set<String> buildCategories(List<Category> categories) {
        Set<String> dtos = Sets.newHashSet();
        for (Category category : categories) {
            dtos.add(category.getName());
        }
        return dtos;
    }
    
    /**
     * Keeps the input order and makes exactly one DTO per variable, so three variables give a
     * three-element list.
     */
    private List<ContextVariableDto> buildContextVariables(List<ContextVariable<?>> variables) {
        List<ContextVariableDto> dtos = Lists.newArrayList();
        for (ContextVariable<?> variable : variables) {
            dtos.add(new ContextVariableDto(variable));
        }
        return dtos;
    }
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    /**
     * Returns the stored set itself, so changes a caller makes to it show up in this DTO.
     */
    public Set<String> getCategories() {
        return categories;
    }

    public void setCategories(Set<String> categories) {
        this.categories = categories;
    }

    public List<ParameterDefinitionDto> getParameters() {
        return parameters;
    }

    public void setParameters(List<ParameterDefinitionDto> parameters) {
        this.parameters = parameters;
    }

    public List<ContextVariableDto> getContextVariables() {
        return contextVariables;
    }

    public void setContextVariables(List<ContextVariableDto> contextVariables) {
        this.contextVariables = contextVariables;
    }

    public ComponentSource getSource() {
        return source;
    }

    public void setSource(ComponentSource source) {
        this.source = source;
    }

	public boolean isDeprecated() {
		return deprecated;
	}

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}
    
}
