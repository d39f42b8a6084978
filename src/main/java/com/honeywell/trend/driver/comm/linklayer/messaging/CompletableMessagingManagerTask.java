/*
 * Contract for a queued messaging task that moves through IDLE, QUEUED, AWAITING_REPLY and
 * FINISHED and lets callers register callbacks for completion and cancellation. The implementer is
 * told of progress through taskDispatched, taskCompleted and taskCancelled with a reason code, and
 * getResponseMessage exposes the reply. Each callback may be registered with an optional context
 * object.
 */
package com.honeywell.trend.driver.comm.linklayer.messaging;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.linklayer.MessageCancelledCallback;
import com.honeywell.trend.driver.comm.linklayer.MessageCompleteCallback;
import com.honeywell.trend.driver.comm.linklayer.MessagingManagerTask;

/**
 * Interface that defines the concept of an async task allowing registration
 * of callbacks to various state changes.
 */
public interface CompletableMessagingManagerTask extends MessagingManagerTask {

	/**
	 * States for an individual task.
	 */
	public enum TaskState {

		/**
		 * Idle/non-queued state
		 */
		IDLE,

		/**
		 * Task is queued
		 */
		QUEUED,

		/**
		 * Task sent, awaiting a reply
		 */
		AWAITING_REPLY,

		/**
		 * Task finished
		 */
		FINISHED
	}

	/**
	 * @return state that the object is currently in
	 */
	TaskState getCurrentState();

	/**
	 * @return the response message associated with this task.
	 */
	ResponseMessage getResponseMessage();

	/**
	 * Add callback that is invoked when the task has been cancelled
	 */
	default void addTaskCancelledCallback(
			final MessageCancelledCallback callback) {
		// Delegates with a null context, so implementers only write the two-argument form and must
		// accept a null context.
		addTaskCancelledCallback(callback, null);
	}

	/**
	 * Add callback that is invoked when task has been cancelled, optional
	 * context parameter.
	 */
	void addTaskCancelledCallback(MessageCancelledCallback callback,
			Object context);

	/**
	 * Add callback that is invoked when task has been completed.
	 */
	default void addTaskCompletedCallback(
			final MessageCompleteCallback callback) {
		// Same null-context delegation as for cancellation callbacks.
		addTaskCompletedCallback(callback, null);
	}

	/**
	 * Add callback that is invoked when task has been completed, optional
	 * context parameter.
	 */
	void addTaskCompletedCallback(MessageCompleteCallback callback,
			Object context);

	/**
	 * Task has been completed
	 */
	void taskCompleted();

	/**
	 * Task has been fully dispatched to the controller device
	 */
	void taskDispatched();

	/**
	 * Task has been cancelled
	 */
	void taskCancelled(int reason);

}
