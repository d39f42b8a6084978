/*
 * Default methods convert in the opposite direction from StructuredEvent's schedule builders: a
 * Niagara date-range, week-and-day or date rule is written into an existing StructuredEvent
 * through its int setters and the handler's Niagara-to-Trend conversions. Implementers supply only
 * the export window length in months. The remaining helpers support an export pass: computing the
 * window end from a given day, spotting week-and-day rules whose week ordinals are incompatible,
 * picking the lowest free event index, and rewriting labels into the characters and length the
 * structured scheduler accepts.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import java.util.Set;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.sys.BAbsTime;

public interface StructuredEventExporter extends TrendScheduleConversionHandler
{
   /**
    * Return the number of months of events to export to the trend device
    *
    * @return number of months to export
    */
   int getMonthsToExport();

   /**
    * Update existing structured event, using settings from Niagara schedule rule, which may be one of three types. Other schedule
    * types leave the event unchanged.
    *
    * @param schedule existing Niagara event
    * @param updatedSourceEvent structured event instance to update
    */
   default void updateStructuredEvent( BAbstractSchedule schedule, StructuredEvent updatedSourceEvent )
   {
      // The checks run in this order and the first match wins; a null schedule or any other type
      // matches none, so the event is left exactly as it was, date option included.
      if (schedule instanceof BDateRangeSchedule)
      {
         updateEventForDateRangeOption( (BDateRangeSchedule)schedule, updatedSourceEvent );
      }
      else if (schedule instanceof BWeekAndDaySchedule){
         updateExceptionForWeekNDayOption( (BWeekAndDaySchedule)schedule, updatedSourceEvent );
      }
      else if (schedule instanceof BDateSchedule){
         updateExceptionForDatePatternException( (BDateSchedule)schedule, updatedSourceEvent );
      }
   }

   /**
    * Update existing structured event, using settings from Niagara date range schedule to populate the structured event as follows:
    * <ul>
    *    <li>Start day/month/year: mapped from respective date parts of start date</li>
    *    <li>Weekday     : mapped from respective weekday of start date</li>
    *    <li>Week of month: set to 0</li>
    *    <li>End day/month/year: mapped from respective date parts of end date</li>
    *    <li>Date option: set to date range</li>
    * </ul>
    *
    * @param schedule existing Niagara date range schedule rule to update from
    * @param updatedSourceEvent existing structured event associated with the schedule supplied, which will be updated
    */
   default void updateEventForDateRangeOption( BDateRangeSchedule schedule, StructuredEvent updatedSourceEvent )
   {
      BDateSchedule start = schedule.getStart();
      // Only the start date's weekday is kept, because the event has a single dayOfWeek; when
      // StructuredEvent rebuilds a range, it writes that same weekday to the end date as well.
      updatedSourceEvent.setStartDay( niagaraDayOfMonthToTrend( start.getDay() ) );
      updatedSourceEvent.setStartMonth( niagaraMonthToTrend(start.getMonth() ) );
      updatedSourceEvent.setStartYear( niagaraYearToTrend( start.getYear() ) );
      updatedSourceEvent.setDayOfWeek( niagaraWeekdayToTrend( start.getWeekday() ) );
      // A range does not use week of month, so it is zeroed, which keeps an earlier week value out
      // of later equivalence comparisons.
      updatedSourceEvent.setWeekOfMonth(0);

      BDateSchedule end = schedule.getEnd();
      updatedSourceEvent.setEndDay( niagaraDayOfMonthToTrend(end.getDay() ) );
      updatedSourceEvent.setEndMonth( niagaraMonthToTrend( end.getMonth() ) );
      updatedSourceEvent.setEndYear( niagaraYearToTrend( end.getYear() ) );
      updatedSourceEvent.setDateOption( DateOption.DATE_RANGE );
   }

   /**
    * Update existing structured event, using settings from Niagara week-and-day schedule to populate the structured event as follows:
    * <ul>
    *    <li>Start month   : mapped from the schedule month value</li>
    *    <li>Weekday       : mapped from the schedule weekday value</li>
    *    <li>Week of month : mapped from the schedule week value</li>
    *    <li>Start day/year and end day/month/year: set to 0</li>
    *    <li>Date option   : set to week-n-day</li>
    * </ul>
    *
    * @param schedule existing Niagara week-and-day schedule rule to update from
    * @param updatedSourceEvent existing structured event associated with the schedule supplied, which will be updated
    */
   default void updateExceptionForWeekNDayOption( BWeekAndDaySchedule schedule, StructuredEvent updatedSourceEvent )
   {
      // Every field the week-and-day rule does not use is set to 0, so two events built from the
      // same rule compare equivalent even if they earlier held different ranges.
      updatedSourceEvent.setStartDay(0);
      updatedSourceEvent.setStartMonth( niagaraMonthToTrend( schedule.getMonth() ) );
      updatedSourceEvent.setDayOfWeek( niagaraWeekdayToTrend( schedule.getWeekday() ) );
      updatedSourceEvent.setWeekOfMonth( niagaraWeekOfMonthToTrend(schedule.getWeek() ) );
      updatedSourceEvent.setStartYear( 0 );
      updatedSourceEvent.setEndDay( 0 );
      updatedSourceEvent.setEndMonth( 0  );
      updatedSourceEvent.setEndYear( 0 );
      updatedSourceEvent.setDateOption( DateOption.WEEK_N_DAY );
   }

   /**
    * Update existing structured event, using settings from Niagara date pattern rule to populate the structured event as follows:
    * <ul>
    *    <li>Start day/month/year: mapped from respective schedule day/month/year value</li>
    *    <li>Weekday        : mapped from the schedule weekday value</li>
    *    <li>Date option    : set to date pattern</li>
    * </ul>
    * Other event fields are left unchanged.
    *
    * @param schedule existing Niagara date pattern schedule rule to update from
    * @param updatedSourceEvent existing structured event associated with the schedule supplied, which will be updated
    */
   default void updateExceptionForDatePatternException( BDateSchedule schedule, StructuredEvent updatedSourceEvent )
   {
      // End fields and week of month keep their previous values, and equivalentDateRangeParameters
      // still compares the end fields, so two pattern events built from the same rule differ if
      // they previously held different ranges.
      updatedSourceEvent.setStartDay( niagaraDayOfMonthToTrend( schedule.getDay() ) );
      updatedSourceEvent.setDayOfWeek( niagaraWeekdayToTrend( schedule.getWeekday() ) );
      updatedSourceEvent.setStartMonth( niagaraMonthToTrend( schedule.getMonth() ) );
      updatedSourceEvent.setStartYear( niagaraYearToTrend( schedule.getYear() ) );
      updatedSourceEvent.setDateOption( DateOption.DATE_PATTERN);
   }

   /**
    * Returns end time/date for event export, which is the given day advanced by the number of months to export.
    *
    * @param today date to start from
    *
    * @return end time/date for event data export to trend
    */
   default BAbsTime getEndTimeForEventExport( BAbsTime today )
   {
      // Steps forward one month at a time with nextMonth; a months value of 0 or less skips the
      // loop and returns today unchanged. Example: with getMonthsToExport() returning 3, the
      // result is today moved forward by three nextMonth calls.
      BAbsTime finish = today;
      int months = getMonthsToExport();
      for (int i = 0; i < months; i++)
      {
         finish = finish.nextMonth();
      }
      return finish;
   }

   /**
    * Return true if the week and day schedule has an incompatible "week of month" value.
    *
    * @param weekAndDaySchedule week and day rule to evaluate
    *
    * @return true if week of month selection includes an ordinal of 7 or above
    */
   default boolean isIncompatibleWeekAndDayEvent( BWeekAndDaySchedule weekAndDaySchedule )
   {
      // Check for week ordinals of 7 or above
      for (int ordinal : weekAndDaySchedule.getWeeksOfMonth().getSet().getOrdinals())
      {
         // Ordinals are positions in the weeks-of-month enum set; any value of 7 or above makes
         // the whole rule incompatible, and an empty set returns false.
         if (ordinal >= 7)
         {
            return true;
         }
      }

      return false;
   }

