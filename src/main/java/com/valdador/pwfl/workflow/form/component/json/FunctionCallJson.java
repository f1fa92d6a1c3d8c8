package com.valdador.pwfl.workflow.form.component.json;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * JSON shape of a function call: the function name and its resolved arguments in the order of the
 * chosen override.
 */
public class FunctionCallJson {

    private String name;
    private List<ArgJson> parameters = Lists.newArrayList();

    public FunctionCallJson() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ArgJson> getParameters() {
        return parameters;
    }

    public void setParameters(List<ArgJson> parameters) {
        this.parameters = parameters;
    }
}
