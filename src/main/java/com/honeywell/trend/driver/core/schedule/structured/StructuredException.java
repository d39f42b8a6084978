/*
 * Models one exception entry of a Trend structured schedule: a priority, a calendar reference, a
 * use and a day profile, on top of the date fields kept by StructuredEvent. Values read from the
 * device arrive as ParameterElements, and a null or invalid value leaves the field as it was. On
 * write, updateTreeForChangeState adds a "C" element at the exception's index holding P, U, the
 * event parameters and, with advanced scheduling, C, and then lets the day profile add its changed
 * periods under "D". For display, createEventDaysSchedule builds one of three things: a reference
 * to a matching calendar in the device, a legacy date or date-range schedule whose year is
 * inferred from today, or the base class's schedule.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import com.honeywell.trend.driver.comm.linklayer.TrendUtil;
import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.InvalidOperationException;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.comm.support.ParameterValue;
import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.schedule.BTrendScheduleImport;

import java.util.Objects;
import java.util.function.Supplier;

import javax.baja.driver.util.BDescriptor;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BScheduleReference;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDate;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;
import javax.baja.util.BAbsTimeRange;
import javax.baja.util.BFolder;

/**
 * Represents a date or date range structured schedule exception object.
 *
 */
public class StructuredException extends StructuredEvent
{
  public StructuredException()
  {
    // The defaults are NEXT use, LEGACY dates and UNCHANGED. dayProfile stays null until
    // setDayProfile is called, and updateTreeForChangeState calls into it, so it must be set
    // before a tree is built.
    setUse(StructuredExceptionUse.NEXT);
    setDateOption(DateOption.LEGACY);
    setChangeState(ScheduleElementChangeState.UNCHANGED);
  }

  /**
   * Returns the priority of the exception.
   */
  public int getPriority()
  {
    return priority;
  }

  /**
   * Sets the priority of the exception.
   */
  public void setPriority(ParameterElement priorityParam)
  {
    // A null element or an invalid value leaves the current priority unchanged.
    // setCalendarReference and setUse follow the same rule.
    ParameterValue val = priorityParam != null ? priorityParam.getParameterValue() : null;
    if (val != null && !val.isInvalid())
    {
      setPriority(ParameterValue.toInt(val));
    }
  }

  public void setPriority(int priority)
  {
    this.priority = priority;
  }

  /**
   * Returns the day profile for the exception.
   */
  public StructuredDayProfile getDayProfile()
  {
    return dayProfile;
  }

  /**
   * Sets the day profile for the exception.
   */
  public void setDayProfile(StructuredDayProfile dayProfile)
  {
    this.dayProfile = dayProfile;
  }

  /**
   * Returns the calendar object reference the receiver is a member of.
   */
  public int getCalendarReference()
  {
    return calendarReference;
  }

  public void setCalendarReference(ParameterElement calendarReferenceParam)
  {
    ParameterValue val = calendarReferenceParam != null ? calendarReferenceParam.getParameterValue() : null;
    if (val != null && !val.isInvalid())
    {
      setCalendarReference(ParameterValue.toInt(val));
    }
  }

  public void setCalendarReference(int calendarReference)
  {
    this.calendarReference = calendarReference;
  }

  /**
   * Returns the use of the exception.
   */
  public StructuredExceptionUse getUse()
  {
    return use;
  }

  public void setUse(ParameterElement useParam)
  {
    ParameterValue val = useParam != null ? useParam.getParameterValue() : null;
    if (val != null && !val.isInvalid())
    {
      // fromOrdinal throws IllegalArgumentException for any code other than 0, 1 or 2.
      setUse(StructuredExceptionUse.fromOrdinal(ParameterValue.toInt(val)));
    }
  }

  public void setUse(StructuredExceptionUse use)
  {
    this.use = use;
  }

  /**
   * The day profile is not copied, so the receiver keeps its own profile.
   */
  public void copyParameters(StructuredException other)
  {
    copyEventParameters(other);

    priority = other.priority;
    calendarReference = other.calendarReference;
    use = other.use;
  }

  @Override
  protected String getStructuredParameterName()
  {
    // "C" tags an exception element. updateTreeForChangeState also uses it both to build and to
    // look up this exception's element in the parent.
    return "C";
  }

  @Override
  protected void updateStrategyElementChangeTree(AbstractStrategyElement eventElement, boolean advancedScheduling)
  {
    // Index -1 marks these as plain values inside the structured element. P and U always come
    // before the event's own parameters, and C is added last, only with advanced scheduling.
    eventElement.addElement(new ParameterElement("P", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong(priority)));
    eventElement.addElement(new ParameterElement("U", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong(use.getOrdinal())));

    super.updateStrategyElementChangeTree(eventElement, advancedScheduling);
    if (advancedScheduling)
    {
      eventElement.addElement(new ParameterElement("C", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong(calendarReference)));
    }
  }

