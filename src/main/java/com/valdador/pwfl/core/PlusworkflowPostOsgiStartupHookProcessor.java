/*
 * Dispatcher for the post-OSGi startup phase: postOsgiStartup passes everyHooks a method
 * reference, so the call is forwarded as postOsgiStartup on the hooks it handles.
 */
package com.valdador.pwfl.core;

import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;

@HookType(PlusworkflowPostOsgiStartupHook.class)
public class PlusworkflowPostOsgiStartupHookProcessor extends AbstractHookProcessor<PlusworkflowPostOsgiStartupHook>
        implements
        PlusworkflowPostOsgiStartupHook {

    @Override
    public void postOsgiStartup() {
        everyHooks(PlusworkflowPostOsgiStartupHook::postOsgiStartup);
    }
}
