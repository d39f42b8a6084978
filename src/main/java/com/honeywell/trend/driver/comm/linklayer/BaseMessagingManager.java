/*
 * Holds the shared priority queue of outbound tasks and the conversation rate limiter, while
 * subclasses decide how tasks are queued (queueTask, which consume forwards to) and what happens
 * when they finish (onTaskComplete). Each task is wrapped in a QueuedMessageTask that records a
 * global arrival counter, the arrival ticks and the task's priority. For PrimaryCommunicationTask
 * instances the wrapper registers itself as a state listener, so state changes flow back through
 * queuedTaskStateChanged. States -1 and 3 end the task: the listener is removed and onTaskComplete
 * is called. Queue reads go through lock, and canOfferTask combines the limiter's free slots with
 * a non-empty queue to tell the caller when to poll.
 */
package com.honeywell.trend.driver.comm.linklayer;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.baja.sys.Clock;

/**
 * This provides the barebones layer for messaging management, it only maintains the priority queue.
 * 
 *
 */
public abstract class BaseMessagingManager implements ICommsTaskConsumer
{
	@Override
	public void consume(MessagingManagerTask task)
	{
		queueTask(task);
	}

	/**
	 * Creates a new instance of the messaging manager for the specified conversation limiter
	 * 
	 * @param limiter The limiter to apply to the messaging management
	 */
	protected BaseMessagingManager(ConversationRateLimiter limiter)
	{
		// A null limiter is rejected here, so canOfferTask can use it without a check.
		if (limiter == null)
			throw new IllegalArgumentException("limiter");

		this.limiter = limiter;
	}

	/**
	 * This is called for each task that wants to be queued.
	 * 
	 * @param task The task to queue
	 */
	public abstract void queueTask(MessagingManagerTask task);

	/**
	 * Polls and removes the next task in the queue. The return of this method is going to be the next item from the {@link #peekTask() peekTask} call.
	 * if there are no tasks in the queue, the return will be {@code null}.
	 * 
	 * @return The next task.
	 */
	public QueuedMessageTask pollTask()
	{
		synchronized (this.lock)
		{
			if (this.queue.isEmpty())
				return null;

			// Removes the head in MessagePriorityComparitor order: lowest priority ordinal first,
			// NONE last, and within a priority the earliest counter.
			return this.queue.poll();
		}
	}

	/**
	 * Peeks and return but does not remove the next task in the queue. The return of 
	 * this method is going to be the task reference for this method.
	 * 
	 * @return The next task, {@code null} if the queue is empty.
	 */
	public MessagingManagerTask peekTask()
	{
		synchronized (this.lock)
		{
			if (this.queue.isEmpty())
				return null;

			// Returns the wrapped task, not the QueuedMessageTask wrapper that pollTask returns.
			return this.queue.peek().task;
		}
	}

	/** 
	 * Gets the number of messages currently on the outbound queue. 
	 * 
	 * @return The number of pending messages on the queue.
	 */
	public int getPendingCommsTasksCount()
	{
		synchronized (this.lock)
		{
			return this.queue.size();
		}
	}

	/**
	 * Create a new queued message task from the specified task and adds the various triggers into it
	 * needed for the minimal functions.
	 * 
	 * @param task The task to wrap
	 * @return The queued message task wrapping the task
	 */
	protected QueuedMessageTask makeQueuedMessageTask(MessagingManagerTask task)
	{
		// The counter is a static AtomicLong, so arrival numbers are unique and increasing across
		// all manager instances, not per queue.
		QueuedMessageTask queuedTask = new QueuedMessageTask(this, task, counter.incrementAndGet());

		// Registers the listener for the changing of state, so the manager is
		// told when the task has completed.
		if (task instanceof PrimaryCommunicationTask)
		{
			PrimaryCommunicationTask commsTask = (PrimaryCommunicationTask)task;
			commsTask.EventStateCallbackListeners.add(queuedTask);
		}

		return queuedTask;
	}

	public void queuedTaskStateChanged(QueuedMessageTask queuedTask, int taskState)
	{
		// States -1 and 3 both end the task; any other state leaves the wrapper registered as a
		// listener.
		switch (taskState)
		{
			// -1 marks a failed task
			case -1:
			case 3:
				if (queuedTask.task instanceof PrimaryCommunicationTask)
				{
					PrimaryCommunicationTask commsTask = (PrimaryCommunicationTask)queuedTask.task;
					// Unregistering first means this wrapper forwards no further state changes for
					// the task once completion is reported.
					commsTask.EventStateCallbackListeners.remove(queuedTask);
				}

				// failed is true only for state -1; state 3 reports a normal completion.
				onTaskComplete(queuedTask, taskState == -1);
				break;

			default:
			// Other states are ignored.
		}
	}

