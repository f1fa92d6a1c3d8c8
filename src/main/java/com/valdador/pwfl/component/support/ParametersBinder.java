package com.valdador.pwfl.component.support;

import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds method parameters to the resolved arguments of {@link Parameters}: by parameter id
 * (the method parameter's name) or, when not by name, by position.
 */
public class ParametersBinder implements ParameterBinder {

    private final Parameters parameters;
    private final boolean byName;

    public ParametersBinder(Parameters parameters, boolean byName) {
        this.parameters = parameters;
        this.byName = byName;
    }

    @Override
    public boolean canBind(InvocableMethod method, int index) {
        if (byName) {
            return parameters.has(method.getParameterName(index));
        }
        return index < parameters.size();
    }

    @Override
    public Object bind(InvocableMethod method, int index) {
        if (byName) {
            return parameters.get(method.getParameterName(index));
        }
        List<Argument> arguments = new ArrayList<>(parameters.getRawValues().values());
        return arguments.get(index).resolve();
    }

}
