/*
 * Checks the date-code conversions between Niagara schedule fields and controller codes, and how
 * legacy exceptions and calendar entries become Niagara schedules. The conversion handler is used
 * through an empty anonymous subclass. Exceptions and entries are built with setters and turned
 * into schedules by createEventDaysSchedule, which is given a supplier that always returns TODAY,
 * so each choice of year repeats from run to run. The date helper prints a schedule's date as
 * year-month-day so each result is compared as one string.
 */
package com.honeywell.trend.driver.core.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.honeywell.trend.driver.core.schedule.structured.DateOption;
import com.honeywell.trend.driver.core.schedule.structured.StructuredCalendarEntry;
import com.honeywell.trend.driver.core.schedule.structured.StructuredException;
import com.honeywell.trend.driver.core.schedule.structured.StructuredExceptionUse;
import com.honeywell.trend.driver.core.schedule.structured.TrendScheduleConversionHandler;

import java.util.Arrays;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;

import org.junit.jupiter.api.Test;

/**
 * The rules the schedule jobs rest on: the date codes of the legacy and structured conversions,
 * the dates of legacy exceptions and of calendar entries.
 */
class ScheduleRulesTest
{
  /**
   * Fixed "today" for createEventDaysSchedule; it falls after 5 March and 5 January but before 20
   * December, which decides the years expected below.
   */
  static final BAbsTime TODAY = BAbsTime.make(2026, BMonth.june, 10);

  @Test
  void dateCodesConvertBothWays()
  {
    // The empty anonymous body is enough to make an instance whose conversion methods can be
    // called directly.
    TrendScheduleConversionHandler c = new TrendScheduleConversionHandler() { };
    // Niagara, Trend: any, January, December, odd, even months
    int[][] months = { { -1, 0 }, { 0, 1 }, { 11, 12 }, { 12, 13 }, { 13, 14 } };
    // Each pair is checked in both directions, so the two conversions must undo each other on
    // these values; Niagara months count from 0, so January is 0 and becomes 1, and "any" is -1
    // and becomes 0.
    for (int[] m : months)
    {
      assertEquals(m[1], c.niagaraMonthToTrend(m[0]));
      assertEquals(m[0], c.trendMonthToNiagara(m[1]));
    }
    // any, 15th, last, odd, even days
    int[][] days = { { -1, 0 }, { 15, 15 }, { 32, 32 }, { 34, 33 }, { 35, 34 } };
    // Days only shift above 32: 15 and 32 pass through unchanged, Niagara 34 becomes 33 and 35
    // becomes 34, and -1 becomes 0.
    for (int[] d : days)
    {
      assertEquals(d[1], c.niagaraDayOfMonthToTrend(d[0]));
      assertEquals(d[0], c.trendDayOfMonthToNiagara(d[1]));
    }
    // Niagara day 33 has no controller code in this table, so the conversion throws rather than
    // pick one.
    assertThrows(IllegalArgumentException.class, () -> c.niagaraDayOfMonthToTrend(33));
    // Niagara weekday 0 maps to controller 7 and back, and -1 ("any") maps to 0.
    assertEquals(7, c.niagaraWeekdayToTrend(0));
    assertEquals(0, c.trendWeekdayToNiagara(7));
    assertEquals(0, c.niagaraWeekdayToTrend(-1));
    assertEquals(-1, c.trendWeekOfMonthToNiagara(0));
    assertEquals(0, c.niagaraYearToTrend(-1));
  }

  /**
   * Builds an exception with the LEGACY date option; days and months are in controller numbering,
   * with months 1 to 12.
   */
  static StructuredException legacy(StructuredExceptionUse use, int startDay, int startMonth, int endDay, int endMonth)
  {
    StructuredException e = new StructuredException();
    e.setUse(use);
    e.setDateOption(DateOption.LEGACY);
    e.setStartDay(startDay);
    e.setStartMonth(startMonth);
    e.setEndDay(endDay);
    e.setEndMonth(endMonth);
    return e;
  }

  static String date(BDateSchedule d)
  {
    // Adds 1 to the zero-based month; a year of -1 ("any") prints as is, so any-year 1 January
    // reads "-1-1-1".
    return d.getYear() + "-" + (d.getMonth() + 1) + "-" + d.getDay();
  }

  @Test
  void legacyExceptionDatesFollowToday()
  {
    // next 5 March: passed this year, so next year's
    BAbstractSchedule next = legacy(StructuredExceptionUse.NEXT, 5, 3, 5, 3).createEventDaysSchedule(null, () -> TODAY);
    // Start and end are the same day, so the result is a single BDateSchedule rather than a range.
    assertEquals("2027-3-5", date((BDateSchedule)next));
    // 20 December to 5 January: the end passed this year, so it runs into next year
    BDateRangeSchedule range = (BDateRangeSchedule)legacy(StructuredExceptionUse.NEXT, 20, 12, 5, 1).createEventDaysSchedule(null, () -> TODAY);
    // The start has not passed yet, so it keeps this year, while the end (5 January) has, so it
    // moves to the next year.
    assertEquals("2026-12-20 2027-1-5", date(range.getStart()) + " " + date(range.getEnd()));
    // every 1 January: any year
    BAbstractSchedule every = legacy(StructuredExceptionUse.EVERY, 1, 1, 1, 1).createEventDaysSchedule(null, () -> TODAY);
    // EVERY leaves the year as "any" (-1) instead of picking one.
    assertEquals("-1-1-1", date((BDateSchedule)every));
  }

  /**
   * Builds a calendar entry and converts it against TODAY; fields the chosen option does not use
   * are passed as 0.
   */
  static BAbstractSchedule entry(DateOption option, int startDay, int startMonth, int endDay, int endMonth, int weekday, int week)
  {
    StructuredCalendarEntry e = new StructuredCalendarEntry();
    e.setDateOption(option);
    e.setStartDay(startDay);
    e.setStartMonth(startMonth);
    e.setEndDay(endDay);
    e.setEndMonth(endMonth);
    e.setDayOfWeek(weekday);
    e.setWeekOfMonth(week);
    return e.createEventDaysSchedule(null, () -> TODAY);
  }

  @Test
  void calendarEntriesFollowTheirDateOption()
  {
    BDateRangeSchedule range = (BDateRangeSchedule)entry(DateOption.DATE_RANGE, 24, 12, 31, 12, 0, 0);
    // A DATE_RANGE entry carries no year, so both ends come out as any-year (-1).
    assertEquals("-1-12-24 -1-12-31", date(range.getStart()) + " " + date(range.getEnd()));
    // every odd day of August
    BDateSchedule pattern = (BDateSchedule)entry(DateOption.DATE_PATTERN, 33, 8, 0, 0, 0, 0);
    // Controller day 33 (odd) becomes Niagara day 34, as in the day table above, and month 8
    // prints as 8.
    assertEquals("-1-8-34", date(pattern));
    // the last Monday of May
    BWeekAndDaySchedule weekAndDay = (BWeekAndDaySchedule)entry(DateOption.WEEK_N_DAY, 0, 5, 0, 0, 1, 6);
    // Controller month 5 becomes zero-based 4, weekday 1 stays 1 and week 6 stays 6.
    assertEquals("[4, 1, 6]", Arrays.toString(new int[] { weekAndDay.getMonth(), weekAndDay.getWeekday(), weekAndDay.getWeek() }));
  }
}
