/*
 * Turns a definition class that carries both the DataSource annotation and a define annotation
 * into an InvocableDataSource component. The inherited builder flow uses supports to pick such
 * classes, getBuilder to supply a DataSourceDefinitionBuilder, and validateDefineMethodsCount to
 * demand exactly one define method. createComponent then looks up, by name, a public "datasource"
 * method to invoke later and an optional public "validator" method.
 */
package com.valdador.pwfl.datasource;

import com.valdador.pwfl.component.BuilderComponentDefinitionStyle;
import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentDefinitionBuilder;
import com.valdador.pwfl.component.exception.ComponentCreationException;
import com.valdador.pwfl.datasource.annotation.DataSource;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class BuilderDataSourceDefinitionStyle extends BuilderComponentDefinitionStyle {

    @Override
    protected WorkflowComponent createComponent(ComponentDefinition definition, Class<?> definitionClazz, Object instance) {
        // getMethods includes inherited public methods, and the first one named "datasource" wins;
        // if the name is overloaded, the pick depends on reflection order, which Java does not
        // specify.
        Method method = getDataSourceMethod(definitionClazz);
        Optional<DataSourceValidator> validator = getValidator(definitionClazz, instance);
        return new InvocableDataSource((DataSourceDefinition) definition, method, instance, validator);
    }

    @Override
    public boolean supports(Class<?> definitionClazz) {
        return hasDefineAnnotation(definitionClazz) && definitionClazz.isAnnotationPresent(DataSource.class);
    }

    @Override
    protected ComponentDefinitionBuilder<DataSourceDefinitionBuilder> getBuilder(Translator translator) {
        return (ComponentDefinitionBuilder<DataSourceDefinitionBuilder>) new DataSourceDefinitionBuilder(translator);
    }

    @Override
    protected void validateDefineMethodsCount(List<Method> methods) {
        // Zero define methods fails here just as two or more do.
        Assert.isTrue(methods.size() == 1, "DataSource's definition class must have exactly one defined data source.");
    }

    private Method getDataSourceMethod(Class<?> clazz) {
        for (Method method : clazz.getMethods()) {
            if ("datasource".equals(method.getName())) {
                return method;
            }
        }
        // Reached only when no public method has that name, so a missing method stops component
        // creation.
        throw new ComponentCreationException("Class " + clazz.getName() + " doesn't contain datasource method.");
    }

    /**
     * Only the first public method named "validator" is used. It must take no arguments, have a
     * return type assignable to DataSourceValidator and return non-null; it is invoked once, when
     * the component is created.
     */
    private Optional<DataSourceValidator> getValidator(Class<?> definitionClazz, Object instance) {
        for (Method method : definitionClazz.getMethods()) {
            if (!"validator".equals(method.getName())) {
                continue;
            }
            if (method.getParameterCount() != 0) {
                throw new ComponentCreationException("Method validate in class " + definitionClazz.getName() + " is not zero-argument.");
            }
            if (!DataSourceValidator.class.isAssignableFrom(method.getReturnType())) {
                throw new ComponentCreationException("Method validate in class " + definitionClazz.getName() + " does not return DataSourceValidator object.");
            }
            DataSourceValidator validator;
            try {
                validator = (DataSourceValidator) method.invoke(instance);
            } catch (ReflectiveOperationException e) {
                throw new ComponentCreationException("Error occured while getting DataSourceValidator from " + definitionClazz.getName() + ".", e);
            }
            if (validator == null) {
                throw new ComponentCreationException("Method validate in class " + definitionClazz.getName() + " returned null object.");
            }
            return Optional.of(validator);
        }
        // With no such method the data source is built without a validator.
        return Optional.empty();
    }
}
