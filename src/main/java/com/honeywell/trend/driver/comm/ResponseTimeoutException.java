/*
 * Timeout that makeTaskCancelledException builds for a task cancelled while awaiting its reply;
 * its error code is always 1.
 */
package com.honeywell.trend.driver.comm;

/**
 * A response timeout occurs when no frame has been received with a specified
 * time limit.
 */
public class ResponseTimeoutException
extends TimeoutException
{
	private static final long serialVersionUID = 1L;

	public ResponseTimeoutException( String msg )
	{
		super( msg );
	}
}
