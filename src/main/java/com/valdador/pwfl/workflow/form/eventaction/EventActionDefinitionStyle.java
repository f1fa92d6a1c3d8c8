/*
 * Registers, as a Spring component, the definition style for classes marked with EventActions. It
 * accepts only such classes, supplies an EventActionDefinitionBuilder for them and requires each
 * to declare at least one define method.
 */
package com.valdador.pwfl.workflow.form.eventaction;

import com.valdador.pwfl.component.BuilderComponentDefinitionStyle;
import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.form.eventaction.annotation.EventActions;

import java.lang.reflect.Method;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
class EventActionDefinitionStyle extends BuilderComponentDefinitionStyle {

    @Override
    protected WorkflowComponent createComponent(ComponentDefinition definition, Class<?> definitionClazz, Object instance) {
        // The definition is returned as the component by casting it. A definition of any other
        // type fails here with ClassCastException.
        return (EventActionDefinition) definition;
    }

    @Override
    public boolean supports(Class<?> definitionClazz) {
        // Both the define annotation and EventActions must be present. If either is missing, this
        // style declines the class.
        return hasDefineAnnotation(definitionClazz) && definitionClazz.isAnnotationPresent(EventActions.class);
    }

    @Override
    protected EventActionDefinitionBuilder getBuilder(Translator translator) {
        return new EventActionDefinitionBuilder(translator);
    }

    @Override
    protected void validateDefineMethodsCount(List<Method> methods) {
        // An empty method list fails with IllegalArgumentException carrying this message.
        Assert.isTrue(methods.size() > 0, "Event actions definition class must have at least one defined action.");
    }
}
