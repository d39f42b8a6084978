/*
 * Failure with one fixed text, looked up from the class lexicon once when the class is
 * initialised, so every instance carries the same message.
 */
package com.honeywell.trend.driver.comm;

import javax.baja.util.Lexicon;

/**
 * An exception to be shown when the message is not guaranteed delivery.
 *
 */
public class NotDeliveredException
extends CommsException
{
	private static final long serialVersionUID = 1L;
	
	public NotDeliveredException()
	{
		super( MESSAGE );
	}
	
	private static final String MESSAGE =
			Lexicon.make( NotDeliveredException.class ).get( "CommsError.NotDelivered" );
}
