/*
 * Base for an asynchronous comms operation that moves through the IDLE, IN_PROGRESS, COMPLETED and
 * CANCELLED states. It tells registered listeners when the operation starts, progresses, completes
 * or is cancelled. Subclasses supply doStart and doCancel, and start and cancel wrap them with the
 * state change and the matching event. Listeners live in a list guarded by eventListenerLock. Each
 * fire method copies that list under the lock and calls the listeners outside it, so a listener
 * may add or remove listeners during a callback without changing the current round.
 */
package com.honeywell.trend.driver.comm;

import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * A task defines an operation that performs some comms activity and which can
 * notify the starter of various events (progress, completion...)
 * during its execution. An operation may be cancelled while it is in progress.
 */
public abstract class AbstractAsyncCommsTask
{
	/**
	 * An enum to represent each possible task state This is mainly used
	 * internally for checking the validity of state transitions firing events.
	 * 
	 *
	 */
	public enum TaskState
	{
		/**
		 * IDLE holds from construction until start. start leaves the task IN_PROGRESS or
		 * COMPLETED, and cancel sets CANCELLED from any state.
		 */
		IDLE, IN_PROGRESS, COMPLETED, CANCELLED
	};

	/**
	 * Initialise the task.
	 * 
	 * @param communicator
	 *            The message communicator to use to send requests and receive
	 *            response messages.
	 * @param logger
	 *            The logger for logging messages.
	 */
	protected AbstractAsyncCommsTask(MessageCommunicator communicator,
			TrendContextualisedLogger logger)
	{
		state = TaskState.IDLE;
		this.communicator = communicator;
		this.logger = logger;

		this.eventListeners = new LinkedList<>();
	}

	/*******************************************************************************/
	// Start methods

	/**
	 * Start the task operation. Once complete, the caller should expect a
	 * {@link com.honeywell.trend.driver.comm.AbstractAsyncCommsTask.TaskCompletedEvent}
	 * event to be fired with the success/failure status of the operation.
	 */
	public void start()
	{
		// IN_PROGRESS before the first request goes out, so a reply handled before doStart returns
		// carries the sequence on; the task winds up IN_PROGRESS or COMPLETED.
		this.state = TaskState.IN_PROGRESS;
		boolean result = this.doStart();
		// A false result means the task never ran; it ends COMPLETED and no started event fires.
		// Only a true result notifies listeners through taskStarted.
		if (!result) this.state = TaskState.COMPLETED;
		if (result)
		{
			this.fireTaskStartedEvent();
		}
	}

	/**
	 * Override this method in derived classes to perform communication to start
	 * the task.
	 * 
	 * @return TRUE if this task was successfully started otherwise FALSE.
	 */
	protected abstract boolean doStart();

	/*******************************************************************************/
	// Cancel methods

	/**
	 * Cancel the task at the next available opportunity. Once cancelled, no
	 * further methods should be fired.
	 */
	public void cancel()
	{
		// Repeat calls are ignored, so doCancel and the cancelled event run at most once. A task
		// that is already COMPLETED can still be cancelled, which changes its state to CANCELLED.
		if (!this.isCancelled())
		{
			this.state = TaskState.CANCELLED;
			// The state is set before doCancel, so code in doCancel and in the listeners already
			// sees isCancelled as true.
			this.doCancel();
			this.fireTaskCancelledEvent();
		}
	}

	public TaskState getTaskState()
	{
		return this.state;
	}

	/**
	 * Override this method in derived classes to implement cancellation.
	 */
	protected abstract void doCancel();

	/*******************************************************************************/
	// State methods

	/**
	 * Returns TRUE if this task has been cancelled, otherwise FALSE.
	 */
	public boolean isCancelled()
	{
		return this.state == TaskState.CANCELLED;
	}

	/**
	 * Returns TRUE if this task has completed, otherwise FALSE.
	 */
	public boolean isComplete()
	{
		return this.state == TaskState.COMPLETED;
	}

	/**
	 * Use this method to handle unhandled exceptions.
	 * 
	 * @param e
	 *            The exception that was caught
	 */
	void uncaughtExceptionHandler(Throwable e)
	{
		// Package-private entry that forwards to the overridable onUnhandledException. It swallows
		// any Exception thrown by the override so a failing handler cannot escape into its caller,
		// such as a completion callback. Errors are not caught.
		try
		{
			this.onUnhandledException(e);
		}
		catch (Exception e1)
		{
			// Don't worry about this exception
		}
	}

	protected void onUnhandledException(Throwable e)
	{
		// The default handling only logs the exception at FINE; subclasses can override it to
		// react.
		if (this.logger.isLoggable(Level.FINE))
		{
			this.logger.log(Level.FINE, String.format(
					"Uncaught exception in task \"%s\".",
					this.getClass().getName()), e);
		}
	}

	/*******************************************************************************/
	// Nested types

	/**
	 * Event to fire when the task has started.
	 */
	public static class TaskStartedEvent
	{
		TaskStartedEvent()
		{
		}
	}

	/**
	 * Event to fire when the task has progressed.
	 */
	public static class TaskProgressedEvent
	{
		/**
		 * The progress value is passed through as given; no range is checked.
		 */
		TaskProgressedEvent(String message, int progress)
		{
			this.message = message;
			this.progress = progress;
		}