  /**
   * Only parts whose change state equals state are added, so each state gets its own pass. A
   * matching exception adds its full element, or a bare name-and-index element when DELETED. Any
   * day-profile periods in that state are then added under the same element.
   */
  void updateTreeForChangeState(AbstractStrategyElement parentElement, ScheduleElementChangeState state, boolean advancedScheduling)
  {
    if (getChangeState() == state)
    {
      if (state != ScheduleElementChangeState.DELETED)
      {
        ParameterElement structuredElement = new ParameterElement(getStructuredParameterName(), getIndex(), -1, ParameterType.STRUCTURED);
        updateStrategyElementChangeTree(structuredElement, advancedScheduling);
        parentElement.addElement(structuredElement);
      }
      else
      {
        parentElement.addElement(new ParameterElement(getStructuredParameterName(), index, -1, ParameterType.STRUCTURED));
      }
    }

    if (dayProfile.anyPeriodsWithChangeState(state))
    {
      // The lookup reuses the element added above when the exception itself also matched, so the
      // parent never gets two "C" elements with the same index.
      AbstractStrategyElement exceptionElement = parentElement.element(getStructuredParameterName(), index);
      if (exceptionElement == null)
      {
        exceptionElement = new ParameterElement(getStructuredParameterName(), index, -1, ParameterType.STRUCTURED);
        parentElement.addElement(exceptionElement);
      }
      // Exceptions have a single sub-element D, which is the day profile
      dayProfile.updateTreeForChangeState(exceptionElement, "D", 1, state);
    }
  }

  @Override
  public boolean equivalent(StructuredEvent other)
  {
    // The cast throws ClassCastException if other is a different kind of event. Equivalence is the
    // base comparison plus an equal day profile.
    StructuredException ex = (StructuredException)other;
    return super.equivalent(ex) && equivalentDayProfile(ex);
  }

  @Override
  public boolean equivalentNonDateRangeParameters(StructuredEvent other)
  {
    StructuredException ex = (StructuredException)other;
    // This compares use, priority and calendar reference on top of the base parameters, and leaves
    // out the day profile.
    return super.equivalentNonDateRangeParameters(ex) &&
            use == ex.use &&
            priority == ex.priority &&
            calendarReference == ex.calendarReference;
  }

  public boolean equivalentDayProfile(StructuredException other)
  {
    // Objects.equals makes two null profiles count as equal.
    return Objects.equals(dayProfile, other.dayProfile);
  }

  /**
   * Creates a component representing the structured event's date range(s). The returned component
   * is a BAbstractSchedule, or a BScheduleReference.
   * @param descriptor the descriptor
   * @param todayFn a supplier used to access today's date
   */
  @Override
  public BAbstractSchedule createEventDaysSchedule(BDescriptor descriptor, Supplier<BAbsTime> todayFn)
  {
    // A calendar reference above zero takes precedence over every date field. Otherwise LEGACY
    // dates are handled here, and every other date option goes to the base class.
    if (getCalendarReference() > 0)
    {
      return createCalendarReferenceSchedule(descriptor);
    }
    if (getDateOption() == DateOption.LEGACY)
    {
      return createLegacyExceptionDaysSchedule(todayFn);
    }
    return super.createEventDaysSchedule(descriptor, todayFn);
  }

  private BScheduleReference createCalendarReferenceSchedule(BDescriptor descriptor)
  {
    BTrendDevice device = TrendUtil.getTrendDevice(descriptor);
    // When no calendar matches, the reference is built with BOrd.NULL.
    BOrd ord = tryFindReferencedCalendar(device.getSchedules());

    BScheduleReference schedule = new BScheduleReference();
    schedule.setRef(ord);
    return schedule;
  }

