/*
 * Holds the date fields of one structured-scheduler event and moves them between three forms:
 * device parameter elements, strategy-element trees sent back to the device, and Niagara schedule
 * rules. Each parameter-element setter reads a value and stores it through the matching int or
 * string setter, leaving the field untouched when the element is absent or invalid, so a partly
 * parsed event keeps its earlier values. The date option decides which fields matter: a date range
 * uses start and end day, month and year plus the weekday, a week-and-day rule uses month, weekday
 * and week of month, and a date pattern uses the start fields and weekday.
 */
package com.honeywell.trend.driver.core.schedule.structured;

import com.honeywell.trend.driver.comm.support.AbstractStrategyElement;
import com.honeywell.trend.driver.comm.support.ParameterElement;
import com.honeywell.trend.driver.comm.support.ParameterType;
import com.honeywell.trend.driver.comm.support.ParameterValue;

import java.util.Objects;
import java.util.function.Supplier;

import javax.baja.driver.util.BDescriptor;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.sys.BAbsTime;

/**
 * Trend scheduler structured event represents an event using the structured scheduler, that includes several optional fields describing the general event scheduling
 * information.
 * <p>
 * Depending upon the date option, the event is converted to a Niagara date range schedule, week-and-day schedule or date pattern (date schedule).
*/
public abstract class StructuredEvent
   implements TrendScheduleConversionHandler
{
/*-----------------------------------------------------------------------------------------------------------------------------------
 ** Abstract methods
 ---------------------------------------------------------------------------------------------------------------------------------*/

   /**
    * Return the structured parameter base name, which is the scheduling mechanism name.
    *
    * @return parameter base name
    */
   protected abstract String getStructuredParameterName();

/*-----------------------------------------------------------------------------------------------------------------------------------
** Fields
---------------------------------------------------------------------------------------------------------------------------------*/

   /** Event index, which is unique ID representing an event in structured scheduler */
   protected int index;

   /** Text description of the event */
   protected String label;

   /** Date option field indicating whether event is using date range, week-and-day or date pattern operations */
   protected DateOption dateOption;

   /** Start day of month (also used as the day of a date pattern) */
   protected int startDay;

   /** Start month (also used as the month of date pattern and week and day options) */
   protected int startMonth;

   /** Start year (also used as the year of a date pattern) */
   protected int startYear;

   /** End day of month of a date range */
   protected int endDay;

   /** End month of a date range */
   protected int endMonth;

   /** End year of a date range */
   protected int endYear;

   /** Day of week field used by date range, date pattern and week and day options */
   protected int dayOfWeek;

   /** Week of month field used by week and day option */
   protected int weekOfMonth;

   /** Change state of this event */
   protected ScheduleElementChangeState changeState;

/*-----------------------------------------------------------------------------------------------------------------------------------
** Getters/setters
---------------------------------------------------------------------------------------------------------------------------------*/

   public int getIndex()
   {
      return index;
   }

   /**
    * The index is neither copied by copyEventParameters nor compared by the equivalence methods,
    * so it has to be set separately on each instance.
    */
   public void setIndex( int newIndex )
   {
      index = newIndex;
   }

   public String getLabel()
   {
      return label;
   }

   public void setLabel( ParameterElement labelParam ) {
      // Extract parameter value and validate
      ParameterValue val = (labelParam == null ? null : labelParam.getParameterValue());
      // A missing element, a missing value or an invalid value returns early, so the current label
      // stays as it was; callers can pass every parsed parameter without checking each one first.
      if (val == null || val.isInvalid())
      {
         return;
      }

      // ParameterValue.toString turns the value into text, and the String overload stores it as
      // is, with no length or character filtering at this point.
      setLabel( ParameterValue.toString( val ) );
   }

   public void setLabel( String newLabel )
   {
      label = newLabel;
   }

   public DateOption getDateOption()
   {
      return dateOption;
   }

   public void setDateOption( ParameterElement dateOptionParam )
   {
      // Extract parameter value and validate
      ParameterValue val = (dateOptionParam == null ? null : dateOptionParam.getParameterValue());
      if (val == null || val.isInvalid())
      {
         return;
      }

      // The device sends the date option as an integer ordinal, which DateOption.fromOrdinal maps
      // back to a constant before it is stored.
      setDateOption( DateOption.fromOrdinal(ParameterValue.toInt( val )) );
   }

   public void setDateOption( DateOption newDateOption )
   {
      dateOption = newDateOption;
   }

   public int getStartDay()
   {
      return startDay;
   }

   public void setStartDay( int newStartDay )
   {
      startDay = newStartDay;
   }

   public void setStartDay( ParameterElement startDayParam )
   {
      // Extract parameter value and validate
      ParameterValue val = (startDayParam == null ? null : startDayParam.getParameterValue());
      // Same early-return rule as the label: an unreadable start day keeps the previous value
      // rather than resetting it to 0.
      if (val == null || val.isInvalid())
      {
         return;
      }

      // ParameterValue.toInt gives the raw device number; no range check or Trend-to-Niagara
      // mapping is applied until a schedule rule is built from the event.
      setStartDay( ParameterValue.toInt( val ) );
   }

   public int getStartMonth()
   {
      return startMonth;
   }

   public void setStartMonth( int newStartMonth )
   {
      startMonth = newStartMonth;
   }

   public void setStartMonth( ParameterElement startMonthParam )
   {
      // Extract parameter value and validate
      ParameterValue val = (startMonthParam == null ? null : startMonthParam.getParameterValue());
      if (val == null || val.isInvalid())
      {
         return;
      }

      setStartMonth( ParameterValue.toInt( val ) );
   }

   public int getStartYear()
   {
      return startYear;
   }

   public void setStartYear( int newStartYear )
   {
      startYear = newStartYear;
   }

   public void setStartYear( ParameterElement startYearParam )
   {
      // Extract parameter value and validate
      ParameterValue val = (startYearParam == null ? null : startYearParam.getParameterValue());
      if (val == null || val.isInvalid())
      {
         return;
      }

      setStartYear( ParameterValue.toInt( val ) );
   }

   public int getEndDay()
   {
      return endDay;
   }

   public void setEndDay( ParameterElement endDayParam )
   {
      // Extract parameter value and validate
      ParameterValue val = (endDayParam == null ? null : endDayParam.getParameterValue());
      if (val == null || val.isInvalid())
      {
         return;
      }

      setEndDay( ParameterValue.toInt( val ) );
   }

   public void setEndDay( int newEndDay )
   {
      endDay = newEndDay;
   }

   public int getEndMonth()
   {
      return endMonth;
   }

   public void setEndMonth( ParameterElement endMonthParam )
   {
      // Extract parameter value and validate
      ParameterValue val = endMonthParam == null ? null : endMonthParam.getParameterValue();
      // The ternary is unparenthesised here, but operator precedence gives the same result as in
      // the sibling setters: a null element yields a null value.
      if (val == null || val.isInvalid())
      {
         return;
      }

      setEndMonth( ParameterValue.toInt( val ) );
   }

   public void setEndMonth( int newEndMonth )
   {
      endMonth = newEndMonth;
   }

   public int getEndYear()
   {
      return endYear;
   }

   public void setEndYear( ParameterElement endYearParam )
   {
      // Extract parameter value and validate
      ParameterValue val = (endYearParam == null ? null : endYearParam.getParameterValue());
      if (val == null || val.isInvalid())
      {
         return;
      }

      setEndYear( ParameterValue.toInt( val ) );
   }

   public void setEndYear( int newEndYear )
   {
      endYear = newEndYear;
   }

   public int getDayOfWeek()
   {
      return dayOfWeek;
   }

   public void setDayOfWeek( ParameterElement dayOfWeekParam )
   {
      // Extract parameter value and validate
      ParameterValue val = (dayOfWeekParam == null ? null : dayOfWeekParam.getParameterValue());
      if (val == null || val.isInvalid())
      {
         return;
      }

      setDayOfWeek( ParameterValue.toInt( val ) );
   }

   public void setDayOfWeek( int newDayOfWeek )
   {
      dayOfWeek = newDayOfWeek;
   }

   public int getWeekOfMonth()
   {
      return weekOfMonth;
   }

   public void setWeekOfMonth( ParameterElement weekParam )
   {
      // Extract parameter value and validate
      ParameterValue val = (weekParam == null ? null : weekParam.getParameterValue());
      if (val == null || val.isInvalid())
      {
         return;
      }

      // Week of month is stored as the raw device number and is only converted by
      // trendWeekOfMonthToNiagara when a week-and-day rule is built.
      setWeekOfMonth( ParameterValue.toInt( val ) );
   }

   public void setWeekOfMonth( int newWeekOfMonth )
   {
      weekOfMonth = newWeekOfMonth;
   }

   public ScheduleElementChangeState getChangeState()
   {
      return changeState;
   }

   /**
    * Change state is kept per instance; copyEventParameters does not copy it and the equivalence
    * methods do not compare it.
    */
   public void setChangeState( ScheduleElementChangeState newChangeState )
   {
      changeState = newChangeState;
   }

/*-----------------------------------------------------------------------------------------------------------------------------------
** Event methods (packing/equivalent-compare/unpack)
---------------------------------------------------------------------------------------------------------------------------------*/

   /**
    * Copy all event parameter values into this instance.
    *
    * @param event event to copy from
    */
   protected void copyEventParameters( StructuredEvent event )
   {
      // Copies every scheduling field, including label and date option, but not index or
      // changeState, so the receiver keeps its own position and change tracking while taking on
      // the other event's schedule.
      startDay             = event.startDay;
      startMonth           = event.startMonth;
      startYear            = event.startYear;
      endDay               = event.endDay;
      endMonth             = event.endMonth;
      endYear              = event.endYear;
      dayOfWeek            = event.dayOfWeek;
      weekOfMonth          = event.weekOfMonth;
      label                = event.label;
      dateOption           = event.dateOption;
   }

   /**
    * Compare to another structured event and return true if their event parameters are equivalent.
    *
    * @param event event to compare
    *
    * @return true if this event matches that provided
    */
   public boolean equivalent( StructuredEvent event )
   {
      // Gives the same result as equivalentParameters; because the method is public and not final,
      // a subclass can override it to widen the comparison while equivalentParameters stays
      // parameter-only.
      return equivalentParameters( event );
   }

   /**
    * Compare to another structured event and return true if they are equivalent. Note that the scheduler type and index fields are not compared, so a true response
    * indicates that entries could vary in a couple ways, though the general effect for the user is likely to be the same:
    * <ul>
    *    <li>Indexes could be different between the two calendars</li>
    *    <li>Scheduling mechanism could be different when saved (e.g. structured schedule using event with all parameters equal, vs. advanced schedule event with parameters
    *    matching those downloaded into the structured scheduler)</li>
    * </ul>
    *
    * @param e event to compare
    *
    * @return true if this event matches that provided
    */
   public boolean equivalentParameters( StructuredEvent e )
   {
      // Both halves must match; with && the non-date-range half is skipped once the date fields
      // differ. A null e throws NullPointerException as soon as its fields are read.
      return equivalentDateRangeParameters( e )        &&
             equivalentNonDateRangeParameters( e );
   }

   /**
    * Compare structured event date fields for equivalence, and return true if they are equivalent.
    *
    * @param e event to compare
    *
    * @return true if date range fields for this event match those provided
    */
   public boolean equivalentDateRangeParameters( StructuredEvent e )
   {
      // All six start and end fields are compared even when the date option leaves some of them
      // unused, so leftover values count: two week-and-day events that differ only in endYear are
      // not equivalent, which is why the exporter zeroes unused fields.
      return (startDay             == e.startDay                          &&
              startMonth           == e.startMonth                        &&
              startYear            == e.startYear                         &&
              endDay               == e.endDay                            &&
              endMonth             == e.endMonth                          &&
              endYear              == e.endYear);
   }

   /**
    * Compare structured event date fields not related to date ranges, and return true if they are equivalent.
    *
    * @param e event to compare
    *
    * @return true if non-date-range fields for this event match those provided
    */
   public boolean equivalentNonDateRangeParameters( StructuredEvent e )
   {
      // The label goes through Objects.equals, so two null labels match; dateOption can use ==
      // because it is an enum, as the switch on its bare constants shows.
      return (dayOfWeek            == e.dayOfWeek                         &&
              weekOfMonth          == e.weekOfMonth                       &&
              Objects.equals(label, e.label)                              &&
              dateOption           == e.dateOption);
   }

   /**
    * Create strategy elements for all event parameters, and add them all into the event strategy element.
    *
    * @param event event definition as a tree of strategy elements
    * @param advancedScheduling true if parameters should be encoded for advanced scheduling, and false for structured scheduling
    */
   protected void updateStrategyElementChangeTree( AbstractStrategyElement event, boolean advancedScheduling )
   {
      // The four day and month fields are always emitted first, each as a long-valued element with
      // -1, -1 and the DEFAULT type; the elements are added to the tree in exactly the order
      // written here.
      event.addElement(new ParameterElement(       "S", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong( startDay) ) );
      event.addElement(new ParameterElement(       "O", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong( startMonth) ) );
      event.addElement(new ParameterElement(       "E", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong( endDay) ) );
      event.addElement(new ParameterElement(       "T", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong( endMonth) ) );
      // Structured encoding carries no year, date option, weekday or week of month, so those five
      // fields are sent only when advancedScheduling is true. dateOption must be non-null in that
      // case because its ordinal is read.
      if (advancedScheduling)
      {
         // Parameters only encoded for advanced scheduling
         event.addElement(new ParameterElement(       "u", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong( dateOption.getOrdinal()) ) );
         event.addElement(new ParameterElement(       "Y", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong( startYear) ) );
         event.addElement(new ParameterElement(       "R", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong( endYear) ) );
         event.addElement(new ParameterElement(       "A", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong( dayOfWeek) ) );
         event.addElement(new ParameterElement(       "W", -1, -1, ParameterType.DEFAULT, ParameterValue.makeLong( weekOfMonth) ) );
      }
      // The label is always added last, as a quoted string, in both encodings.
      event.addElement(new ParameterElement(       "$", -1, -1, ParameterType.DEFAULT, ParameterValue.makeQuotedString( label) ) );
   }

   /**
    * Depending upon the date option, return one of: date range schedule, date pattern (date schedule), or week and day schedule representing this event.
    *
    * @param desc descriptor (not used by this implementation)
    * @param todayFn supplier of the current device date (not used by this implementation)
    *
    * @return a schedule for this event (day or range)
    */
   public BAbstractSchedule createEventDaysSchedule( BDescriptor desc, Supplier<BAbsTime> todayFn )
   {
      DateOption dateOption = getDateOption();
      // desc and todayFn are ignored; the result depends only on the stored fields. Any date
      // option other than the three handled constants throws IllegalStateException, so dateOption
      // has to be set before converting.
      switch (dateOption)
      {
         case DATE_RANGE:
            return createDateRangeSchedule();
         case WEEK_N_DAY:
            return createWeekAndDaySchedule();
         case DATE_PATTERN:
            return createDatePatternSchedule();
         default:
            throw new IllegalStateException("Unsupported date option for event: " + getDateOption().toString());
      }
   }

   /**
    * Build and return a date range schedule representing this event
    *
    * @return date range schedule for this event
    */
   private BAbstractSchedule createDateRangeSchedule() {
      // Start and end each take day, month and year from their own fields, and every value passes
      // through the handler's Trend-to-Niagara conversion.
      BDateRangeSchedule eventSchedule = new BDateRangeSchedule();

      BDateSchedule start = eventSchedule.getStart();
      start.setDay( trendDayOfMonthToNiagara( getStartDay() ) );
      start.setMonth( trendMonthToNiagara( getStartMonth() ) );
      start.setYear( trendYearToNiagara( getStartYear() ) );
      // The event holds only one weekday, so the same dayOfWeek is written to both the start and
      // the end date.
      start.setWeekday( trendWeekdayToNiagara( getDayOfWeek() ) );

      BDateSchedule end = eventSchedule.getEnd();
      end.setDay( trendDayOfMonthToNiagara( getEndDay() ) );
      end.setMonth( trendMonthToNiagara( getEndMonth() ) );
      end.setYear( trendYearToNiagara( getEndYear() ) );
      end.setWeekday( trendWeekdayToNiagara( getDayOfWeek() ) );

      return eventSchedule;
   }

   /**
    * Build and return a week-and-day schedule representing this event
    *
    * @return week-and-day schedule for this event
    */
   private BAbstractSchedule createWeekAndDaySchedule() {
      BWeekAndDaySchedule eventSchedule = new BWeekAndDaySchedule();
      // Only startMonth, dayOfWeek and weekOfMonth feed this rule; start day, start year and all
      // end fields are ignored.
      eventSchedule.setMonth( trendMonthToNiagara( getStartMonth() ) );
      eventSchedule.setWeekday( trendWeekdayToNiagara(  getDayOfWeek() ) );
      eventSchedule.setWeek( trendWeekOfMonthToNiagara( getWeekOfMonth() ) );

      return eventSchedule;
   }

   /**
    * Build and return a date pattern schedule representing this event
    *
    * @return date pattern schedule for this event
    */
   private BAbstractSchedule createDatePatternSchedule() {
      // A date pattern uses the start day, month and year together with the weekday; the end
      // fields and week of month are not read.
      BDateSchedule dateSchedule = new BDateSchedule();
      dateSchedule.setDay( trendDayOfMonthToNiagara( getStartDay() ) );
      dateSchedule.setWeekday( trendWeekdayToNiagara( getDayOfWeek() ) );
      dateSchedule.setMonth( trendMonthToNiagara( getStartMonth() ) );
      dateSchedule.setYear( trendYearToNiagara( getStartYear() ) );

      return dateSchedule;
   }
}
