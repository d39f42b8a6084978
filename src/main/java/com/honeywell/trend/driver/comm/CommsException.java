/*
 * Abstract checked base for communication failures, built from either a message or a cause.
 */
package com.honeywell.trend.driver.comm;

public abstract class CommsException
extends Exception
{
	private static final long serialVersionUID = 1L;

	protected CommsException( String message )
	{
		super( message );
	}

	protected CommsException( Throwable cause )
	{
		super( cause );
	}
}
