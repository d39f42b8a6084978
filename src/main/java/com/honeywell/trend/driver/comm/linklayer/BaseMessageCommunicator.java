/*
 * Turns a single request or send into a retried asynchronous transaction. requestMessage and
 * sendMessage check the attempt count, build an AsyncMessageState that holds the future, and start
 * the first attempt. Each attempt asks the subclass for a fresh task through makeCommsTask,
 * attaches completed and cancelled callbacks, lowers the remaining attempt count and hands the
 * task to startTransaction. A cancellation with error code 1 while attempts remain starts another
 * attempt with a new task. Any other outcome completes the future with the response, with null, or
 * with an exception. Subclasses supply only task creation and queuing.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.CommsTransactionException;
import com.honeywell.trend.driver.comm.NotDeliveredException;
import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.messaging.CompletableMessagingManagerTask;

import java.util.concurrent.CompletableFuture;

/**
 * This is the super class for all message driven devices. This handles the turning of attempt count and timeouts into a message driven device.
 *
 *
 */
public abstract class BaseMessageCommunicator implements MessageCommunicator
{
	/** The minimum attempt count allowed */
	private static final int MIN_ALLOWED_ATTEMPTS = 1;

	/** The max attempt count allowed */
	private static final int MAX_ALLOWED_ATTEMPTS = 5;

	/**
	 * This class holds the state of the asycnronous message process,
	 * that is, each attempt, and will loop re-queing until it has attempted
	 * a certain number of attempts or succeeded.
	 *
	 *
	 * @param <T> The type of response expected. This will usually be ResponseMessage itself, or
	 * a derived class, but for messages that don't expect a responses, either
	 * the type is assignable from Void or a normal ResponseMessage should be
	 * used.
	 */
	private static final class AsyncMessageState<T>
	{
		private final BaseMessageCommunicator comm;
		private final CompletableFuture<T> future;
		private final RequestMessage msg;
		private final Timeouts timeouts;
		private final TransactionPriority priority;
		/**
		 * Replaced on every attempt, so the callbacks read the response or error code from the
		 * most recently created task.
		 */
		private CompletableMessagingManagerTask task;
		/**
		 * Counts down from maxAttempts and is lowered before each attempt is queued: with
		 * maxAttempts 3 the attempts run with 2, 1 and 0 left, so a third code-1 failure is final.
		 */
		private int remainingAttempts;

		/**
		 * Creates a new asynchronous message state processor
		 *
		 * @param comm The communicator to queue against
		 * @param future The future itself
		 * @param msg The message itself
		 * @param priority The priority of the transaction
		 * @param timeouts The timeout values to apply
		 * @param maxAttempts The allocated number of attempts
		 */
		private AsyncMessageState(BaseMessageCommunicator comm, CompletableFuture<T> future, RequestMessage msg, TransactionPriority priority, Timeouts timeouts, int maxAttempts)
		{
			this.comm = comm;
			this.future = future;
			this.msg = msg;
			this.priority = priority;
			this.timeouts = timeouts;
			this.remainingAttempts = maxAttempts;
		}

		/**
		 * Initiates the request transaction by creating and
		 * queuing up a task.
		 */
		private void request()
		{
			// A new task is built for each attempt rather than the failed one being queued again.
			this.task = createTaskForMessage(this.msg, this.timeouts);
			this.task.addTaskCompletedCallback(this::handleRequestSuccess, null);
			this.task.addTaskCancelledCallback(this::handleRequestFailure, null);
			// Lowered before queuing so the failure handler sees the attempts still left after
			// this one; with maxAttempts 1 it drops to 0 and a code-1 failure is not retried.
			this.remainingAttempts--;
			// The callbacks are attached before the task is handed over, so they are in place
			// whatever happens to the task once queued.
			this.comm.startTransaction(this.priority, this.task);
		}

		/**
		 * Handles a successful request for this message, completing the future.
		 *
		 * @param state Ignored
		 */
		private void handleRequestSuccess(Object state)
		{
			try
			{
				ResponseMessage resp = this.task.getResponseMessage();
				// A response marked SYN counts as non-delivery and fails the future with
				// NotDeliveredException instead of being returned.
				if (resp.isSYN())
					this.future.completeExceptionally(new NotDeliveredException());
				else
					this.future.complete((T)resp);
			}
			catch (Throwable e)
			{
				// Only reports the exception if the future was not already completed by the steps
				// above.
				if (!this.future.isDone())
					this.future.completeExceptionally(e);
			}
		}

		/**
		 * Handles the event of the request failing. If the error code is 1 and attempts remain, the request is re-queued.
		 * Otherwise the failure is passed onto the future.
		 *
		 * @param err The error
		 * @param state Ignored
		 */
		private void handleRequestFailure(int err, Object state)
		{
			try
			{
				// Only error code 1 is retried. Any other code, or code 1 with no attempts left,
				// fails the future with an exception built from the last task and the code.
				if (err == 1 && this.remainingAttempts >= 1)
					request();
				else
					this.future.completeExceptionally(CommsTransactionException.makeFromError(this.task, err));
			}
			catch (Throwable e)
			{
				// request() can itself throw while building or queuing the retry; that failure
				// goes to the future unless it is already done.
				if (!this.future.isDone())
					this.future.completeExceptionally(e);
			}
		}

