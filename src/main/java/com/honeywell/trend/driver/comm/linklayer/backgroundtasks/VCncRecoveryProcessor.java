/*
 * Retries a virtual CNC's connection after it drops, spacing attempts on the shared background
 * scheduler by how many connections have failed in a row. addCnc creates a recovery object for one
 * CNC and queues its first attempt. run() then either reschedules or starts a connection, and
 * connectionFailed queues the next try. Once cancelled, the object ignores runs and failure
 * reports.
 */
package com.honeywell.trend.driver.comm.linklayer.backgroundtasks;

import com.honeywell.trend.driver.comm.linklayer.BVirtualCnc2;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.logging.Level;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;

public class VCncRecoveryProcessor {
  
  private final VCncBackgroundTaskScheduler taskScheduler;
  
  private static final int MAX_FAILURES_ONE_MIN_RETRY = 5;
  
  private static final int MAX_FAILURES_TWO_MIN_RETRY = 5;
  
  private static final long ONE_MINUTE_RETRY_MS = 60000;
  
  private static final long TWO_MINUTE_RETRY_MS = ONE_MINUTE_RETRY_MS * 2L;
  
  private static final long FIVE_MINUTE_RETRY_MS = 305000L;
  
  private static final TrendContextualisedLogger log = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_V_CNC, "[Recovery Processor]");
  
  public VCncRecoveryProcessor(VCncBackgroundTaskScheduler taskScheduler){
    this.taskScheduler = taskScheduler;
  }

  public ScheduledVCncRecovery addCnc(BVirtualCnc2 cnc){
    ScheduledVCncRecovery recovery = new ScheduledVCncRecovery(cnc);
    recovery.scheduleNextConnectionAttempt();
    return recovery;
  }
  
  /**
   * Example: 3 sequential failures give 60000 ms, and 7 give 305000 ms.
   */
  private static long getRecoveryDelay(BVirtualCnc2 cnc){
    int failures = cnc.getSequentialConnectionFailures();
    if (failures < MAX_FAILURES_ONE_MIN_RETRY){
      return ONE_MINUTE_RETRY_MS;
    }
    if (failures < MAX_FAILURES_TWO_MIN_RETRY){
      return TWO_MINUTE_RETRY_MS;
    }
    return FIVE_MINUTE_RETRY_MS;
  }
  
  public final class ScheduledVCncRecovery
    implements Runnable
  {
    private VCncBackgroundTaskScheduler.ScheduledTask task;
    private final BVirtualCnc2 vcnc;
    private final TrendContextualisedLogger cncLogger;
    /**
     * Once true it stays true; a cancelled recovery never schedules again.
     */
    private boolean cancelled;
    
    private ScheduledVCncRecovery(BVirtualCnc2 vcnc){
      this.vcnc = vcnc;
      cncLogger = vcnc.getLog();
    }
    
    /**
     * An unmounted or already connected CNC ends the cycle here without rescheduling.
     */
    public void run(){
      if (cancelled){
        return;
      }
      if ((!vcnc.isMounted()) || (vcnc.isConnected())){
        return;
      }
      // When shutdownPossible reports that a socket still exists, the attempt is put off by
      // another delay instead of starting a second connection.
      if (vcnc.shutdownPossible()){
        if (cncLogger.isLoggable(Level.FINE)){
          cncLogger.fine("Skipping reconnection attempt as there is already a socket. Will retry.");
        }
        scheduleNextConnectionAttempt();
      } else{
        if (cncLogger.isLoggable(Level.FINE)){
          cncLogger.fine("Starting vCNC connection recovery process...");
        }
        // The task is cleared before activating because this run has used it up. Nothing more is
        // queued until connectionFailed is called.
        task = null;
        vcnc.activateConnection();
      }
    }

    public void connectionSucceeded(){
      if (cncLogger.isLoggable(Level.FINE)){
        cncLogger.fine("Re-connection attempt succeeded.");
      }
    }

    public void connectionFailed(){
      if (cancelled){
        return;
      }
      if (cncLogger.isLoggable(Level.FINE)){
        cncLogger.fine("Re-connection attempt failed. Will try again.");
      }
      // The delay is recomputed from the CNC's current count of sequential failures.
      scheduleNextConnectionAttempt();
    }
    
    public void cancel(){
      if (cancelled){
        return ;
      }
      if (task != null){
        if (cncLogger.isLoggable(Level.FINE)){
          cncLogger.fine("Cancelling pending connection recovery.");
        }
        task.cancel();
        task = null;
      }
      cancelled = true;
    }
    
    private void scheduleNextConnectionAttempt(){
      long delay = VCncRecoveryProcessor.getRecoveryDelay(vcnc);
      // If the scheduler is stopped, task becomes null and no attempt follows.
      task = taskScheduler.schedule(this, delay);
      if (vcnc.getLog().isLoggable(Level.INFO)){
        VCncRecoveryProcessor.log.info(String.format("Scheduled next vCNC reconnection attempt. Will try at %s.", new Object[]{ BAbsTime.now().add(BRelTime.make(delay)).toString(null) }));
      }
    }
  }
}
