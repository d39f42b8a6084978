/*
 * Keeps a link alive by sending an urgent poll request on a background timer and counting replies
 * that time out. scheduleCncPoll queues run() 55 seconds ahead on the shared scheduler. run()
 * sends the request, and its completion either tells the listener of success or counts a miss on
 * timeout. After a timeout the poll is rescheduled until three have been missed; at that point the
 * listener is told instead, and a successful poll does not reschedule here. The cancelled flag and
 * the pending-task field are shared by callers, the timer thread and the completion callback.
 */
package com.honeywell.trend.driver.comm.linklayer.backgroundtasks;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.ResponseTimeoutException;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.linklayer.BVirtualCncConnectionManager2;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.messaging.CncPollRequest;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

public class CncPoller
  implements Runnable
{
  private final MessageCommunicator communicator;
  
  private CncPollListener listener;
  
  private final TrendContextualisedLogger log;
  
  /**
   * Counts timed-out polls since the last cancelCncPoll, which is the only place it is reset to
   * zero.
   */
  private int cncPollsMissed;
  
  /**
   * Set by cancelCncPoll and cleared by scheduleCncPoll. It is checked before sending and again
   * when a reply arrives, so a reply that lands after cancelling is ignored.
   */
  private boolean cancelled;
  
  /**
   * Non-null only while a poll is waiting on the timer; it stops a second poll from being queued.
   */
  private VCncBackgroundTaskScheduler.ScheduledTask cncPollTask;
  
  private static final int MAX_MISSED_CNC_POLLS = 3;
  
  private static final long CNC_POLL_INTERVAL_MS = 55000L;
  
  private static final int DEFAULT_TIMEOUT_DISPATCH_MS = 20000;
  
  private static final int DEFAULT_TIMEOUT_RESPONSE_MS = 5000;
  
  private static final Timeouts POLL_TIMEOUTS = new Timeouts(DEFAULT_TIMEOUT_DISPATCH_MS, DEFAULT_TIMEOUT_RESPONSE_MS);
  
  public CncPoller(MessageCommunicator communicator, TrendContextualisedLogger log){
    this.communicator = communicator;
    this.log = log;
  }
  
  public void setPollListener(CncPollListener listener){
    this.listener = listener;
  }
  
  /**
   * The cancelled flag is cleared even when a poll is already pending, and the method then returns
   * early so at most one poll is queued. If the scheduler has not been started it returns null,
   * which leaves no task and no poll.
   */
  public void scheduleCncPoll(){
    cancelled = false;
    if (cncPollTask != null){
      return ;
    }
    VCncBackgroundTaskScheduler scheduler = BVirtualCncConnectionManager2.getCncTaskScheduler();
    cncPollTask = scheduler.schedule(this, 55000L);
    if (this.log.isLoggable(Level.FINEST)){
      Date time = new Date(System.currentTimeMillis() + 55000L);
      this.log.finest(String.format("Scheduling next CNC poll to be sent at %s.", new Object[]{ time.toString() }));
    }
  }
  
  /**
   * Repeated calls do nothing until scheduleCncPoll clears the flag again.
   */
  public void cancelCncPoll(){
    if (!cancelled){
      cncPollsMissed = 0;
      if (cncPollTask != null){
        cncPollTask.cancel();
        cncPollTask = null;
        if (this.log.isLoggable(Level.FINEST)){
          this.log.finest("Cancelling next CNC poll.");
        }
      }
      cancelled = true;
    }
  }
  
  public void run(){
    try{
      if (!cancelled){
        CncPollRequest request = new CncPollRequest();
        if (this.log.isLoggable(Level.FINER)){
          this.log.finer("Sending next CNC poll.");
        }
        // Sent at urgent priority, allowing 20 s to dispatch and 5 s for the reply.
        CompletableFuture<ResponseMessage> future = communicator.requestMessage(TransactionPriority.URGENT, request, POLL_TIMEOUTS);
        // Only a ResponseTimeoutException counts as a miss. Any other error matches neither
        // branch, so no poll is rescheduled and the listener hears nothing.
        future.whenComplete((resp, err) -> {
          if (cancelled){
            return ;
          }
          if ((err instanceof ResponseTimeoutException)){
            handlePollFail();
          } else if (err == null){
            handlePollSucceeded();
          }
        });
      }
    } finally{
      // Cleared even if sending threw, so a later scheduleCncPoll, including the one from
      // handlePollFail, can queue a fresh task.
      cncPollTask = null;
    }
  }
  
  private void handlePollSucceeded(){
    if (this.log.isLoggable(Level.FINER)){
      this.log.finer("CNC poll succeeded.");
    }
    if (listener != null){
      listener.cncPollSuccceded();
    }
  }
  
  private void handlePollFail(){
    if (this.log.isLoggable(Level.FINER)){
      this.log.finer("Most recent CNC poll failed.");
    }
    cncPollsMissed += 1;
    // Example: the third timeout in a row takes the count from 2 to 3, so the listener is told and
    // no further poll is scheduled.
    if (cncPollsMissed >= 3){
      if (listener != null){
        listener.maxCncPollsFailed();
      }
    } else{
      scheduleCncPoll();
    }
  }
  
  public static interface CncPollListener{
    public void cncPollSuccceded();
    public void maxCncPollsFailed();
    
  }
}