/*-----------------------------------------------------------------------------------------------------------------------------------
** Export utility methods
---------------------------------------------------------------------------------------------------------------------------------*/

   /**
    * Search for unused index for use in calendar exception.  Returns 1 if no other indexes are being used.
    *
    * @param allIndexes all assigned structured scheduler calendar indexes
    *
    * @return unused index for calendar
    */
   default int findUnusedId( Set<Integer> allIndexes )
   {
      // Linear scan upward from 1: {1, 2, 4} gives 3, {2, 3} gives 1, and an empty set gives 1, so
      // the result is never below 1. The set is only read, so the caller has to add the returned
      // index itself before asking again, or it gets the same number back.
      int firstUnassigned = 1;
      while (allIndexes.contains( firstUnassigned))
      {
         firstUnassigned++;
      }

      return firstUnassigned;
   }

   /**
    * Structured scheduler does not support strings with certain characters or too long of a label. Subdue label by filtering restricted characters
    * and placing the "ellipsis" character at the end once it reaches max size.
    *
    * @param label event label to be truncated if too long
    *
    * @return label suitable for structured scheduler
    */
   default String checkAndTruncateEventLabel( String label )
   {
      final int MAX_EXCEPTION_LABEL_LENGTH = 30;
      final char ELLIPSIS = '\u2026';

      // Attempt to build the longest label possible
      StringBuilder sb = new StringBuilder();
      // label must be non-null. Each character is filtered before the length check, so dropped
      // parentheses never count toward the 30-character limit.
      for (int i = 0; i < label.length(); i++)
      {
         char c = label.charAt(i);
         switch (c)
         {
            // Example: the label Day, (Holiday) becomes Day  Holiday, because the comma turns into
            // a space and both parentheses are dropped; a double quote would become a single
            // quote.
            case ',':
               // just add a space
               sb.append(' ');
               break;

            case '"':
               // Swap double quote with single quote
               sb.append('\'');
               break;

            case '(':
            case ')':
               // Parentheses are dropped
               break;

            default:
               sb.append(c);
               break;
         }

         // Checked after each character is appended: once the filtered text reaches 30 characters,
         // the 30th is overwritten with the ellipsis and the loop stops, so the output never
         // exceeds 30 characters. Example: a 40-character plain label gives its first 29
         // characters plus the ellipsis, and a label whose filtered form is exactly 30 characters
         // also ends in the ellipsis.
         if (sb.length() == MAX_EXCEPTION_LABEL_LENGTH )
         {
            // Maximum length reached. Replace last character (30th character) with ellipsis
            sb.setCharAt( MAX_EXCEPTION_LABEL_LENGTH - 1, ELLIPSIS );
            break;
         }
      }

      return sb.toString();
   }
}
