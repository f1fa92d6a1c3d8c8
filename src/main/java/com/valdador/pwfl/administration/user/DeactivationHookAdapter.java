package com.valdador.pwfl.administration.user;

import java.util.List;
import java.util.Locale;

/**
 * DeactivationHook doing nothing, for hooks that need only one of the calls.
 */
public abstract class DeactivationHookAdapter implements DeactivationHook {

    @Override
    public void userDeactivated(Deactivation deactivation) {
    }

    @Override
    public void onWindowOpen(Locale locale, List<ExtraTransfer> extraTransfers) {
    }
}
