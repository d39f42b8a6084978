/*
 * Holds the six period times of one controller weekday as three start and finish pairs, each tied
 * to a one-letter parameter name and a change state. Setters mark a time MODIFIED only when its
 * value actually changes, and resetChangeState clears the marks. updateTreeWithChanges turns the
 * marked times into parameter elements of a schedule module element, so only changed times are
 * written.
 */
package com.honeywell.trend.driver.core.schedule.legacy;

import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.core.schedule.structured.ScheduleElementChangeState;

import java.time.LocalTime;

/**
 * Map of schedule change parameters for a single weekday.
 */
public class LegacyWeekdayProfile
{
    /**
     * One slot; its time defaults to 23:59:59, the value that marks an unused slot.
     */
    public static final class PeriodTime
    {
        public PeriodTime(String param)
        {
            parameter = param;
            changeState = ScheduleElementChangeState.UNCHANGED;
        }

        public LocalTime getTime()
        {
            return time;
        }

        public String getParameter()
        {
            return parameter;
        }

        public void setTime(LocalTime newTime)
        {
            // Assigning an equal time leaves the change state alone, so re-applying the same
            // values produces no datafield.
            if (!time.equals(newTime))
            {
                time = newTime;
                changeState = ScheduleElementChangeState.MODIFIED;
            }
        }

        public ScheduleElementChangeState getChangeState()
        {
            return changeState;
        }

        /**
         * Lets resetChangeState clear MODIFIED without touching the time.
         */
        public void setChangeState(ScheduleElementChangeState changeState)
        {
            this.changeState = changeState;
        }

        private LocalTime time = LocalTime.ofSecondOfDay(86399L);
        private final String parameter;
        private ScheduleElementChangeState changeState;
    }

    public static final int NUMBER_OF_PERIODS = 3;
    /**
     * Slots are ordered as the start and finish of period 1, then period 2, then period 3, so
     * period n uses indices 2n-2 and 2n-1.
     */
    public static final int NUMBER_OF_PERIOD_TIMES = 2 * NUMBER_OF_PERIODS;

    /**
     * Parameters are consecutive letters from 'E', so slot 0 is 'E' and slot 5 is 'J'; itemIndex
     * becomes the item index of the module element and is logged as the day number.
     */
    public LegacyWeekdayProfile(int itemIndex)
    {
        this.itemIndex = itemIndex;

        // Initialise period time parameters
        for (char nextParameter = 'E', i = 0; i < NUMBER_OF_PERIOD_TIMES; ++i)
            periodTimes[i] = new PeriodTime(Character.toString(nextParameter++));
    }

    public int getItemIndex()
    {
        return itemIndex;
    }

    /**
     * Gets the first period start time.
     *
     * @return First period start time.
     */
    public LocalTime getPeriod1Start()
    {
        return periodTimes[0].getTime();
    }

    /**
     * Sets the first period start time.
     *
     * @param time New start time value to assign.
     */
    public void setPeriod1Start(LocalTime time)
    {
        periodTimes[0].setTime(time);
    }

    /**
     * Gets the first period finish time.
     *
     * @return First period finish time.
     */
    public LocalTime getPeriod1Finish()
    {
        return periodTimes[1].getTime();
    }

    /**
     * Sets the first period finish time.
     *
     * @param time New finish time value to assign.
     */
    public void setPeriod1Finish(LocalTime time)
    {
        periodTimes[1].setTime(time);
    }

    /**
     * Gets the second period start time.
     *
     * @return Second period start time.
     */
    public LocalTime getPeriod2Start()
    {
        return periodTimes[2].getTime();
    }

    /**
     * Sets the second period start time.
     *
     * @param time New start time value to assign.
     */
    public void setPeriod2Start(LocalTime time)
    {
        periodTimes[2].setTime(time);
    }

    /**
     * Gets the second period finish time.
     *
     * @return Second period finish time.
     */
    public LocalTime getPeriod2Finish()
    {
        return periodTimes[3].getTime();
    }

    /**
     * Sets the second period finish time.
     *
     * @param time New finish time value to assign.
     */
    public void setPeriod2Finish(LocalTime time)
    {
        periodTimes[3].setTime(time);
    }

    /**
     * Gets the third period start time.
     *
     * @return Third period start time.
     */
    public LocalTime getPeriod3Start()
    {
        return periodTimes[4].getTime();
    }

    /**
     * Sets the third period start time.
     *
     * @param time New start time value to assign.
     */
    public void setPeriod3Start(LocalTime time)
    {
        periodTimes[4].setTime(time);
    }

    /**
     * Gets the third period finish time.
     *
     * @return Third period finish time.
     */
    public LocalTime getPeriod3Finish()
    {
        return periodTimes[5].getTime();
    }

    /**
     * Sets the third period finish time.
     *
     * @param time New finish time value to assign.
     */
    public void setPeriod3Finish(LocalTime time)
    {
        periodTimes[5].setTime(time);
    }

    /**
     * Resets the change state of all parameters to {@link ScheduleElementChangeState#UNCHANGED}.
     */
    public void resetChangeState()
    {
        for (int i = 0; i < NUMBER_OF_PERIOD_TIMES; ++i)
            periodTimes[i].setChangeState(ScheduleElementChangeState.UNCHANGED);
    }

    /**
     * Updates the specified root node in a Trend text message strategy element tree with nested child nodes for
     * any modifications to periods during this weekday.
     *
     * @param root Root node to which to add a nested element describing any periods modified in this weekday.
     * @param scheduleInstance IQ1/IQ2 schedule instance index.
     */
    public void updateTreeWithChanges(StrategyElementTreeRoot root, int scheduleInstance)
    {
        // A weekday with no changes adds nothing, leaving root untouched.
        if (!anyPeriodsModified())
            return;

        ModuleElement scheduleElement = new ModuleElement("Z", scheduleInstance, itemIndex);
        for (int i = 0; i < NUMBER_OF_PERIOD_TIMES; ++i)
        {
            PeriodTime periodTime = periodTimes[i];
            if (periodTime.getChangeState() == ScheduleElementChangeState.MODIFIED)
            {
                // Only MODIFIED slots become parameters; e.g. if only the period 2 finish changed
                // to 17:30, one parameter 'H' with 63000 seconds is added.
                ParameterElement paramElem = new ParameterElement(periodTime.getParameter(),
                                                                  -1,
                                                                  -1,
                                                                  ParameterType.DEFAULT);

                paramElem.setParameterValue(ParameterValue.makeTimeOfDayFromSeconds(periodTime.getTime().toSecondOfDay()));
                scheduleElement.addElement(paramElem);
            }
        }

        root.addElement(scheduleElement);
    }

    private boolean anyPeriodsModified()
    {
        for (int i = 0; i < NUMBER_OF_PERIOD_TIMES; ++i)
        {
            if (periodTimes[i].getChangeState() == ScheduleElementChangeState.MODIFIED)
                return true;
        }

        return false;
    }

    private final int itemIndex;

    /**
     * Each slot is created once in the constructor and never replaced.
     */
    private final PeriodTime[] periodTimes = new PeriodTime[NUMBER_OF_PERIOD_TIMES];
}
