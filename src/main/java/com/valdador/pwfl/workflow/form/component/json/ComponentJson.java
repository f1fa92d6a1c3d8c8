/*
 * Mutable bean describing a component in JSON form: an id, an optional condition, a list of
 * context variables and a map of parameters keyed by name. Values are read and written through
 * plain getters and setters with no validation.
 */
package com.valdador.pwfl.workflow.form.component.json;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class ComponentJson {

    private String id;
    private ConditionJson condition;
    /**
     * Both collections start empty so callers can add entries without a null check; the setters
     * replace them outright and accept null.
     */
    private List<ContextVariableJson> contextVariables = Lists.newArrayList();
    private Map<String, ArgJson> parameters = Maps.newHashMap();

    public ComponentJson() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ConditionJson getCondition() {
        return condition;
    }

    public void setCondition(ConditionJson condition) {
        this.condition = condition;
    }

    public List<ContextVariableJson> getContextVariables() {
        return contextVariables;
    }

    public void setContextVariables(List<ContextVariableJson> contextVariables) {
        this.contextVariables = contextVariables;
    }

    /**
     * Returns the held map itself, so changes made through it change this object.
     */
    public Map<String, ArgJson> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, ArgJson> parameters) {
        this.parameters = parameters;
    }
}
