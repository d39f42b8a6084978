/*
 * Lets a task report the priority it is queued under.
 */
package com.honeywell.trend.driver.comm.linklayer;

public interface PrioritisedCommsTask {
    TransactionPriority getQueuedPriority();
}
