/*
 * Unchecked exception that can be thrown bare or can wrap the exception that caused it.
 */
package com.valdador.pwfl.workflow.process.internal.exception;

public class AlreadyAcceptedOrAcceptingByAnotherUser extends RuntimeException{
	public AlreadyAcceptedOrAcceptingByAnotherUser(){}
	
	public AlreadyAcceptedOrAcceptingByAnotherUser(Exception e){
		super(e);
	}
}
