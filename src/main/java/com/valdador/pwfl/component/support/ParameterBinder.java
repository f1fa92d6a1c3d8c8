package com.valdador.pwfl.component.support;

/**
 * Gives values for the parameters of an {@link InvocableMethod}.
 */
public interface ParameterBinder {

    /**
     * Whether this binder gives the value of the method parameter at the index.
     */
    boolean canBind(InvocableMethod method, int index);

    /**
     * Value of the method parameter at the index.
     */
    Object bind(InvocableMethod method, int index);

}
