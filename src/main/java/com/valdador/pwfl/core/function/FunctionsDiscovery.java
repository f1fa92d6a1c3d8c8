/*
 * Scans the resource loader's class path for classes annotated with Functions and resolves each
 * one to a Class with that loader's class loader. The result is a LinkedHashSet, so scan order is
 * kept and duplicates are dropped. The registry uses these classes to create function instances.
 * Every call to discoverComponentsClasses runs a new scan.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.component.ComponentDiscovery;
import com.valdador.pwfl.core.function.annotation.Functions;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

/**
 * Finds the classes annotated with {@link Functions} on the class path of the resource loader,
 * under the base package.
 */
public class FunctionsDiscovery implements ComponentDiscovery {

    private final ResourceLoader resourceLoader;
    private String basePackage = "";

    public FunctionsDiscovery(ResourceLoader resourceLoader) {
        Assert.notNull(resourceLoader, "[Assertion failed] - this argument is required; it must not be null");
        this.resourceLoader = resourceLoader;
    }

    /**
     * Read on each scan, so a change takes effect on the next discoverComponentsClasses call.
     */
    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }

    @Override
    public Set<Class<?>> discoverComponentsClasses() {
        // Passing false turns off Spring's default component filters, so only the Functions
        // include filter below selects candidates.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.setResourceLoader(resourceLoader);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Functions.class));

        Set<Class<?>> classes = new LinkedHashSet<>();
        for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
            // ClassUtils.resolveClassName throws IllegalArgumentException when a class cannot be
            // loaded; the registry calls discovery outside its wrapping try, so that error reaches
            // the caller unwrapped.
            classes.add(ClassUtils.resolveClassName(candidate.getBeanClassName(), resourceLoader.getClassLoader()));
        }
        return classes;
    }

    @Override
    public String toString() {
        // Appears in the registry's log line after a registration run.
        return "FunctionsDiscovery[" + basePackage + "]";
    }

}
