package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.support.InvocableMethod;
import com.valdador.pwfl.component.support.ParameterBinder;
import com.valdador.pwfl.component.support.ParametersBinder;
import com.valdador.pwfl.workflow.component.InvocableComponent.MissingParameterBinder;
import com.valdador.pwfl.workflow.component.InvocableComponent.TypeBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * A registered scheduled task component: its definition and the execute method of the defining
 * class, invoked with the task's parameters (bound by their @Param id) and the run's objects
 * (cancel handler, logger, progress holder, file saver, context, task info; bound by type).
 *
 * @param <T> type of the instance the task is defined by
 */
public class ScheduledTask<T> extends ScheduledTaskDefinition {

    private final InvocableMethod method;
    private final T instance;

    public ScheduledTask(ScheduledTaskDefinition definition, Method method, T instance) {
        super(definition, definition.isCancelable());
        setSource(definition.getSource());
        setDeprecated(definition.isDeprecated());
        setComponentReplacement(definition.getComponentReplacement());
        this.method = new InvocableMethod(method);
        this.instance = instance;
    }

    /**
     * The class the task is defined in; stored tasks refer to the component by its name.
     */
    public Class<?> getDeclaringClass() {
        return method.getDeclaringClass();
    }

    public String getMethodName() {
        return method.getMethod().getName();
    }

    /**
     * Invokes execute and returns what it returns; an exception of the task itself is rethrown.
     */
    @SneakyThrows
    public Object invokeWithResult(Parameters parameters, Object[] runObjects) {
        ParameterBinder[] binders = new ParameterBinder[] {
                new ParametersBinder(parameters, true),
                new TypeBinder(runObjects),
                new MissingParameterBinder()
        };
        try {
            return method.invoke(instance, binders);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    /**
     * The task as listed among the schedulable methods: execute of the defining class, with the
     * component's parameters.
     */
    public ScheduledTaskMethodDto info() {
        ScheduledTaskMethodDto dto = new ScheduledTaskMethodDto();
        dto.setName(getMethodName());
        dto.setClassName(getDeclaringClass().getName());
        dto.setReturns(method.getMethod().getReturnType().getName());
        dto.setDeprecated(isDeprecated());
        dto.setAnnotationName(getName());
        dto.setAnnotationDesc(getDescription());
        List<Category> categories = getCategories();
        dto.setCategory(categories.isEmpty() ? null : categories.get(0).getName());
        dto.setCancelable(isCancelable());
        List<ScheduledTaskMethodDto.Parameter> parameterDtos = new ArrayList<>();
        int position = 0;
        for (ParameterDefinition<?> parameter : getParameters()) {
            ScheduledTaskMethodDto.Parameter parameterDto = new ScheduledTaskMethodDto.Parameter();
            parameterDto.setType(parameter.getType().javaType().getName());
            parameterDto.setFieldType(parameter.getType().name());
            parameterDto.setPosition(position++);
            parameterDto.setComponentParameterId(parameter.getId());
            parameterDto.setAnnotationName(parameter.getName() != null ? parameter.getName().getOptional() : parameter.getId());
            parameterDto.setAnnotationDesc(parameter.getDescription() != null ? parameter.getDescription().getOptional() : "");
            parameterDto.setIsOptional(parameter.isOptional());
            parameterDto.setDefaultValue(parameter.getDefaultValue());
            parameterDtos.add(parameterDto);
        }
        dto.setParameters(parameterDtos);
        return dto;
    }
}
