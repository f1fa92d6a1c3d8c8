/*
 * Unchecked exception whose four constructors each pass their arguments unchanged to
 * RuntimeException.
 */
package com.talrarex.util;

/**
 * Being a RuntimeException, methods may throw it without declaring it.
 */
public class NotFullRightsException extends RuntimeException
{

	public NotFullRightsException()
	{
		super();
	}

	public NotFullRightsException(final String message, final Throwable cause)
	{
		super(message, cause);
	}

	public NotFullRightsException(final String message)
	{
		super(message);
	}

	public NotFullRightsException(final Throwable cause)
	{
		super(cause);
	}
}
