package com.honeywell.trend.driver.core.jobs;

/**
 * Interface for module discovery task report/notification mechanisms.
 */
public interface ModuleDiscoveryTaskHost {

  /**
   * Logs a message to the task host instance.
   * @param message The message to log.
   */
  void logmsg(String message);

  /**
   * Updates the progress for the specified task.
   * @param task The module discovery task.
   * @param progress The progress percentage.
   */
  void updateProgress(ModuleDiscoveryTask task, int progress);

  /**
   * Indicates that the task has completed successfully.
   * @param task The module discovery task.
   */
  void taskSucceeded(ModuleDiscoveryTask task);

  /**
   * Indicates that the task has completed with failure and provides an exception detailing the failure.
   * @param task The module discovery task.
   * @param ex An exception detailing the failure reason.
   */
  void taskFailed(ModuleDiscoveryTask task, Exception ex);

  /**
   * Indicates that the task has completed either with failure, or was cancelled.
   * @param task The module discovery task.
   */
  void taskFailed(ModuleDiscoveryTask task);

}
