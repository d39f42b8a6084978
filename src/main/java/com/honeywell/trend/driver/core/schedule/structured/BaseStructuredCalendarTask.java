/*
 * Reads the calendar module numbered `instance` from a device in two rounds and builds
 * `trendCalendar` from the replies. `configureInitialRequestMessages` enqueues one read that lists
 * the D elements of module E. `handleResponseReceived` turns that reply into batched detail reads
 * tagged READING_CALENDAR_ENTRIES. The detail replies are parsed into `StructuredCalendarEntry`
 * objects, which are added to `trendCalendar`. Each request carries a `CalendarRequestReason` as
 * its state object, and the reply handler uses it to choose a branch and stores it in
 * `lastRequestReason`.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.messaging.AttributeCommsResponse;
import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.baja.driver.util.BDescriptor;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCalendarSchedule;

public abstract class BaseStructuredCalendarTask
  extends BaseStructuredScheduleTask
{
  protected BCalendarSchedule niagaraCalendar;
  protected final StructuredCalendar trendCalendar;

  /**
   * Always passes true for advancedScheduling to the base class, so calendar tasks report
   * `supportsAdvancedScheduling()` as true.
   */
  protected BaseStructuredCalendarTask(BDescriptor descriptor, MessageCommunicator messageCommunicator, TrendDeviceAddress address, int instance, Timeouts timeouts, TrendContextualisedLogger logger)
  {
    super(descriptor, messageCommunicator, address, true, instance, timeouts, logger);

    trendCalendar = new StructuredCalendar();
  }

  /**
   * The cast throws ClassCastException if the schedule passed is not a `BCalendarSchedule`.
   */
  public void setNiagaraSchedule(BAbstractSchedule niagaraSchedule)
  {
    niagaraCalendar = (BCalendarSchedule)niagaraSchedule;
  }

  protected void configureInitialRequestMessages()
  {
    // The instance is formatted into the datafield, so instance 3 gives E3(D(u)). The reason tag
    // sends the reply to the FINDING_CALENDAR_ENTRIES branch.
    enqueueRequest(getMessagePriority(), makeStructuredReadRequest(String.format("E%d(D(u))", new Object[] { Integer.valueOf(instance) })), timeouts, CalendarRequestReason.FINDING_CALENDAR_ENTRIES);
  }

  protected void handleResponseReceived(ResponseMessage reply, RequestMessage request, Object state)
  {
    // Every request this class enqueues carries a `CalendarRequestReason`, so the cast holds for
    // them; any other state object would throw ClassCastException here.
    lastRequestReason = ((CalendarRequestReason)state);
    TransactionPriority priority;
    Collection<RequestMessage> msgs;
    // The case labels are enum ordinals in declaration order: 1 is FINDING_CALENDAR_ENTRIES, 2 is
    // READING_CALENDAR_ENTRIES and 3 is WRITING_CHANGES. Reordering `CalendarRequestReason`
    // therefore changes which branch runs, and UNSPECIFIED (0) matches no case and does nothing.
    switch (lastRequestReason.ordinal()) {
    case 2:
      // Detail reply: every D element under every E module becomes one entry. The cast assumes the
      // reply is an `AttributeCommsResponse`.
      StrategyElementTreeRoot tree = ((AttributeCommsResponse)reply).getSETR();
      for (ModuleElement calendar : tree.modules("E")) {
        for (AbstractStrategyElement entry : calendar.elements("D")) {
          processCalendarEntry(entry);
        }
      }
      break;
    case 3:
      // Write replies set the task fault from the lexicon only on NAK or SYN; any other reply
      // leaves the fault unchanged.
      if (reply.isNAK())
        setFault(lexicon.get("CommsError.NotAcknowledged"));
      else if (reply.isSYN())
        setFault(lexicon.get("CommsError.NotDelivered"));
      break;
    case 1:
      // Discovery reply: the priority is read once, and every batched detail read from every E
      // module is enqueued at it.
      priority = getMessagePriority();

      for (ModuleElement module : ((AttributeCommsResponse)reply).getSETR().modules("E")) {
        msgs = processFoundCalendarEntryInstances(module.elements("D"));
        for (RequestMessage msg : msgs)
          enqueueRequest(priority, msg, timeouts, CalendarRequestReason.READING_CALENDAR_ENTRIES);
      }
    }
  }

  /**
   * Builds one E<instance>(D<index>(*)) item per entry and packs up to four items per request,
   * separated by commas. For example, six entries give two requests holding four and two items,
   * and an empty list yields no requests.
   */
  private Collection<RequestMessage> processFoundCalendarEntryInstances(List<AbstractStrategyElement> entries)
  {
    List msgs = new ArrayList();

    Queue reqs = new LinkedList();
    for (AbstractStrategyElement entry : entries) {
      reqs.offer(String.format("E%d(D%d(*))", new Object[] { Integer.valueOf(instance), Integer.valueOf(entry.getElementIndex()) }));
    }

    StringBuilder sb = new StringBuilder();
    while (!reqs.isEmpty())
    {
      String e1 = (String)reqs.poll();
      String e2 = !reqs.isEmpty() ? (String)reqs.poll() : null;
      String e3 = !reqs.isEmpty() ? (String)reqs.poll() : null;
      String e4 = !reqs.isEmpty() ? (String)reqs.poll() : null;

      sb.append(e1);
      if (e2 != null) sb.append(',').append(e2);
      if (e3 != null) sb.append(',').append(e3);
      if (e4 != null) sb.append(',').append(e4);

      msgs.add(makeStructuredReadRequest(sb.toString()));
      // Clearing the builder lets the next group start from an empty string.
      sb.setLength(0);
    }

    return msgs;
  }

  /**
   * Copies each parameter of a detail element into a new entry and adds it to `trendCalendar`. Any
   * exception is logged at FINE and only that entry is skipped, so the remaining elements are
   * still processed.
   */
  private void processCalendarEntry(AbstractStrategyElement elem)
  {
    try {
      StructuredCalendarEntry entry = new StructuredCalendarEntry();
      entry.setIndex(elem.getElementIndex());
      entry.setLabel(elem.parameter("$"));
      entry.setStartDay(elem.parameter("S"));
      entry.setStartMonth(elem.parameter("O"));
      entry.setStartYear(elem.parameter("Y"));
      entry.setEndDay(elem.parameter("E"));
      entry.setEndMonth(elem.parameter("T"));
      entry.setEndYear(elem.parameter("R"));
      entry.setDayOfWeek(elem.parameter("A"));
      entry.setWeekOfMonth(elem.parameter("W"));
      entry.setDateOption(elem.parameter("u"));

      trendCalendar.addEntry(entry);
    } catch (Exception e) {
      if (logger.isLoggable(Level.FINE))
        logger.log(Level.FINE, String.format("Error creating entry for calendar %d.", new Object[] { Integer.valueOf(instance) }), e);
    }
  }

  protected static enum CalendarRequestReason
  {
    UNSPECIFIED, 
    FINDING_CALENDAR_ENTRIES, 
    READING_CALENDAR_ENTRIES, 
    WRITING_CHANGES;
  }

  /**
   * Overwritten on every reply before branching; stays UNSPECIFIED until the first reply arrives.
   */
  protected CalendarRequestReason lastRequestReason = CalendarRequestReason.UNSPECIFIED;
}
