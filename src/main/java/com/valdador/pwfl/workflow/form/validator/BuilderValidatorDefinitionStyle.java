/*
 * Turns a class carrying both the base define annotation and the validator annotation into a
 * Validator workflow component. The overrides supply what differs for validators: a
 * ValidatorDefinitionBuilder, a check that exactly one define method exists, and a component that
 * pairs the definition and instance with the class's public validate method.
 */
package com.valdador.pwfl.workflow.form.validator;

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
public class BuilderValidatorDefinitionStyle extends BuilderComponentDefinitionStyle {

    @Override
    protected WorkflowComponent createComponent(ComponentDefinition definition, Class<?> definitionClazz,
                                                Object instance) {
        // The method is looked up on each creation; a class without a public method named validate
        // fails here with ComponentCreationException.
        Method method = getValidateMethod(definitionClazz);
        return new Validator(definition, method, instance);
    }

    @Override
    public boolean supports(Class<?> definitionClazz) {
        // Both annotations are required; a class with only the define annotation makes this return
        // false.
        return hasDefineAnnotation(definitionClazz)
                && definitionClazz.isAnnotationPresent(com.valdador.pwfl.workflow.form.validator.annotation.Validator.class);
    }

    @Override
    protected ComponentDefinitionBuilder<ValidatorDefinitionBuilder> getBuilder(Translator translator) {
        return new ValidatorDefinitionBuilder(translator);
    }

    @Override
    protected void validateDefineMethodsCount(List<Method> methods) {
        // Zero define methods, or two or more, fail here with the IllegalArgumentException thrown
        // by Spring's Assert.
        Assert.isTrue(methods.size() == 1, "Validator definition class must have exactly one defined validator.");
    }

    private Method getValidateMethod(Class<?> clazz) {
        // getMethods covers public methods, inherited ones included, in no specified order; the
        // first one named validate wins, whatever its parameters.
        for (Method method : clazz.getMethods()) {
            if ("validate".equals(method.getName())) {
                return method;
            }
        }
        throw new ComponentCreationException("Class " + clazz.getName() + " doesn't contain validate method.");
    }
}
