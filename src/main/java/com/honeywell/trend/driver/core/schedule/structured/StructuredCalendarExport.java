/*
 * Exports the Niagara calendar to a Trend calendar module by reconciling it with the entries
 * already read from the controller. When reading finishes, every existing entry is first marked
 * DELETED. Niagara events are then converted into entries. Identical existing entries are kept as
 * UNCHANGED, leftover existing slots are overwritten as MODIFIED, and only the surplus becomes NEW
 * with a fresh index. Whatever is still DELETED is removed. Finally one change tree per state is
 * turned into text requests, and the task completes once no requests remain queued.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.NonContinuationTextCommsGenerator;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.schedule.ExportFaultException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.driver.util.BDescriptor;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCustomSchedule;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;

public class StructuredCalendarExport extends BaseStructuredCalendarTask implements StructuredEventExporter
{

  public StructuredCalendarExport(BDescriptor descriptor, MessageCommunicator messageCommunicator,
                                  TrendDeviceAddress address, String pin, int subordinateAddress, int monthsToExport,
                                  Timeouts timeouts, TrendContextualisedLogger logger)
  {
    super(descriptor, messageCommunicator, address, subordinateAddress, timeouts, logger);
    // The pin is appended to every generated datafield in buildRequestsFromChangeTree.
    this.pin = pin;
    this.monthsToExport = monthsToExport;
    this.usedEntryIds = new HashSet<>();
  }

  @Override
  protected boolean isImportTask()
  {
    return false;
  }

  /**
   * Number of months to export.
   */
  @Override
  public int getMonthsToExport()
  {
    return monthsToExport;
  }

  @Override
  protected void queueNextCommsRequestsOrFinish()
  {
    try
    {
      // Only a find or read reason starts the comparison. Any other reason, including the
      // WRITING_CHANGES used for the queued writes, skips it and just checks for completion.
      if (lastRequestReason == CalendarRequestReason.FINDING_CALENDAR_ENTRIES ||
          lastRequestReason == CalendarRequestReason.READING_CALENDAR_ENTRIES)
      {
        allReadsCompleted();
      }
      // If the comparison queued writes, completion waits until they have been sent. With nothing
      // queued, the task completes successfully here, at most once because isComplete is checked.
      if (!isComplete() && !hasQueuedRequests())
      {
        fireTaskCompletedEvent(true);
      }
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE,
                   String.format("Error when processing received data for exported calendar E%d.", instance), e);
      }

      // Any exception ends the task with that failure instead of leaving it waiting for more
      // responses.
      fireTaskCompletedEvent(e);
    }
  }

  protected void allReadsCompleted()
  {
    // The order is required: change states must be reset, then reconciled, before messages are
    // built from them. An ExportFaultException, such as too many events, skips message building
    // and becomes a fault.
    try
    {
      prepareForTimeScheduleUpdate();
      updateTrendModelFromNiagaraCalendar();
      createCalendarChangeMessages();
    }
    catch (ExportFaultException e)
    {
      setFault(e.getMessage());
    }
  }

  private void prepareForTimeScheduleUpdate()
  {
    logTimeZoneInfo();
    // Indices are collected afresh on each pass, so ids from an earlier attempt do not block
    // reuse.
    usedEntryIds.clear();
    for (StructuredCalendarEntry calEntry : trendCalendar.getEntries())
    {
      // Starting everything as DELETED means any controller entry not claimed by reconciliation is
      // removed.
      calEntry.setChangeState(ScheduleElementChangeState.DELETED);
    }
  }


  private void updateTrendModelFromNiagaraCalendar() throws ExportFaultException
  {
    BAbsTime today = today();
    List<BAbstractSchedule> calendarEvents = new ArrayList<>(Arrays.asList(niagaraCalendar.getChildren(
        BAbstractSchedule.class)));


    List<StructuredCalendarEntry> existingEvents = new ArrayList<>();
    trendCalendar.getEntries().forEach(existingEvents::add);
    // Sorting by index makes createOrUpdateEntryFromNiagaraSchedule reuse the lowest-numbered
    // leftover slots first.
    existingEvents.sort(Comparator.comparingInt(StructuredEvent::getIndex));

    List<StructuredCalendarEntry> convertedEntries = new ArrayList<>();
    for (BAbstractSchedule calendarEvent : calendarEvents)
    {
      // Custom schedules and incompatible week-and-day events become one dated entry per
      // occurrence rather than a single pattern entry.
      if (isUnconvertableEvent(calendarEvent))
      {
        convertedEntries.addAll(expandCustomScheduleOccurrences(calendarEvent));
      }
      else if (calendarEvent.isEffective(today))
      {
        convertedEntries.add(convertToCalendarEntry(calendarEvent));
      }
      else
      {
        // An event not effective today is kept only if it becomes effective at some later time. A
        // null result means it never does, so it is dropped.
        BAbsTime nextEffective = calendarEvent.next(true, today, BAbsTime.END_OF_TIME);
        if (nextEffective != null)
        {
          convertedEntries.add(convertToCalendarEntry(calendarEvent));
        }
        else if (logger.isLoggable(Level.FINE))
        {
          logger.fine(String
                          .format("Event \"%s\" of calendar E%d is not effective after today, so will not be exported.",
                                  calendarEvent.getDisplayName(Context.NULL), instance));
        }
      }


    }

    // The limit counts converted entries, including each expanded occurrence. For example, one
    // custom schedule yielding 1000 dates alone exceeds 999.
    checkForTooManyEvents(convertedEntries);

    // Matching must happen first, so identical entries keep their slots and only real differences
    // consume leftover slots. Example: existing entries 1 and 2, converted A equivalent to entry
    // 2, converted B unmatched. A is dropped and entry 2 becomes UNCHANGED, then B is written into
    // entry 1 as MODIFIED.
    markAndRemoveUnmodifiedEntries(convertedEntries, existingEvents);

    for (StructuredCalendarEntry convertedEntry : convertedEntries)
    {
      createOrUpdateEntryFromNiagaraSchedule(convertedEntry, existingEvents);
    }

  }

  private boolean isUnconvertableEvent(final BAbstractSchedule sourceEvent)
  {

    // Custom schedules are always expanded. Week-and-day schedules are expanded only when
    // isIncompatibleWeekAndDayEvent says so. Every other type converts directly.
    if (sourceEvent instanceof BCustomSchedule)
    {
      return true;
    }
    else if (sourceEvent instanceof BWeekAndDaySchedule)
    {
      final BWeekAndDaySchedule weekAndDaySchedule = (BWeekAndDaySchedule)sourceEvent;
      if (isIncompatibleWeekAndDayEvent(weekAndDaySchedule))
      {
        return true;
      }
    }
    return false;
  }

  private void checkForTooManyEvents(final List<StructuredCalendarEntry> convertedEntries) throws ExportFaultException
  {

    int max = MAX_CALENDAR_EVENT_INSTANCES;
    int count = convertedEntries.size();

    if (count > max)
    {
      if (logger.isLoggable(Level.WARNING))
      {
        logger.warning(String
                           .format("The calendar exported to E%d has too many events (%d) and cannot be written. Maximum is %d.",
                                   instance, count, max));
      }
      // The fault text reports both the count and the maximum.
      throw new ExportFaultException(lexicon.getText("ScheduleExport.status.tooManyCalendarEvents",
                                                     new Object[]{Integer.valueOf(count), Integer.valueOf(max)}));
    }

  }

  private void markAndRemoveUnmodifiedEntries(List<StructuredCalendarEntry> convertedEntries,
                                              List<StructuredCalendarEntry> existingEntries)
  {
    for (ListIterator<StructuredCalendarEntry> iter = convertedEntries.listIterator(); iter.hasNext(); )
    {
      StructuredCalendarEntry convertedEntry = iter.next();
      Optional<StructuredCalendarEntry> maybeExisting = matchExistingEntry(convertedEntry, existingEntries);
      if (maybeExisting.isPresent())
      {
        // Removing the matched entry from both lists prevents one existing entry from satisfying
        // two identical Niagara events. Each duplicate needs its own slot.
        iter.remove();
        StructuredCalendarEntry existingEntry = maybeExisting.get();
        existingEntries.remove(existingEntry);
        usedEntryIds.add(existingEntry.getIndex());
        existingEntry.setChangeState(ScheduleElementChangeState.UNCHANGED);
      }
    }
  }

  private static Optional<StructuredCalendarEntry> matchExistingEntry(StructuredCalendarEntry toMatch,
                                                                      Collection<StructuredCalendarEntry> existingEntries)
  {
    return existingEntries.stream().filter(x -> x.equivalent(toMatch)).findFirst();
  }

  private StructuredCalendarEntry createOrUpdateEntryFromNiagaraSchedule(StructuredCalendarEntry convertedEntry,
                                                                         List<StructuredCalendarEntry> existingEntries)
  {
    // The head of the index-sorted list is the lowest leftover index. When none remain, the entry
    // is appended as NEW with an index from findUnusedId. That index is recorded in usedEntryIds
    // so later calls see it as taken.
    StructuredCalendarEntry existingEntry = !existingEntries.isEmpty() ? existingEntries.remove(0) : null;
    if (existingEntry == null)
    {
      convertedEntry.setChangeState(ScheduleElementChangeState.NEW);
      convertedEntry.setIndex(findUnusedId(usedEntryIds));
      usedEntryIds.add(convertedEntry.getIndex());
      trendCalendar.addEntry(convertedEntry);
      return convertedEntry;
    }
    // Overwriting keeps the controller's existing index, so the change is a write to that entry
    // rather than a delete plus a create.
    existingEntry.copyParameters(convertedEntry);
    existingEntry.setChangeState(ScheduleElementChangeState.MODIFIED);
    usedEntryIds.add(existingEntry.getIndex());
    return existingEntry;
  }

  private StructuredCalendarEntry convertToCalendarEntry(BAbstractSchedule sourceSchedule)
  {
    final StructuredCalendarEntry entry = new StructuredCalendarEntry();
    // Labels pass through checkAndTruncateEventLabel before the remaining date fields are filled
    // by updateStructuredEvent.
    entry.setLabel(checkAndTruncateEventLabel(sourceSchedule.getDisplayName(null)));
    updateStructuredEvent(sourceSchedule, entry);
    return entry;
  }


  private void createCalendarChangeMessages()
  {
    // Each state yields its own batch because each uses a different message class.
    Collection<RequestMessage> writes = buildRequestsFromChangeTree(ScheduleElementChangeState.MODIFIED);
    Collection<RequestMessage> creates = buildRequestsFromChangeTree(ScheduleElementChangeState.NEW);
    Collection<RequestMessage> deletes = buildRequestsFromChangeTree(ScheduleElementChangeState.DELETED);

    // No messages in any batch means the reconciliation found the controller already matching.
    if (writes.isEmpty() && creates.isEmpty() && deletes.isEmpty())
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.fine(String.format("Nothing to export for calendar E%d, the controller is already up to date.",
                                  instance));
      }
    }
    else
    {
      TransactionPriority pri = getMessagePriority();
      // Requests are queued in this order: modifications, then creations, then deletions. All
      // share one priority and the WRITING_CHANGES reason, which stops the comparison from
      // rerunning when they complete.
      writes.forEach((msg) -> enqueueRequest(pri, msg, timeouts, CalendarRequestReason.WRITING_CHANGES));
      creates.forEach((msg) -> enqueueRequest(pri, msg, timeouts, CalendarRequestReason.WRITING_CHANGES));
      deletes.forEach((msg) -> enqueueRequest(pri, msg, timeouts, CalendarRequestReason.WRITING_CHANGES));
    }

  }


  private Collection<RequestMessage> buildRequestsFromChangeTree(final ScheduleElementChangeState state)
  {
    List<RequestMessage> messages = new ArrayList<>();
    StrategyElementTreeRoot root = new StrategyElementTreeRoot();
    // The module element is E with this calendar's instance, and the entries in the requested
    // state hang beneath it.
    ModuleElement calendarElement = new ModuleElement("E", instance, -1);
    root.addElement(calendarElement);

    trendCalendar.updateTreeForChangeState(calendarElement, state);

    // An empty module element means no entry has this state, so an empty list is returned and no
    // message is sent.
    if (!calendarElement.isEmpty())
    {
      // The generator splits the tree into datafields no longer than
      // getMaximumWriteDatafieldLength. Each datafield becomes one request carrying the pin and
      // the state's message class.
      NonContinuationTextCommsGenerator generator = new NonContinuationTextCommsGenerator(
          getMaximumWriteDatafieldLength())
      {
        @Override
        protected void onDatafieldGenerated(final String datafield, final int maxDepth)
        {
          final String msg = StructuredCalendarExport.this.tryAddPin(datafield, StructuredCalendarExport.this.pin);
          messages.add(StructuredCalendarExport.this.makeStructuredRequest(state.msgClass(), msg));

        }
      };

      root.addElement(calendarElement);
      root.accept(generator);


    }
    return messages;
  }


  private List<StructuredCalendarEntry> expandCustomScheduleOccurrences(final BAbstractSchedule sourceEvent)
  {
    final BAbsTime today = today();
    final BAbsTime until = getEndTimeForEventExport(today);
    final ArrayList<StructuredCalendarEntry> results = new ArrayList<>();

    // Searching from one millisecond before today lets an occurrence that starts exactly at today
    // be found. Each later search resumes from the previous occurrence, and searching stops at the
    // export end time.
    for (BAbsTime time = sourceEvent.next(true, today.subtract(BRelTime.make(1L)), until);
         time != null && time.isBefore(until); time = sourceEvent.next(true, time, until))
    {
      BAbsTime start = time;
      StructuredCalendarEntry expandedEvent = new StructuredCalendarEntry();
      expandedEvent.setLabel(checkAndTruncateEventLabel(sourceEvent.getDisplayName(null)));
      expandedEvent.setStartDay(start.getDay());
      expandedEvent.setStartMonth(niagaraMonthToTrend(start.getMonth().getOrdinal()));
      expandedEvent.setStartYear(start.getYear());
      // An entry defaults to a single dated pattern and becomes a range only when the occurrence
      // lasts past its first day.
      expandedEvent.setDateOption(DateOption.DATE_PATTERN);

      BAbsTime finish = sourceEvent.next(false, time, until);
      if (finish != null)
      {
        // The time the event stops being effective is moved back one day to get its last effective
        // day. Example: effective from 3 March and ending at the start of 6 March gives a range of
        // 3 to 5 March. If the last day is not after the start, the entry stays a single date.
        finish = finish.prevDay();
        if (finish.isAfter(start))
        {
          expandedEvent.setEndDay(finish.getDay());
          expandedEvent.setEndMonth(niagaraMonthToTrend(finish.getMonth().getOrdinal()));
          expandedEvent.setEndYear(finish.getYear());
          expandedEvent.setDateOption(DateOption.DATE_RANGE);
        }
      }
      results.add(expandedEvent);
    }


    return results;
  }


  private final int monthsToExport;
  /**
   * Indices already taken during the current reconciliation, cleared at its start.
   */
  private final Set<Integer> usedEntryIds;
  /**
   * Maximum converted entries accepted before the export faults.
   */
  private static final int MAX_CALENDAR_EVENT_INSTANCES = 999;
}
