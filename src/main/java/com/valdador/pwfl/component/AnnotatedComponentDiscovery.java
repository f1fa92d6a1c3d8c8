/*
 * Scans the classpath for concrete, independent classes that carry any of the configured
 * annotations, and loads them as Class objects. The constructor fixes the context and the
 * annotation types. setBasePackage may narrow the scan before discoverComponentsClasses runs,
 * because each call builds a fresh scanner from the current base package. A class that fails to
 * load is logged and skipped rather than stopping the scan.
 */
package com.valdador.pwfl.component;

import java.lang.annotation.Annotation;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Finds the classes defining components by their annotations (e.g. @Validator, @Application), scanning
 * the classpath of the given context under the base package (all packages when none is set).
 */
@Slf4j
public class AnnotatedComponentDiscovery implements ComponentDiscovery {

    private final ApplicationContext context;
    private final Class<?>[] annotations;
    private String basePackage = "";

    public AnnotatedComponentDiscovery(ApplicationContext context, Class<?>... annotations) {
        this.context = context;
        this.annotations = annotations;
    }

    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<Class<?>> discoverComponentsClasses() {
        // Passing false turns off Spring's default filters for @Component and related stereotypes,
        // so only the include filters added below decide which classes match.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(org.springframework.beans.factory.annotation.AnnotatedBeanDefinition beanDefinition) {
                // Component classes need only be concrete top-level or static classes.
                return beanDefinition.getMetadata().isIndependent() && beanDefinition.getMetadata().isConcrete();
            }
        };
        // The context serves as resource loader, so classpath resources are resolved the same way
        // the context resolves them.
        scanner.setResourceLoader(context);
        for (Class<?> annotation : annotations) {
            // Include filters are combined with OR, so a class carrying any one of the annotations
            // passes.
            scanner.addIncludeFilter(new AnnotationTypeFilter((Class<? extends Annotation>) annotation));
        }
        // Falls back to the default class loader when the context reports none.
        ClassLoader classLoader = context.getClassLoader() != null ? context.getClassLoader() : ClassUtils.getDefaultClassLoader();
        // LinkedHashSet keeps the scanner's order and drops any class found twice.
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
            // A class that cannot be found or linked is logged as a warning and left out, so one
            // broken class does not fail the whole discovery.
            try {
                classes.add(ClassUtils.forName(candidate.getBeanClassName(), classLoader));
            } catch (ClassNotFoundException | LinkageError e) {
                log.warn("Component class {} cannot be loaded", candidate.getBeanClassName(), e);
            }
        }
        log.info("Discovered {} component classes in [{}]", classes.size(), basePackage);
        return classes;
    }

}
