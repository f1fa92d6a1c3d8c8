/*
 * Turns a definition class into workflow components: every public method annotated with Define
 * must take exactly one builder parameter. create instantiates the class once and, for each such
 * method, picks the first builder (the primary one from getBuilder, then those from
 * getAdditionalBuilders) that is an instance of that parameter type. It invokes the method with
 * that builder and hands the builder's result to createComponent. Subclasses supply the builders,
 * the component factory, the rule on how many Define methods are allowed, and supports.
 * Deprecation flags and the replacement id come from annotations on the definition class.
 */
package com.valdador.pwfl.component;

import com.google.common.collect.Lists;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.exception.ComponentCreationException;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Represents component definitions, which are built by component builders
 * (instances of {@link ComponentDefinitionBuilder}). Builders are responsible
 * for translating component defined in language-friendly model, to component
 * definitions available in core module.
 */
@Slf4j
public abstract class BuilderComponentDefinitionStyle implements ComponentDefinitionStyle {

    /**
     * Supplies the per-class translator handed to both getBuilder and getAdditionalBuilders.
     */
    @Autowired
    private TranslatorRegistry translators;

    @Override
    public List<WorkflowComponent> create(Class<?> definitionClazz, InstanceFactory instanceFactory) {
        Translator translator = translators.forClass(definitionClazz);
        List<WorkflowComponent> definitions = Lists.newArrayList();
        // One instance is shared by every Define method of the class, so they all build from the
        // same object.
        Object instance = instanceFactory.createInstance(definitionClazz);
        for (Method method : getDefineMethods(definitionClazz)) {
            DefineMethod<? extends ComponentDefinitionBuilder<?>> defineMethod = validateDefineMethod(definitionClazz,
                    instance, method);
            try {
                // A failure while building one method's component is wrapped with that method's
                // description, so create stops at the first failing method and returns no partial
                // list.
                WorkflowComponent component = createComponentDefinedOnMethod(defineMethod, translator);
                definitions.add(component);
            } catch (Exception e) {
                throw new ComponentCreationException("Error creating component defined on %s".formatted(defineMethod), e);
            }
        }

        return definitions;
    }

    private <T extends ComponentDefinitionBuilder<T>> WorkflowComponent createComponentDefinedOnMethod(
            DefineMethod<T> method, Translator translator) {
        // The primary builder is inserted at index 0 so it is tried before any additional one;
        // overrides of getAdditionalBuilders must return a mutable list, or add(0, ...) fails.
        List<ComponentDefinitionBuilder> builders = getAdditionalBuilders(translator);
        builders.add(0, getBuilder(translator));
        log.debug("Available builders {}", builders);

        for (ComponentDefinitionBuilder<?> builder : builders) {
            // Matching is by type only, so when several builders fit the parameter, the earlier
            // one in the list wins.
            if (method.canUseBuilder(builder)) {
                log.info("Building component defined @ {} using {}", method, builder);
                // The Define method must fill the builder before builder.create() reads it.
                method.build(builder);
                WorkflowComponent definition = createComponent(builder.create(), method.definitionClass(), method.instance());
                definition.setDeprecated(isDeprecated(method.definitionClass()));
                definition.setComponentReplacement(getComponentReplacement(method.definitionClass()));
                log.info("Component {} created by builder {}", definition.getId(), builder.getClass());
                return definition;
            }
        }

        // Reached when no builder is an instance of the parameter type; create wraps this in
        // ComponentCreationException.
        throw new IllegalStateException(
                "Could not find appropriate component builder for handling %s".formatted(method));
    }

    private boolean isDeprecated(Class<?> clazz) {
        // Either the JDK annotation or the project's own Deprecated marks a component deprecated,
        // but only the project annotation carries a replacement.
        return clazz.isAnnotationPresent(Deprecated.class) ||
                clazz.isAnnotationPresent(com.valdador.pwfl.util.annotation.Deprecated.class);
    }

    private String getComponentReplacement(Class<?> clazz) {
        if (clazz.isAnnotationPresent(com.valdador.pwfl.util.annotation.Deprecated.class)) {
            com.valdador.pwfl.util.annotation.Deprecated deprecated = clazz.getDeclaredAnnotation(com.valdador.pwfl.util.annotation.Deprecated.class);
            return deprecated.replacement();
        }
        // An empty string means no replacement, which includes classes marked only with
        // java.lang.Deprecated.
        return "";
    }

    @Override
    public abstract boolean supports(Class<?> clazz);

    protected abstract ComponentDefinitionBuilder getBuilder(Translator translator);

    protected List<ComponentDefinitionBuilder> getAdditionalBuilders(Translator translator) {
        return Lists.newLinkedList();
    }

    /*
     * ensure for example if only one @Invoke or @Condition is present in class
     */
    protected abstract void validateDefineMethodsCount(List<Method> methods);

    protected abstract WorkflowComponent createComponent(ComponentDefinition type, Class<?> definitionClass, Object instance);

    /**
     * The cast to Class<T> is unchecked; the assertion above guarantees exactly one parameter
     * assignable to ComponentDefinitionBuilder. It throws IllegalStateException, and because it
     * runs before the try in create, that exception is not wrapped.
     */
    private <T extends ComponentDefinitionBuilder<T>> DefineMethod<T> validateDefineMethod(Class<?> definitionClass,
                                                                                           Object instance, Method method) {
        Assert.state(
                method.getParameterTypes().length == 1
                        && ComponentDefinitionBuilder.class.isAssignableFrom(method.getParameterTypes()[0]),
                "Invalid number of method parameters. There has to be 1 parameter of appropriate builder extending "
                        + ComponentDefinitionBuilder.class);

        return new DefineMethod<>(definitionClass, instance, method, (Class<T>) method.getParameterTypes()[0]);
    }

    /**
     * The answer depends entirely on validateDefineMethodsCount: true whenever it accepts the
     * collected list, even an empty one, and false when it throws.
     */
    protected boolean hasDefineAnnotation(Class<?> clazz) {
        try {
            getDefineMethods(clazz);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private List<Method> getDefineMethods(Class<?> clazz) {
        List<Method> methods = Lists.newArrayList();
        // getMethods returns public methods, including inherited ones, in no particular order, so
        // the order of components from create follows that order.
        for (Method method : clazz.getMethods()) {
            if (method.isAnnotationPresent(Define.class)) {
                methods.add(method);
            }
        }

        // Runs on every lookup, so both create and hasDefineAnnotation apply the subclass's count
        // rule.
        validateDefineMethodsCount(methods);

        return methods;
    }

    /**
     * Pairs a Define method with the instance it is invoked on and the builder type its parameter
     * accepts.
     */
    private record DefineMethod<T extends ComponentDefinitionBuilder<T>>(
            Class<?> definitionClass, Object instance, Method method, Class<T> builderParam) {

        /**
         * SneakyThrows lets reflective checked exceptions escape undeclared; create's catch then
         * wraps them with this method's description.
         */
        @SneakyThrows
        void build(ComponentDefinitionBuilder<?> builder) {
            method.invoke(instance, builder);
        }

        boolean canUseBuilder(ComponentDefinitionBuilder<?> builder) {
            return builderParam.isInstance(builder);
        }

        @Override
        public String toString() {
            // Uses the runtime class of the instance, e.g. "@Define
            // com.example.Foo#define(com.example.FooBuilder)".
            return "@Define %s#%s(%s)".formatted(instance.getClass().getName(), method.getName(),
                    Arrays.stream(method.getParameterTypes())
                            .map(Class::getTypeName)
                            .collect(Collectors.joining(", ")));
        }
    }
}
