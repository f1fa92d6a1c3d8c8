/*
 * Periodic task that advances the trial license while it is valid; once the license is invalid it
 * updates it one last time and cancels itself. An empty license leaves the timer running.
 */
package com.valdador.pwfl.license.trial.timer;

import com.valdador.pwfl.license.trial.TrialLicense;
import com.valdador.pwfl.license.trial.service.TrialService;

import java.util.TimerTask;

import lombok.extern.log4j.Log4j;

@Log4j
public class TrialTimerTask extends TimerTask {

	private TrialService service;

	public TrialTimerTask(TrialService service) {
		this.service = service;
	}

	@Override
	public void run() {
		try {
			TrialLicense license = service.readLicense();

			if (license.isValid()) {
				service.updateLicense();
			} else if (!license.isEmpty()) {
				service.updateLicense();
				this.cancel();
				log.info("Trial timer has been stopped");
			}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}
}
