package com.valdador.pwfl.core;

/**
 * Hook run once after the plugins are started.
 */
public interface PlusworkflowPostOsgiStartupHook {

    void postOsgiStartup();

}
