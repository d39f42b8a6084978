/*
 * Runs a task that sends queued request messages one at a time, dispatching each only after the
 * previous reply or failure has been handled. Subclasses fill the queue in
 * configureInitialRequestMessages and process replies in handleResponseReceived. They decide in
 * handleRequestFailure whether to continue, and they may enqueue more requests at any point,
 * including from allRequestsSent when the queue runs dry. Replies arrive through the
 * communicator's CompletableFuture, and lastRequest ties each reply to its request. When nothing
 * remains, the task completes successfully; a failure the subclass does not accept ends it with
 * the error.
 */
package com.honeywell.trend.driver.comm;

import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

/**
 * Extension of vanilla comms task helper which provides a sequenced message
 * queue so that messages will be sent one at a time to avoid flooding the link
 * layer with too many messages at once.
 */
public abstract class AbstractSequencedMessageTask
extends AbstractAsyncCommsTask
{
	/**
	 * Initialise the task.
	 * @param communicator The message communicator to use to send requests and receive response
	 *                     messages.
	 * @param logger The logger for logging messages.
	 */	
	protected AbstractSequencedMessageTask(
			MessageCommunicator communicator,
			TrendContextualisedLogger logger )
	{
		super( communicator, logger );
	}

	/*******************************************************************************/
	// AsyncCommsTask overrides
	
	@Override
	protected boolean doStart()
	{
		// Returns false if the queue is still empty after configuration or if the first dispatch
		// fails. In that case a failed completion fires here, and start then leaves the task
		// COMPLETED.
		boolean result = false;

		// Populate requests that we want to send
		this.configureInitialRequestMessages();
		
		// Start message transmission
		if( !this.requests.isEmpty() )
		{
			result = this.sendNextRequest();
		}
		
		// Check for no request messages
		if( !result )
		{
			this.fireTaskCompletedEvent( false );
		}

		return result;
	}
	
	@Override
	protected void doCancel()
	{
		// Stop all sending requests
		this.clearRequests();
	}
	
	/*******************************************************************************/
	// Abstract methods
	
	protected abstract void configureInitialRequestMessages();

	protected abstract void handleResponseReceived( ResponseMessage reply, RequestMessage request, Object state );
	
	/**
	 * Handle message failure
	 * @param error
	 * @param request
	 * @return TRUE if processing should continue, otherwise FALSE.
	 */
	protected abstract boolean handleRequestFailure( Throwable error, RequestMessage request, Object state );
	
	/*******************************************************************************/
	// Queuing logic

	public boolean enqueueRequest(
			TransactionPriority priority,
			RequestMessage msg,
			Timeouts timeouts )
	{
		return this.enqueueRequest( priority, msg, timeouts, null );
	}

	/**
	 * Refused with false once the task is cancelled or completed. Otherwise the request is
	 * appended to a FIFO queue; priority does not reorder it here and is only passed to the
	 * communicator on dispatch. The state object is handed back to handleResponseReceived or
	 * handleRequestFailure for this request, and nothing is sent until sendNextRequest polls the
	 * queue.
	 */
	public boolean enqueueRequest(
			TransactionPriority priority,
			RequestMessage msg,
			com.honeywell.trend.driver.comm.Timeouts timeouts,
			Object state )
	{
		if( this.getTaskState() == TaskState.CANCELLED ||
				this.getTaskState() == TaskState.COMPLETED )
		{
			return false;
		}

		QueuedRequest queued = new QueuedRequest();
		queued.priority = priority;
		queued.message = msg;
		queued.timeouts = timeouts;
		queued.state = state;

		this.requests.offer( queued );
		return true;
	}
	
	/**
	 * Clear all requests to send.
	 */
	protected boolean clearRequests()
	{
		if( this.getTaskState() == TaskState.CANCELLED ||
				this.getTaskState() == TaskState.COMPLETED )
		{
			return false;
		}
	
		this.requests.clear();
		return true;
	}

	protected boolean hasQueuedRequests()
	{
		return !this.requests.isEmpty();
	}

	/*******************************************************************************/
	// Types
	
	/**
	 * Consolidation of a request waiting to be sent.
	 */
	private static final class QueuedRequest
	{
		private RequestMessage message;
		private TransactionPriority priority;
		private com.honeywell.trend.driver.comm.Timeouts timeouts;
		private Object state;
	}

	/*******************************************************************************/
	// Local queueing and dispatching logic

	/**
	 * Return the next message to send, if any, or return NULL.
	 */
	private QueuedRequest getNextMessage()
	{
		if( !this.requests.isEmpty() )
		{
			return this.requests.poll();
		}
		
		return null;
	}

	/**
	 * Send the next request message, or if there are no more requests to send,
	 * terminate.
	 */
	private boolean sendNextRequest()
	{
		// Returns true only when a request was handed to the communicator. Any exception,
		// including one thrown by allRequestsSent or by a listener, is logged at FINE and returns
		// false.
		boolean result = false;
		
		try 
		{
			if( !this.isCancelled() && !this.isComplete() )
			{
				QueuedRequest request = this.getNextMessage();
				// On an empty queue, allRequestsSent runs first. The default fires a successful
				// completion, but an override can enqueue more requests, which the second poll
				// picks up.
				if( null == request )
				{
					this.allRequestsSent(); // Derived classes may queue further requests here.
					request = this.getNextMessage();
				}
				if( null != request )
				{
					// A single field is enough because only one request is in flight at a time; it
					// must be set before dispatch so the reply handlers can read it.
					this.lastRequest = request;

					result = this.dispatchRequest( request );
				}
			}		
			return result;
		}
		catch (Exception e)
		{
			if (this.logger.isLoggable(Level.FINE))
			{
				this.logger.log(Level.FINE, "Exception in AbstractSequencedMessageTask::sendNextRequest()", e);
			}
			return false;
		}
	}

	protected void allRequestsSent()
	{
		this.fireTaskCompletedEvent( true );
	}
	
	/**
	 * Do whatever is necessary in dispatching a request.
	 * @param request THe request to dispatch.
	 */
	private boolean dispatchRequest( QueuedRequest request )
	{
		try
		{
			CompletableFuture<? extends ResponseMessage> future =
					this.communicator.requestMessage( 
							request.priority,
							request.message,
							request.timeouts );
			
			// The callback may run on another thread, or at once if the future is already
			// complete. Exceptions from the handlers go to uncaughtExceptionHandler instead of
			// being lost in the future.
			future.whenComplete( ( resp, err ) ->
			{
				try
				{
					if( err == null )
					{
						this.onRequestSuccess( resp );
					}
					else
					{
						this.onRequestFailure( err, resp );
					}
				}
				catch( Exception e )
				{
					this.uncaughtExceptionHandler( e );
				}
			} );
			
			// True means the communicator accepted the request, not that the request succeeded.
			return true;
		}
		catch( Exception e )
		{
			if( this.logger.isLoggable( Level.FINEST ) )
			{
				this.logger.log( Level.FINEST, "Unexpected exception dispatching comms request.", e );
			}
			return false;
		}
	}

	/**
	 * Handle success of a request, sending subsequent requests.
	 * @param reply The response from the device.
	 */
	protected void onRequestSuccess( ResponseMessage reply )
	{
		// The next request is sent only while the task is IN_PROGRESS, so a task cancelled or
		// completed during handling stops here.
		this.handleResponseReceived( reply, this.lastRequest.message, this.lastRequest.state );
		// Send any more requests now that we've handle this one.
		if( this.state == TaskState.IN_PROGRESS )
		{
			if( !this.sendNextRequest() && this.state == TaskState.IN_PROGRESS )
			{
				this.fireTaskCompletedEvent( false );
			}
		}
	}

	/**
	 * Handle a failure in the request - this logic supports and allows for NAK'd
	 * confirmed write requests which should not be considered as failures.
	 * @param reply The NAK response.
	 */
	protected void onRequestFailure( Throwable error, ResponseMessage reply )
	{
		// Check for NAK'd confirmed write messages - we ignore this case
		if( null != reply &&
				reply.isNAK() &&
				this.lastRequest.message.isIgnoreNakOnConfirmedWrite() )
		{
			// The NAK is on response from write - it's ok to continue.
			this.onRequestSuccess( reply );
		}
		else
		{
			// A NAK on a request flagged isIgnoreNakOnConfirmedWrite is treated as a success
			// above. Otherwise a true answer from the subclass moves on to the next request, and
			// false ends the task through the Throwable completion.
			boolean doContinue = this.handleRequestFailure( error, this.lastRequest.message, this.lastRequest.state );

			// We may want to continue
			if( doContinue )
			{
				if( !this.sendNextRequest() && this.state == TaskState.IN_PROGRESS )
				{
					this.fireTaskCompletedEvent( false );
				}
			}
			else this.fireTaskCompletedEvent( error );
		}
	}

	/*******************************************************************************/
	// State
	
	private final Queue<QueuedRequest> requests = new LinkedList<>();
	private QueuedRequest lastRequest;
}
