package com.valdador.pwfl.component;

import java.util.Set;

/**
 * Finds the classes that define components (or functions).
 */
public interface ComponentDiscovery {

    Set<Class<?>> discoverComponentsClasses();

}
