/*
 * Spring-registered definition style for classes with both the define annotation and @Actions; it
 * reuses the inherited builder flow, supplies an ActionDefinitionBuilder and requires at least one
 * defined action method.
 */
package com.valdador.pwfl.workflow.form.action;

import com.valdador.pwfl.component.BuilderComponentDefinitionStyle;
import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.form.action.annotation.Actions;

import java.lang.reflect.Method;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class BuilderActionDefinitionStyle extends BuilderComponentDefinitionStyle {

    @Override
    protected WorkflowComponent createComponent(ComponentDefinition definition, Class<?> definitionClazz,
            Object instance) {
        // The built definition is itself returned as the component, so this cast relies on
        // getBuilder producing an ActionDefinition; the instance argument is unused.
        return (ActionDefinition) definition;
    }
    
    @Override
    public boolean supports(Class<?> definitionClazz) {
        // Both checks must hold; a define-annotated class without @Actions is not claimed here.
        return hasDefineAnnotation(definitionClazz) && definitionClazz.isAnnotationPresent(Actions.class);
    }

    @Override
    protected ComponentDefinitionBuilder<ActionDefinitionBuilder> getBuilder(Translator translator) {
        return new ActionDefinitionBuilder(translator);
    }

    @Override
    protected void validateDefineMethodsCount(List<Method> methods) {
        // Spring's Assert throws IllegalArgumentException for an empty list; one or more methods
        // pass, with no upper bound.
        Assert.isTrue(methods.size() > 0, "Actions definition class must have at least one defined action.");
    }

}
