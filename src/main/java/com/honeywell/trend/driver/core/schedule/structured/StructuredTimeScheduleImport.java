/*
 * Converts a parsed structured Trend schedule into a Niagara weekly schedule and hands the result
 * to the import descriptor. queueNextCommsRequestsOrFinish builds a fresh working schedule of the
 * same type as niagaraSchedule, then fills it in a fixed order: the seven standard weekdays, the
 * exceptions in priority order as special events, the default output, the effective period when
 * advancedScheduling is set, and finally the enum range for multistate data. Every period value
 * passes through asStatusValue, whose status type follows the schedule's data type. The working
 * schedule exists only during one build: it is copied into the descriptor and then cleared, and
 * any exception raised along the way ends the task as a failure.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleImport;
import com.honeywell.trend.driver.core.schedule.ScheduleSupport;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BScheduleReference;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeeklySchedule;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.InvalidEnumException;
import javax.baja.sys.Type;

/**
 * Imports a structured time schedule from a Trend device into a Niagara weekly schedule.
 */
public class StructuredTimeScheduleImport
    extends BaseStructuredTimeScheduleTask
    implements TrendScheduleConversionHandler
{
    /**
     * The schedule currently being assembled.
     */
    protected BWeeklySchedule workingSchedule;

    /**
     * Maximum allowed length for a Niagara schedule exception label.
     */
    private static final int MAX_EXCEPTION_LABEL_LENGTH = 30;

    ////////////////////////////////////////////////////////////////////////
    // Construction
    ////////////////////////////////////////////////////////////////////////

    /**
     * Construct a new object.
     *
     * @param descriptor         The import descriptor to be updated with the imported schedule.
     * @param communicator       The communication layer object for sending requests to the Trend device.
     * @param address            The address of the Trend device which we are reading the schedule from.
     * @param advancedScheduling A flag to indicate whether advanced scheduling is enabled in the device.
     * @param instance           The schedule instance number.
     * @param timeouts           The default timeout values for queuing comms requests.
     * @param logger             A logger for debug output.
     */
    public StructuredTimeScheduleImport(BTrendScheduleImport descriptor, MessageCommunicator communicator,
        TrendDeviceAddress address, boolean advancedScheduling, int instance, Timeouts timeouts,
        TrendContextualisedLogger logger)
    {
        super(descriptor, communicator, address, advancedScheduling, instance, timeouts, logger);
    }

    ////////////////////////////////////////////////////////////////////////
    // Object build.
    ////////////////////////////////////////////////////////////////////////

    /**
     * @return true to indicate that this is a schedule import (not export) operation.
     */
    @Override
    protected boolean isImportTask()
    {
        return true;
    }

    /**
     * Create an object representing the schedule being imported and update the
     * descriptor with the new schedule.
     */
    @Override
    protected void queueNextCommsRequestsOrFinish()
    {
        //
        // Copy the updated schedule data into the descriptor prior
        // to indicating that we are done.
        //
        try
        {
            // These two steps must run in this order, because createWorkingSchedule assigns
            // workingSchedule and updateWorkingScheduleFromTrendModel dereferences it throughout.
            createWorkingSchedule();
            updateWorkingScheduleFromTrendModel();

            //
            // Copy the useful bits from the schedule just built into
            // the one that is going into the descriptor.
            //
            ((BTrendScheduleImport)descriptor).copyImportedSchedule(workingSchedule);
            // The field is cleared once copied, so it only holds a schedule while a build is
            // running; the next call creates a new one.
            workingSchedule = null;
            // Completion is fired only while the task is not already complete, which avoids
            // sending a second completion event.
            if (!isComplete())
            {
                fireTaskCompletedEvent(true);
            }
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.FINE))
            {
                logger.log(
                    Level.FINE,
                    String.format("Error processing received text comms for imported time schedule Z%d.", instance),
                    e);
            }
            // Any failure in building or copying completes the task with the exception instead of
            // true; the details are logged only at FINE level.
            fireTaskCompletedEvent(e);
        }
    }

    /**
     * Creates the schedule which will hold the imported data.
     */
    protected void createWorkingSchedule()
    {
        // The new instance has the same runtime type as niagaraSchedule, so the cast requires that
        // schedule to be a BWeeklySchedule or a subtype of it.
        Type type = niagaraSchedule.getType();
        workingSchedule = (BWeeklySchedule)type.getInstance();
        workingSchedule.setCleanupExpiredEvents(niagaraSchedule.getCleanupExpiredEvents());                // Duplicate the schedule properties that can be set by the user.
        BTrendScheduleImport scheduleImport = (BTrendScheduleImport)descriptor;
        BControlSchedule editableSchedule = (BControlSchedule)scheduleImport.getSchedule();
        // Facets come from the descriptor's editable schedule, not from niagaraSchedule, and they
        // are deep-copied so the working schedule never shares the facets object; when there are
        // no facets, the new instance keeps its own.
        BFacets facets = editableSchedule.getFacets();
        if (facets != null)
        {
            workingSchedule.setFacets((BFacets)facets.newCopy(true /* deep copy */));
        }
    }

    /**
     * Update the schedule under construction with data from the parsed Trend schedule.
     *
     */
    private void updateWorkingScheduleFromTrendModel()
    {
        //
        // Do the standard weekly periods.
        //
        for (int i = 0; i <= 6; i++)
        {
            // Niagara index 0 maps to Trend 7 through niagaraWeekdayToTrend, while 1 to 6 pass
            // through unchanged; for example, i=0 reads Trend profile 7. Passing true drops
            // periods equal to the default output.
            StructuredDayProfile src = trendSchedule.getStandardWeekday(niagaraWeekdayToTrend(i));
            BDaySchedule dest = workingSchedule.get(BWeekday.make(i));
            processTrendDayProfile(src, dest, true);
        }

        //
        // Do the exceptions/special events, sorted by priority.
        //
        List<StructuredException> sortedExceptions = trendSchedule.streamExceptions()
            .sorted(new ExceptionPriorityComparator())
            .collect(Collectors.toList());

        // Exceptions are added in the order set by ExceptionPriorityComparator. A failing
        // exception is logged and skipped inside processTrendException, so it does not stop this
        // loop.
        for (StructuredException exception : sortedExceptions)
        {
            processTrendException(exception);
        }

        //
        // Now the default output value.
        //
        workingSchedule.setDefaultOutput(asStatusValue(trendSchedule.getDefaultOutput()));

        // 
        // Extra handling for advanced schedules.
        //
        if (advancedScheduling)
        {
            // The effective period is only set for advanced schedules; otherwise the working
            // schedule keeps the range it was created with.
            updateEffectivePeriod();
        }

        //
        // Multistate schedules carry the enum range in their facets.
        //
        if ((trendSchedule.getDataType() == ScheduleDataType.MULTISTATE) && (enumRange != null))
        {
            // BFacets.make returns facets with the "range" key added or replaced, on top of the
            // facets copied in createWorkingSchedule, so all other keys are kept.
            BFacets facets = workingSchedule.getFacets();
            facets = BFacets.make(facets, "range", enumRange);
            workingSchedule.setFacets(facets);
        }
    }

    /**
     * Fill-out of the effective period on a temporary BDateRangeSchedule
     * and then call into the working schedule's {@link BWeeklySchedule#setEffective(BDateRangeSchedule)} method.
     */
    private void updateEffectivePeriod()
    {
        // Start date
        BDateSchedule start = new BDateSchedule();
        // Each date field falls back to -1 (NIAGARA_ANY_*) when the Trend value is zero or less;
        // zero is the Trend "any" code.
        if (trendSchedule.getEffectiveStartYear() > 0)
        {
            start.setYear(trendSchedule.getEffectiveStartYear());
        }
        else
        {
            start.setYear(-1);
        }

        if (trendSchedule.getEffectiveStartMonth() > 0)
        {
            // The month is the only field converted. Trend 1 becomes Niagara 0, and Trend 13
            // becomes NIAGARA_ODD_MONTHS (12). Positive years and days are copied as they are.
            start.setMonth(trendMonthToNiagara(trendSchedule.getEffectiveStartMonth()));
        }
        else
        {
            start.setMonth(-1);
        }

        if (trendSchedule.getEffectiveStartDay() > 0)
        {
            start.setDay(trendSchedule.getEffectiveStartDay());
        }
        else
        {
            start.setDay(-1);
        }

        // Stop date.
        BDateSchedule finish = new BDateSchedule();
        // The end date follows the same rules as the start date.
        if (trendSchedule.getEffectiveEndYear() > 0)
        {
            finish.setYear(trendSchedule.getEffectiveEndYear());
        }
        else
        {
            finish.setYear(-1);
        }

        if (trendSchedule.getEffectiveEndMonth() > 0)
        {
            finish.setMonth(trendMonthToNiagara(trendSchedule.getEffectiveEndMonth()));
        }
        else
        {
            finish.setMonth(-1);
        }

        if (trendSchedule.getEffectiveEndDay() > 0)
        {
            finish.setDay(trendSchedule.getEffectiveEndDay());
        }
        else
        {
            finish.setDay(-1);
        }

        // make the range and update the working schedule.
        BDateRangeSchedule effective = new BDateRangeSchedule();
        effective.setStart(start);
        effective.setEnd(finish);
        workingSchedule.setEffective(effective);
    }

    /**
     * Converts the given Trend day profile and adds the usable periods to the
     * Niagara day schedule.
     *
     * @param src         The Trend profile.
     * @param dest        The Niagara representation of the day profile.
     * @param defaultTime If true, periods whose value equals the schedule's default output are skipped.
     */
    private void processTrendDayProfile(StructuredDayProfile src, BDaySchedule dest, boolean defaultTime)
    {
        List<StructuredTimeValuePair> pairs = src.getTimeValuePairs();

        //
        // The device default output value, for comparison with each period.
        //
        BStatusValue defaultValue = asStatusValue(trendSchedule.getDefaultOutput());

        // Consecutive equal values are merged before conversion, so each kept period runs until
        // the value actually changes.
        StructuredTimeValuePair[] sanitised = sanitiseProfilePeriods(pairs);
        for (int i = 0; i < sanitised.length; i++)
        {
            BStatusValue value = asStatusValue(sanitised[i].getValue());
            if (defaultTime)
            {
                // For weekday profiles, periods equal to the default output or with a null status
                // are dropped, leaving those times to the schedule default. For exception days
                // (defaultTime false), only null periods are dropped, so an explicit default value
                // still overrides the week.
                if (equalToDefaultOutput(value, defaultValue) || value.getStatus().isNull())
                {
                    continue; // skip periods with the duplicating default value.
                }
            }
            else if (value.getStatus().isNull())
            {
                continue; // skip periods with a null value.
            }

            BTimeSchedule timeSchedule = new BTimeSchedule();
            // A period's finish is the next sanitised period's start. For example, pairs at 08:00
            // and 17:00 give 08:00–17:00 and 17:00–midnight. A dropped period leaves a gap rather
            // than stretching the period before it.
            BTime start = BTime.make(BRelTime.makeSeconds(sanitised[i].getTime().toSecondOfDay()));
            BTime finish;
            if (i < sanitised.length - 1)
            {
                finish = ScheduleSupport.localTimeToNiagaraTime(sanitised[i + 1].getTime());
            }
            else // last period
            {
                // The last period always runs to midnight, which closes the day.
                finish = BTime.MIDNIGHT;
            }

            timeSchedule.setStart(start);
            timeSchedule.setFinish(finish);
            timeSchedule.setEffectiveValue(value);
            dest.add(timeSchedule);
        }
    }

    /**
     * Converts the given value to a {@link BStatusValue}. The type of the status is
     * dependent on the data type of the schedule.
     *
     * @param value The input value.
     * @return The converted value with a normal status if not a null input.
     */
    private BStatusValue asStatusValue(ParameterValue value)
    {
        // Analogue data gives numeric values and multistate data gives enum values; every other
        // data type, binary included, gives boolean values.
        switch (trendSchedule.getDataType())
        {
            case ANALOGUE:
                return asStatusNumeric(value);
            case MULTISTATE:
                return asStatusEnum(value);
            default: // binary and null
                return asStatusBoolean(value);
        }
    }

    /**
     * Converts the given value to a {@link BStatusBoolean}.
     *
     * @param value The input value.
     * @return The converted value with a normal status if not a null input.
     */
    private static BStatusBoolean asStatusBoolean(ParameterValue value)
    {
        // A null parameter becomes false with null status, and processTrendDayProfile then skips
        // it.
        if (value.isNull())
        {
            return new BStatusBoolean(false, BStatus.nullStatus);
        }
        // The cast relies on BStatusValue.make returning a BStatusBoolean for a BBoolean input.
        return (BStatusBoolean)BStatusValue.make(BBoolean.make(ParameterValue.toBoolean(value)));
    }

    /**
     * Converts the given value to a {@link BStatusNumeric}.
     *
     * @param value The input value.
     * @return The converted value with a normal status if not a null input.
     */
    private static BStatusNumeric asStatusNumeric(ParameterValue value)
    {
        if (value.isNull())
        {
            return new BStatusNumeric(0, BStatus.nullStatus);
        }
        return (BStatusNumeric)BStatusValue.make(BDouble.make(ParameterValue.toDouble(value)));
    }

    /**
     * Converts the given value to a {@link BStatusEnum}.
     *
     * @param value The input value.
     * @return The converted value with a normal status if not a null input.
     */
    private BStatusEnum asStatusEnum(ParameterValue value)
    {
        if (value.isNull())
        {
            // Ordinal 1 is only a placeholder, because periods with null status are skipped before
            // their value is used.
            BDynamicEnum stateEnum = BDynamicEnum.make(1, enumRange);
            return new BStatusEnum(stateEnum, BStatus.nullStatus);
        }
        else
        {
            // The device value is read as a double and truncated to an int ordinal within
            // enumRange; for example, 2.0 gives ordinal 2.
            BDynamicEnum stateEnum = BDynamicEnum.make((int)ParameterValue.toDouble(value), enumRange);
            return (BStatusEnum)BStatusValue.make(stateEnum);
        }
    }

    /**
     * @param scheduledValue The value in the Niagara schedule slot to be tested.
     * @param defaultValue   The value to compare with the scheduled one.
     * @return true if scheduledValue is equivalent to defaultValue, or if scheduledValue is null.
     */
    private static boolean equalToDefaultOutput(BStatusValue scheduledValue, BStatusValue defaultValue)
    {
        // A missing value counts as equal, so callers skip it; otherwise the result comes from
        // equivalent().
        if (scheduledValue == null)
        {
            return true;
        }
        return scheduledValue.equivalent(defaultValue);
    }

    /**
     * Merges consecutive periods that have the same value. Without advanced scheduling,
     * null values are first replaced by 0.
     *
     * @param pairs The collection of time-value pairs to sanitise.
     * @return An array of the supplied periods with consecutive duplicates removed.
     */
    private StructuredTimeValuePair[] sanitiseProfilePeriods(List<StructuredTimeValuePair> pairs)
    {
        // The list is copied into an array so entries can be shifted out without touching the list
        // itself. The pair objects are still shared with the source profile.
        StructuredTimeValuePair[] sanitised = new StructuredTimeValuePair[pairs.size()];
        pairs.toArray(sanitised);
        int count = sanitised.length;
        
        // Without advanced scheduling, null values are replaced by 0 on the shared pair objects
        // before merging, so they are compared like any other value.
        if (!advancedScheduling)
        {
            // Changes nulls to 0.
            for (StructuredTimeValuePair structuredTimeValuePair : sanitised)
            {
                if (structuredTimeValuePair.getValue().isNull())
                {
                    structuredTimeValuePair.setValue(ParameterValue.makeDouble(0));
                }
            }
        }

        // i is the last kept index and j is the candidate. When j repeats i's value, shifting from
        // j+1 overwrites j and count drops; i and j then step back, so the ++ operations leave i
        // unchanged and re-test the entry now at j. For example, A,A,B becomes A,B,null with count
        // 2, and then B is kept, giving A,B.
        if (count > 1) // don't bother if one or zero pairs.
        {
            int i = 0;
            for (int j = 1; j < count; j++)
            {
                if (sanitised[j].getValue().equals(sanitised[i].getValue()))
                {
                    shiftPeriodsDown(sanitised, j + 1);
                    --count;
                    --i;
                    --j;
                }
                ++i;
            }
        }

        // Trailing nulls left by shifting are cut off; when nothing was merged, the full-length
        // array is returned as it is.
        if (count < sanitised.length)
        {
            sanitised = Arrays.copyOf(sanitised, count);
        }

        return sanitised;
    }

    /**
     * Move the periods from the start position onwards one place towards the front of the
     * array, overwriting the entry before the start position, and null the last entry.
     *
     * @param pairs The array of values to shift.
     * @param pos   The position to start shifting, ignored if less than 1.
     */
    private static void shiftPeriodsDown(StructuredTimeValuePair[] pairs, int pos)
    {
        // The only caller passes j+1, which is at least 2, so this early return never triggers
        // from there.
        if (pos < 1) // zero/low position will make the code below risky.
        {
            return;
        }
        // The shift covers the whole array length, not the caller's count, so trailing nulls also
        // move down one place.
        for (int i = pos; i < pairs.length; i++)
        {
            pairs[i - 1] = pairs[i];
        }
        // The last slot is nulled because its entry now also sits one place earlier.
        pairs[pairs.length - 1] = null;
    }

    /**
     * Transform the given exception into a special event schedule.
     *
     * @param exception The exception to convert.
     */
    private void processTrendException(StructuredException exception)
    {
        try
        {
            // Skip legacy exceptions marked as free.
            StructuredExceptionUse use = exception.getUse();
            // Only exceptions that are both legacy and marked free are skipped; free exceptions
            // that are not legacy are still converted.
            if (DateOption.LEGACY == exception.getDateOption() && StructuredExceptionUse.FREE == use)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    logger.fine(String.format("Ignoring exception %d of schedule Z%d as it is marked as \"free\".",
                        exception.getIndex(), instance)); //$NON-NLS-1$
                }
                return;
            }

            // The exception builds its own days schedule, and this task's today method is passed
            // in for the date calculations.
            BAbstractSchedule eventSchedule =
                exception.createEventDaysSchedule(descriptor, this::today);

            //
            // For a reference schedule, check that is actually points at something.
            //
            if (eventSchedule instanceof BScheduleReference)
            {
                BScheduleReference scheduleReference = (BScheduleReference)eventSchedule;
                // An empty reference skips this exception and puts the task in fault, quoting the
                // calendar number; the remaining exceptions are still processed.
                if (scheduleReference.getRef().isNull())
                {
                    logger.warning(String.format(
                        "Schedule import for Z%d references calendar E%d but it doesn't appear to be imported in this station.",
                        instance, exception.getCalendarReference()));
                    setFault(lexicon.getText(
                        "ScheduleImport.status.calendarNotImportedError",
                        new Object[] { exception.getCalendarReference() }));
                    return;
                }
            }
            BDailySchedule dailySchedule = new BDailySchedule();
            dailySchedule.setDays(eventSchedule);
            // Passing false keeps periods equal to the default output, because an exception day
            // must override the weekly value even where it matches the default.
            processTrendDayProfile(exception.getDayProfile(), dailySchedule.getDay(), false);

            //
            // Without advanced scheduling, apply the default values to the day.
            //
            if (!advancedScheduling)
            {
                // Without advanced scheduling, the exception day and a false value with ok status
                // are passed to ScheduleSupport.scheduleDefaults.
                ScheduleSupport.scheduleDefaults(dailySchedule.getDay(), new BStatusBoolean(false, BStatus.ok));
            }

            //
            // If the label is too long, truncate it.
            //
            String label = clipLabel(exception.getLabel());
            // The '?' is appended after clipping, so the stored name can be up to 31 characters
            // long.
            workingSchedule.addSpecialEvent(label + '?', dailySchedule);
        }
        catch (InvalidEnumException e)
        {
            // An invalid enum value is logged at INFO level and the exception is dropped; the
            // import carries on with the next one.
            if (logger.isLoggable(Level.INFO))
            {
                logger.log(Level.INFO,
                    String.format("Invalid parameters values in exception %d of schedule Z%d. Ignoring.",
                        exception.getIndex(),
                        instance),
                    e);
            }
        }
        catch (Exception e)
        {
            // Any other error is also logged and swallowed, so one bad exception never fails the
            // whole import.
            if (logger.isLoggable(Level.INFO))
            {
                logger.log(Level.INFO, "Unexpected error reading exception parameters. ", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Shorten the given label to {@link #MAX_EXCEPTION_LABEL_LENGTH}.
     *
     * @param label The label to clip.
     * @return The label clipped if necessary, otherwise the input string unchanged.
     */
    private static String clipLabel(String label)
    {
        // Labels longer than 30 characters keep only their first 30; for example, a 40-character
        // label loses its last 10.
        if (label.length() > MAX_EXCEPTION_LABEL_LENGTH)
        {
            label = label.substring(0, MAX_EXCEPTION_LABEL_LENGTH);
        }
        return label;
    }
}
