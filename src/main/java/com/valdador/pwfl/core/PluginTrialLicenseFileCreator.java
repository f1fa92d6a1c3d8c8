/*
 * Startup hook that fetches TrialLicenseService from the Spring context through SpringContext and
 * asks it to create the trial license file when its startup method is called.
 */
package com.valdador.pwfl.core;

import com.valdador.plugin.framework.license.trial.TrialLicenseService;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.hook.annotation.OneTime;
import com.valdador.pwfl.util.SpringContext;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Hook
@OneTime("ptlfc")
public class PluginTrialLicenseFileCreator extends PlusworkflowStartupHookAdapter {

    @Override
    public void startup() {
        TrialLicenseService trialLicenseService = (TrialLicenseService) SpringContext.getBean(TrialLicenseService.class);
        trialLicenseService.createTrialLicenseFile();
    }
}
