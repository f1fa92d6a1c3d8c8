/*
 * Turns a class marked with @Functions into JavaFunction objects by reflection. createFunctions
 * collects a FunctionDefinition for every user-declared method that carries the function
 * annotation. It groups the definitions by resolved name, so methods sharing a name become
 * overrides of one JavaFunction. It then builds each override from a FunctionMethod, its
 * translations, its parameter definitions and its deprecation data. Every override is bound to the
 * given instance and to the injected listener.
 */
package com.valdador.pwfl.core.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.TranslatorRegistry;

import java.beans.ConstructorProperties;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
@Component
public class FunctionFactory {

    private final TranslatorRegistry translatorRegistry;
    private final FunctionListener listener;

    @Autowired
    public FunctionFactory(final TranslatorRegistry translatorRegistry, final FunctionListener listener) {
        this.translatorRegistry = translatorRegistry;
        this.listener = listener;
    }


    Collection<JavaFunction> createFunctions(final Class<?> functionsClass, final Object instance) {
        Assert.notNull(functionsClass, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(instance, "[Assertion failed] - this argument is required; it must not be null");

        log.info("Searching for functions @Function in [{}]...", functionsClass.getName());
        final Set<FunctionDefinition> definitions = this.readDefinitions(functionsClass);
        log.info("Found {} function definitions in [{}]", definitions.size(), functionsClass.getName());

        final Map<String, JavaFunction> functions = Maps.newHashMap();
        for (final FunctionDefinition definition : definitions) {
            final String fnName = definition.name;

            // Looks up or creates the function for this name, so later definitions with the same
            // name become extra overrides of it.
            JavaFunction fn = functions.get(fnName);
            if (fn == null) {
                fn = new JavaFunction(fnName);
                functions.put(fnName, fn);
            }

            fn.addOverride(this.createOverride(fn, definition, instance));
        }

        // Returns the values view of a local HashMap, so the order of the functions is not
        // defined.
        return functions.values();
    }

    /**
     * doWithMethods also visits superclass methods, and the filter narrows them to annotated
     * user-declared ones. FunctionDefinition keeps identity equality, so every matching method
     * adds its own entry to the set.
     */
    private Set<FunctionDefinition> readDefinitions(final Class<?> definitionClass) {
        final Functions functionsAnnotation = definitionClass.getAnnotation(Functions.class);
        if (functionsAnnotation == null) {
            throw new IllegalStateException("Class [" + definitionClass.getName() + "] is not annotated with @Functions annotation");
        }

        final Set<FunctionDefinition> functions = Sets.newHashSet();
        ReflectionUtils.doWithMethods(definitionClass, method -> {
            functions.add(readDefinition(method));

        }, FUNCTION_ANNOTATED_METHODS);
        return functions;
    }

    private FunctionDefinition readDefinition(final Method method) {
        return this.readDefinition(method, method.getAnnotation(com.valdador.pwfl.core.function.annotation.Function.class));
    }

    private boolean isDeprecated(final Method method) {
        return method.isAnnotationPresent(Deprecated.class) || method.isAnnotationPresent(com.valdador.pwfl.util.annotation.Deprecated.class);

    }

    /**
     * Only the project annotation carries a replacement. A method deprecated only through the JDK
     * annotation, or not deprecated at all, gets an empty string.
     */
    private String getFunctionReplacement(final Method method) {
        if (method.isAnnotationPresent(com.valdador.pwfl.util.annotation.Deprecated.class)) {
            final com.valdador.pwfl.util.annotation.Deprecated depApn = method.getDeclaredAnnotation(com.valdador.pwfl.util.annotation.Deprecated.class);
            return depApn.replacement();
        }
        return "";
    }

    /**
     * The annotation is never null here, because FUNCTION_ANNOTATED_METHODS only admits annotated
     * methods.
     */
    private FunctionDefinition readDefinition(final Method method, final com.valdador.pwfl.core.function.annotation.Function annotation) {
        return new FunctionDefinition(this.resolveName(method, annotation), method, annotation.context(), annotation.accessibility(),
                this.isDeprecated(method), this.getFunctionReplacement(method));
    }

    private JavaFunctionOverride createOverride(final JavaFunction function, final FunctionDefinition definition, final Object instance) {
        // FunctionMethod throws IllegalArgumentException for a method returning a FUNCTION type.
        // That exception propagates out of createFunctions.
        final FunctionMethod method = new FunctionMethod(definition.method);
        final FunctionTranslations i18n = new FunctionTranslations(function, method, this.translatorRegistry);

        final LocalizedString deprecationDescription;
        // Deprecation text is looked up only for deprecated definitions; the others pass null.
        if (definition.deprecated) {
            deprecationDescription = i18n.deprecationDescription();
        } else {
            deprecationDescription = null;
        }

        final List<ParameterDefinition<?>> params = Lists.newArrayList();
        // Parameter names and types come from FunctionMethod by index. The translated name falls
        // back to the raw parameter name, and the description falls back to an empty string.
        for (int i = 0; i < method.getParameterCount(); i++) {
            final String name = method.getParameterName(i);
            final Type<?> type = method.getParameterType(i);

            params.add(new ParameterDefinition<>(name, type, i18n.parameterName(name), i18n.parameterDescription(name), false, null));
        }

        return new JavaFunctionOverride(this.listener, function, i18n.description(), method, params, definition.context, definition.accessibility,
                instance, definition.deprecated, definition.replacement, deprecationDescription);
    }

    /**
     * A non-blank annotation value wins. An empty or whitespace-only value falls back to the Java
     * method name.
     */
    private String resolveName(final Method method, final com.valdador.pwfl.core.function.annotation.Function annotation) {
        if (StringUtils.hasText(annotation.value())) {
            return annotation.value();
        }
        return method.getName();
    }

    /**
     * Admits only methods that carry the function annotation and also pass USER_DECLARED_METHODS.
     * That filter excludes bridge and synthetic methods and methods declared on Object.
     */
    private static final ReflectionUtils.MethodFilter FUNCTION_ANNOTATED_METHODS = new ReflectionUtils.MethodFilter() {

        @Override
        public boolean matches(final Method method) {
            if (method.isAnnotationPresent(com.valdador.pwfl.core.function.annotation.Function.class)) {
                return ReflectionUtils.USER_DECLARED_METHODS.matches(method);
            }
            return false;
        }
    };

    /**
     * This is a non-static inner holder. createFunctions and createOverride read its
     * package-private fields directly.
     */
    class FunctionDefinition {
        String name;
        Method method;
        boolean context;
        Function.FunctionAccessibility accessibility;
        boolean deprecated;
        String replacement;

        @ConstructorProperties({"name", "method", "context", "accessibility", "deprecated", "replacement"})
        public FunctionDefinition(final String name, final Method method, final boolean context, final Function.FunctionAccessibility accessibility,
                                  final boolean deprecated, final String replacement) {
            this.name = name;
            this.method = method;
            this.context = context;
            this.accessibility = accessibility;
            this.deprecated = deprecated;
            this.replacement = replacement;
        }
    }

}
