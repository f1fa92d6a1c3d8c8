/*
 * Fans deactivation events out to hooks. Each DeactivationHook method forwards its arguments
 * unchanged, through everyHooks from AbstractHookProcessor, to every hook that method supplies.
 * The processor can therefore stand wherever a single DeactivationHook is expected.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.hook.AbstractHookProcessor;
import com.valdador.pwfl.hook.annotation.HookType;

import java.util.List;
import java.util.Locale;

@HookType(DeactivationHook.class)
public class DeactivationHookProcessor extends AbstractHookProcessor<DeactivationHook>
        implements DeactivationHook {

    @Override
    public void userDeactivated(final Deactivation deactivation) {
        everyHooks(hook -> hook.userDeactivated(deactivation));
    }

    @Override
    public void onWindowOpen(Locale locale, List<ExtraTransfer> extraTransfers) {
        everyHooks(hook -> hook.onWindowOpen(locale, extraTransfers));
    }
}