	/**
	 * Called once the tasked has completed for the "QueuedMessageTask" transient
	 * 
	 * @param queuedTask The task that has now completed
	 * @param failed True if then event of the task failed
	 */
	protected abstract void onTaskComplete(QueuedMessageTask queuedTask, boolean failed);

	/**
	 * If there are items in the queue and the limit is not yet hit this will return true to indicate
	 * we can allow more items to be taken from the queue.
	 * 
	 * @return Returns {@code true} if we can push more messages.
	 */
	public boolean canOfferTask()
	{
		synchronized (this.lock)
		{
			// Both conditions must hold: a free slot with an empty queue, or queued tasks with no
			// free slot, both give false.
			return this.limiter.getAvailableConversations() > 0 && this.queue.isEmpty() == false;
		}
	}

	/** This is the transient wrapper for the messages to queue against */
	public static final class QueuedMessageTask implements ICommunicationTaskMonitor
	{
		/**
		 * Arrival number from the shared counter; it breaks ties between tasks of equal priority.
		 */
		public final long counter;
		/**
		 * Clock ticks taken when the wrapper is built.
		 */
		public final long queuedAt;
		public final MessagingManagerTask task;
		/**
		 * Read once at construction, so a later change to the task's priority does not move it in
		 * the queue.
		 */
		public final TransactionPriority priority;
		private boolean activeConversation;
		private final BaseMessagingManager messagingManager;

		/**
		 * Creates a new instance of the wrapper
		 * 
		 * @param messagingManager The messaging manager this queued-task is being queued against
		 * @param task The task that is being queued
		 * @param counter The unique ID for this message on the queue, used to prioritise messages arriving to the queue so as there is no ambiguity.
		 */
		private QueuedMessageTask(BaseMessagingManager messagingManager, MessagingManagerTask task, long counter)
		{
			this.messagingManager = messagingManager;
			this.task = task;
			this.counter = counter;
			this.queuedAt = Clock.ticks();
			this.priority = task.getQueuedPriority();
		}

		/**
		 * Registered task listener to the PrimaryCommunicationTask wrapping this
		 * queued message task, forwarding state changes to the messaging manager.
		 */
		@Override
		public void onTaskEnteredNewState(int taskState, CommunicationTask ct)
		{
			// Forwards every state change; the manager decides which states matter.
			this.messagingManager.queuedTaskStateChanged(this, taskState);
		}

		/**
		 * Sets that this queued message has been dequeued and has now become
		 * an active conversation on the outbound end of the communication spectrum.
		 */
		public void setActiveConversation()
		{
			this.activeConversation = true;
		}

		/**
		 * This identifies if the messages has been dequeued and has now become
		 * an active conversation on the outbound end of the communication spectrum.
		 */
		public boolean isActiveConversation()
		{
			return this.activeConversation;
		}
	}

	/**
	 * This is the primary comparator for a queued task based off the priority
	 * that has been specified, falling back to the unique counter for equal priorities.
	 * 
	 *
	 */
	protected static final class MessagePriorityComparitor implements Comparator<QueuedMessageTask>
	{
		@Override
		public int compare(QueuedMessageTask task1, QueuedMessageTask task2)
		{
			if (task1 == task2)
				return 0;

			// NONE is mapped to Integer.MAX_VALUE so it sorts after every set priority. For
			// example, ordinal 2 against NONE gives a negative result and the ordinal-2 task comes
			// first.
			if (task1.priority != task2.priority)
			{
				// Note, the priority being defined is NONE, it is considered lowest of everything
				// and we increase it's value in favour of legitimately set priorities.
				int task1Prio = task1.priority != TransactionPriority.NONE ? task1.priority.getOrdinal() : Integer.MAX_VALUE;
				int task2Prio = task2.priority != TransactionPriority.NONE ? task2.priority.getOrdinal() : Integer.MAX_VALUE;

				return task1Prio - task2Prio;
			}

			// Equal priorities fall back to arrival order: counter 10 sorts before counter 11,
			// giving first-in first-out within a priority.
			return (int)(task1.counter - task2.counter);
		}
	}

	/** This defines a priority queue that we insert all messages into based on priority and queue arrival time */
	protected final PriorityQueue<QueuedMessageTask> queue = new PriorityQueue<QueuedMessageTask>(new MessagePriorityComparitor());

	/** Counter ID for the arrival of the message to the queue*/
	private static final AtomicLong counter = new AtomicLong(0);

	/** A guard protector for all manipulation and taking of items from the queue */
	protected final Object lock = new Object();

	/** The rate limiter to apply against the conversations */
	protected final ConversationRateLimiter limiter;
}
