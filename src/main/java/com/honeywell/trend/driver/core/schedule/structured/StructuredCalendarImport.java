/*
 * Imports a Trend calendar module into Niagara after its entries have been read. It builds a fresh
 * calendar schedule from the entries and hands it to the descriptor's import extension. One event
 * is added per entry, and an entry whose parameters cannot be converted is logged and skipped
 * instead of failing the whole import. Any other exception ends the task with that failure.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.util.logging.Level;

import com.honeywell.trend.driver.core.schedule.BTrendScheduleImport;
import javax.baja.driver.util.BDescriptor;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.sys.InvalidEnumException;
import javax.baja.sys.Property;
import javax.baja.util.BFormat;

public class StructuredCalendarImport extends BaseStructuredCalendarTask
{

  public StructuredCalendarImport(BDescriptor descriptor, MessageCommunicator messageCommunicator,
                                  TrendDeviceAddress address, int subordinateAddress, Timeouts timeouts,
                                  TrendContextualisedLogger logger)
  {
    super(descriptor, messageCommunicator, address, subordinateAddress, timeouts, logger);
  }

  @Override
  protected boolean isImportTask()
  {
    return true;
  }

  @Override
  protected void queueNextCommsRequestsOrFinish()
  {
    try
    {
      // The working calendar must exist before entries are added to it. It is handed over only
      // after all entries have been processed.
      createWorkingCalendar();
      updateNiagaraCalendarFromTrendModel();
      copyWorkingCalendarToSubordinate();
      if (!isComplete())
      {
        fireTaskCompletedEvent(true);
      }
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE,
                   String.format("Error processing received text comms for imported calendar module E%d.", instance), e);
      }
      fireTaskCompletedEvent(e);
    }
  }

  private void createWorkingCalendar()
  {
    this.workingCalendar = new BCalendarSchedule();
    // The new calendar keeps the existing Niagara calendar's expired-event cleanup setting rather
    // than the default.
    workingCalendar.setCleanupExpiredEvents(niagaraCalendar.getCleanupExpiredEvents());
  }

  private void copyWorkingCalendarToSubordinate()
  {
    ((BTrendScheduleImport)descriptor).copyImportedSchedule(workingCalendar);
    // Dropping the reference means the next run always starts from an empty calendar.
    this.workingCalendar = null;
  }

  private void updateNiagaraCalendarFromTrendModel()
  {
    for (StructuredCalendarEntry event : trendCalendar.getEntries())
    {
      processTrendCalendarEntry(event);
    }

  }

  private void processTrendCalendarEntry(final StructuredCalendarEntry entry)
  {
    try
    {
      // Today is supplied by reference so the entry can derive dates relative to the current day.
      final BAbstractSchedule schedule = entry.createEventDaysSchedule(descriptor, this::today);
      // A trailing '?' on the slot name asks Niagara to make the name unique, so entries with
      // duplicate labels are all added. The display name then shows the plain label.
      final Property prop = workingCalendar.add(entry.getLabel() + '?', schedule);
      workingCalendar.setDisplayName(prop, BFormat.make(entry.getLabel()), null);
    }
    catch (InvalidEnumException e)
    {
      if (logger.isLoggable(Level.INFO))
      {
        logger.log(Level.INFO, "Invalid date parameters in calendar entry. Ignoring. ", e);
      }
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.INFO))
      {
        logger.log(Level.INFO, "Unexpected error reading calendar entry parameters. ", e);
      }
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException)e;
      }
      throw new RuntimeException(e);
    }
  }

  private BCalendarSchedule workingCalendar;
}
