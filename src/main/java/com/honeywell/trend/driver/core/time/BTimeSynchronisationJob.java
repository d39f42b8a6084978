/*
 * Runs one synchronisation pass over the Trend devices found under a container ord. doRun resolves
 * the ord, walks the container and its nested device folders depth-first, and puts a
 * DeviceTimeSyncTask on a FIFO queue for each enabled device whose specs show a time module. It
 * then starts at most two tasks. Each completion triggers the next task through requestComplete,
 * until the queue is empty and no task is in flight, and the job is marked successful. The queue
 * and the start of each task are guarded by one lock, because completions can arrive on other
 * threads. The cancelled flag stops any further dispatch.
 */
package com.honeywell.trend.driver.core.time;

import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceConfiguration;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.driver.BDeviceFolder;
import javax.baja.job.BJob;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a job for giving the devices in the system time corrections.
 * 
 */
@NiagaraType
@NiagaraProperty(name = "ord", type = "BOrd", defaultValue = "BOrd.NULL")
public class BTimeSynchronisationJob extends BJob {

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "ord"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code ord} property.
   * The ord of the container whose child devices, including those in
   * nested device folders, are processed.
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationJob#getOrd
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationJob#setOrd
   */
  public static final Property ord = newProperty(0, BOrd.NULL, null);
  
  /**
   * Get the {@code ord} property.
   * The ord of the container whose child devices, including those in
   * nested device folders, are processed.
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationJob#ord
   */
  public BOrd getOrd() { return (BOrd)get(ord); }
  
  /**
   * Set the {@code ord} property.
   * The ord of the container whose child devices, including those in
   * nested device folders, are processed.
   * @see com.honeywell.trend.driver.core.time.BTimeSynchronisationJob#ord
   */
  public void setOrd(BOrd v) { set(ord, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeSynchronisationJob.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public void doRun(Context cx) throws Exception {
    try {
      // Resolve the named container
      final BComponent c = (BComponent)getOrd().resolve(Sys.getStation()).get();
      // The logger is assigned only after the ord resolves, so it is still null if resolution
      // throws. The catch block below allows for that.
      final BTrendSystem system = TrendUtil.getTrendSystem(c);
      this.systemLogger = getLogger(system);

      // The lock is held while queueing and starting the first tasks. A completion callback that
      // arrives early therefore waits until both initial dispatches are done.
      synchronized(lock) {
        // Find the devices under the container which should have their
        // clocks synchronised.
        queueDevicesForUpdate(c);

        // With no eligible devices, the job succeeds at once and no request is sent.
        if (queue.isEmpty()) {
          // Nothing to synchronise, so move directly to the success state.
          success();
        } else {
          // Start by running up to two items of work
          sendNextRequest();
          // This check stops a second poll from returning null. For example, with one queued
          // device only one request starts, and its completion then sees an empty queue and marks
          // success.
          if (!queue.isEmpty()) {
            sendNextRequest();
          }
        }
      }
    } catch (UnresolvedException e) {
      // Only UnresolvedException is handled here. Any other exception from doRun propagates to the
      // job framework.
      if (systemLogger != null && systemLogger.isLoggable(Level.FINEST)) {
        systemLogger.log(Level.FINEST, "Unexpected error starting time synchronisation job.", e);
      }
      failed(e);
    }
  }
  
  @Override
  public void doCancel(Context cx) throws Exception {
    // The job moves to canceling, sets the flag that sendNextRequest checks, and then goes to
    // canceled. Requests already in flight still run to completion.
    if (this.systemLogger != null && this.systemLogger.isLoggable(Level.INFO)) {
      this.systemLogger.info("Time synchronisation job cancelled by user.");
    }
    // Indicate the job is going to transition to the cancelled state
    setJobState(BJobState.canceling); 
    // Stop any further requests from being sent
    cancelled = true;
    // Move to the cancelled state
    canceled();
  }
  
  /**
   * Queue any time synchronisation tasks which will be run for this container.
   * 
   * @param container The container whose child devices are queued. Child
   * device folders are searched recursively.
   */
  private void queueDevicesForUpdate(BComponent container) {
    // Direct child devices are queued before any folder is searched, so devices in a container
    // come before devices in its subfolders.
    for (BTrendDevice device : container.getChildren(BTrendDevice.class)) {
      final BTrendDeviceConfiguration config = device.getConfiguration();
      final TrendDeviceAddress address = config.getDeviceAddress();
      // This is the per-device time synchronisation flag. It is separate from the system-level
      // enabled flag on the configuration component.
      final boolean enabled = config.getTimeManagement().getEnableTimeSynchronisation();
      
      if (enabled) {
        // Only add to the queue if the specs show a time module.
        final DeviceTimeSyncTask t = new DeviceTimeSyncTask(device);
        if (t.hasTimeModuleSpec()) {
          queue.offer(t);
        } else {
          if (systemLogger.isLoggable(Level.INFO)) {
            systemLogger.info(String.format("Skipping device at address %s for time sync as it does not have a time module.",
                    address));
          }
        }
      } else {
        if (systemLogger.isLoggable(Level.INFO)) {
          systemLogger.info(String.format("Skipping device at address %s for time sync as it is not enabled.",
                  address));
        }
      }
    }
    // Recurse on any child folders as well
    for (BDeviceFolder folder : container.getChildren(BDeviceFolder.class)) {
      // Recursion goes into every nested BDeviceFolder, so the search is depth-first across the
      // whole folder tree.
      queueDevicesForUpdate(folder);
    }
  }
  
  /**
   * Send a request and update the requests state when complete.
   */
  private void sendNextRequest() {
    // After cancellation, the tasks still queued are left in place and never sent.
    if (cancelled) {
      return;
    }
    // The poll is never null, because every caller checks that the queue is non-empty first.
    final DeviceTimeSyncTask task = queue.poll();
    running++;
    final CompletableFuture<TimeSyncResult> future = task.run();
    // The callback runs whether the task succeeded or failed, so one bad device does not stall the
    // chain. If the future has already completed, the callback runs at once in this thread.
    // Because Java monitors are reentrant, the nested requestComplete can take the lock that is
    // already held.
    future.whenComplete((res, err) -> {
      requestComplete();
    });
  }
  
  /**
   * When a request completes then send another request that is queued and if 
   * the queue is empty, mark this job as succeeded.
   */
  private void requestComplete() {
    // Up to two completion chains can call this at once. The lock keeps their polls and the empty
    // check from interleaving.
    synchronized(lock) {
      running--;
      // Only poll the queue when it still holds tasks; the job succeeds when the last task in
      // flight completes.
      if (!queue.isEmpty()) {
        sendNextRequest();
      } else if (running == 0 && !cancelled) {
        if (systemLogger.isLoggable(Level.INFO)) {
          systemLogger.info("Time synchronisation complete.");
        }
        success();
      }
    }
  }
  
  /**
   * Get the time synchronisation logger for a system.
   * 
   * @param  system The system whose logger prefix is used.
   * @return The logger.
   */
  private static TrendContextualisedLogger getLogger(BTrendSystem system) {
    return TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_TIME_SYNC, system.getLoggerPrefix());
  }
  
  /**
   * Whether the job has been cancelled.
   */
  private volatile boolean cancelled;

  /**
   * The number of tasks sent and not yet complete.
   */
  private int running;
  
  /**
   * The lock guards the queue for doRun and for completion callbacks on other threads.
   */
  private final Object lock = new Object();
  /**
   * Tasks run in the order they were queued by the depth-first walk.
   */
  private final Queue<DeviceTimeSyncTask> queue = new LinkedList<>();
  
  /**
   * The logger for information messages.
   */
  private TrendContextualisedLogger systemLogger;
}
