package com.talrarex.util.scheduledTasks;

/**
 * Podstawa klas zadan zaplanowanych ({@link com.talrarex.util.scheduledTasks.annotation.AdvancedTask}),
 * ktore raportuja postep wykonania.
 */
public abstract class AbstractAdvancedTask {

	/**
	 * Postep wykonania zadania (np. 0-100) lub null, gdy nieznany.
	 */
	public abstract Double getProgress();
}
