/*
 * Single-call contract for polling points through a transaction stage monitor at a chosen
 * transaction priority.
 */
package com.honeywell.trend.driver.core.point.read;

import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;

@FunctionalInterface
public interface ITrendPointRead {
    void pollPoints(TransactionDispatcher.StageMonitor moduleSensor, TransactionPriority transactionPriority);
}
