/*
 * Loads each configured class name through the class loader that loaded this class and returns the
 * loaded classes as a set, so duplicate names collapse. Loading failures are handed to
 * Sneaky.throwing rather than caught here.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.util.Sneaky;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

/**
 * Implementation of ComponentDiscovery loading component classes by their names
 */
@RequiredArgsConstructor
public class SimpleComponentDiscovery implements ComponentDiscovery {

    /**
     * Initialized inline, so the Lombok-generated constructor takes only classNames.
     */
    private final ClassLoader classLoader = this.getClass().getClassLoader();
    private final Set<String> classNames;

    @Override
    public Set<Class<?>> discoverComponentsClasses() {
        return classNames.stream()
                .map(className -> Sneaky.throwing(() -> classLoader.loadClass(className)))
                .collect(Collectors.toSet());
    }
}
