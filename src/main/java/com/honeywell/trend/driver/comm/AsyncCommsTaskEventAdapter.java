/*
 * Provides empty bodies for all four listener callbacks, so a subclass overrides only the events
 * it needs. It is abstract and therefore cannot be instantiated directly, even though nothing is
 * left to implement.
 */
package com.honeywell.trend.driver.comm;

/**
 * Convenience class for task listeners.
 */
public abstract class AsyncCommsTaskEventAdapter
	implements AbstractAsyncCommsTask.AsyncCommsTaskEventListener
{

	@Override
	public void taskStarted(AbstractAsyncCommsTask.TaskStartedEvent e) {}

	@Override
	public void taskProgressed(AbstractAsyncCommsTask.TaskProgressedEvent e) {}

	@Override
	public void taskCompleted(AbstractAsyncCommsTask.TaskCompletedEvent e) {}

	@Override
	public void taskCancelled(AbstractAsyncCommsTask.TaskCancelledEvent e) {}
}
