package com.talrarex.util.scheduledTasks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Podstawa klas zadan zaplanowanych ({@link com.talrarex.util.scheduledTasks.annotation.AdvancedTask}),
 * ktore raportuja postep wykonania.
 */
public abstract class AbstractAdvancedTask {

	/**
	 * Log zadania (log zadan zaplanowanych).
	 */
	protected final Logger taskLog = LoggerFactory.getLogger("ScheduledTask");

	/**
	 * Postep wykonania zadania (np. 0-100) lub null, gdy nieznany.
	 */
	public Double getProgress() {
		return null;
	}
}
