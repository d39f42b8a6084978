/*
 * Pushes a boolean station schedule into a controller time schedule instance once the current and
 * standard weeks have been read into trendSchedule. When the last read reply arrives, every
 * weekday's change state is cleared and the station schedule is validated. Its weekly days and the
 * next seven dated days are then folded into at most three on/off periods per day, and only the
 * period times that actually changed become text datafields. These are packed into write requests
 * of up to 80 characters, each queued with reason WRITING_CHANGES, and the task completes once no
 * requests remain.
 */
package com.honeywell.trend.driver.core.schedule.legacy;

import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.linklayer.TransactionPriority;
import com.honeywell.trend.driver.comm.support.NonContinuationTextCommsGenerator;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.schedule.ExportFaultException;
import com.honeywell.trend.driver.core.schedule.ScheduleSupport;

import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.logging.Level;

import javax.baja.driver.util.BDescriptor;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;

/**
 * Handles asynchronous export of IQ1/IQ2 time schedules.
 */
public class LegacyTimeScheduleExport extends BaseLegacyTimeScheduleTask
{
    /**
     * The pin is kept for every write request built in enqueueWriteMessages; the other arguments
     * go to the shared base task.
     */
    public LegacyTimeScheduleExport(BDescriptor descriptor,
                                    MessageCommunicator communicator,
                                    TrendDeviceAddress address,
                                    String pin,
                                    int instance,
                                    Timeouts timeouts,
                                    TrendContextualisedLogger logger)
    {
        super(descriptor, communicator, address, instance, timeouts, logger);
        this.pin = pin;
    }

    @Override
    protected boolean isImportTask()
    {
        return false;
    }

    @Override
    protected void queueNextCommsRequestsOrFinish()
    {
        try
        {
            // Writes are computed only after a reply to one of the two week reads; replies to the
            // queued writes come back with reason WRITING_CHANGES, so they skip this and never
            // rebuild the change set.
            if (lastRequestReason == ScheduleRequestReason.READING_CURRENT_WEEK ||
                lastRequestReason == ScheduleRequestReason.READING_STANDARD_WEEK)
            {
                allReadsCompleted();
            }

            // Success is reported only when nothing is queued, so an export with pending writes
            // finishes on a later call once the queue drains, and isComplete() stops a second
            // completion event.
            if (!isComplete() && !hasQueuedRequests())
            {
                fireTaskCompletedEvent(true);
            }
        }
        catch (Exception ex)
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.log(Level.FINE,
                           String.format("Error when processing received data for exported time schedule Z%d.", instance),
                           ex);
            }

