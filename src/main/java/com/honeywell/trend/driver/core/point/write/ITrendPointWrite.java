/*
 * Contract for writing a value, which reports its progress to a stage monitor and sends its
 * request at a given dispatch priority.
 */
package com.honeywell.trend.driver.core.point.write;

import com.honeywell.trend.driver.comm.linklayer.TransactionDispatcher.StageMonitor;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;

@FunctionalInterface
public interface ITrendPointWrite {

  void writeValue (StageMonitor mainMonitor , TransactionPriority dispatchPriority);
}
