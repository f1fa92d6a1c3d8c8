package com.valdador.pwfl.core;

/**
 * Hook run once at the start of the system, when the Spring context is up.
 */
public interface PlusworkflowStartupHook {

    void startup();

}
