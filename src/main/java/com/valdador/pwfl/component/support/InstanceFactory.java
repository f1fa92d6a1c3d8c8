package com.valdador.pwfl.component.support;

/**
 * Creates the instance of a class defining components, on which their methods are invoked.
 */
public interface InstanceFactory {

    <T> T createInstance(Class<T> clazz);

}
