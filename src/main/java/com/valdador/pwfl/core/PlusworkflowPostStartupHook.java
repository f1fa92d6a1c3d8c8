package com.valdador.pwfl.core;

/**
 * Hook run once after the startup hooks.
 */
public interface PlusworkflowPostStartupHook {

    void postStartup();

}
