package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.support.InvocableMethod;
import com.valdador.pwfl.component.support.ParameterBinder;
import com.valdador.pwfl.component.support.ParametersBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import lombok.SneakyThrows;

/**
 * A registered data source component: its definition, the datasource method of the defining class
 * (invoked with the declaration's parameters, bound by their id, and the {@link DataSourceContext})
 * and the optional validator of its declarations.
 */
public class InvocableDataSource extends DataSourceDefinition {

    private final InvocableMethod method;
    private final Object instance;
    private final Optional<DataSourceValidator> validator;

    public InvocableDataSource(DataSourceDefinition definition, Method method, Object instance,
                               Optional<DataSourceValidator> validator) {
        super(definition);
        this.method = new InvocableMethod(method);
        this.instance = instance;
        this.validator = validator != null ? validator : Optional.empty();
    }

    public Optional<DataSourceValidator> getValidator() {
        return validator;
    }

    /**
     * Invokes the datasource method and returns the data source instance it creates; an exception of
     * the data source itself is rethrown.
     */
    @SneakyThrows
    public Object invokeWithResult(Parameters parameters, DataSourceContext context) {
        ParameterBinder[] binders = new ParameterBinder[] {
                new ParametersBinder(parameters, true),
                new ContextBinder(context)
        };
        try {
            return method.invoke(instance, binders);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    /**
     * Binds a parameter of type {@link DataSourceContext} to the context of the evaluation.
     */
    private static class ContextBinder implements ParameterBinder {

        private final DataSourceContext context;

        ContextBinder(DataSourceContext context) {
            this.context = context;
        }

        @Override
        public boolean canBind(InvocableMethod method, int index) {
            return DataSourceContext.class.isAssignableFrom(method.getParameterClass(index));
        }

        @Override
        public Object bind(InvocableMethod method, int index) {
            return context;
        }
    }
}
