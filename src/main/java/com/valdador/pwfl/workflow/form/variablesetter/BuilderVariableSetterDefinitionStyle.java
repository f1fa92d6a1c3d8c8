/*
 * Plugs variable setters into the builder-based component definition mechanism. It claims only
 * classes that carry both the define annotation and the variable setter annotation, and it
 * requires exactly one defining method. Each claimed class is wrapped in a VariableSetter bound to
 * that class's public set method and its instance.
 */
package com.valdador.pwfl.workflow.form.variablesetter;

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
public class BuilderVariableSetterDefinitionStyle extends BuilderComponentDefinitionStyle {

    @Override
    protected WorkflowComponent createComponent(ComponentDefinition definition, Class<?> definitionClazz, Object instance) {
        Method method = getSetMethod(definitionClazz);
        return new VariableSetter(definition, method, instance);
    }

    @Override
    public boolean supports(Class<?> definitionClazz) {
        // The annotation is written fully qualified because the bare name VariableSetter in this
        // package refers to the component class instead.
        return hasDefineAnnotation(definitionClazz) &&
                definitionClazz.isAnnotationPresent(com.valdador.pwfl.workflow.form.variablesetter.annotation.VariableSetter.class);
    }

    @Override
    protected ComponentDefinitionBuilder<VariableSetterDefinitionBuilder> getBuilder(Translator translator) {
        return (ComponentDefinitionBuilder) new VariableSetterDefinitionBuilder(translator);
    }

    /**
     * Besides the variable setter builder, each definition also passes through the shared common
     * definition builder, which is created fresh on each call with the same translator.
     */
    @Override
    protected List<ComponentDefinitionBuilder> getAdditionalBuilders(Translator translator) {
        List<ComponentDefinitionBuilder> builders = Lists.newArrayList();
        builders.add(new CommonDefinitionBuilder(translator));
        return builders;
    }

    @Override
    protected void validateDefineMethodsCount(List<Method> methods) {
        Assert.isTrue(methods.size() == 1,
                "VariableSetter definition class must have exactly one defined variable setter.");
    }

    /**
     * Matches by name only, not by parameter types, and searches all public methods including
     * inherited ones. A class with no public method named set fails creation with
     * ComponentCreationException.
     */
    private Method getSetMethod(Class<?> clazz) {
        for (Method method : clazz.getMethods()) {
            if ("set".equals(method.getName())) {
                return method;
            }
        }
        throw new ComponentCreationException("Class " + clazz.getName() + " doesn't contain 'set' method.");
    }

}
