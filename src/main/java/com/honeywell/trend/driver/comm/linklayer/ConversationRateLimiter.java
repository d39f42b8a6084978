/*
 * Counts active conversations against a fixed maximum and measures how long the count stays at
 * that maximum. conversationStarted and conversationComplete move the count up and down, held
 * between 0 and the maximum. Reaching the maximum stamps lastMaximumRateStartTicks, and the next
 * completion adds the elapsed ticks to ticksAtMaximumCapacity. getAvailableConversations gives the
 * free slots that a messaging manager checks before taking from its queue. toString reports the
 * current load and the share of time spent at maximum since limiterStartTicks.
 */
package com.honeywell.trend.driver.comm.linklayer;

import java.text.DecimalFormat;

import javax.baja.sys.Clock;

/**
 * Representation of the achievable rate controls for messages coming in and out of the
 * driver stack.
 * 
 *
 */
public final class ConversationRateLimiter
{
	/**
	 * Creates a new instance of the rate limiter
	 * 
	 * @param totalAvailable The total number of available conversations to queue against
	 */
	public ConversationRateLimiter(int totalAvailable)
	{
		synchronized (this.syncLock)
		{
			// Stored as a short, so the given total is narrowed to 16 bits.
			this.availableConversations = (short)totalAvailable;
			resetLoadTimeCalculation();
		}
	}

	/**
	 * Sets that a new conversation has started against the limiter
	 */
	public void conversationStarted()
	{
		synchronized (this.syncLock)
		{
			this.currentConversations++;

			// Reaching the maximum exactly starts the at-maximum timer; with 4 available, the
			// fourth start stamps the ticks. A start beyond the maximum is capped without
			// restamping.
			if (this.currentConversations == this.availableConversations)
				this.lastMaximumRateStartTicks = Clock.ticks();

			else if (this.currentConversations > this.availableConversations)
				this.currentConversations = this.availableConversations;
		}
	}

	/**
	 * Sets that an "ongoing conversation" has completed and calculates the amount of time the device was at max capacity or not in prep
	 * for processing the next group of messages on the queue.
	 */
	public void conversationComplete()
	{
		synchronized (this.syncLock)
		{
			// If we were actually runner at max capacity,
			// and we are due to now have dropped down a level, we just need to 
			// adjust the ticks at max. 
			if (this.currentConversations == this.availableConversations && this.lastMaximumRateStartTicks != 0)
			{
				// Adds the span spent at maximum, for example a stamp of 1000 and now 1600 adds
				// 600 ticks. The stamp is then zeroed so the span is not counted twice.
				this.ticksAtMaximumCapacity += (Clock.ticks() - this.lastMaximumRateStartTicks);
				this.lastMaximumRateStartTicks = 0;
			}

			// Now we can drop back down the conversation lock
			this.currentConversations--;

			// Ensure we never go negative.
			if (this.currentConversations < 0)
				this.currentConversations = 0;
		}
	}

	/**
	 * Gets the number of free slots that are available for new conversations.
	 * 
	 * @return Returns the number of available slots for new conversations
	 */
	public int getAvailableConversations()
	{
		synchronized (this.syncLock)
		{
			// Remaining slots to apply
			int freeSlots = this.availableConversations - this.currentConversations;
			// Never negative, even if the count ever exceeds the total.
			return freeSlots < 0 ? 0 : freeSlots;
		}
	}

	/**
	 * Gets the maximum configured number of conversations that can occur against the drivers.
	 * 
	 * @return The maximum number of conversation object possible 
	 */
	public int getMaximumConversations()
	{
		return this.availableConversations;
	}

	/**
	 * Resets how we store the start and end points of ticks for which we recorded how long the drivers have been at maximum conversation capacity.
	 */
	private void resetLoadTimeCalculation()
	{
		synchronized (this.syncLock)
		{
			this.limiterStartTicks = Clock.ticks();
			this.ticksAtMaximumCapacity = 0;
			// If already at maximum when reset, a new span starts now so the time still at maximum
			// keeps counting.
			this.lastMaximumRateStartTicks = this.currentConversations == this.availableConversations ? Clock.ticks() : 0;
		}
	}

	/**
	 * Gets the time that has occurred for the tracking time at maximum capacity. This data is calculated based off the number of
	 * continuous ticks a driver has been at maximum load status.
	 * 
	 * @return Returns the number of ticks at which the driver has been at maximum load status.
	 */
	public long getTicksAtMaximumCapacity()
	{
		return this.ticksAtMaximumCapacity;
	}

	@Override
	public String toString()
	{
		DecimalFormat df2dp = new DecimalFormat("#.##");

		// The load percentage is current over available, and the maximum-load figure is ticks at
		// maximum over ticks since limiterStartTicks; 600 of 2000 ticks prints 30. A span still
		// open is not included until conversationComplete closes it.
		StringBuilder strBldr = new StringBuilder().append(this.currentConversations).append("/").append(this.availableConversations).append(" (").append(df2dp.format(((double)this.currentConversations / this.availableConversations * 100))).append("%)").append(", Max Load Percentage: [").append(df2dp.format(((double)this.ticksAtMaximumCapacity / (Clock.ticks() - this.limiterStartTicks)) * 100)).append("]");

		return strBldr.toString();
	}

	// For Debugging
	public StringBuffer toDebugJSON(StringBuffer strBldr)
	{
		strBldr.append("{");
		strBldr.append("\"CurrentConversations\":").append(this.currentConversations).append(",");
		strBldr.append("\"AvailableConversations\":").append(this.availableConversations).append(",");
		strBldr.append("\"LastMaxRateStartTicks\":").append(this.lastMaximumRateStartTicks).append(",");
		strBldr.append("\"TicksAtMaxCapacity\":").append(this.ticksAtMaximumCapacity).append(",");
		strBldr.append("\"LimterStartTicks\":").append(this.limiterStartTicks).append("");
		strBldr.append("}");
		return strBldr;
	}

	private short currentConversations = 0;
	private short availableConversations = 0;
	/**
	 * 0 means no span at maximum is being timed.
	 */
	private long lastMaximumRateStartTicks = 0;
	private long ticksAtMaximumCapacity = 0;
	private long limiterStartTicks = 0;
	private final Object syncLock = new Object();
}
