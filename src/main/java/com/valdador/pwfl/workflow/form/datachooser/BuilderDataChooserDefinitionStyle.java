/*
 * Spring-managed definition style that builds DataChooser components from classes that pass
 * hasDefineAnnotation and carry the DataChooser annotation. supports selects those classes,
 * validateDefineMethodsCount demands exactly one define method, and getBuilder supplies a
 * DataChooserDefinitionBuilder. createComponent then pairs the built definition with the class's
 * method named data and the given instance.
 */
package com.valdador.pwfl.workflow.form.datachooser;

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
public class BuilderDataChooserDefinitionStyle extends BuilderComponentDefinitionStyle {

    @Override
    protected WorkflowComponent createComponent(ComponentDefinition definition, Class<?> definitionClazz, Object instance) {
        Method method = getSetMethod(definitionClazz);
        // The cast relies on the definition coming from the DataChooserDefinitionBuilder supplied
        // by getBuilder; any other definition type throws ClassCastException.
        return new DataChooser((DataChooserDefinition) definition, method, instance);
    }

    @Override
    public boolean supports(Class<?> definitionClazz) {
        return hasDefineAnnotation(definitionClazz)
                && definitionClazz.isAnnotationPresent(com.valdador.pwfl.workflow.form.datachooser.annotation.DataChooser.class);
    }

    @Override
    protected ComponentDefinitionBuilder<DataChooserDefinitionBuilder> getBuilder(Translator translator) {
        return (ComponentDefinitionBuilder<DataChooserDefinitionBuilder>) new DataChooserDefinitionBuilder(translator);
    }

    @Override
    protected void validateDefineMethodsCount(List<Method> methods) {
        // Assert.isTrue throws IllegalArgumentException for any other count, such as zero or two
        // methods.
        Assert.isTrue(methods.size() == 1, "DataChooser definition class must have exactly one defined datachooser.");
    }

    /**
     * Scans public methods, inherited ones included, and returns the first one named data.
     * getMethods gives no fixed order, so with overloads the pick is not fixed. A class with no
     * such method throws ComponentCreationException.
     */
    private Method getSetMethod(Class<?> clazz) {
        for (Method method : clazz.getMethods()) {
            if ("data".equals(method.getName())) {
                return method;
            }
        }
        throw new ComponentCreationException("Class " + clazz.getName() + " doesn't contain 'set' method.");
    }

}
