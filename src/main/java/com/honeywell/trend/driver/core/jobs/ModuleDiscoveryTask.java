/*
 * Contract for a discovery task bound to one device; the task is named by one of the TaskNames
 * constants, started by discover and stopped early by cancel.
 */
package com.honeywell.trend.driver.core.jobs;

import com.honeywell.trend.driver.core.BTrendDevice;

/**
 * Interface for module discovery tasks.
 */
public interface ModuleDiscoveryTask {

  /**
   * Helper class to aid identification of discovery tasks.
   */
  final class TaskNames {

    public static final String POINT_TASK = "Points";
    public static final String HISTORY_TASK = "Histories";
    public static final String TIME_SCHEDULE_TASK = "Schedules";

    /**
     * The private constructor keeps TaskNames a holder for constants only.
     */
    private TaskNames() {}

  }

  /**
   * The target device supported by the task.
   * @return The target device.
   */
  BTrendDevice getDevice();

  /**
   * The module discovery task name.
   * @return The task name.
   */
  String getName();

  /**
   * Starts the module discovery tasks.
   */
  void discover();

  /**
   * Cancels the running module discovery task.
   */
  void cancel();

}