  /**
   * Recursively search all sub-folders and CalendarSchedules looking for a calendar object that
   * has the specified calendar instance. Returns BOrd.NULL if one isn't found.
   * @param parent the parent folder, or schedule object to search in
   * @return ord of the first matching calendar object found, or BOrd.NULL if there isn't one.
   */
  private BOrd tryFindReferencedCalendar(BComponent parent)
  {
    // The search is depth-first. Calendars directly under parent are checked before any
    // sub-folder, and the first match wins.
    int calendarInstance = getCalendarReference();

    // First search the child calendar objects for a matching instance stored in the "ext" slot.
    for (BCalendarSchedule calendar : parent.getChildren(BCalendarSchedule.class))
    {
      // Every calendar child must carry a BTrendScheduleImport in its "ext" slot for this cast and
      // lookup to succeed.
      BTrendScheduleImport ext = (BTrendScheduleImport)calendar.get("ext");
      if (ext.getItemNumber() == calendarInstance)
      {
        return calendar.getSlotPathOrd();
      }
    }

    // Keep searching deeper within the folder hierarchy for a calendar object
    for (BFolder folder : parent.getChildren(BFolder.class))
    {
      BOrd ord = tryFindReferencedCalendar(folder);
      // A reference comparison is enough here, because a failed search always returns the
      // BOrd.NULL constant itself.
      if (ord != BOrd.NULL)
      {
        return ord;
      }
    }

    return BOrd.NULL;
  }

  private BAbstractSchedule createLegacyExceptionDaysSchedule(Supplier<BAbsTime> todayFn)
  {
    BAbstractSchedule exceptionSchedule;
    BAbsTime today = todayFn.get();
    // EVERY builds schedules with year -1 from the raw day and month. Any other use goes through
    // getLegacyExceptionDateSpan, which throws InvalidOperationException unless the use is NEXT,
    // so FREE throws here.
    boolean every = getUse() == StructuredExceptionUse.EVERY;

    if (!every)
    {
      BAbsTimeRange timeRange = getLegacyExceptionDateSpan(today);
      BAbsTime start = timeRange.getStartTime();
      BAbsTime end = timeRange.getEndTime();

      BDateSchedule startSchedule = createLegacyExceptionDateSchedule(start.getDay(), start.getMonth(), start.getYear());
      // A span whose end is not after its start, that is a single day, becomes a single date
      // schedule.
      if (end.isAfter(start))
      {
        BDateSchedule endSchedule = createLegacyExceptionDateSchedule(end.getDay(), end.getMonth(), end.getYear());

        BDateRangeSchedule rangeSchedule = new BDateRangeSchedule();
        rangeSchedule.setStart(startSchedule);
        rangeSchedule.setEnd(endSchedule);
        exceptionSchedule = rangeSchedule;
      }
      else
      {
        exceptionSchedule = startSchedule;
      }
    }
    else
    {
      // An end day or month of 0 means "same as start". Equal start and end day and month give one
      // date schedule. Otherwise a range is built from the two days.
      int everyEndDay = endDay != 0 ? endDay : startDay;
      int everyEndMonth = endMonth != 0 ? endMonth : startMonth;
      if (startDay == everyEndDay && startMonth == everyEndMonth)
      {
        exceptionSchedule = createLegacyExceptionDateSchedule(startDay, getBMonth(startMonth), -1);
      }
      else
      {
        BDateSchedule startSchedule = createLegacyExceptionDateSchedule(startDay, getBMonth(startMonth), -1);
        BDateSchedule endSchedule = createLegacyExceptionDateSchedule(everyEndDay, getBMonth(everyEndMonth), -1);

        BDateRangeSchedule rangeSchedule = new BDateRangeSchedule();
        rangeSchedule.setStart(startSchedule);
        rangeSchedule.setEnd(endSchedule);
        exceptionSchedule = rangeSchedule;
      }
    }

    return exceptionSchedule;
  }

  /**
   * Returns the date span with legacy exception schedule objects. There is some possible ambiguity with
   * legacy date spans in that due to its numeric storage of dates, the absolute date span have to be
   * inferred from the date parameters, and the current date. If the current date is within the
   * span we assume it's the span and no conversion is needed.
   *
   * @return The best guess for the real date span.
   */
  private BAbsTimeRange getLegacyExceptionDateSpan(BAbsTime today)
  {
    if (getUse() != StructuredExceptionUse.NEXT)
    {
      throw new InvalidOperationException();
    }

    int startDay = getStartDay();
    BMonth startMonth = getBMonth(getStartMonth());
    // An end day or month of 0 means "same as start", which turns the span into a single date.
    int endDay = getEndDay() != 0 ? getEndDay() : startDay;
    BMonth endMonth = getEndMonth() != 0 ? getBMonth(getEndMonth()) : startMonth;
    int year = today.getYear();

    // Both ends are first placed in today's year, at midnight in today's time zone, and then
    // shifted by the cases below.
    BAbsTime start = BAbsTime.make(BDate.make(year, startMonth, startDay), BTime.MIDNIGHT, today.getTimeZone());
    BAbsTime end = BAbsTime.make(BDate.make(year, endMonth, endDay), BTime.MIDNIGHT, today.getTimeZone());

    // Single date example: 5 March, with today 10 June 2023, gives 5 Mar 2023, which is before
    // today, so it becomes 5 Mar 2024. A date equal to today's date also moves a year when today
    // carries a time after midnight.
    if (startDay == endDay && startMonth.equals(endMonth))
    {
      // A single date
      if (start.compareTo(today) < 0)
      {
        start = start.nextYear();
        end = end.nextYear();
      }
    }
    else if (end.compareTo(start) < 0)
    {
      // The current year's date span has an end date before the start date. If the end has
      // already passed, the span is assumed to wrap into next year; otherwise it is assumed
      // to have started last year.
      if (end.compareTo(today) < 0)
      {
        end = end.nextYear();
      }
      else
      {
        start = start.prevYear();
      }
    }
    else if (start.compareTo(today) < 0 && end.compareTo(today) < 0)
    {
      // In this case the current date is past this year's span, so it's likely
      // this span occurs next year.
      start = start.nextYear();
      end = end.nextYear();
    }

    return new BAbsTimeRange(start, end);
  }

