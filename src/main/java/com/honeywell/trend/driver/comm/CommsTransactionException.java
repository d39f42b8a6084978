/*
 * Communication failure that carries a numeric error code, with message text taken from this
 * class's lexicon. makeFromError turns a raw error code from a messaging task into the matching
 * exception or timeout subclass.
 */
package com.honeywell.trend.driver.comm;

import com.honeywell.trend.driver.comm.linklayer.messaging.CompletableMessagingManagerTask;

import javax.baja.util.Lexicon;

public class CommsTransactionException
extends CommsException
{
	private static final long serialVersionUID = 1L;

	private static final Lexicon LEXICON = Lexicon.make( CommsTransactionException.class );

	/*******************************************************************************/
	
	public CommsTransactionException( String message, int errorCode )
	{
		super( message );
		this.errorCode = errorCode;
	}
	
	public int getErrorCode()
	{
		return this.errorCode;
	}

	/*******************************************************************************/
	
	public static CommsTransactionException makeFromError( 
			CompletableMessagingManagerTask task,
			int err )
	{
		// Code 100 gives the duplicate-id text and 10 the driver-shutdown text. Code 1 gives a
		// timeout chosen from the task's state. Any other code, for example 42, gives a generic
		// exception whose text is formatted with 42 and whose code stays 42.
		switch( err )
		{
			case 100:
				return new CommsTransactionException( LEXICON.get( "CommsError.DuplicateId" ), err );
				
			case 1:
				return makeTaskCancelledException( task );

			case 10:
				return new CommsTransactionException( LEXICON.get( "CommsError.DriverShutdown" ), err );
		
			default:
				// Cover all other errors in a generic handler
				return new CommsTransactionException( LEXICON.getText( "CommsError.Generic", new Object[]{ err } ), err );
		}
	}

	/*******************************************************************************/
	
	private static CommsTransactionException makeTaskCancelledException( CompletableMessagingManagerTask task )
	{
		// A task still QUEUED yields a DispatchTimeoutException, and one AWAITING_REPLY yields a
		// ResponseTimeoutException, both with code 1 through TimeoutException. Any other state
		// yields a generic exception naming the state, also with code 1.
		switch( task.getCurrentState() )
		{
			case QUEUED:
				return new DispatchTimeoutException( LEXICON.get( "CommsError.DispatchTimeout" ) );

			case AWAITING_REPLY:
				return new ResponseTimeoutException( LEXICON.get( "CommsError.ResponseTimeout" ) );
				
			default:
				// Cover all other states in the generic handler
				return new CommsTransactionException(
						LEXICON.getText( "CommsError.Generic", new Object[]{ task.getCurrentState() } ),
						1 );
		}
	}

	/*******************************************************************************/
	
	private final int errorCode;
}
