/*
 * Immutable outcome of one device clock update: a success flag plus a reason text that
 * DeviceTimeSyncTask copies into the device's status. Instances come only from the two factories.
 */
package com.honeywell.trend.driver.core.time;

/**
 * The result from time synchronisation.
 * 
 */
public class TimeSyncResult {

  /**
   * The constructor is private, so every result comes from makeSuccess or makeFailed.
   */
  private TimeSyncResult(boolean success, String reason) {
    this.success = success;
    this.reason = reason;
  }
  
  public static TimeSyncResult makeSuccess(String reason) {
    return new TimeSyncResult(true, reason);
  }
  
  public static TimeSyncResult makeFailed(String reason) {
    return new TimeSyncResult(false, reason);
  }
  
  /**
   * Get whether the sync was successful.
   * @return {@code true} when successful. {@code false} otherwise.
   */
  public boolean isSuccessful() {
    return this.success;
  }
  
  /**
   * Get the reason which explains why the sync succeeded or did not succeed.
   * @return The reason. This maps onto the status reason.
   */
  public String getReason() {
    // This text becomes the status string stored with an ok or fault status.
    return this.reason;
  }
  
  private final boolean success;
  private final String reason;
}
