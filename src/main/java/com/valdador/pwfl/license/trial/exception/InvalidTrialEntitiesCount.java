/*
 * Unchecked exception whose message reports how many trial entities the database holds.
 */
package com.valdador.pwfl.license.trial.exception;

public class InvalidTrialEntitiesCount extends RuntimeException {

	public InvalidTrialEntitiesCount(int count) {
		super("Database has " + count + " trial entities");
	}
	
}
