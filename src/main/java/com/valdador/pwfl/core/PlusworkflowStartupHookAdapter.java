package com.valdador.pwfl.core;

/**
 * Base of startup hooks: does nothing until a subclass overrides {@link #startup()}.
 */
public abstract class PlusworkflowStartupHookAdapter implements PlusworkflowStartupHook {

    @Override
    public void startup() {
        // No implementation
    }

}
