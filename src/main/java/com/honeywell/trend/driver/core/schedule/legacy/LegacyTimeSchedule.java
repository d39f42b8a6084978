/*
 * Holds a legacy schedule as two maps of day profiles keyed by device item index: the standard
 * week and the current week, today plus the next six days. Responses fill the maps, getters look
 * days up by item number or by BWeekday, and updateTreeWithChanges writes every stored day back
 * into a strategy element tree.
 */
package com.honeywell.trend.driver.core.schedule.legacy;

import com.honeywell.trend.driver.comm.support.StrategyElementTreeRoot;
import com.honeywell.trend.driver.core.schedule.structured.TrendScheduleConversionHandler;

import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BWeekday;

/**
 * Provides a type-safe holder for 'legacy' time schedules for TREND devices. This
 * is for legacy-only comms time schedules, which consist of a standard week pattern
 * plus only one week's variations (or 'now' plus six days).
 */
public class LegacyTimeSchedule implements TrendScheduleConversionHandler {

  protected static final int CURRENT_WEEK_SUNDAY = 7;
  protected static final int STANDARD_WEEK_MONDAY = 8;

  /**
   * put replaces any profile already stored under the same item index.
   */
  public void updateStandardWeekday(LegacyWeekdayProfile dayProfile) {
    standardWeek.put(dayProfile.getItemIndex(), dayProfile);
  }
  
  public void updateCurrentWeekday(LegacyWeekdayProfile dayProfile) {
    todayAndNextSixDays.put(dayProfile.getItemIndex(), dayProfile);
  }
  
  public LegacyWeekdayProfile getStandardWeekday(BWeekday day) {
    return getStandardWeekday(weekdayToLegacyDayNumber(day, true));
  }
  
  public LegacyWeekdayProfile getStandardWeekday(int trendDay) {
    // Accepts either numbering. A current-week number below 8 is shifted by seven, so 3 and 10
    // both return item 10. A day never loaded returns null.
    int adj1 = (trendDay < STANDARD_WEEK_MONDAY) ? trendDay + 7 : trendDay;
    return standardWeek.get(adj1);
  }

  public LegacyWeekdayProfile getCurrentWeekday(BWeekday day) {
    return getCurrentWeekday(weekdayToLegacyDayNumber(day, false));
  }
  
  public LegacyWeekdayProfile getCurrentWeekday(int trendDay) {
    // No shifting here, so only current-week item numbers find an entry; others return null.
    return todayAndNextSixDays.get(trendDay);
  }
  
  /**
   * The Niagara ordinal is converted through niagaraWeekdayToTrend, and the standard week adds
   * seven. Example: a weekday mapping to 2 gives 2 for the current week and 9 for the standard
   * week.
   */
  public int weekdayToLegacyDayNumber(BWeekday weekday, boolean standardWeek) {
    int d1 = niagaraWeekdayToTrend(weekday.getOrdinal());
    if (standardWeek) {
      return (d1 + 7);
    }
    else {
      return d1;
    }
  }

  /**
   * Each day writes its own changes. HashMap iteration order is unspecified, so days within each
   * map are visited in no fixed order, though current-week days always go before standard-week
   * days.
   */
  public void updateTreeWithChanges(StrategyElementTreeRoot setr, int instance) {
    for (LegacyWeekdayProfile day : todayAndNextSixDays.values()) {
      day.updateTreeWithChanges(setr, instance);
    }
    for (LegacyWeekdayProfile day : standardWeek.values()) {
      day.updateTreeWithChanges(setr, instance);
    }
  }

  private final Map<Integer, LegacyWeekdayProfile> standardWeek = 
          new HashMap<Integer, LegacyWeekdayProfile>();

  private final Map<Integer, LegacyWeekdayProfile> todayAndNextSixDays = 
          new HashMap<Integer, LegacyWeekdayProfile>();

}
