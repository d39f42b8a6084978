/*
 * Abstract base for timeout failures that fixes the error code at 1, the code makeFromError uses
 * for cancelled tasks.
 */
package com.honeywell.trend.driver.comm;

/**
 * A generic timeout exception.
 */
public abstract class TimeoutException
extends CommsTransactionException
{
	private static final long serialVersionUID = 1L;

	protected TimeoutException( String msg )
	{
		super( msg, 1 );
	}
}