            // Any unexpected exception ends the task with that exception instead of leaving it
            // waiting.
            fireTaskCompletedEvent(ex);
        }
    }

    /**
     * The steps must run in this order: change flags are cleared before the model is edited so
     * only this export's edits count, and the type check precedes the update because the update
     * reads boolean values. An ExportFaultException from any step is passed to setFault and no
     * writes are queued.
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

    protected void prepareForTimeScheduleUpdate()
    {
        logTimeZoneInfo();

        // ensure change state is reset before applying updates
        for (int i = 0; i <= 6; ++i)
        {
            BWeekday day = BWeekday.make(i);
            // Both weeks are reset, so afterwards a period time is MODIFIED only if the update
            // below assigns it a different value.
            trendSchedule.getCurrentWeekday(day).resetChangeState();
            trendSchedule.getStandardWeekday(day).resetChangeState();
        }
    }

    /**
     * Only a BBooleanSchedule can be expressed as on/off periods, so any other type is refused
     * before the model is touched.
     */
    protected void checkExportScheduleType() throws ExportFaultException
    {
        if (!(niagaraSchedule instanceof BBooleanSchedule))
            throw new ExportFaultException(lexicon.get("ScheduleExport.status.incorrectScheduleType"));
    }

    protected void updateTrendModelFromNiagaraSchedule() throws ExportFaultException
    {
        // A null or true default is refused because a controller day only lists on periods and
        // everything outside them is off, which matches only a false default.
        if (niagaraSchedule.getDefaultOutput().getStatus().isNull() ||
            !niagaraSchedule.getDefaultOutput().getValueValue().equivalent(BBoolean.FALSE))
        {
            throw new ExportFaultException(lexicon.get("ScheduleExport.status.unsupportedDefaultOutput"));
        }

        // today is taken once so all seven current-week days are resolved against the same
        // instant.
        BAbsTime today = today();
        for (int i = 0; i <= 6; ++i)
        {
            BWeekday weekday = BWeekday.make(i);
            BDaySchedule sourceSchedule = niagaraSchedule.get(weekday);
            LegacyWeekdayProfile standardProfile = trendSchedule.getStandardWeekday(weekday);
            // The standard week comes from the stored weekly day schedules, whereas the current
            // week below comes from the schedule's evaluated output on the next dated occurrence
            // of the weekday.
            updateDayProfileFromNiagaraSchedule(sourceSchedule.getTimesInOrder(), standardProfile);

            BTimeSchedule[] currentWeekTimeSchedules = getTimeSchedulesForNextWeekday(today, weekday);
            LegacyWeekdayProfile currentWeekProfile = trendSchedule.getCurrentWeekday(weekday);
            updateDayProfileFromNiagaraSchedule(currentWeekTimeSchedules, currentWeekProfile);
        }
    }

    private BTimeSchedule[] getTimeSchedulesForNextWeekday(BAbsTime today, BWeekday weekday) throws ExportFaultException
    {
        // Uses today when the weekday matches, otherwise the next date with that weekday; e.g. on
        // a Wednesday, MONDAY maps to the coming Monday, and the window ends at the start of the
        // following day.
        BAbsTime start = (weekday == today.getWeekday()) ? today : today.next(weekday);
        BAbsTime end = start.nextDay();

        ArrayList<BTimeSchedule> calculatedTimes = new ArrayList<>();
        BTimeSchedule timeSchedule = null;
        // nextCov steps from one change of output to the next; the loop stops at the end of the
        // window or when nextCov returns null.
        for (BAbsTime time = start; time != null && time.isBefore(end); time = niagaraSchedule.nextCov(time))
        {
            BStatusValue value = niagaraSchedule.getOutput(time);
            // A null output at any change in the window cannot be encoded and aborts the export.
            if (value.getStatus().isNull())
                throw new ExportFaultException(lexicon.getText("ScheduleExport.status.unsupportedValue", new Object[] {value}));

            if (value.getValueValue() == BBoolean.TRUE)
            {
                // start a new period at this change of value
                timeSchedule = new BTimeSchedule();
                timeSchedule.setStart(time.getTime());
                timeSchedule.setEffectiveValue(new BStatusBoolean(true));
            }
            else if (value.getValueValue() == BBoolean.FALSE && timeSchedule != null)
            {
                // complete the current timeSchedule
                timeSchedule.setFinish(time.getTime());
                calculatedTimes.add(timeSchedule);
                timeSchedule = null;
            }

            // NB false values while no period is open are ignored.
        }

        // A period still open at the end of the window runs to 23:59:59; e.g. true at 08:00, false
        // at 12:00 and true at 18:00 give 08:00 to 12:00 and 18:00 to 23:59:59.
        if (timeSchedule != null)
        {
            timeSchedule.setFinish(BTime.make(BRelTime.makeSeconds(86399)));
            calculatedTimes.add(timeSchedule);
        }

        return calculatedTimes.toArray(EMPTY_TIME_SCHEDULE_ARRAY);
    }

    /**
     * Folds a day's periods into the six ordered slots of destProfile: count is the number of
     * slots filled and is always even, and each on period takes a start and a finish slot unless
     * it merges with the previous one.
     */
    private void updateDayProfileFromNiagaraSchedule(BTimeSchedule[] sourceTimes, LegacyWeekdayProfile destProfile) throws ExportFaultException
    {
        final LocalTime[] processedTimes = new LocalTime[LegacyWeekdayProfile.NUMBER_OF_PERIOD_TIMES];

        int count = 0;
        for (BTimeSchedule period : sourceTimes)
        {
            BStatusValue output = period.getEffectiveValue();
            // Anything other than a non-null boolean is a fault, since the controller has no other
            // value to store.
            if (output.getStatus().isNull() || !(output.getValueValue() instanceof BBoolean))
                throw new ExportFaultException(lexicon.getText("ScheduleExport.status.unsupportedValue",
                                                               new Object[] { period.getEffectiveValue() }));

            if (output.getValueValue().equivalent(BBoolean.TRUE))
            {
                // The limit is tested before the merge check, so a fourth period is refused even
                // if it would have joined the third.
                if (count == processedTimes.length)
                {
                    logger.warning(String.format("Exported IQ1/IQ2 time schedule Z%d contains more than the supported 3 on/off periods for day %d.",
                                                 instance,
                                                 destProfile.getItemIndex()));

                    throw new ExportFaultException(lexicon.get("ScheduleExport.status.tooManyTimesLegacy"));
                }

                // The previous slot's time is passed as the reference for converting the start,
                // and the start is passed as the reference for converting the finish.
                LocalTime startTime = ScheduleSupport.niagaraTimeToLocalTime(period.getStart(), count == 0 ? null : processedTimes[count - 1]);
                LocalTime stopTime = ScheduleSupport.niagaraTimeToLocalTime(period.getFinish(), startTime);

                // E.g. 08:00 to 12:00 followed by 12:00 to 17:00 leaves one slot pair, 08:00 to
                // 17:00, and count stays 2.
                if (count > 0 && processedTimes[count - 1].equals(startTime))
                {
                    // This period follows directly on from the previous one, so extend the previous finish time.
                    processedTimes[count - 1] = stopTime;
                }
                else
                {
                    processedTimes[count++] = startTime;
                    processedTimes[count++] = stopTime;
                }
            }
            else if (logger.isLoggable(Level.FINE))
            {
                logger.fine(String.format("Z%d export is ignoring scheduled period from %s to %s as it doesn't have an effective value of \"true\".",
                                          instance,
                                          period.getStart(),
                                          period.getFinish()));
            }
        }

        // For periods that aren't set to ON then they are set using 23:59:59.
        for (int i = count; i < processedTimes.length; ++i)
        {
            // Unused slots get 23:59:59, which LegacyTimeScheduleImport.tryMakePeriod treats as no
            // period when the schedule is read back.
            processedTimes[i] = LocalTime.ofSecondOfDay(86399L);
        }

        // Send the parsed times to the weekday profile
        destProfile.setPeriod1Start(processedTimes[0]);
        destProfile.setPeriod1Finish(processedTimes[1]);
        destProfile.setPeriod2Start(processedTimes[2]);
        destProfile.setPeriod2Finish(processedTimes[3]);
        destProfile.setPeriod3Start(processedTimes[4]);
        destProfile.setPeriod3Finish(processedTimes[5]);
    }

    /**
     * The change tree built from trendSchedule is turned into datafields; an empty tree skips
     * generation, and no datafields means nothing is queued and only a fine log is written.
     */
    private void createTimeScheduleChangeMessages()
    {
        // Messages that should be enqueued/sent
        final Queue<String> datafields = new ArrayDeque<>();

        StrategyElementTreeRoot root = new StrategyElementTreeRoot();
        trendSchedule.updateTreeWithChanges(root, instance);
        if (!root.isEmpty())
        {
            // Datafields are collected rather than sent so enqueueWriteMessages can pack them into
            // as few requests as fit; a new message is started after each structured element.
            NonContinuationTextCommsGenerator generator = new NonContinuationTextCommsGenerator(80)
            {
                @Override
                public void endVisitStructuredElements()
                {
                    super.endVisitStructuredElements();
                    startNewMessage();
                }

                @Override
                protected void onDatafieldGenerated(String datafield, int maxDepth)
                {
                    datafields.offer(datafield);
                }
            };

            root.accept(generator);
        }

        if (!datafields.isEmpty())
            enqueueWriteMessages(datafields);
        else if (logger.isLoggable(Level.FINE))
            logger.fine(String.format("Nothing to export for schedule Z%d, the controller is already up-to-date.", instance));
    }

    /**
     * Greedy packing: the first datafield is always taken, then more are appended while body,
     * comma and next field stay within 80 characters. E.g. lengths 30, 40 and 20 give 30+1+40=71,
     * then 71+1+20=92 exceeds 80, so two messages of 71 and 20 characters.
     */
    private void enqueueWriteMessages(Queue<String> datafields)
    {
        // Messages can contain multiple edit requests separated by ','
        StringBuilder sb = new StringBuilder(90);
        TransactionPriority priority = getMessagePriority();
        while (!datafields.isEmpty())
        {
            // Add datafields to body until it is full
            sb.append(datafields.poll());
            while (!datafields.isEmpty() &&
                    sb.length() + datafields.peek().length() + 1 <= 80)
            {
                sb.append(',').append(datafields.poll());
            }

            // The pin is applied to each packed message, and every message is queued with the same
            // priority and reason WRITING_CHANGES.
            final String msg = tryAddPin(sb.toString(), pin);
            enqueueRequest(priority,
                           makeAttributeRequest((byte) 4, msg),
                           timeouts,
                           ScheduleRequestReason.WRITING_CHANGES);

            // Clearing the builder makes the next message start empty.
            sb.setLength(0);
        }
    }

    /**
     * Shared zero-length array passed to toArray to get a typed result.
     */
    private static final BTimeSchedule[] EMPTY_TIME_SCHEDULE_ARRAY = new BTimeSchedule[0];

    /** PIN to apply on write requests. */
    private final String pin;
}
