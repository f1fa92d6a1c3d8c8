package com.talrarex.enhydra.shark;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingWrapper;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Zadanie akceptacji zadań procesu.
 */
public class WfActivityAcceptanceTask implements Runnable {
	
	public static final Logger LOG = Logger.getLogger(WfActivityAcceptanceTask.class);
	private Locale locale;
	/**
	 * Menadżer zadania.
	 */
	private WfActivityManager wfActivityManager;
	
	/**
	 * Konstruktor zadania akceptowania.
	 * @param wfActivityManager Menadżer uruchomienia zadania.
	 * @param locale Locale użytkownika.
	 * @throws NullPointerException Gdy wfActivityManager = null
	 */
	public WfActivityAcceptanceTask(WfActivityManager wfActivityManager, Locale locale) {
		
		// Sprawdzenie danych wejściowych menadżera
		if(null == wfActivityManager) {
			// The manager is required because run uses it both to accept and to reindex after a
			// failure.
			throw new NullPointerException("Nie podano menadżera zadania.");
		}
		
		this.wfActivityManager = wfActivityManager;
		// A null locale is passed straight to LocaleContextHolder in run.
		this.locale = locale;
	}

	@Override
	public void run() {
		// Logowanie użytkownika
		UserContext.activate(wfActivityManager.getUserName());
		
		// The user context is activated before the try, so finally deactivates it only after
		// activation succeeded.
		try {
			LocaleContextHolder.setLocale(locale);
			// Uruchomienie zadania
			wfActivityManager.acceptActivitySequentially();
		} catch (Throwable th) {
			// Any failure, including errors, is caught and logged, and the activity is then
			// reindexed synchronously; nothing is rethrown out of run.
			LOG.error(th.getMessage(), th);
			ActivityIndexingWrapper.get().indexSync(wfActivityManager.getProcessId(), wfActivityManager.getActivityId(), true, true);
		} finally {
			// Clearing both contexts keeps the user and locale from leaking to the next task run
			// on a pooled thread.
			UserContext.deactivate();
			LocaleContextHolder.resetLocaleContext();
		}
		
	}

}
