/*
 * Base for queueable tasks that holds the priority a messaging manager reads when wrapping the
 * task, processing start and completion tick fields that stay at Long.MIN_VALUE until set, and the
 * list of state listeners.
 */
package com.honeywell.trend.driver.comm.linklayer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a base class for a communications task 
 * that can be queued by a messaging manager.
 * 
 */
public abstract class CommunicationTask implements MessagingManagerTask
{

	@Override
	public TransactionPriority getQueuedPriority()
	{
		return this.queuedPriority;
	}

	/**
	 * The priority is stored as given; null is not rejected here.
	 */
	protected CommunicationTask(TransactionPriority priority)
	{
		this.queuedPriority = priority;
	}

	/** The priority this task should be assigned to the queue as */
	protected TransactionPriority queuedPriority;

	/** Used to work out how long the task took to process from new request to task done response */
	protected long ProcessingStartedTicks = Long.MIN_VALUE;

	/** Used to work out how long the task took to process from new request to task done response */
	protected long ProcessingCompletedTicks = Long.MIN_VALUE;

	/** Listeners for task state changes. */
	protected List<ICommunicationTaskMonitor> EventStateCallbackListeners = new ArrayList<>();
}