  /**
   * Returns the date range of the schedule parameters of the event.
   * @param today today's date
   * @return The date range for the event, or null if there is none.
   */
  public BAbsTimeRange getDateRange(BAbsTime today)
  {
    // A null result means the exception has no absolute dates, for example EVERY use, WEEK_N_DAY,
    // or out-of-range fields. Non-legacy options use the stored years directly.
    if (!hasSpecificDateRange())
    {
      return null;
    }

    if (dateOption == DateOption.LEGACY)
    {
      return getLegacyExceptionDateSpan(today);
    }

    BAbsTime start = BAbsTime.make(startYear, getBMonth(startMonth), startDay);
    BAbsTime end = BAbsTime.make(endYear, getBMonth(endMonth), endDay);
    return new BAbsTimeRange(start, end);
  }

  /**
   * The day is checked only against 1 to 31, not against the month's real length. Months must map
   * to valid BMonth ordinals after conversion. An end day of 0 fails here, even though the legacy
   * span treats 0 as "same as start". LEGACY dates skip the year checks.
   */
  public boolean hasSpecificDateRange()
  {
    final int MIN_DAY_OF_MONTH = 1;
    final int MAX_DAY_OF_MONTH = 31;

    BEnumRange monthRange = BMonth.DEFAULT.getRange();

    if (use != StructuredExceptionUse.NEXT || dateOption == DateOption.WEEK_N_DAY)
    {
      return false;
    }

    if (startDay < MIN_DAY_OF_MONTH || startDay > MAX_DAY_OF_MONTH || !monthRange.isFrozenOrdinal(trendMonthToNiagara(startMonth)))
    {
      return false;
    }

    if (endDay < MIN_DAY_OF_MONTH || endDay > MAX_DAY_OF_MONTH || !monthRange.isFrozenOrdinal(trendMonthToNiagara(endMonth)))
    {
      return false;
    }

    if (dateOption == DateOption.DATE_PATTERN || dateOption == DateOption.DATE_RANGE)
    {
      if (startYear == 0 || endYear == 0 || dayOfWeek != 0)
      {
        return false;
      }
    }

    return true;
  }

  private static BDateSchedule createLegacyExceptionDateSchedule(int day, BMonth month, int year)
  {
    BDateSchedule dateSchedule = new BDateSchedule();
    dateSchedule.setDay(day);
    dateSchedule.setMonth(month);
    dateSchedule.setYear(year);

    // Single selection is set on both the day and the month schedules, so each one matches one
    // value.
    dateSchedule.getDaySchedule().setSingleSelection(true);
    dateSchedule.getMonthSchedule().setSingleSelection(true);
    return dateSchedule;
  }

  private BMonth getBMonth(int month)
  {
    return BMonth.make(trendMonthToNiagara(month));
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    StructuredException other = (StructuredException)o;
    // Two exceptions are equal only if they are the same class, have the same index and are
    // equivalent. removeException in StructuredTimeSchedule depends on this.
    return index == other.index && equivalent(other);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(index, label, priority, dayProfile, calendarReference,
            use, dateOption, startDay, startMonth, startYear, endDay, endMonth, endYear,
            dayOfWeek, weekOfMonth);
  }

  /**
   * A calendarReference of 0, the default, means no calendar, because only values above zero are
   * treated as references.
   */
  private int priority, calendarReference;
  private StructuredDayProfile dayProfile;
  private StructuredExceptionUse use;
}
