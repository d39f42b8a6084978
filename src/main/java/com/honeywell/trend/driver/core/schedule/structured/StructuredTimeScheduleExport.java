/*
 * Exports a Niagara schedule to a controller's structured time schedule zone. The export covers
 * the effective period, the default output, the standard week and the special events in a bounded
 * window of months. Once the read requests finish, allReadsCompleted runs four steps in order: it
 * snapshots the controller's exceptions, checks the schedule type, reconciles the Trend model with
 * the Niagara schedule, and turns the resulting change states into queued write, create and delete
 * requests. Events the controller can hold natively map to single exceptions. Other events are
 * expanded into per-day occurrences, merged into ranges, and matched against existing exceptions
 * so that unchanged ones are kept. The working state is existingExceptions, usedExceptionIds and
 * calendarExportCache, which are reset for every export.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.RequestMessage;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsResponse;
import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.NonContinuationTextCommsGenerator;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.device.configuration.BPrimaryDeviceClassEnum;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleExport;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleImport;
import com.honeywell.trend.driver.core.schedule.ExportFaultException;
import com.honeywell.trend.driver.core.schedule.ScheduleSupport;

import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.driver.util.BDescriptor;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BCustomSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.schedule.BScheduleReference;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.BWeekday;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.util.BAbsTimeRange;
import javax.baja.util.BFolder;

/**
 * Implements the export of a {@link com.honeywell.trend.driver.core.schedule.BTrendScheduleExport}.
 */
public class StructuredTimeScheduleExport extends BaseStructuredTimeScheduleTask implements StructuredEventExporter
{
  /**
   * Longest span in days, start to end, that areDatesWithinLegacyRange accepts for a date range
   * event to stay a single legacy exception; longer ranges are expanded into day occurrences
   * instead.
   */
  private static final int LEGACY_EXCEPTION_SPAN_DAYS = 365;
  /**
   * Cap applied in the constructor to the requested export window; a request for 18 months is cut
   * to 12 with an info log.
   */
  private static final int MAX_LEGACY_EXPORT_MONTHS = 12;
  /**
   * Priority given to every exception built from expanded occurrences in
   * convertAndMergeExpandedEvents, distinct from the 2 to 16 values that updateExceptions hands to
   * natively representable events.
   */
  private static final int EXPANDED_EXCEPTION_PRIORITY = 1;
  /**
   * Ceiling for the priority counter in updateExceptions: the first native event gets 2 and each
   * later one gets one more, so from the fifteenth event on every event shares 16.
   */
  private static final int LOWEST_EXCEPTION_PRIORITY = 16;

  /**
   * Per-day limits on the reduced pair count, checked in createDayProfileFromTimeSchedules;
   * exceeding the limit for the current mode fails the export with a fault rather than truncating
   * the day.
   */
  private static final int MAX_DAY_PROFILE_PAIRS_LEGACY = 20;
  private static final int MAX_DAY_PROFILE_PAIRS_ADVANCED = 40;

  /**
   * Maximum number of exceptions the zone may hold after reconciliation; checkForTooManyExceptions
   * counts kept and new exceptions together against it.
   */
  private static final int MAX_EXCEPTIONS_PER_SCHEDULE = 50;

  private final int monthsToExport;
  /**
   * Controller exceptions that no Niagara event has matched yet. The list is filled in
   * prepareForTimeScheduleUpdate and shrinks as markExceptionAsUnchanged claims entries. Whatever
   * is left at the end is deleted by index in buildRequestsForOutOfDateExceptions.
   */
  private final List<StructuredException> existingExceptions;
  /**
   * Indices already taken by kept exceptions and by newly numbered ones; it is passed to
   * findUnusedId when a new exception is numbered, and each new index is added straight after.
   */
  private final Set<Integer> usedExceptionIds;
  /**
   * Calendar exports found by checkValidScheduleReference, keyed by the referencing event's ord;
   * updateException reads it later in the same pass, so it must be filled first.
   */
  private final HashMap<BOrd, BTrendScheduleExport> calendarExportCache;

  /**
   * Values above MAX_LEGACY_EXPORT_MONTHS are clamped, so a zone asked for 24 months exports only
   * the next 12. The pin is kept and added to every request the task builds.
   */
  public StructuredTimeScheduleExport(BDescriptor descriptor, MessageCommunicator comms, TrendDeviceAddress scheduleAddress, String pin,
                                      boolean supportAdvancedExceptions, int zoneNumber, int numMonthsToExport, Timeouts timeouts,
                                      TrendContextualisedLogger logger)
  {
    super(descriptor, comms, scheduleAddress, supportAdvancedExceptions, zoneNumber, timeouts, logger);
    this.pin = pin;
    if (numMonthsToExport > MAX_LEGACY_EXPORT_MONTHS)
    {
      if (logger.isLoggable(Level.INFO))
      {
        logger.info(String.format("The export range for Z%d is larger than supported (%d months). Only events " +
                "within the next %d months will be exported.", zoneNumber, numMonthsToExport, MAX_LEGACY_EXPORT_MONTHS));
      }
      numMonthsToExport = MAX_LEGACY_EXPORT_MONTHS;
    }
    monthsToExport = numMonthsToExport;
    existingExceptions = new ArrayList<>();
    usedExceptionIds = new HashSet<>();
    calendarExportCache = new HashMap<>();
  }

  /**
   * Reports false, marking this task as an export rather than an import.
   */
  @Override
  protected boolean isImportTask()
  {
    return false;
  }

  @Override
  public int getMonthsToExport()
  {
    return monthsToExport;
  }

