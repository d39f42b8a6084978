/*
 * Holds one period of a structured day profile: its index in the device, its start time, its value
 * and its change state for change detection. The copy constructor copies each field's reference.
 * toStrategyElementChangeTree turns the pair into a request element tree of a period with time and
 * value children. The import code reads these pairs to build Niagara time schedules.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.comm.support.ParameterValue;

import java.time.LocalTime;

/**
 * Models a time-value pair of a structured day profile.
 */
public class StructuredTimeValuePair
{
    /**
     * The index of this pair in the device.
     */
    private int index;

    /**
     * The value of this pair.
     */
    private ParameterValue value;

    /**
     * The time of this pair.
     */
    private LocalTime time;

    /**
     * The state of this pair for change detection.
     */
    private ScheduleElementChangeState changeState;

    /**
     * Construct a new object with default state(s).
     */
    public StructuredTimeValuePair()
    {
        // A new pair starts UNCHANGED; its index, time and value stay unset until the setters are
        // called.
        setChangeState(ScheduleElementChangeState.UNCHANGED);
    }

    /**
     * Construct a copy of another pair.
     *
     * @param other The pair to copy.
     */
    public StructuredTimeValuePair(StructuredTimeValuePair other)
    {
        // Fields are copied by reference, so both pairs point at the same ParameterValue object;
        // LocalTime is immutable.
        setIndex(other.getIndex());
        setTime(other.getTime());
        setValue(other.getValue());
        setChangeState(other.getChangeState());
    }

    /**
     * @return The elements index.
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * @param index The index to set.
     */
    public void setIndex(int index)
    {
        this.index = index;
    }

    /**
     * @return The time-value pairs value of this object.
     */
    public ParameterValue getValue()
    {
        return value;
    }

    /**
     * @param value The value to set.
     */
    public void setValue(ParameterValue value)
    {
        this.value = value;
    }

    /**
     * @return The time stamp of this object.
     */
    public LocalTime getTime()
    {
        return time;
    }

    /**
     * @param time The time to set.
     */
    public void setTime(LocalTime time)
    {
        this.time = time;
    }

    /**
     * @return The current change state of this element.
     */
    public ScheduleElementChangeState getChangeState()
    {
        return changeState;
    }

    /**
     * @param changeState the new state to set.
     */
    public void setChangeState(ScheduleElementChangeState changeState)
    {
        this.changeState = changeState;
    }

    /**
     * Tests whether this pair has the given time and value.
     */
    public boolean equivalent(LocalTime t, ParameterValue v)
    {
        // Both fields are compared with equals, so a NullPointerException is thrown if this pair's
        // time or value has not been set.
        return time.equals(t) && value.equals(v);
    }

    /**
     * Creates the specific data structure for this pair element. Used in constructing a request.
     *
     * @return A valid strategy element.
     */
    AbstractStrategyElement toStrategyElementChangeTree()
    {
        // Builds a structured "P" element at this pair's index, with a "T" child holding the time
        // as seconds of day (08:30 gives 30600) and a "V" child holding the value.
        ParameterElement periodElement = new ParameterElement("P", getIndex(), -1, ParameterType.STRUCTURED);
        periodElement.addElement(new ParameterElement("T", -1, -1, ParameterType.DEFAULT,
            ParameterValue.makeTimeOfDayFromSeconds(time.toSecondOfDay())));

        periodElement.addElement(new ParameterElement("V", -1, -1, ParameterType.DEFAULT, value));
        return periodElement;
    }
}