		public String getMessage()
		{
			return this.message;
		}

		public int getProgress()
		{
			return this.progress;
		}

		private final String message;
		private final int progress;
	}

	/**
	 * Event to fire when a task has completed. This may or may not be a
	 * successful operation. The success and error fields reflect this.
	 */
	public static class TaskCompletedEvent
	{
		TaskCompletedEvent(boolean success)
		{
			this.success = success;
			this.err = null;
		}

		/**
		 * This error variant always reports failure, while the boolean constructor leaves the
		 * error null.
		 */
		TaskCompletedEvent(Throwable err)
		{
			this.success = false;
			this.err = err;
		}

		public boolean isSuccess()
		{
			return this.success;
		}

		public Throwable getError()
		{
			return this.err;
		}

		private final boolean success;
		private final Throwable err;
	}

	/**
	 * Event to fire when a task has been cancelled.
	 */
	public static class TaskCancelledEvent
	{
		TaskCancelledEvent()
		{
		}
	}

	/**
	 * A listener class. Implement this interface to listen for task events.
	 */
	public interface AsyncCommsTaskEventListener extends EventListener
	{
		/**
		 * The task has started.
		 */
		void taskStarted(TaskStartedEvent e);

		/**
		 * The task has progressed. Optional feedback message may be specified.
		 */
		void taskProgressed(TaskProgressedEvent e);

		/**
		 * The task has completed, successfully or not.
		 */
		void taskCompleted(TaskCompletedEvent e);

		/**
		 * The task has been cancelled.
		 */
		void taskCancelled(TaskCancelledEvent e);
	}

	/**
	 * Register an event listener to be notified for all task Events
	 * 
	 * @param listener
	 *            The event listener to add.
	 */
	public void addEventListener(AsyncCommsTaskEventListener listener)
	{
		synchronized (this.eventListenerLock)
		{
			this.eventListeners.add(listener);
		}
	}

	/**
	 * Remove a specified event listener
	 * 
	 * @param listener
	 *            The event listener to remove.
	 */
	public void removeEventListener(AsyncCommsTaskEventListener listener)
	{
		synchronized (this.eventListenerLock)
		{
			this.eventListeners.remove(listener);
		}
	}

	// Generate protected methods for injecting events into derived classes
	protected void fireTaskStartedEvent()
	{
		for (AsyncCommsTaskEventListener listener : this
				.getRegisteredListeners())
		{
			listener.taskStarted(new TaskStartedEvent());
		}
	}

	protected void fireTaskProgressedEvent(String message, int progress)
	{
		for (AsyncCommsTaskEventListener listener : this
				.getRegisteredListeners())
		{
			listener.taskProgressed(new TaskProgressedEvent(message, progress));
		}
	}

	protected void fireTaskCancelledEvent()
	{
		for (AsyncCommsTaskEventListener listener : this
				.getRegisteredListeners())
		{
			listener.taskCancelled(new TaskCancelledEvent());
		}
	}

	protected void fireTaskCompletedEvent(boolean success)
	{
		// Sanity check - do not complete the task twice
		if (this.state == TaskState.COMPLETED)
		{
			if (this.logger.isLoggable(Level.FINEST))
			{
				this.logger.finest(String.format(
						"%s tried to fire a task complete when it has already finished.",
						this.getClass().getName()));
			}
			return;
		}

		// Mark the task as completed
		this.state = TaskState.COMPLETED;

		for (AsyncCommsTaskEventListener listener : this
				.getRegisteredListeners())
		{
			listener.taskCompleted(new TaskCompletedEvent(success));
		}
	}

	protected void fireTaskCompletedEvent(Throwable err)
	{
		// Sanity check - do not complete the task twice
		if (this.state == TaskState.COMPLETED)
		{
			return;
		}

		// Mark the task as completed
		this.state = TaskState.COMPLETED;

		for (AsyncCommsTaskEventListener listener : this
				.getRegisteredListeners())
		{
			listener.taskCompleted(new TaskCompletedEvent(err));
		}
	}

	/**
	 * Quick function for thread-safely obtaining the registered listeners.
	 * 
	 * @return A list of all the registered listeners.
	 */
	private AsyncCommsTaskEventListener[] getRegisteredListeners()
	{
		AsyncCommsTaskEventListener[] listeners;
		// The copy is taken under the lock, so the fire methods iterate a stable array even if the
		// list changes concurrently.
		synchronized (this.eventListenerLock)
		{
			listeners = new AsyncCommsTaskEventListener[this.eventListeners
					.size()];
			this.eventListeners.toArray(listeners);
		}
		return listeners;
	}

	/*******************************************************************************/

	protected volatile TaskState state;
	/**
	 * Used by subclasses to send requests and receive the matching responses.
	 */
	protected final MessageCommunicator communicator;

	// Event support
	protected final Object eventListenerLock = new Object();
	/**
	 * Accessed only under eventListenerLock in this class. Duplicates are allowed, so a listener
	 * added twice receives each event twice, and one remove call removes only one of its entries.
	 */
	protected final List<AsyncCommsTaskEventListener> eventListeners;

	protected final TrendContextualisedLogger logger;
}
