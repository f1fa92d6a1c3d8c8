/*
 * Dispatcher for the startup phase: startup passes everyHooks an anonymous HookCallback whose
 * doWithHook calls startup on the hook it is given, which works the same as a method reference.
 */
package com.valdador.pwfl.core;

import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;

@HookType(PlusworkflowStartupHook.class)
public class PlusworkflowStartupHookProcessor extends AbstractHookProcessor<PlusworkflowStartupHook>
        implements
        PlusworkflowStartupHook {

    @Override
    public void startup() {
        everyHooks(new AbstractHookProcessor.HookCallback<PlusworkflowStartupHook>() {

            public void doWithHook(PlusworkflowStartupHook hook) {
                hook.startup();
            }
        });
    }
}
