/*
 * Turns annotated definition classes into ScheduledTask workflow components by overriding hooks of
 * BuilderComponentDefinitionStyle. supports accepts a class only when it carries both required
 * annotations. getBuilder supplies a ScheduledTaskDefinitionBuilder. validateDefineMethodsCount
 * allows exactly one defined method. createComponent joins the built definition, the class's
 * execute method and the instance into one task.
 */
package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.component.BuilderComponentDefinitionStyle;
import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.component.exception.ComponentCreationException;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.Method;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class BuilderScheduledTaskDefinitionStyle extends BuilderComponentDefinitionStyle {

    @Override
    protected WorkflowComponent createComponent(ComponentDefinition definition, Class<?> definitionClazz, Object instance) {
        // The cast to ScheduledTaskDefinition relies on getBuilder having produced that definition
        // type.
        Method method = getExecuteMethod(definitionClazz);
        return new ScheduledTask((ScheduledTaskDefinition) definition, method, instance);
    }

    private Method getExecuteMethod(Class<?> clazz) {
        // getMethods also lists inherited public methods, in no set order, so with overloads the
        // chosen execute is not fixed.
        for(Method method: clazz.getMethods()) {
            if("execute".equals(method.getName()))
                return method;
        }
        // Throwing here stops creation instead of producing a task with nothing to invoke.
        throw new ComponentCreationException("Class " + clazz.getName() + " doesn't contain execute method.");
    }

    @Override
    public boolean supports(Class<?> definitionClazz) {
        // The annotation is written with its full name because ScheduledTask in this package is
        // the component class.
        return this.hasDefineAnnotation(definitionClazz) &&
                definitionClazz.isAnnotationPresent(com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask.class);
    }

    @Override
    protected ComponentDefinitionBuilder getBuilder(Translator translator) {
        return (ComponentDefinitionBuilder) new ScheduledTaskDefinitionBuilder(translator);
    }

    @Override
    protected void validateDefineMethodsCount(List<Method> methods) {
        // Zero or several defined methods fail with IllegalArgumentException, because each class
        // yields one task.
        Assert.isTrue(methods.size() == 1, "Scheduled task definition class must have exactly one defined task.");

    }
}