  /**
   * When the last request had one of the three read reasons, allReadsCompleted builds and queues
   * the write requests. Any exception thrown while doing so, or while checking the queue,
   * completes the task with that exception instead of a success.
   */
  @Override
  protected void queueNextCommsRequestsOrFinish()
  {
    try
    {
      if ((lastRequestReason == ScheduleRequestReason.FINDING_EXCEPTION_INSTANCES) ||
          (lastRequestReason == ScheduleRequestReason.READING_EXCEPTION_INFORMATION) ||
          (lastRequestReason == ScheduleRequestReason.READING_STATE_TEXT))
      {
        allReadsCompleted();
      }

      // When nothing was queued, for instance because the controller already matches, the task is
      // completed here as a success unless it is already complete.
      if (!isComplete() && !hasQueuedRequests())
      {
        fireTaskCompletedEvent(true);
      }
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE, String.format("Error when processing received data for exported time schedule Z%d.", instance), e);
      }
      fireTaskCompletedEvent(e);
    }
  }

  /**
   * The step order matters. prepareForTimeScheduleUpdate resets change states and the working
   * lists. checkExportScheduleType must pass before any conversion, because asParameterValue casts
   * values to the status type implied by the data type. Messages are built only once the model
   * holds its final change states. An ExportFaultException from any step sets a fault and queues
   * no writes.
   */
  protected void allReadsCompleted()
  {
    try
    {
      prepareForTimeScheduleUpdate();
      checkExportScheduleType();
      updateTrendModelFromNiagaraSchedule();
      createTimeScheduleChangeMessages();
    }
    catch (ExportFaultException e)
    {
      setFault(e.getMessage());
    }
  }

  /**
   * Every controller exception starts as DELETED and every pair as UNCHANGED, so after
   * reconciliation only matched, changed or added items carry another state, and exceptions never
   * matched stay DELETED. Clearing the three collections lets the same task run a later export
   * without stale indices or cached calendars.
   */
  public void prepareForTimeScheduleUpdate()
  {
    logTimeZoneInfo();

    existingExceptions.clear();
    usedExceptionIds.clear();
    calendarExportCache.clear();

    // A separate list is used because matching removes entries from existingExceptions, while
    // trendSchedule keeps its own collection until updateExceptions removes the leftovers.
    trendSchedule.getExceptions().forEach(existingExceptions::add);
    for (StructuredDayProfile profile : trendSchedule.getStandardWeek())
    {
      for (StructuredTimeValuePair pair : profile.getTimeValuePairs())
      {
        pair.setChangeState(ScheduleElementChangeState.UNCHANGED);
      }
    }

    for (StructuredException exception : trendSchedule.getExceptions())
    {
      exception.setChangeState(ScheduleElementChangeState.DELETED);
      for (StructuredTimeValuePair pair : exception.getDayProfile().getTimeValuePairs())
      {
        pair.setChangeState(ScheduleElementChangeState.UNCHANGED);
      }
    }
  }

  /**
   * Builds four batches and enqueues them in a fixed order: stale exception removals, modified
   * items, new items, then other deletions. usedExceptionIds holds only kept and new indices, so a
   * new exception can take the index of a stale one, which is why removals are queued ahead of
   * creates. When all four batches are empty, nothing is queued and the controller is left as it
   * is.
   */
  private void createTimeScheduleChangeMessages()
  {
    Collection<RequestMessage> writes = buildRequestsFromChangeTree(ScheduleElementChangeState.MODIFIED);
    Collection<RequestMessage> creates = buildRequestsFromChangeTree(ScheduleElementChangeState.NEW);
    // Must run after updateExceptions, since it reads what is left in existingExceptions, and it
    // empties that list.
    Collection<RequestMessage> deletesExceptions = buildRequestsForOutOfDateExceptions(); // Note special deletes for out-of-date exceptions.
    Collection<RequestMessage> deletesOther = buildRequestsFromChangeTree(ScheduleElementChangeState.DELETED);

    TransactionPriority priority = getMessagePriority();
    if (writes.isEmpty() && creates.isEmpty() && deletesExceptions.isEmpty() && deletesOther.isEmpty())
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.fine(String.format("Nothing to export for schedule Z%d, the controller is already up-to-date.", instance));
      }
    }
    else
    {
      // On devices for which requiresScheduleOutputDisable returns true, the zone output disable
      // and enable requests wrap the whole batch, one before the first change and one after the
      // last.
      boolean disableOutput = requiresScheduleOutputDisable();
      if (disableOutput)
      {
        RequestMessage disable = makeStructuredRequest((byte)4, tryAddPin(String.format("Z%d(d=300)", instance), pin));
        // Set to ignore a NAK reply to this confirmed write, so such a reply does not fail the
        // task; the matching enable request below gets the same setting.
        disable.setIgnoreNakOnConfirmedWrite(true);
        enqueueRequest(priority, disable, timeouts, ScheduleRequestReason.DISABLING_ZONE_OUTPUT);
      }

      deletesExceptions.forEach(msg -> enqueueRequest(priority, msg, timeouts, ScheduleRequestReason.REMOVING_EXISTING_EXCEPTIONS));
      writes.forEach(msg -> enqueueRequest(priority, msg, timeouts, ScheduleRequestReason.WRITING_CHANGES));
      creates.forEach(msg -> enqueueRequest(priority, msg, timeouts, ScheduleRequestReason.WRITING_CHANGES));
      deletesOther.forEach(msg -> enqueueRequest(priority, msg, timeouts, ScheduleRequestReason.WRITING_CHANGES));

      if (disableOutput)
      {
        RequestMessage enable = makeStructuredRequest((byte)4, tryAddPin(String.format("Z%d(d=0)", instance), pin));
        enable.setIgnoreNakOnConfirmedWrite(true);
        enqueueRequest(priority, enable, timeouts, ScheduleRequestReason.ENABLING_ZONE_OUTPUT);
      }
    }
  }

  /**
   * Every device outside the Iq3 group returns true. For Iq3 devices, the hex-encoded identity
   * text is decoded as ASCII and its firmware version parsed, so version 139 gives false and 140
   * or later gives true.
   */
  private boolean requiresScheduleOutputDisable()
  {
    final int IQ3_FW_VERSION_WITH_DISABLE_OUTPUT = 140;
    BTrendDevice device = TrendUtil.getTrendDevice(descriptor);
    BTrendDeviceIdentity identity = device.getConfiguration().getIdentification();
    if (identity.getDeviceGroup().equals(BPrimaryDeviceClassEnum.Iq3))
    {
      String wcomms = new String(ByteArrayUtil.hexStringToBytes(device.getConfiguration().getIdentification().getHexEncodedWComms()),
          StandardCharsets.US_ASCII);

      if (OverviewCommsResponse.getFirmwareVersionForSpecQuery(wcomms) < IQ3_FW_VERSION_WITH_DISABLE_OUTPUT)
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Collects every schedule element whose change state equals state into a tree under the zone
   * module, then turns it into size-limited datafields, one request per datafield. Each request
   * carries the pin and the message class taken from state. An empty tree yields an empty list,
   * which is what the nothing-to-export check in createTimeScheduleChangeMessages relies on.
   */
  private Collection<RequestMessage> buildRequestsFromChangeTree(ScheduleElementChangeState state)
  {
    List<RequestMessage> messages = new ArrayList<>();
    StrategyElementTreeRoot root = new StrategyElementTreeRoot();
    ModuleElement scheduleElement = new ModuleElement("Z", instance, -1);
    root.addElement(scheduleElement);

    trendSchedule.updateTreeForChangeState(scheduleElement, state, advancedScheduling);

    if (!scheduleElement.isEmpty())
    {
      NonContinuationTextCommsGenerator generator = new NonContinuationTextCommsGenerator(getMaximumWriteDatafieldLength())
      {
        @Override
        public void beginVisitParameter(ParameterElement parameter)
        {
          // For writes and creates, each structured C parameter opens a fresh message, so an
          // exception's data starts at the beginning of a request instead of being appended to the
          // previous one; deletions keep packing parameters together.
          if (state != ScheduleElementChangeState.DELETED &&
              parameter.getParameterType() == ParameterType.STRUCTURED &&
              "C".equals(parameter.getElementName()))
          {
            startNewMessage();
          }

          super.beginVisitParameter(parameter);
        }

        @Override
        protected void onDatafieldGenerated(String datafield, int maxDepth)
        {
          // Called once per generated datafield; each datafield becomes its own request with the
          // pin added.
          String msg = tryAddPin(datafield, pin);
          messages.add(makeStructuredRequest(state.msgClass(), msg));
        }
      };

      root.addElement(scheduleElement);
      root.accept(generator);
    }

    return messages;
  }

  /**
   * Builds one C parameter per leftover controller exception under the zone module and sends them
   * with their own message class rather than the DELETED one. updateExceptions took these
   * exceptions out of trendSchedule, so this is where their removal is requested. The list is
   * cleared afterwards, so a second call returns nothing.
   */
  private Collection<RequestMessage> buildRequestsForOutOfDateExceptions()
  {
    Collection<RequestMessage> requests = new ArrayList<>();
    if (!existingExceptions.isEmpty())
    {
      // Remove any remaining out-of-date (nothing if in changed state) exceptions from zone.
      ModuleElement scheduleElement = new ModuleElement("Z", instance, -1);
      for (StructuredException exception : existingExceptions)
      {
        // Matched exceptions have already left the list through markExceptionAsUnchanged; this
        // check also skips any entry still marked UNCHANGED.
        if (exception.getChangeState() != ScheduleElementChangeState.UNCHANGED)
        {
          if (logger.isLoggable(Level.FINEST))
          {
            logger.finest(String.format("Out of date exception C%d (\"%s\") will be removed from module Z%d.",
                exception.getIndex(), exception.getLabel(), instance));
          }
          scheduleElement.addElement(new ParameterElement("C", exception.getIndex(), -1, ParameterType.STRUCTURED));
        }
      }

      StrategyElementTreeRoot root = new StrategyElementTreeRoot();
      root.addElement(scheduleElement);

      NonContinuationTextCommsGenerator generator = new NonContinuationTextCommsGenerator(getMaximumWriteDatafieldLength())
      {
        @Override
        protected void onDatafieldGenerated(String datafield, int maxDepth)
        {
          String msg = tryAddPin(datafield, pin);
          requests.add(makeStructuredRequest((byte)13, msg));
        }
      };

      root.accept(generator);
      existingExceptions.clear();
    }

    return requests;
  }

  /**
   * ANALOGUE needs a numeric schedule, MULTISTATE an enum schedule, and every other data type a
   * boolean schedule. A mismatch throws a fault before any value conversion, which would otherwise
   * fail in asParameterValue's casts.
   */
  protected void checkExportScheduleType() throws ExportFaultException
  {
    boolean correctType;
    switch (trendSchedule.getDataType())
    {
      case ANALOGUE:
        correctType = niagaraSchedule instanceof BNumericSchedule;
        break;
      case MULTISTATE:
        correctType = niagaraSchedule instanceof BEnumSchedule;
        break;
      default: // Predefined, Binary and Analog13
        correctType = niagaraSchedule instanceof BBooleanSchedule;
    }

    if (!correctType)
    {
      throw new ExportFaultException(lexicon.get("ScheduleExport.status.incorrectScheduleType"));
    }
  }

  /**
   * The effective period and default output are handled first. The default output is then passed
   * on: the standard week drops periods equal to it, while exceptions keep them.
   */
  private void updateTrendModelFromNiagaraSchedule() throws ExportFaultException
  {
    BStatusValue defaultOutput = niagaraSchedule.getDefaultOutput();
    updateEffectivePeriod(niagaraSchedule.getEffective());
    updateDefaultOutput(defaultOutput);
    updateStandardWeekDays(defaultOutput);
    updateExceptions(defaultOutput);
  }

  /**
   * Loops over Niagara weekday ordinals 0 to 6 and maps each to the controller's day number.
   * copyAndMarkChanges compares the converted day against the profile read from the controller, so
   * only differing pairs end up marked for writing.
   */
  private void updateStandardWeekDays(BStatusValue defaultOutput) throws ExportFaultException
  {
    for (int weekday = 0; weekday <= 6; ++weekday)
    {
      int trendDay = niagaraWeekdayToTrend(weekday);
      BDaySchedule sourceSchedule = niagaraSchedule.get(BWeekday.make(weekday));
      StructuredDayProfile convertedProfile = createDayProfileFromTimeSchedules(trendDay, sourceSchedule.getTimesInOrder(), defaultOutput, true);
      StructuredDayProfile dayProfile = trendSchedule.getStandardWeekday(trendDay);
      dayProfile.copyAndMarkChanges(convertedProfile);
    }
  }

  /**
   * Events the controller can hold natively become exceptions with rising priorities and are
   * matched against existing exceptions; a match is kept unchanged and dropped from the export.
   * Other events are expanded into per-day occurrences, merged into ranges and matched by date
   * range. The remaining conversions are sorted by first effective time, leftover controller
   * exceptions are removed from the model, each conversion is added as NEW, and the final count is
   * checked.
   */
  private void updateExceptions(BStatusValue defaultOutput) throws ExportFaultException
  {
    ExportTimeRange timeRange = getExportTimeRange();
    List<EventConversion> conversions = findSchedulesEffectiveInExportRange(timeRange);
    int priority = 2;
    List<ExpandedEventOccurrence> expandedEvents = new ArrayList<>();
    for (Iterator<EventConversion> iter = conversions.iterator(); iter.hasNext();)
    {
      EventConversion conversion = iter.next();
      // For calendar references this check also fills calendarExportCache, which
      // convertCompatibleEventToStructuredException relies on straight after.
      if (isEventNativelyRepresentableInController(conversion.sourceSchedule))
      {
        convertCompatibleEventToStructuredException(conversion, priority, defaultOutput);

        // Try to find current matching exception already on controller.
        Optional<StructuredException> maybeExisting = matchExistingException(conversion.convertedException);
        if (maybeExisting.isPresent())
        {
          // There is an existing exception so there is no need to recreate. The conversion won't be exported in this case.
          iter.remove();
          StructuredException existingException = maybeExisting.get();
          markExceptionAsUnchanged(existingException);

          if (logger.isLoggable(Level.FINE))
          {
            logger.fine(String.format("Exception C%d \"%s\" active on %s in module Z%d is already up-to-date and will not be modified.",
                    existingException.getIndex(), existingException.getLabel(), conversion.firstEffective, instance));
          }
        }

        // The counter advances even when the event matched an existing exception, so each native
        // event's priority depends only on its position in the list.
        if (priority < LOWEST_EXCEPTION_PRIORITY)
        {
          ++priority;
        }
      }
      else
      {
        if (logger.isLoggable(Level.FINE))
        {
          logger.fine(String.format("Event \"%s\" of Z%d cannot be exported directly. This will be exported as " +
              "one or more single date and date range exceptions.", conversion.sourceSchedule.getDisplayName(Context.NULL), instance));
        }
        // Occurrences from all events go into one shared list, so occurrences of different events
        // on the same day can be merged below.
        evaluateSpecialEventOccurrences(conversion.sourceSchedule, timeRange, expandedEvents);
        iter.remove();
      }
    }

    if (!expandedEvents.isEmpty())
    {
      List<EventConversion> expandedAndConverted = convertAndMergeExpandedEvents(expandedEvents);
      // Must run before the conversions are added, because it removes conversions whose range an
      // existing exception already covers.
      filterUnmodifiedExpandedConversions(expandedAndConverted);
      conversions.addAll(expandedAndConverted);
    }

    // Sort all exceptions to be exported into an instance order, maintains a consistent order between export operations.
    conversions.sort(Comparator.comparing(x -> x.firstEffective));

    // All existing exceptions managed by niagara will now be removed.
    existingExceptions.forEach(trendSchedule::removeException);

    // Every conversion still in the list is written as a new exception; matched ones were removed
    // above.
    for (EventConversion converted : conversions)
    {
      addConvertedExceptionToTrendProfile(converted);
    }

    // Runs after the additions, so kept and new exceptions both count toward the limit.
    checkForTooManyExceptions();
  }

  /**
   * Matches expanded conversions to existing exceptions by date range, since a range recomputed
   * from today can start later than the one already on the controller. Example: an existing
   * exception runs from the 1st to the 10th, today is the 5th, and the expansion gives the 5th to
   * the 10th. The end dates agree, the converted range starts today and the existing one started
   * earlier, so the existing exception is kept and the conversion dropped.
   */
  private void filterUnmodifiedExpandedConversions(List<EventConversion> expandedAndConverted)
  {
    BAbsTime today = today();
    // Caches each existing exception's computed range by index, so getDateRange runs once per
    // exception rather than once per comparison whenever it returns a range.
    HashMap<Integer, BAbsTimeRange> existingRangeLookup = new HashMap<>();
    // Matched exceptions are collected and marked only after the loop, because
    // markExceptionAsUnchanged removes entries from existingExceptions, which is being iterated
    // here.
    List<StructuredException> unmodified = null;
    for (Iterator<EventConversion> iter = expandedAndConverted.iterator(); iter.hasNext(); )
    {
      EventConversion conversion = iter.next();
      StructuredException convertedException = conversion.convertedException;
      BAbsTimeRange convertedRange = convertedException.getDateRange(today);
      // A conversion without a date range is never matched here and stays in the list for export.
      if (convertedRange != null)
      {
        for (StructuredException existingException : existingExceptions)
        {
          // Once the first equivalent is found, the conversion is removed and no further matches are checked.
          if (convertedException.equivalentNonDateRangeParameters(existingException) &&
              convertedException.equivalentDayProfile(existingException))
          {
            // The end dates must match; the start dates must match or the existing range must have already started.
            BAbsTimeRange existingRange = existingRangeLookup.computeIfAbsent(existingException.getIndex(), x -> existingException.getDateRange(today));
            if (existingRange != null && (existingRange.getEndTime().compareTo(convertedRange.getEndTime()) == 0))
            {
              boolean withinRange = existingRange.getStartTime().compareTo(convertedRange.getStartTime()) == 0;
              if (!withinRange)
              {
                // Also match if the converted range starts today and the existing range started before today.
                withinRange = convertedRange.getStartTime().equals(today) && existingRange.getStartTime().isBefore(today);
              }

              if (withinRange)
              {
                if (logger.isLoggable(Level.FINE))
                {
                  logger.fine(String.format("Exception C%d \"%s\" in Z%d currently has a range of %s. " +
                          "The range calculated from today's date is %s, so it will not be modified.",
                      existingException.getIndex(), existingException.getLabel(), instance, existingRange, convertedRange));
                }

                if (unmodified == null)
                {
                  unmodified = new ArrayList<>();
                }
                unmodified.add(existingException);
                iter.remove();
                break;
              }
            }
          }
        }
      }
    }

    if (unmodified != null)
    {
      unmodified.forEach(this::markExceptionAsUnchanged);
    }
  }

  /**
   * Claims a controller exception: its index is reserved, it and its pairs become UNCHANGED so no
   * requests are built for them, and it leaves existingExceptions so it is not deleted as stale.
   */
  private void markExceptionAsUnchanged(StructuredException existingException)
  {
    usedExceptionIds.add(existingException.getIndex());
    existingException.setChangeState(ScheduleElementChangeState.UNCHANGED);
    existingException.getDayProfile().getTimeValuePairs().forEach(x -> x.setChangeState(ScheduleElementChangeState.UNCHANGED));
    existingExceptions.remove(existingException);
  }

  /**
   * Merges per-day occurrences in time order. An occurrence on the same day as the current event
   * only adds its label. A day directly after the current one, with equivalent time schedules,
   * extends the range. Example: event A on the 24th, event B on the 24th and A on the 25th with
   * the same times give one range from the 24th to the 25th, labelled from A plus one other. Each
   * surviving occurrence becomes an exception at EXPANDED_EXCEPTION_PRIORITY.
   */
  private List<EventConversion> convertAndMergeExpandedEvents(List<ExpandedEventOccurrence> expandedEvents) throws ExportFaultException
  {
    // Sort into time-order before merging consecutive (i.e. to attempt to merge multiple days into a date range exception).
    expandedEvents.sort(Comparator.comparing(x -> x.start));

    ExpandedEventOccurrence prevEvent = null;
    for (Iterator<ExpandedEventOccurrence> iter = expandedEvents.iterator(); iter.hasNext();)
    {
      ExpandedEventOccurrence occurrence = iter.next();
      if (logger.isLoggable(Level.FINEST))
      {
        logger.finest(String.format("Processing event \"%s\" of Z%d, occuring on %s",
          occurrence.label, instance, occurrence.start));
      }

      // If the day is already being exported by another exception on the same day, simply merge the labels of the two exceptions,
      // and the other exception's time schedules won't be created.
      if (prevEvent != null && prevEvent.end.equivalent(occurrence.start))
      {
        if (logger.isLoggable(Level.FINEST))
        {
          logger.finest(String.format("Event \"%s\" of Z%d occurs on %s with another exception and will be combined.",
            occurrence.label, instance, occurrence.start));
        }

        prevEvent.addAdditionalLabel(occurrence.label);
        iter.remove();
        continue;
      }

      // Even if the occurrence will be combined with the previous, these schedules are needed to compare the days.
      createTimeSchedulesForExpandedDay(occurrence);
      if ((prevEvent != null) && prevEvent.canCombine(occurrence))
      {
        if (logger.isLoggable(Level.FINEST))
        {
          logger.finest(String.format("Event \"%s\" of Z%d extends the range of the exception to %s.",
              prevEvent.label, instance, occurrence.start));
        }

        prevEvent.combine(occurrence);
        iter.remove();
      }
      else
      {
        prevEvent = occurrence;
      }
    }

    // Remaining events are converted into exceptions and will be exported.
    List<EventConversion> conversions = new ArrayList<>();
    for (ExpandedEventOccurrence occurrence : expandedEvents)
    {
      // Expanded conversions keep no source schedule, so their sourceSchedule is null from here
      // on.
      EventConversion conversion = new EventConversion(occurrence.start, null);
      conversion.convertedException = occurrence.toStructuredException(EXPANDED_EXCEPTION_PRIORITY, this);
      conversions.add(conversion);
    }

    return conversions;
  }

  /**
   * Samples the Niagara schedule's output for the occurrence's day, splitting it at each change of
   * value up to 23:59:59.999. For an output changing at 07:00 and 19:00 and a start at midnight,
   * it yields 00:00-07:00, 07:00-19:00 and 19:00-midnight, each holding the output at its own
   * start. Because the schedule's output is read, the result reflects everything in force that
   * day, not only the expanded event.
   */
  private void createTimeSchedulesForExpandedDay(ExpandedEventOccurrence eventOccurrence)
  {
    Array<BTimeSchedule> timeSchedules = new Array<>(BTimeSchedule.class);
    BAbsTime start = eventOccurrence.start;
    BAbsTime until = BAbsTime.make(start.getDate(), BTime.make(23, 59, 59, 999), start.getTimeZone());
    do
    {
      BTimeSchedule schedule = new BTimeSchedule();
      schedule.setStart(start.getTime());

      // Use a copy of the schedule's output value for the time schedule.
      BStatusValue value = niagaraSchedule.getOutput(start);
      // A fresh copy is stored so the time schedule does not share the status value returned by
      // getOutput.
      schedule.setEffectiveValue((BStatusValue)value.newCopy(true));

      BAbsTime nextCov = niagaraSchedule.nextCov(start);
      // A change after the end of the day, or no change at all, closes the last segment at
      // midnight and ends the loop.
      if (nextCov != null && !nextCov.isAfter(until))
      {
        schedule.setFinish(nextCov.getTime());
      }
      else
      {
        schedule.setFinish(BTime.MIDNIGHT);
      }

      timeSchedules.add(schedule);
      start = nextCov;
    }
    while (start != null && start.isBefore(until));

    eventOccurrence.timeSchedules = (BTimeSchedule[])timeSchedules.trim();
  }

  /**
   * The window runs from today to the end time that getEndTimeForEventExport computes from that
   * start.
   */
  private ExportTimeRange getExportTimeRange()
  {
    BAbsTime start = today();
    BAbsTime finish = getEndTimeForEventExport(start);

    if (logger.isLoggable(Level.FINE))
    {
      logger.fine(String.format("Exporting special events for Z%d for next %d months. Will export events until %s.", instance,
          getMonthsToExport(), finish.toString(null)));
    }

    return new ExportTimeRange(start, finish);
  }

  /**
   * Sets each event's first effective point in the window. References always start at the window
   * start, and so does an event already effective then. Otherwise next() looks for the next
   * occurrence before the window end. Events with no occurrence are logged and left out of this
   * export.
   */
  private List<EventConversion> findSchedulesEffectiveInExportRange(ExportTimeRange range)
  {
    ArrayList<EventConversion> eventsToExport = new ArrayList<>();
    for (BDailySchedule event : niagaraSchedule.getSpecialEventsChildren())
    {
      EventConversion toAdd = null;

      // Schedule references are always exported from the start of the range without searching for their next occurrence.
      if (event.getDays() instanceof BScheduleReference)
      {
        toAdd = new EventConversion(range.from, event);
      }
      else if (event.isEffective(range.from))
      {
        toAdd = new EventConversion(range.from, event);
      }
      else
      {
        BAbsTime nextEventAt = event.next(true, range.from, range.until);
        if (nextEventAt != null && nextEventAt.isBefore(range.until))
        {
          toAdd = new EventConversion(nextEventAt, event);
        }
      }

      if (toAdd != null)
      {
        eventsToExport.add(toAdd);
      }
      else
      {
        if (logger.isLoggable(Level.FINE))
        {
          logger.fine(String.format("Z%d not exporting event \"%s\" as it's outside the next %d months or is never effective.",
                  instance, event.getDisplayName(Context.NULL), monthsToExport));
        }
      }
    }

    return eventsToExport;
  }

  /**
   * Custom schedules are always expanded; for any other type, the answer depends on whether the
   * controller uses advanced or legacy exceptions.
   */
  private boolean isEventNativelyRepresentableInController(BDailySchedule eventSchedule) throws ExportFaultException
  {
    BAbstractSchedule eventDays = eventSchedule.getDays();
    if (eventDays instanceof BCustomSchedule)
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.fine(String.format("Special event \"%s\" of Z%d is a custom schedule and cannot be represented directly in the controller. " +
            "It will be converted.", eventSchedule.getDisplayName(Context.NULL), instance));
      }
      return false;
    }

    return advancedScheduling ? isSupportableWithAdvancedExceptions(eventSchedule, eventDays)
                              : isSupportableWithLegacyExceptions(eventSchedule, eventDays);
  }

  /**
   * Advanced exceptions accept every type except week-and-day events rejected by
   * isIncompatibleWeekAndDayEvent and schedule references whose calendar has no enabled export.
   */
  private boolean isSupportableWithAdvancedExceptions(BDailySchedule eventSchedule, BAbstractSchedule eventDays) throws ExportFaultException
  {
    if (eventDays instanceof BWeekAndDaySchedule)
    {
      BWeekAndDaySchedule weekAndDaySchedule = (BWeekAndDaySchedule)eventDays;
      return checkSupportedWeekAndDaySchedule(eventSchedule, weekAndDaySchedule);
    }
    if (eventDays instanceof BScheduleReference)
    {
      BScheduleReference scheduleReference = (BScheduleReference)eventDays;
      return checkValidScheduleReference(eventSchedule, scheduleReference);
    }

    return true;
  }

  private boolean checkSupportedWeekAndDaySchedule(BDailySchedule eventSchedule, BWeekAndDaySchedule weekAndDaySchedule)
  {
    if (isIncompatibleWeekAndDayEvent(weekAndDaySchedule))
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.fine(String.format("Special event \"%s\" of Z%d uses the calendar week and cannot be represented " +
            "directly in the controller. It will be converted.", eventSchedule.getDisplayName(Context.NULL), instance));
      }
      return false;
    }

    return true;
  }
  
  /**
   * Resolves the reference to a calendar and looks for that calendar's enabled export among the
   * device's schedules. If one exists, it is cached under the reference ord for updateException;
   * if not, the event is expanded instead. A reference that fails to resolve, or resolves to
   * something other than a calendar, throws a fault.
   */
  private boolean checkValidScheduleReference(BDailySchedule eventSchedule, BScheduleReference scheduleReference) throws ExportFaultException
  {
    BCalendarSchedule calendarSchedule = findCalendarForReferencedSchedule(scheduleReference);
    if (calendarSchedule != null)
    {
      BTrendScheduleExport calendarExport = findExportForCalendar(calendarSchedule, TrendUtil.getTrendDevice(descriptor).getSchedules());
      if (calendarExport == null)
      {
        if (logger.isLoggable(Level.FINE))
        {
          logger.log(Level.FINE, String.format(
              "Special event \"%s\" of Z%d references a calendar that is not exported.", eventSchedule.getDisplayName(Context.NULL), instance));
        }
        return false; // The referenced calendar isn't exported, so the event will be converted.
      }
      calendarExportCache.put(scheduleReference.getRef(), calendarExport);
      return true;
    }

    throw new ExportFaultException(lexicon.get("ScheduleExport.status.invalidCalendarReference"));
  }

  /**
   * A legacy exception needs a whole-day profile plus a single date or a date range, without
   * wildcards and inside the controller's date window; every other type is expanded.
   */
  private boolean isSupportableWithLegacyExceptions(BDailySchedule eventSchedule, BAbstractSchedule eventDays)
  {
    if (!hasFullDayScheduled(eventSchedule.getDay()))
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.fine(String.format("Special event \"%s\" of Z%d does not have the full day's times scheduled. " +
            "It will be converted.", eventSchedule.getDisplayName(Context.NULL), instance));
      }
      return false;
    }

    if (eventDays instanceof BDateSchedule)
    {
      return checkLegacyCompatableSingleDateSchedule(eventSchedule, (BDateSchedule)eventDays);
    }
    if (eventDays instanceof BDateRangeSchedule)
    {
      return checkLegacyCompatableDateRangeSchedule(eventSchedule, (BDateRangeSchedule)eventDays);
    }

    // Other event types can't be represented by legacy exceptions.
    if (logger.isLoggable(Level.FINE))
    {
      logger.fine(String.format("Special event \"%s\" of Z%d is of a type that cannot be represented directly " +
          "in the controller. It will be converted.", eventSchedule.getDisplayName(Context.NULL), instance));
    }
    return false;
  }

  /**
   * A date that carries a year must fall no later than the day before today's date next year; a
   * year of -1 skips that check.
   */
  private boolean checkLegacyCompatableSingleDateSchedule(BDailySchedule eventSchedule, BDateSchedule eventDays)
  {
    BDateSchedule dateSchedule = eventDays;
    if (hasDayOrMonthWildcards(dateSchedule))
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.fine(String.format("Special event \"%s\" of Z%d contains wildcards in the date and cannot be " +
            "represented directly in the controller. It will be converted.", eventSchedule.getDisplayName(Context.NULL), instance));
      }
      return false;
    }

    if (dateSchedule.getYear() != -1)
    {
      // A date with a year must fall within the year starting today.
      BAbsTime today = today();
      // Example: if today is the 10th of June, the latest allowed date is the 9th of June next
      // year.
      BAbsTime latest = today.nextYear().prevDay();

      BAbsTime date = dateSchedule.next(true, BAbsTime.DEFAULT, BAbsTime.END_OF_TIME);
      if (date.isAfter(latest))
      {
        if (logger.isLoggable(Level.FINE))
        {
          logger.fine(String.format("Special event \"%s\" of Z%d is outside of the date range supported by the controller.",
            eventSchedule.getDisplayName(Context.NULL), instance));
        }
        return false;
      }
    }

    return true;
  }

  /**
   * Wildcards in either date reject the range. Two unspecified years are accepted with no further
   * checks, and exactly one unspecified year rejects the range. When both years are given, the
   * range must pass areDatesWithinLegacyRange.
   */
  private boolean checkLegacyCompatableDateRangeSchedule(BDailySchedule eventSchedule, BDateRangeSchedule eventDays)
  {
    BDateRangeSchedule dateRangeSchedule = eventDays;
    if (hasDayOrMonthWildcards(dateRangeSchedule.getStart()) || hasDayOrMonthWildcards(dateRangeSchedule.getEnd()))
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.fine(String.format("Special event \"%s\" of Z%d contains wildcards in one or both dates and cannot be " +
            "represented directly in the controller. It will be converted.", eventSchedule.getDisplayName(Context.NULL), instance));
      }
      return false;
    }

    if ((dateRangeSchedule.getStart().getYear() == -1) && (dateRangeSchedule.getEnd().getYear() == -1))
    {
      // Both dates have unspecified years.
      return true;
    }

    if ((dateRangeSchedule.getStart().getYear() == -1) || (dateRangeSchedule.getEnd().getYear() == -1))
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.fine(String.format("Special event \"%s\" of Z%d contains an unspecified year in one date and cannot " +
            "be represented directly in the controller. It will be converted.", eventSchedule.getDisplayName(Context.NULL), instance));
      }
      return false;
    }

    if (!areDatesWithinLegacyRange(dateRangeSchedule))
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.fine(String.format("Special event \"%s\" of Z%d contains dates outside of the controller's supported range. " +
            "It will be converted.", eventSchedule.getDisplayName(Context.NULL), instance));
      }
      return false;
    }

    return true;
  }
  
  /**
   * Resolves both ends to concrete times and rejects an end before the start. It then requires the
   * start no earlier than a day after today's date last year, the end no later than a day before
   * today's date next year, and at most 365 days between them. Example: with today on the 10th of
   * June, starts from the 11th of June last year and ends up to the 9th of June next year are
   * accepted.
   */
  private boolean areDatesWithinLegacyRange(BDateRangeSchedule dateRangeSchedule)
  {
    BAbsTime start = dateRangeSchedule.getStart().next(true, BAbsTime.DEFAULT, BAbsTime.END_OF_TIME);
    BAbsTime end = dateRangeSchedule.getEnd().next(true, BAbsTime.DEFAULT, BAbsTime.END_OF_TIME);

    if (end.compareTo(start) < 0) // Reject wrap-around of the year.
    {
      return false;
    }

    BAbsTime today = today();
    BAbsTime earliest = today.prevYear().nextDay();
    BAbsTime latest = today.nextYear().prevDay();
    return (start.compareTo(earliest) >= 0) && (end.compareTo(latest) <= 0) && (start.delta(end).getDays() <= LEGACY_EXCEPTION_SPAN_DAYS);
  }

  /**
   * Returns null, logging at FINE, when the ord fails to resolve or points at something other than
   * a calendar; the caller turns that null into a fault.
   */
  private BCalendarSchedule findCalendarForReferencedSchedule(BScheduleReference scheduleReference)
  {
    try
    {
      BOrd ref = scheduleReference.getRef();
      BObject target = ref.resolve(descriptor).get();
      if (target instanceof BCalendarSchedule)
      {
        return (BCalendarSchedule)target;
      }

      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE, String.format("Special event \"%s\" of Z%d does not reference a calendar schedule.",
            scheduleReference.getDisplayName(Context.NULL), instance));
      }
    }
    catch (BajaRuntimeException e)
    {
      if (logger.isLoggable(Level.FINE))
      {
        logger.log(Level.FINE, String.format("Failed to find referenced schedule for event \"%s\" of Z%d.",
            scheduleReference.getDisplayName(Context.NULL), instance), e);
      }
    }

    return null;
  }

  /**
   * Depth-first search: exports of item type E directly under comp are checked before any folder
   * is searched. A matching but disabled export returns null for that level, and a calling level
   * then goes on to its next folder. Exports whose supervisor ord fails to resolve are skipped.
   */
  private BTrendScheduleExport findExportForCalendar(BCalendarSchedule calendar, BComponent comp)
  {
    for (BTrendScheduleExport export : comp.getChildren(BTrendScheduleExport.class))
    {
      if ("E".equals(export.getItemType()))
      {
        try
        {
          BObject exportTarget = export.getSupervisorOrd().resolve(descriptor).get();
          // The export targets the calendar itself, or the schedule of the import it holds as "ext".
          BValue ext = calendar.get("ext");
          if (exportTarget.equals(calendar) || ext instanceof BTrendScheduleImport && exportTarget.equals(((BTrendScheduleImport)ext).getSchedule()))
          {
            return export.getEnabled() ? export : null; // Found the matching export (or it's been disabled).
          }
        }
        catch (BajaRuntimeException e)
        {
          continue;
        }
      }
    }

    for (BFolder folder : comp.getChildren(BFolder.class))
    {
      BTrendScheduleExport export = findExportForCalendar(calendar, folder);
      if (export != null)
      {
        return export;
      }
    }

    return null;
  }

  /**
   * Example: 48 kept exceptions plus 3 new ones give 51, which is above 50, so a warning is logged
   * and a fault is thrown with the count, month window and limit. No requests are built, because
   * allReadsCompleted stops at the fault.
   */
  private void checkForTooManyExceptions() throws ExportFaultException
  {
    final int max = getMaxExceptionsPerSchedule();
    final int count = trendSchedule.getExceptionCount();

    if (count > max)
    {
      if (logger.isLoggable(Level.WARNING))
      {
        logger.warning(String.format("The schedule exported to Z%d contains too many exceptions (%d) for the next %d months and cannot be written. Maximum is %d.",
                instance, count, monthsToExport, max));
      }
      throw new ExportFaultException(lexicon.getText("ScheduleExport.status.tooManyExceptions",
          new Object[]{count, monthsToExport, max}));
    }
  }

  /**
   * Returns true only when the periods run back to back from 00:00 to midnight with no null value.
   * Example: 00:00-08:00 and 08:00-midnight pass; a gap from 08:00 to 09:00 fails because the next
   * start differs from the previous finish; an empty day fails.
   */
  private static boolean hasFullDayScheduled(BDaySchedule daySchedule)
  {
    BTimeSchedule[] timeSchedules = daySchedule.getTimesInOrder();
    if (timeSchedules.length == 0)
    {
      return false;
    }

    BTime time = BTime.make(0, 0, 0);
    for (BTimeSchedule timeSchedule : timeSchedules)
    {
      if (!timeSchedule.getStart().equivalent(time))
      {
        return false;
      }

      if (timeSchedule.getEffectiveValue().getStatus().isNull())
      {
        return false;
      }

      time = timeSchedule.getFinish();
    }

    return time.equivalent(BTime.MIDNIGHT);
  }

  /**
   * Any of the listed day or month values counts as a wildcard, which makes the date unusable for
   * a legacy exception.
   */
  private static boolean hasDayOrMonthWildcards(BDateSchedule dateSchedule)
  {
    int day = dateSchedule.getDay();
    int month = dateSchedule.getMonth();
    return day == -1 || day >= 32 || month == -1 || month == 12 || month == 13;
  }

  /**
   * A null default output fails the export. Binary maps to a boolean, and multistate maps to the
   * ordinal only when the value is a dynamic enum; otherwise nothing changes. All other types go
   * through asParameterValue. The schedule is marked MODIFIED only when the value differs from the
   * one the controller holds.
   */
  private void updateDefaultOutput(BStatusValue defaultOutput) throws ExportFaultException
  {
    ParameterValue value = null;
    if (defaultOutput.getStatus().isNull())
    {
      throw new ExportFaultException(lexicon.get("ScheduleExport.status.unsupportedDefaultOutput"));
    }

    if (trendSchedule.getDataType() == ScheduleDataType.BINARY)
    {
      value = ParameterValue.makeBoolean(defaultOutput.getValueValue().equivalent(BBoolean.TRUE));
    }
    else if (trendSchedule.getDataType() == ScheduleDataType.MULTISTATE)
    {
      if (defaultOutput.getValueValue() instanceof BDynamicEnum)
      {
        BDynamicEnum enumVal = (BDynamicEnum)defaultOutput.getValueValue();
        value = ParameterValue.makeLong(enumVal.getOrdinal());
      }
    }
    else
    {
      value = asParameterValue(defaultOutput);
    }

    if (value != null && !value.equals(trendSchedule.getDefaultOutput()))
    {
      trendSchedule.setDefaultOutput(value);
      trendSchedule.setChangeState(ScheduleElementChangeState.MODIFIED);
    }
  }

  /**
   * Converts the six date fields of the effective range with the base-class helpers and writes
   * only those that differ, marking the schedule MODIFIED once if any field changed.
   */
  private void updateEffectivePeriod(BDateRangeSchedule effectiveSchedule)
  {
    boolean updated = false;
    BDateSchedule start = effectiveSchedule.getStart();
    BDateSchedule end = effectiveSchedule.getEnd();

    int startDay = niagaraDayOfMonthToTrend(start.getDay());
    int startMonth = niagaraMonthToTrend(start.getMonth());
    int startYear = niagaraYearToTrend(start.getYear());

    int endDay = niagaraDayOfMonthToTrend(end.getDay());
    int endMonth = niagaraMonthToTrend(end.getMonth());
    int endYear = niagaraYearToTrend(end.getYear());

    if (startDay != trendSchedule.getEffectiveStartDay())
    {
      trendSchedule.setEffectiveStartDay(startDay);
      updated = true;
    }
    if (startMonth != trendSchedule.getEffectiveStartMonth())
    {
      trendSchedule.setEffectiveStartMonth(startMonth);
      updated = true;
    }
    if (startYear != trendSchedule.getEffectiveStartYear())
    {
      trendSchedule.setEffectiveStartYear(startYear);
      updated = true;
    }

    if (endDay != trendSchedule.getEffectiveEndDay())
    {
      trendSchedule.setEffectiveEndDay(endDay);
      updated = true;
    }
    if (endMonth != trendSchedule.getEffectiveEndMonth())
    {
      trendSchedule.setEffectiveEndMonth(endMonth);
      updated = true;
    }
    if (endYear != trendSchedule.getEffectiveEndYear())
    {
      trendSchedule.setEffectiveEndYear(endYear);
      updated = true;
    }

    if (updated)
    {
      trendSchedule.setChangeState(ScheduleElementChangeState.MODIFIED);
    }
  }

  /**
   * Example: 08:00-12:00 at 21 and 12:00-17:00 at 21 give the pairs 08:00=21, 12:00=finish,
   * 12:00=21 and 17:00=finish. The 12:00 finish is pushed. 12:00=21 shares its time, so the finish
   * is popped; 12:00=21 then has the same value as 08:00 and is dropped. Finally 17:00=finish is
   * pushed, leaving 08:00=21 and 17:00=finish, numbered from 1 earliest first.
   */
  private StructuredDayProfile createDayProfileFromTimeSchedules(int index, BTimeSchedule[] sourceTimes,
                                                                 BStatusValue defaultOutput, boolean ignoreScheduledDefaults)
          throws ExportFaultException
  {
    List<StructuredTimeValuePair> pairs = convertTimeSchedulesToStructuredPairs(sourceTimes, defaultOutput, ignoreScheduledDefaults);

    // Reduce the pairs by dropping repeated values and replacing pairs at the same time, then apply the limit on pairs per day.
    Deque<StructuredTimeValuePair> stack = new ArrayDeque<>();
    for (StructuredTimeValuePair pair : pairs)
    {
      if (stack.isEmpty())
      {
        // A leading pair whose value is null, such as an advanced-mode finish, is skipped.
        if (!pair.getValue().isNull()) // Don't add unscheduled value at start of first period.
        {
          stack.push(pair);
        }
        continue;
      }

      while (true)
      {
        StructuredTimeValuePair prev = stack.peek();
        if (Objects.equals(prev.getValue(), pair.getValue()))
        {
          // Optimisation: Ignore consecutive duplicate values. i.e. prevent the same value from being needlessly repeated.
          break;
        }

        if (Objects.equals(prev.getTime(), pair.getTime()))
        {
          // A pair at the same time as the previous one replaces it.
          stack.pop();
          // After the pop, the new pair is compared again with the pair below; if the stack is now
          // empty, the pair is pushed.
          if (!stack.isEmpty())
          {
            continue;
          }
        }

        stack.push(pair);
        break;
      }
    }

    // The limit is checked after the reduction, so redundant source periods do not count toward
    // it.
    final int max = getMaxPairsForDayProfile();
    if (stack.size() > max)
    {
      if (!stack.isEmpty() && logger.isLoggable(Level.WARNING))
      {
        logger.warning(String.format("The schedule exported to Z%d contains too many pairs (%d) in one day and cannot be written.",
          instance, stack.size()));
      }
      throw new ExportFaultException(lexicon.getText("ScheduleExport.status.tooManyTimesInDay",
          new Object[]{stack.size(), max}));
    }

    // Assemble the filtered dayProfile.
    StructuredDayProfile dayProfile = new StructuredDayProfile(index);
    int pairIndex = 1;
    while (!stack.isEmpty())
    {
      // push adds at the head, so removeLast returns the pairs oldest first.
      StructuredTimeValuePair pair = stack.removeLast();
      pair.setIndex(pairIndex++);
      dayProfile.addPeriod(pair);
    }

    return dayProfile;
  }

  /**
   * Each period becomes a start pair with its value and a stop pair with the finish value, so a
   * day with 3 periods gives 6 pairs before reduction. Each time is converted with the previous
   * finish, or the period's own start, passed as context. A null-status value faults the export.
   */
  private List<StructuredTimeValuePair> convertTimeSchedulesToStructuredPairs(BTimeSchedule[] sourceTimes, BStatusValue defaultOutput,
                                                                              boolean ignoreScheduledDefaults) throws ExportFaultException
  {
    ParameterValue finishValue = makePeriodFinishValue();
    List<StructuredTimeValuePair> pairs = new ArrayList<>();
    LocalTime prevTime = null; // Finish time of the previous period, used when converting the next time.
    for (BTimeSchedule schedule : sourceTimes)
    {
      BStatusValue effectiveValue = schedule.getEffectiveValue();
      if (effectiveValue.getStatus().isNull())
      {
        // Null values can't be scheduled in the controller.
        throw new ExportFaultException(lexicon.getText("ScheduleExport.status.unsupportedValue", new Object[]{effectiveValue}));
      }

      // Only the standard week passes true; periods equal to the default output are then left out
      // of the profile.
      if (ignoreScheduledDefaults && effectiveValue.equivalent(defaultOutput))
      {
        continue;
      }

      StructuredTimeValuePair start = new StructuredTimeValuePair();
      start.setChangeState(ScheduleElementChangeState.NEW);
      start.setTime(ScheduleSupport.niagaraTimeToLocalTime(schedule.getStart(), prevTime));
      start.setValue(asParameterValue(effectiveValue));
      final StructuredTimeValuePair stop = new StructuredTimeValuePair();
      stop.setChangeState(ScheduleElementChangeState.NEW);
      stop.setTime(ScheduleSupport.niagaraTimeToLocalTime(schedule.getFinish(), start.getTime()));
      stop.setValue(finishValue);
      pairs.add(start);
      pairs.add(stop);

      prevTime = stop.getTime();
    }

    return pairs;
  }

  private int getMaxPairsForDayProfile()
  {
    if (advancedScheduling)
    {
      return MAX_DAY_PROFILE_PAIRS_ADVANCED;
    }
    return MAX_DAY_PROFILE_PAIRS_LEGACY;
  }

  private static int getMaxExceptionsPerSchedule()
  {
    return MAX_EXCEPTIONS_PER_SCHEDULE;
  }

  /**
   * The value that ends a period: null in advanced mode and 0.0 in legacy mode.
   */
  private ParameterValue makePeriodFinishValue()
  {
    if (advancedScheduling)
    {
      return ParameterValue.makeNull();
    }
    return ParameterValue.makeDouble(0.0);
  }

  /**
   * Every conversion reaching here is new: it and its pairs are marked NEW, it takes an index from
   * findUnusedId, and that index is recorded so it is excluded on the next call.
   */
  private void addConvertedExceptionToTrendProfile(EventConversion conversion)
  {
    StructuredException convertedException = conversion.convertedException;
    convertedException.setChangeState(ScheduleElementChangeState.NEW);
    convertedException.setIndex(findUnusedId(usedExceptionIds));
    convertedException.getDayProfile().getTimeValuePairs().forEach(x -> x.setChangeState(ScheduleElementChangeState.NEW));
    usedExceptionIds.add(convertedException.getIndex());
    if (logger.isLoggable(Level.FINEST))
    {
      logger.finest(String.format("A new exception C%d in module Z%d will be created for \"%s\" active on %s.",
        convertedException.getIndex(), instance, convertedException.getLabel(), conversion.firstEffective));
    }
    trendSchedule.addException(convertedException);
  }

  /**
   * Builds the exception for a native event: the label passes through checkAndTruncateEventLabel,
   * the priority comes from the caller, the dates take the legacy or advanced form, and the day
   * profile keeps periods equal to the default output.
   */
  private void convertCompatibleEventToStructuredException(EventConversion conversion, int priority, BStatusValue defaultOutput)
      throws ExportFaultException
  {
    StructuredException exception = new StructuredException();
    BDailySchedule sourceSchedule = conversion.sourceSchedule;
    exception.setLabel(checkAndTruncateEventLabel(sourceSchedule.getDisplayName(null)));
    exception.setPriority(priority);
    if (!supportsAdvancedScheduling())
    {
      updateExceptionForLegacyDateOption(sourceSchedule, exception);
    }
    else
    {
      updateException(sourceSchedule.getDays(), exception);
    }
    exception.setDayProfile(createDayProfileFromTimeSchedules(1, sourceSchedule.getDay().getTimesInOrder(), defaultOutput, false));
    conversion.convertedException = exception;
  }
  
  /**
   * For a schedule reference, the calendar reference is set only when the cache holds an export
   * for the ord; checkValidScheduleReference fills the cache earlier in the same pass. All other
   * types go to updateStructuredEvent.
   */
  public void updateException(BAbstractSchedule sourceSchedule, StructuredException exception)
  {
    if (sourceSchedule instanceof BScheduleReference)
    {
      BScheduleReference scheduleReference = (BScheduleReference)sourceSchedule;
      BOrd ord = scheduleReference.getRef();
      if (calendarExportCache.containsKey(ord))
      {
        BTrendScheduleExport calendarExport = calendarExportCache.get(ord);
        exception.setCalendarReference(calendarExport.getItemNumber());
      }
    }
    else
    {
      updateStructuredEvent(sourceSchedule, exception);
    }
  }

  /**
   * Walks the window from midnight of its start. An effective day adds an occurrence and steps one
   * day forward; otherwise next() jumps to the next effective time, which is moved back to
   * midnight and added. The walk stops when there is no further occurrence or the window end is
   * reached. Example: an event effective on the 3rd and 4th, with the window starting on the 1st,
   * yields occurrences for the 3rd and 4th.
   */
  private static void evaluateSpecialEventOccurrences(BDailySchedule eventSchedule, ExportTimeRange timeRange,
                                                      List<ExpandedEventOccurrence> expandedEvents)
  {
    String label = eventSchedule.getDisplayName(Context.NULL);
    BAbsTime time = BAbsTime.make(timeRange.from.getDate(), BTime.MIDNIGHT, timeRange.from.getTimeZone());

    do
    {
      if (eventSchedule.isEffective(time))
      {
        expandedEvents.add(new ExpandedEventOccurrence(time, label));
        time = time.nextDay();
      }
      else
      {
        time = eventSchedule.next(true, time, timeRange.until);
        if (time != null)
        {
          time = BAbsTime.make(time.getDate(), BTime.MIDNIGHT, time.getTimeZone());
          expandedEvents.add(new ExpandedEventOccurrence(time, label));
          time = time.nextDay();
        }
      }
    }
    while (time != null && time.isBefore(timeRange.until));
  }

  /**
   * A range takes its start and end day and month from its two dates, and a single date is used
   * for both. Use becomes EVERY when the year schedule is always effective and NEXT otherwise. The
   * date option is set to LEGACY in every case.
   */
  private void updateExceptionForLegacyDateOption(BDailySchedule sourceSchedule, StructuredException updatedException)
  {
    if (sourceSchedule.getDays() instanceof BDateRangeSchedule)
    {
      BDateRangeSchedule rangeSchedule = (BDateRangeSchedule)sourceSchedule.getDays();

      BDateSchedule start = rangeSchedule.getStart();
      BDateSchedule finish = rangeSchedule.getEnd();

      updatedException.setStartDay(start.getDay());
      updatedException.setStartMonth(niagaraMonthToTrend(start.getMonth()));
      updatedException.setEndDay(finish.getDay());
      updatedException.setEndMonth(niagaraMonthToTrend(finish.getMonth()));

      if (start.getYearSchedule().getAlwaysEffective())
      {
        updatedException.setUse(StructuredExceptionUse.EVERY);
      }
      else
      {
        updatedException.setUse(StructuredExceptionUse.NEXT);
      }
    }
    else if (sourceSchedule.getDays() instanceof BDateSchedule)
    {
      BDateSchedule date = (BDateSchedule)sourceSchedule.getDays();
      updatedException.setStartDay(date.getDay());
      updatedException.setStartMonth(niagaraMonthToTrend(date.getMonth()));
      updatedException.setEndDay(date.getDay());
      updatedException.setEndMonth(niagaraMonthToTrend(date.getMonth()));

      if (date.getYearSchedule().getAlwaysEffective())
      {
        updatedException.setUse(StructuredExceptionUse.EVERY);
      }
      else
      {
        updatedException.setUse(StructuredExceptionUse.NEXT);
      }
    }

    updatedException.setDateOption(DateOption.LEGACY);
  }

  /**
   * Returns the first existing exception equivalent to the converted one, ignoring legacy
   * exceptions whose use is FREE.
   */
  private Optional<StructuredException> matchExistingException(StructuredException toMatch)
  {
    return existingExceptions.stream()
        // Legacy exceptions with a FREE use are never matched.
        .filter(x -> (x.getDateOption() != DateOption.LEGACY) || (x.getUse() != StructuredExceptionUse.FREE))
        .filter(x -> x.equivalent(toMatch))
        .findFirst();
  }

  /**
   * The cast follows the data type; checkExportScheduleType has already confirmed the schedule
   * class matches it.
   */
  private ParameterValue asParameterValue(BStatusValue value)
  {
    switch(trendSchedule.getDataType())
    {
      case ANALOGUE: return asDouble((BStatusNumeric)value);
      case MULTISTATE: return asEnum((BStatusEnum)value);
      default: return asBoolean((BStatusBoolean)value);
    }
  }

  /**
   * A null status gives a null value; otherwise the enum ordinal is sent as a double.
   */
  private static ParameterValue asEnum(BStatusEnum value)
  {
    if (value.getStatus().isNull())
    {
      return ParameterValue.makeNull();
    }
    return ParameterValue.makeDouble(value.getEnum().getOrdinal());
  }

  private static ParameterValue asDouble(BStatusNumeric value)
  {
    if (value.getStatus().isNull())
    {
      return ParameterValue.makeNull();
    }
    return ParameterValue.makeDouble(value.getNumeric());
  }

  private static ParameterValue asBoolean(BStatusBoolean value)
  {
    if (value.getStatus().isNull())
    {
      return ParameterValue.makeNull();
    }
    // true becomes 1.0 and false becomes 0.0.
    return ParameterValue.makeDouble(value.getBoolean() ? 1.0 : 0.0);
  }

  /**
   * Export window: from is today and until is the computed end of the export.
   */
  private static final class ExportTimeRange
  {
    private final BAbsTime from;
    private final BAbsTime until;

    private ExportTimeRange(BAbsTime from, BAbsTime until)
    {
      this.from = from;
      this.until = until;
    }
  }

  /**
   * One day of an expanded event that may grow into a range of consecutive days. start is fixed
   * and end is moved by combine. timeSchedules is filled by createTimeSchedulesForExpandedDay, and
   * labels of other events falling on the same day are collected.
   */
  private static final class ExpandedEventOccurrence implements TrendScheduleConversionHandler
  {
    private final String label;
    private final BAbsTime start;
    private BAbsTime end;
    private BTimeSchedule[] timeSchedules;
    private Set<String> additionalLabels;

    private ExpandedEventOccurrence(BAbsTime start, String label)
    {
      this.end = start;
      this.start = start;
      this.label = label;
    }

    /**
     * Another occurrence can be combined when it begins the day after end and its time schedules
     * are equivalent to this one's.
     */
    private boolean canCombine(ExpandedEventOccurrence other)
    {
      return end.nextDay().equivalent(other.start) && timeSchedulesEquivalent(other);
    }

    private void combine(ExpandedEventOccurrence other)
    {
      end = other.start;
    }

    /**
     * A label equal to this occurrence's own label is ignored, and the set drops repeated labels
     * from other events.
     */
    private void addAdditionalLabel(String label)
    {
      if (!Objects.equals(this.label, label))
      {
        if (additionalLabels == null)
        {
          additionalLabels = new HashSet<>();
        }
        additionalLabels.add(label);
      }
    }

    /**
     * Two null arrays count as equal; if only one is null, or their lengths differ, they are not;
     * otherwise each pair of elements must be equivalent.
     */
    private boolean timeSchedulesEquivalent(ExpandedEventOccurrence other)
    {
      if (timeSchedules != null)
      {
        if (other.timeSchedules == null || other.timeSchedules.length != timeSchedules.length)
        {
          return false;
        }

        for (int i = 0; i < timeSchedules.length; ++i)
        {
          if (!timeSchedules[i].equivalent(other.timeSchedules[i]))
          {
            return false;
          }
        }
      }
      else if (other.timeSchedules != null)
      {
        return false;
      }

      return true;
    }

    /**
     * Treated as a single day when start equals end. In advanced mode the years are kept; a single
     * day gets zero end fields and DATE_PATTERN, and a range gets DATE_RANGE. In legacy mode the
     * years are 0, a single day's end copies its start, use is NEXT and the date option is LEGACY.
     * The day profile keeps periods equal to the default output.
     */
    private StructuredException toStructuredException(int priority, StructuredTimeScheduleExport exporter) throws ExportFaultException
    {
      boolean useDateRange = start.compareTo(end) != 0;

      StructuredException exception = new StructuredException();
      exception.setLabel(getLabel());
      exception.setPriority(priority);
      exception.setStartMonth(niagaraMonthToTrend(start.getMonth().getOrdinal()));
      exception.setStartDay(start.getDay());
      exception.setStartYear(exporter.advancedScheduling ? start.getYear() : 0);

      if (useDateRange)
      {
        exception.setEndMonth(niagaraMonthToTrend(end.getMonth().getOrdinal()));
        exception.setEndDay(end.getDay());
        exception.setEndYear(exporter.advancedScheduling ? end.getYear() : 0);
      }
      else
      {
        if (exporter.advancedScheduling)
        {
          exception.setEndMonth(0);
          exception.setEndDay(0);
          exception.setEndYear(0);
        }
        else // Legacy exceptions for a single day use the same start and end date.
        {
          exception.setEndMonth(exception.getStartMonth());
          exception.setEndDay(exception.getStartDay());
          exception.setEndYear(0);
        }
      }

      if (exporter.advancedScheduling)
      {
        exception.setDateOption(useDateRange ? DateOption.DATE_RANGE : DateOption.DATE_PATTERN);
      }
      else
      {
        exception.setUse(StructuredExceptionUse.NEXT);
        exception.setDateOption(DateOption.LEGACY);
      }

      BStatusValue defaultOutput = exporter.niagaraSchedule.getDefaultOutput();
      exception.setDayProfile(exporter.createDayProfileFromTimeSchedules(1, timeSchedules, defaultOutput, false));
      return exception;
    }

    /**
     * With merged labels, the result comes from the lexicon pattern using the main label and the
     * number of other labels; two other events give a count of 2.
     */
    public String getLabel()
    {
      if (additionalLabels == null)
      {
        return label;
      }

      final int count = additionalLabels.size();
      return StructuredTimeScheduleExport.lexicon.getText("ScheduleExport.status.multipleExceptions.labelPattern",
          new Object[]{label, count});
    }
  }

  /**
   * Links a Niagara event, which is null for expanded occurrences, to its converted exception and
   * its first effective time; that time orders the exports and appears in log messages.
   */
  private static final class EventConversion
  {
    private final BDailySchedule sourceSchedule;
    private StructuredException convertedException;
    private final BAbsTime firstEffective;

    private EventConversion(BAbsTime firstEffective, BDailySchedule sourceSchedule)
    {
      this.firstEffective = firstEffective;
      this.sourceSchedule = sourceSchedule;
    }
  }
}
