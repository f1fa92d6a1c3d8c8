/*
 * Plugs dashboard handling into user deactivation. When the deactivation window opens it adds one
 * transfer option under a fixed key, labelled with a localized message. Once a user is deactivated
 * it passes the deactivation to the helper, which moves that user's dashboards to the chosen user.
 */
package com.valdador.pwfl.dashboard.hook;

import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.DeactivationHookAdapter;
import com.valdador.pwfl.administration.user.ExtraTransfer;
import com.valdador.pwfl.dashboard.hook.helper.DeactivateUserHookHelper;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;

@Hook
public class DeactivateUserHook extends DeactivationHookAdapter {

    /**
     * The helper looks up the chosen target user under this same key, so this constant ties the
     * window option to the transfer.
     */
    public static final String DASHBOARD_DEACTIVATE_HOOK_KEY = "dashboardDeactivationHook";

    @Autowired
    private MessageHelperBean messageHelperBean;

    @Autowired
    private DeactivateUserHookHelper helper;

    @Override
    public void onWindowOpen(Locale locale, List<ExtraTransfer> extraTransfers) {
        extraTransfers.add(ExtraTransfer.builder()
                .id(DASHBOARD_DEACTIVATE_HOOK_KEY)
                .text(messageHelperBean.getMessage("dashboard.settings.label"))
                .build());
    }

    @Override
    public void userDeactivated(Deactivation deactivation) {
        helper.executeDashboardAssignments(deactivation);
    }

}
