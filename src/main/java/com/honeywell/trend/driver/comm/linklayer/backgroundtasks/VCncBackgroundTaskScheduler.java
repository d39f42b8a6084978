/*
 * Wraps one java.util.Timer so background jobs can run once after a delay and be cancelled. start
 * must be called before schedule, which otherwise returns null. stop discards the timer and any
 * tasks still waiting. Each ScheduledTask holds its TimerTask only until the task fires or is
 * cancelled.
 */
package com.honeywell.trend.driver.comm.linklayer.backgroundtasks;

import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.TrendLogUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

public class VCncBackgroundTaskScheduler
{
  private Timer timer;
  
  private static final TrendContextualisedLogger log = TrendLogUtil.getLogger(TrendLogUtil.LOGGER_NAMES.TREND_V_CNC, "[BackgroundScheduler]");
  
  public void start(){
    // The timer uses a daemon thread, so a pending task does not keep the JVM alive.
    timer = new Timer("Trend:vcnc-background-scheduler", true);
  }
  
  public void stop(){
    if (timer != null){
      timer.cancel();
      timer = null;
    }
  }
  
  public ScheduledTask schedule(Runnable runnable, long delay){
    if (timer != null){
      ScheduledTask pending = new ScheduledTask(runnable);
      timer.schedule(pending.timerTask, delay);
      return pending;
    }
    return null;
  }
  
  public static final class ScheduledTask{
    private TimerTask timerTask;

    ScheduledTask(final Runnable runnable){
      this.timerTask = new TimerTask(){
        public void run(){
          try{
            // The reference is dropped before running, so a cancel during or after the run does
            // nothing.
            timerTask = null;
            runnable.run();
          } catch (Exception e){
            if (log.isLoggable(Level.FINEST)){
              log.log(Level.FINEST, "Unexpected error when running background vCNC task.", e);
            }
          }
        }
      };
    }

    public void cancel(){
      try{
        if (timerTask != null){
          timerTask.cancel();
          if (log.isLoggable(Level.FINER)){
            log.finer("Cancelled scheduled background CNC task.");
          }
        }
      } catch (Exception e){
        if (log.isLoggable(Level.FINEST)){
          log.log(Level.FINEST, "Unexpected error when cancelling background vCNC task.", e);
        }
      } finally{
        // Cleared in every case, so repeated cancel calls do nothing.
        timerTask = null;
      }
    }
  }
}
