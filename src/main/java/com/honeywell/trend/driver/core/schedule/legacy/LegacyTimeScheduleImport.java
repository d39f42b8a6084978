/*
 * Builds a fresh boolean schedule from the controller week profiles that the base task has read
 * into trendSchedule and hands it to the import descriptor. The standard week fills the weekly
 * days. Each current-week day that differs from its standard day becomes a dated special event for
 * the next occurrence of that weekday. workingSchedule is held only between createWorkingSchedule
 * and the hand-off, then cleared.
 */
package com.honeywell.trend.driver.core.schedule.legacy;

import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.MessageCommunicator;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleImport;
import com.honeywell.trend.driver.core.schedule.ScheduleSupport;
import com.honeywell.trend.driver.core.schedule.structured.TrendScheduleConversionHandler;

import java.time.LocalTime;
import java.util.logging.Level;

import javax.baja.driver.schedule.BScheduleImportExt;
import javax.baja.naming.SlotPath;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BWeekday;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

/**
 * Handles asynchronous import of IQ1/IQ2 time schedules.
 */
public class LegacyTimeScheduleImport extends BaseLegacyTimeScheduleTask implements TrendScheduleConversionHandler
{
    public LegacyTimeScheduleImport(BTrendScheduleImport descriptor,
                                    MessageCommunicator communicator,
                                    TrendDeviceAddress address,
                                    int instance,
                                    Timeouts timeouts,
                                    TrendContextualisedLogger logger)
    {
        super(descriptor,
              communicator,
              address,
              instance,
              timeouts,
              logger);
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
            // These steps must run in this order, since the copy needs a fully built working
            // schedule; clearing the field afterwards drops the reference once the descriptor has
            // the result.
            createWorkingSchedule();
            updateWorkingScheduleFromTrendModel();
            ((BTrendScheduleImport)descriptor).copyImportedSchedule(workingSchedule);
            workingSchedule = null;

            // isComplete() keeps a task that has already finished from firing a second completion
            // event.
            if (!isComplete())
            {
                fireTaskCompletedEvent(true);
            }
        }
        catch (Exception ex)
        {
            if (logger.isLoggable(Level.FINE))
                logger.log(Level.FINE, String.format("Error processing received text comms for imported time schedule Z%d.", instance), ex);

            fireTaskCompletedEvent(ex);
        }
    }

    /**
     * The false default matches the export rule that time outside the periods is off; facets are
     * copied from the descriptor's schedule so the imported schedule carries the same facets.
     */
    private void createWorkingSchedule()
    {
        workingSchedule = new BBooleanSchedule();
        workingSchedule.setCleanupExpiredEvents(niagaraSchedule.getCleanupExpiredEvents());
        workingSchedule.setDefaultOutput(new BStatusBoolean(false, BStatus.ok));
        BTrendScheduleImport scheduleImport = (BTrendScheduleImport)descriptor;
        final BControlSchedule editableSchedule = (BControlSchedule)scheduleImport.getSchedule();
        BFacets facets = editableSchedule.getFacets();
        if (facets != null)
            workingSchedule.setFacets((BFacets)facets.newCopy(true));
    }

    private void updateWorkingScheduleFromTrendModel()
    {
        // One context serves every special-event date label.
        BasicContext cx = new BasicContext();
        for (int i = 0; i <= 6; ++i)
        {
            // All seven standard days are filled first, because the current-week pass compares
            // against the weekly days of workingSchedule.
            LegacyWeekdayProfile src = trendSchedule.getStandardWeekday(niagaraWeekdayToTrend(i));
            BDaySchedule dest = workingSchedule.get(BWeekday.make(i));
            processdDayProfile(src, dest);
        }

        final BAbsTime today = today();
        for (int i = 0; i <= 6; ++i)
        {
            LegacyWeekdayProfile src = trendSchedule.getCurrentWeekday(niagaraWeekdayToTrend(i));
            // Current-week days go into a detached day schedule that is kept only if it differs
            // from the standard day.
            BDaySchedule dest = new BDaySchedule();
            processdDayProfile(src, dest);
            createSpecialEventIfCurrentWeekdayDiffers(BWeekday.make(i), dest, today, cx);
        }
    }

    /**
     * Hands workingSchedule over through importSupervisor instead, and likewise clears it.
     */
    protected void copyWorkingScheduleToSubordinate()
    {
        ((BScheduleImportExt)descriptor).importSupervisor(workingSchedule);
        workingSchedule = null;
    }

    /**
     * Each of the three slot pairs is tried in turn and empty pairs add nothing, so a day ends up
     * with zero to three periods.
     */
    private static void processdDayProfile(LegacyWeekdayProfile src, BDaySchedule dest)
    {
        updateDaySchedule(src.getPeriod1Start(), src.getPeriod1Finish(), dest);
        updateDaySchedule(src.getPeriod2Start(), src.getPeriod2Finish(), dest);
        updateDaySchedule(src.getPeriod3Start(), src.getPeriod3Finish(), dest);
    }

    private static void updateDaySchedule(LocalTime start, LocalTime finish, BDaySchedule daySchedule)
    {
        BTimeSchedule period = tryMakePeriod(start, finish);
        if (period != null)
            daySchedule.add(period);
    }

    private static BTimeSchedule tryMakePeriod(LocalTime start, LocalTime finish)
    {
        int startSsm = start.toSecondOfDay();
        int finishSsm = finish.toSecondOfDay();
        // A start of 23:59:59 marks an unused slot, as the export writes, and a start not before
        // its finish is also skipped; e.g. 08:00 to 12:00 gives a period, 23:59:59 to 23:59:59
        // gives null.
        if (startSsm != 86399 && startSsm < finishSsm)
        {
            BTimeSchedule period = new BTimeSchedule();
            period.setStart(ScheduleSupport.localTimeToNiagaraTime(start));
            period.setFinish(ScheduleSupport.localTimeToNiagaraTime(finish));
            period.setEffectiveValue(new BStatusBoolean(true, BStatus.ok));
            return period;
        }
        else
        {
            return null;
        }
    }

    private void createSpecialEventIfCurrentWeekdayDiffers(BWeekday weekday,
                                                           BDaySchedule currentSchedule,
                                                           BAbsTime today,
                                                           Context cx)
    {
        BDaySchedule standardSchedule = workingSchedule.get(weekday);
        if (!currentAndStandardWeekdaysEquivalent(currentSchedule, standardSchedule))
        {
            ScheduleSupport.scheduleDefaults(currentSchedule, new BStatusBoolean(false, BStatus.ok));

            BWeekday dayToday = today.getWeekday();
            // The exception date is today for today's weekday, otherwise the next date with that
            // weekday; e.g. on a Wednesday, a differing Monday yields an event for the coming
            // Monday.
            BAbsTime exceptionDate = weekday == dayToday ? today : today.next(weekday);

            BDailySchedule exceptionSchedule = new BDailySchedule();
            BDateSchedule dateSchedule = new BDateSchedule();
            dateSchedule.setDay(exceptionDate.getDay());
            dateSchedule.setMonth(exceptionDate.getMonth());
            dateSchedule.setYear(exceptionDate.getYear());
            exceptionSchedule.setDay(currentSchedule);
            exceptionSchedule.setDays(dateSchedule);

            // The label holds the localised date and is escaped because it becomes a slot name
            // under the special events.
            String label = lexicon.getText("TimeSchedule.CurrentWeek.Label", new Object[] { exceptionDate.toDateString(cx) });
            workingSchedule.getSpecialEvents().add(SlotPath.escape(label), exceptionSchedule);
        }
    }

    /**
     * Days match only when they have the same number of periods and, position by position in time
     * order, equal start, finish and effective value.
     */
    private static boolean currentAndStandardWeekdaysEquivalent(BDaySchedule currentSchedule, BDaySchedule standardSchedule)
    {
        BTimeSchedule[] currentTimes = currentSchedule.getTimesInOrder();
        BTimeSchedule[] standardTimes = standardSchedule.getTimesInOrder();

        if (currentTimes.length != standardTimes.length)
            return false;

        // Compare the time periods
        for (int i = 0; i < currentTimes.length; ++i)
        {
            if (!(currentTimes[i].getStart().equivalent(standardTimes[i].getStart()) &&
                  currentTimes[i].getFinish().equivalent(standardTimes[i].getFinish()) &&
                  currentTimes[i].getEffectiveValue().getValueValue().equivalent(standardTimes[i].getEffectiveValue().getValueValue())))
                return false;
        }

        return true;
    }

    /** Working instance of the schedule we will be importing as part of this task. */
    protected BBooleanSchedule workingSchedule;
}
