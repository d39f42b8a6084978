/*
 * Holds one zone's structured time schedule: weekday profiles keyed by their own index, an ordered
 * list of exceptions, a default output, an effective start and end date, and a change state.
 * Device values arrive through ParameterElement setters that ignore null or invalid values.
 * updateTreeForChangeState writes the zone's changes for one change state into a ModuleElement.
 * With advanced scheduling and a matching state, it writes the effective period and default output
 * as flat tagged values. It then always passes the same state to every weekday profile, under "W",
 * and to every exception, each of which adds only its own matching parts.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import com.honeywell.trend.driver.comm.support.ModuleElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.comm.support.ParameterValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class StructuredTimeSchedule
{
  public ScheduleDataType getDataType()
  {
    return datatype;
  }

  public void setDataType(ScheduleDataType datatype)
  {
    this.datatype = datatype;
  }

  public StructuredDayProfile getStandardWeekday(int dayNumber)
  {
    // Returns null when no profile has been stored under that number.
    return standardWeek.get(dayNumber);
  }

  public void updateStandardWeekday(StructuredDayProfile dayProfile)
  {
    // Profiles are keyed by their own index, so a profile with an existing index replaces the old
    // one.
    standardWeek.put(dayProfile.getIndex(), dayProfile);
  }

  public Iterable<StructuredDayProfile> getStandardWeek()
  {
    // The values come from a HashMap, so profiles are not returned in weekday order.
    return standardWeek.values();
  }

  public Iterable<StructuredException> getExceptions()
  {
    // A copy is returned so that callers can add or remove exceptions while iterating.
    return new ArrayList<>(exceptions);
  }

  public int getExceptionCount()
  {
    return exceptions.size();
  }

  public Stream<StructuredException> streamExceptions()
  {
    return exceptions.stream();
  }

  public void addException(StructuredException exception)
  {
    // No check is made for duplicates or for clashing indexes.
    exceptions.add(exception);
  }

  public boolean removeException(StructuredException exception)
  {
    // Removal uses StructuredException.equals, so the first exception with the same index and
    // equivalent parameters is removed, even if it is a different instance.
    return exceptions.remove(exception);
  }

  public ParameterValue getDefaultOutput()
  {
    return defaultOutput;
  }

  /**
   * A null element or an invalid value keeps the current output, which starts as the double 0.0.
   */
  public void setDefaultOutput(ParameterElement defaultOutputParam)
  {
    ParameterValue val = defaultOutputParam != null ? defaultOutputParam.getParameterValue() : null;
    if (val != null && !val.isInvalid())
    {
      setDefaultOutput(val);
    }
  }

  public void setDefaultOutput(ParameterValue defaultOutput)
  {
    this.defaultOutput = defaultOutput;
  }

  /**
   * Each part is applied on its own, so a missing or invalid day, month or year keeps its old
   * value while the others change.
   */
  public void setEffectivePeriodStart(ParameterElement startDayParam, ParameterElement startMonthParam, ParameterElement startYearParam)
  {
    ParameterValue dayVal = startDayParam != null ? startDayParam.getParameterValue() : null;
    ParameterValue monthVal = startMonthParam != null ? startMonthParam.getParameterValue() : null;
    ParameterValue yearVal = startYearParam != null ? startYearParam.getParameterValue() : null;

    if (dayVal != null && !dayVal.isInvalid())
    {
      setEffectiveStartDay(ParameterValue.toInt(dayVal));
    }

    if (monthVal != null && !monthVal.isInvalid())
    {
      setEffectiveStartMonth(ParameterValue.toInt(monthVal));
    }

    if (yearVal != null && !yearVal.isInvalid())
    {
      setEffectiveStartYear(ParameterValue.toInt(yearVal));
    }
  }

  public int getEffectiveStartDay()
  {
    return effectiveStartDay;
  }

  public void setEffectiveStartDay(int effectiveStartDay)
  {
    this.effectiveStartDay = effectiveStartDay;
  }

  public int getEffectiveStartMonth()
  {
    return effectiveStartMonth;
  }

  public void setEffectiveStartMonth(int effectiveStartMonth)
  {
    this.effectiveStartMonth = effectiveStartMonth;
  }

  public int getEffectiveStartYear()
  {
    return effectiveStartYear;
  }

  public void setEffectiveStartYear(int effectiveStartYear)
  {
    this.effectiveStartYear = effectiveStartYear;
  }

  public void setEffectivePeriodEnd(ParameterElement endDayParam, ParameterElement endMonthParam, ParameterElement endYearParam)
  {
    ParameterValue dayVal = endDayParam != null ? endDayParam.getParameterValue() : null;
    ParameterValue monthVal = endMonthParam != null ? endMonthParam.getParameterValue() : null;
    ParameterValue yearVal = endYearParam != null ? endYearParam.getParameterValue() : null;

    if (dayVal != null && !dayVal.isInvalid())
    {
      setEffectiveEndDay(ParameterValue.toInt(dayVal));
    }

    if (monthVal != null && !monthVal.isInvalid())
    {
      setEffectiveEndMonth(ParameterValue.toInt(monthVal));
    }

    if (yearVal != null && !yearVal.isInvalid())
    {
      setEffectiveEndYear(ParameterValue.toInt(yearVal));
    }
  }

  public int getEffectiveEndDay()
  {
    return effectiveEndDay;
  }

  public void setEffectiveEndDay(int effectiveEndDay)
  {
    this.effectiveEndDay = effectiveEndDay;
  }

  public int getEffectiveEndMonth()
  {
    return effectiveEndMonth;
  }

  public void setEffectiveEndMonth(int effectiveEndMonth)
  {
    this.effectiveEndMonth = effectiveEndMonth;
  }

  public int getEffectiveEndYear()
  {
    return effectiveEndYear;
  }

  public void setEffectiveEndYear(int effectiveEndYear)
  {
    this.effectiveEndYear = effectiveEndYear;
  }

  public ScheduleElementChangeState getChangeState()
  {
    return changeState;
  }

  public void setChangeState(ScheduleElementChangeState changeState)
  {
    this.changeState = changeState;
  }

  public void updateTreeForChangeState(ModuleElement zoneElement, ScheduleElementChangeState state, boolean advancedScheduling)
  {
    // The effective period and default output are sent only with advanced scheduling, and only
    // when the schedule's own change state equals state. Because changeState starts as null,
    // nothing is sent until it is set.
    if (advancedScheduling && state == getChangeState())
    {
      // The values are written as stored, with no month conversion, under the single-letter tags
      // a, m, s, e, n, t and D.
      zoneElement.addElement(new ParameterElement("a", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong(effectiveStartDay)));
      zoneElement.addElement(new ParameterElement("m", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong(effectiveStartMonth)));
      zoneElement.addElement(new ParameterElement("s", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong(effectiveStartYear)));
      zoneElement.addElement(new ParameterElement("e", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong(effectiveEndDay)));
      zoneElement.addElement(new ParameterElement("n", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong(effectiveEndMonth)));
      zoneElement.addElement(new ParameterElement("t", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong(effectiveEndYear)));
      zoneElement.addElement(new ParameterElement("D", -1, -1, ParameterType.DEFAULT, defaultOutput));
    }

    // Each profile decides for itself which periods match state. Index is the weekday number.
    for (StructuredDayProfile dayProfile : getStandardWeek())
    {
      dayProfile.updateTreeForChangeState(zoneElement, "W", dayProfile.getIndex(), state);
    }

    // This iterates the copy from getExceptions, so the list itself is not walked while exceptions
    // build their elements.
    for (StructuredException exception : getExceptions())
    {
      exception.updateTreeForChangeState(zoneElement, state, advancedScheduling);
    }
  }

  private final Map<Integer, StructuredDayProfile> standardWeek = new HashMap<>();
  private final List<StructuredException> exceptions = new ArrayList<>();
  private ParameterValue defaultOutput = ParameterValue.makeDouble(0.0);
  private ScheduleDataType datatype;
  /**
   * All effective dates stay 0 until set from the device.
   */
  private int effectiveStartDay, effectiveStartMonth, effectiveStartYear;
  private int effectiveEndDay, effectiveEndMonth, effectiveEndYear;
  private ScheduleElementChangeState changeState;
}
