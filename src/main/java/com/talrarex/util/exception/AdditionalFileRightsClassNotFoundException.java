package com.talrarex.util.exception;

/**
 * The class configured in the system parameter AdditionalFileRights cannot be loaded. Unchecked, so
 * the callers of the rights checks need not declare it.
 */
public class AdditionalFileRightsClassNotFoundException extends RuntimeException
{

	public AdditionalFileRightsClassNotFoundException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
