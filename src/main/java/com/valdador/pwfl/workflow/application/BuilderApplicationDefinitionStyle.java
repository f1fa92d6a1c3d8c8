/*
 * Spring component that recognises classes declared as applications and turns them into
 * Application components. supports accepts a class only when it passes the define-annotation check
 * and also carries the Application annotation. Definitions are built with an
 * ApplicationDefinitionBuilder plus a CommonDefinitionBuilder, and validateDefineMethodsCount
 * requires exactly one define method. createComponent then pairs the built definition with the
 * class's execute method and the instance.
 */
package com.valdador.pwfl.workflow.application;

import com.google.common.collect.Lists;
import com.valdador.pwfl.component.BuilderComponentDefinitionStyle;
import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.component.exception.ComponentCreationException;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.invocable.CommonDefinitionBuilder;

import java.lang.reflect.Method;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class BuilderApplicationDefinitionStyle extends BuilderComponentDefinitionStyle {

    @Override
    protected WorkflowComponent createComponent(ComponentDefinition definition, Class<?> definitionClazz, Object instance) {
        Method method = getExecuteMethod(definitionClazz);
        return new Application(definition, method, instance);
    }

    @Override
    public boolean supports(Class<?> definitionClazz) {
        return hasDefineAnnotation(definitionClazz) && definitionClazz.isAnnotationPresent(com.valdador.pwfl.workflow.application.annotation.Application.class);
    }

    @Override
    protected ComponentDefinitionBuilder<ApplicationDefinitionBuilder> getBuilder(Translator translator) {
        // The raw cast lets the ApplicationDefinitionBuilder be returned under the superclass's
        // generic builder type.
        return (ComponentDefinitionBuilder) new ApplicationDefinitionBuilder(translator);
    }

    @Override
    protected List<ComponentDefinitionBuilder> getAdditionalBuilders(Translator translator) {
        List<ComponentDefinitionBuilder> builders = Lists.newArrayList();
        builders.add(new CommonDefinitionBuilder(translator));
        return builders;
    }

    @Override
    protected void validateDefineMethodsCount(List<Method> methods) {
        Assert.isTrue(methods.size() == 1, "Application's definition class must have exactly one defined application.");
    }

    /**
     * Returns the first public method named execute from getMethods, inherited ones included. With
     * overloads, which one is picked depends on that array's order, which Java does not specify.
     * Throws ComponentCreationException when no such method exists.
     */
    private Method getExecuteMethod(Class<?> clazz) {
        for (Method method : clazz.getMethods()) {
            if ("execute".equals(method.getName())) {
                return method;
            }
        }
        throw new ComponentCreationException("Class " + clazz.getName() + " doesn't contain 'execute' method.");
    }
}
