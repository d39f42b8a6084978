/*
 * Shared base for the schedule import and export message tasks: it holds the device descriptor,
 * address, instance and timeouts, and adds fault tracking, time zone handling and Trend datafield
 * limits. today() takes the current time from a replaceable supplier and moves it into the Trend
 * system's time zone, falling back to the station's local zone. setFault records a cause and fires
 * a failed completion event, which listeners read back through isFault and getFaultCause. When all
 * requests have been sent, the subclass's queueNextCommsRequestsOrFinish decides whether to queue
 * more or finish. Export tasks send at HIGH priority and import tasks at NORMAL.
 */
package com.honeywell.trend.driver.core.schedule;

import com.honeywell.trend.driver.comm.AbstractSequencedMessageTask;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.util.function.Supplier;
import java.util.logging.Level;

import javax.baja.driver.util.BDescriptor;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.Lexicon;

/**
 * The base class to the schedule export and import task. It implements many
 * of the common used functions such as processing timezone information.
 */
public abstract class BaseSequencedScheduleTask extends AbstractSequencedMessageTask
{
  protected final int instance;
  protected final TrendDeviceAddress address;
  protected final Timeouts timeouts;
  protected final BDescriptor descriptor;
  
  /**
   * Stays false until setFault; no method in this class clears it.
   */
  protected boolean fault;
  protected String faultCause;

  /**
   * Defaults to BAbsTime::now; setCurrentTimeFn can replace it, and today() reads it.
   */
  protected Supplier<BAbsTime> currentTimeFn;
  
  protected final static Lexicon lexicon =
    Lexicon.make(BaseSequencedScheduleTask.class);

  /**
   * Datafield length limits for writes, with and without a PIN; getMaximumWriteDatafieldLength
   * picks one.
   */
  protected final static int MAX_DATAFIELD_LENGTH_WITH_PIN = 80;
  protected final static int MAX_DATAFIELD_LENGTH_WITHOUT_PIN = 90; 
  
  protected BaseSequencedScheduleTask(BDescriptor descriptor, 
          MessageCommunicator commLink, TrendDeviceAddress trendDeviceAddress, 
          int instanceId, Timeouts timeouts, TrendContextualisedLogger logger)
  {
    super(commLink, logger);

    this.descriptor = descriptor;
    this.address = trendDeviceAddress;
    
    this.instance = instanceId;
    this.timeouts = timeouts;

    currentTimeFn = BAbsTime::now;
  }
  /**
   * Set copy of the exportable schedule to import into.
   */
  public abstract void setNiagaraSchedule(BAbstractSchedule niagaraSchedule);

  /**
   * Function to get current time as associated with the system time zone.
   * Normally, this will be synchronised with {@link BAbsTime#now} but can
   * be overriden to cater for differences between station time and site time.
   *
   * @param currentTimeFn
   */
  public void setCurrentTimeFn(Supplier<BAbsTime> currentTimeFn)
  {
      this.currentTimeFn = currentTimeFn;
  }
  
  /**
   * This method obtains the time zone for the TREND system.
   *
   * @return The time zone for the TREND system.
   */
  private BTimeZone getSystemTimeZone()
  {
    // Uses the system's time zone when a Trend system is found and it is set; otherwise uses the
    // station's local zone.
    final BTrendSystem system =
        TrendUtil.getTrendSystem(descriptor);
    
    final BTimeZone tz = (system != null) ? system.getTimezone() : BTimeZone.NULL;
    
    return (tz.isNull()) ? BTimeZone.getLocal() : tz;
  }
  
  /**
   * Convenience method to get today's date (at midnight) as it would
   * be if taking place (and having the clock) at the LCS.<p>
   *
   * The current time is taken from the function set by
   * {@link #setCurrentTimeFn(Supplier)}, which defaults to {@link BAbsTime#now}.
   *
   * @return The current system date at midnight.
   */
  public BAbsTime today()
  {
    // Converts the current instant into the system time zone first, so the date reflects that
    // zone; for example, an instant that is already the next day in the site zone yields the next
    // day.
    BAbsTime tm = BAbsTime.make(currentTimeFn.get(), getSystemTimeZone());

    // Keeps only the date and sets the time to midnight in the same zone.
    tm = BAbsTime.make(tm.getDate(), BTime.MIDNIGHT, tm.getTimeZone());

    return tm;
  }
  
  protected void logTimeZoneInfo()
  {
    try
    {
      // All the work, including today(), is done only when FINE logging is on; exceptions are
      // ignored so logging can never stop the task.
      if (logger.isLoggable(Level.FINE))
      {
        final BTimeZone defaultZone = BTimeZone.getLocal();
        final BTimeZone siteZone = getSystemTimeZone();
        final BAbsTime today = today();
        
        if (siteZone.equivalent(defaultZone))
        {
          logger.fine(String.format(
            "Station and system are configured to use the same time zone: %s",
            defaultZone.getId()));
        }
        else
        {
          logger.fine(String.format(
            "Different time zones are in use for station (%s) and site (%s).",
            defaultZone.getId(), siteZone.getId()));
          
          logger.fine(String.format(
              "Current date in system time zone is %d %s %d.",
              today.getDay(),
              today.getMonth().getDisplayTag(Context.NULL),
              today.getYear()));
        }
      }
    }
    catch (Exception e)
    {
    }
  }
  
  public void setFault(String cause)
  {
    fault = true;
    faultCause = cause;
    
    // The fault fields are set before the event fires, so a listener that reads getFaultCause
    // during taskCompleted already sees the cause.
    fireTaskCompletedEvent(false);
  }
  
  public boolean isFault()
  {
    return fault;
  }
  
  public String getFaultCause()
  {
    return faultCause;
  }

  @Override
  protected void allRequestsSent()
  {
    // When a batch has been sent, the subclass either queues the next requests or finishes.
    queueNextCommsRequestsOrFinish();
  }
  
  protected TransactionPriority getMessagePriority()
  {
    // don't throttle time schedule export task
    if (isImportTask() == false)
      return TransactionPriority.HIGH;
    else
      return TransactionPriority.NORMAL;
  }
  
  protected abstract boolean isImportTask();
  
  protected abstract void queueNextCommsRequestsOrFinish();
  
  /**
   * Returns 80 when the device needs a PIN and 90 when it does not.
   */
  protected int getMaximumWriteDatafieldLength()
  {
    final BTrendDevice device = TrendUtil.getTrendDevice(descriptor);
    
    if (device == null || device.requiresPin())
    {
      return MAX_DATAFIELD_LENGTH_WITH_PIN;
    }
    else
    {
      return MAX_DATAFIELD_LENGTH_WITHOUT_PIN;
    }
  }

  protected String tryAddPin(String datafield, String pin)
  {
    final BTrendDevice device = TrendUtil.getTrendDevice(descriptor);
    
    // The datafield is left as is only when the device is known and needs no PIN; otherwise a
    // non-null pin is put in front of it.
    if (device != null && device.requiresPin() == false)
      return datafield;
    else
      return (pin != null) ? pin + datafield : datafield;
  }
  
}
