package com.valdador.pwfl.core.function;

import com.google.common.collect.Multimap;
import com.valdador.pwfl.component.ComponentDiscovery;
import com.valdador.pwfl.component.support.InstanceFactory;

import java.util.List;

/**
 * Registry of the functions known to the system.
 */
public interface FunctionRegistry {

    /**
     * Registers the functions of the classes the discovery finds, created by the instance factory.
     *
     * @return registered functions by the class defining them
     */
    Multimap<Class<?>, Function> registerFunctions(ComponentDiscovery strategy, InstanceFactory instanceFactory);

    void unregisterFunction(Function function);

    List<Function> getFunctions();

    /**
     * @throws FunctionNotFoundException when no function has the name
     */
    Function getFunction(String name) throws FunctionNotFoundException;

}
