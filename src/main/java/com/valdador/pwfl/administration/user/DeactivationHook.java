package com.valdador.pwfl.administration.user;

import java.util.List;
import java.util.Locale;

/**
 * Hook called by user deactivation: when the deactivation window opens (a hook may add its own
 * transfer choice) and after the user has been deactivated.
 */
public interface DeactivationHook {

    void userDeactivated(Deactivation deactivation);

    void onWindowOpen(Locale locale, List<ExtraTransfer> extraTransfers);
}