		/**
		 * Initiates the keep alive transaction by creating and
		 * queuing up a task.
		 */
		private void send()
		{
			// Same attempt sequence as request(), but wired to the send handlers, which never read
			// a response from the task.
			this.task = createTaskForMessage(this.msg, this.timeouts);
			this.task.addTaskCompletedCallback(this::handleSendSuccess, null);
			this.task.addTaskCancelledCallback(this::handleSendFailure, null);
			this.remainingAttempts--;
			this.comm.startTransaction(this.priority, this.task);
		}

		/**
		 * Handles a successful request for this keep alive, completing the future.
		 *
		 * @param state Ignored
		 */
		private void handleSendSuccess(Object state)
		{
			// Task completion alone resolves the Void future; no response is read.
			this.future.complete(null);
		}

		/**
		 * Handles the event of the send failing. If the error code is 1 and attempts remain, the send is re-queued.
		 * Otherwise the failure is passed onto the future.
		 *
		 * @param err The error
		 * @param state Ignored
		 */
		private void handleSendFailure(int err, Object state)
		{
			try
			{
				// Same retry rule as requests: only code 1 with attempts left is sent again.
				if (err == 1 && this.remainingAttempts >= 1)
					send();
				else
					this.future.completeExceptionally(CommsTransactionException.makeFromError(this.task, err));
			}
			catch (Throwable e)
			{
				if (!this.future.isDone())
					this.future.completeExceptionally(e);
			}
		}

		/**
		 * Creates the new task for each attempt. The task is not queued by this method.
		 *
		 * @param msg The message to set onto the task
		 * @param timeouts The timeout values for the task
		 * @return The new task
		 */
		private CompletableMessagingManagerTask createTaskForMessage(RequestMessage msg, Timeouts timeouts)
		{
			// If the message is expecting a response, the request timeout applies
			if (msg.isReplyExpected())
				return this.comm.makeCommsTask(msg, timeouts.getDispatchTimeoutMillis(), timeouts.getRequestTimeoutMillis());

			// Otherwise no request timeout is applied
			return this.comm.makeCommsTask(msg, timeouts.getDispatchTimeoutMillis(), 0);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends ResponseMessage> CompletableFuture<T> requestMessage(TransactionPriority priority, RequestMessage msg, Timeouts timeouts, int maxAttempts)
	{
		// The inclusive range is 1 to 5; a value of 0 or 6 throws before any task is created.
		if (maxAttempts < MIN_ALLOWED_ATTEMPTS || maxAttempts > MAX_ALLOWED_ATTEMPTS)
			throw new IllegalArgumentException("maxAttempts");

		CompletableFuture<T> future = new CompletableFuture<>();
		AsyncMessageState<T> asyncMessage = new AsyncMessageState<>(this, future, msg, priority, timeouts, maxAttempts);
		// After this call the state object is reachable only through the callbacks on its task.
		asyncMessage.request();

		// Returned at once without waiting; the caller sees the outcome only through the future.
		return future;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CompletableFuture<Void> sendMessage(TransactionPriority priority, RequestMessage msg, Timeouts timeouts, int maxAttempts)
	{
		if (maxAttempts < MIN_ALLOWED_ATTEMPTS || maxAttempts > MAX_ALLOWED_ATTEMPTS)
			throw new IllegalArgumentException("maxAttempts");

		CompletableFuture<Void> future = new CompletableFuture<>();
		// Typed as Void, so a successful send completes the future with null.
		AsyncMessageState<Void> asyncMessage = new AsyncMessageState<>(this, future, msg, priority, timeouts, maxAttempts);
		asyncMessage.send();

		return future;
	}

	/**
	 * Creates a task for communications to perform the message transactions on. This is needed due to each device type having its
	 * own tasking requirements.
	 *
	 * The task that is returned is not queued, it is still the requirement of the derived communicator to queue the task when ready.
	 *
	 * @param msg The message to create the task for
	 * @param dispatchTimeout The dispatch time out for the task, that is, the maximum amount of time the task may wait on the queue before it's executed
	 * @param requestTimeout The request time out for the task, that is, the maximum amount of time the response ma occur within.
	 * @return The new tasking object
	 */
	protected abstract CompletableMessagingManagerTask makeCommsTask(RequestMessage msg, int dispatchTimeout, int requestTimeout);

	/**
	 * Adds the specified task onto queue and notifies the manager.
	 *
	 * @param priority The priority to give the task
	 * @param task The task to queue up
	 */
	protected abstract void startTransaction(TransactionPriority priority, CompletableMessagingManagerTask task);
}
