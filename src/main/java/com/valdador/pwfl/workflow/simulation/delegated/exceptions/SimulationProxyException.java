package com.valdador.pwfl.workflow.simulation.delegated.exceptions;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * 
 * This class is a ServiceException which is thrown in SimulationProxy implementation 
 * and it is intended to be caught outside of shark simulation. 
 * 
 *
 */
public class SimulationProxyException extends ServiceException {

	/**
	 * Thrown by simulation proxy implementations, for callers outside the shark simulation to
	 * catch.
	 */
	public SimulationProxyException(String message) {
		super(message);
	}

	public SimulationProxyException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
