/*
 * Dispatcher for the post-startup phase: postStartup passes everyHooks a method reference that
 * calls postStartup on each hook it handles.
 */
package com.valdador.pwfl.core;

import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;

@HookType(PlusworkflowPostStartupHook.class)
public class PlusworkflowPostStartupHookProcessor extends AbstractHookProcessor<PlusworkflowPostStartupHook>
        implements
        PlusworkflowPostStartupHook {

    @Override
    public void postStartup() {
        everyHooks(PlusworkflowPostStartupHook::postStartup);
    }

}
