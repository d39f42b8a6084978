/*
 * Timeout that makeTaskCancelledException builds for a task cancelled while still queued; its
 * error code is always 1.
 */
package com.honeywell.trend.driver.comm;

/**
 * A dispatch timeout occurs on the comms devices when a message is available to
 * be sent but is waiting in a queue for so long that the task times out.
 */
public class DispatchTimeoutException
extends TimeoutException
{
	private static final long serialVersionUID = 1L;

	public DispatchTimeoutException( String msg )
	{
		super( msg );
	}
}
