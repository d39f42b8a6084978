/*
 * Static helpers that convert times of day between Trend seconds-since-midnight, java.time
 * LocalTime and Niagara BTime. They treat the end of the day as 23:59:59 on the Trend and
 * LocalTime side and as MIDNIGHT on the Niagara side. scheduleDefaults fills the gaps in a day
 * schedule with copies of a default value.
 */
package com.honeywell.trend.driver.core.schedule;

import com.honeywell.trend.driver.comm.support.ParameterValue;

import java.time.LocalTime;

import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;

public final class ScheduleSupport
{
  private ScheduleSupport()
  {
  }

  /**
   * 86399 seconds is 23:59:59, which stands for the end of the day because LocalTime cannot hold
   * 24:00.
   */
  public static final int LAST_SECOND_OF_DAY = 86399;
  
  /**
   * This method will provide a LocalTime based upon the seconds-of-day value
   * from the TREND device. A value of a full day (86400 seconds) is mapped to
   * the last second of the day.
   *
   * @param paramVal containing the time of day from the TREND device.
   * @return the LocalTime.
   */
  public static LocalTime trendTimeToLocalTime(ParameterValue paramVal)
  {
    int ssm = ParameterValue.toInt(paramVal);
    // Trend can send 86400, meaning end of day, which LocalTime.ofSecondOfDay would reject, so it
    // becomes 23:59:59.
    if (ssm == 86400)
    {
      ssm = LAST_SECOND_OF_DAY;
    }
    return LocalTime.ofSecondOfDay(ssm);
  }

  public static BTime localTimeToNiagaraTime(LocalTime localTime)
  {
    BRelTime tm = BRelTime.makeSeconds(localTime.toSecondOfDay());

    // Round-trip of the end of day: 23:59:59 becomes BTime.MIDNIGHT, the value Niagara uses as a
    // day-end boundary.
    if (tm.getSeconds() == LAST_SECOND_OF_DAY)
    {
      return BTime.MIDNIGHT;
    }

    return BTime.make(tm);
  }

  public static LocalTime niagaraTimeToLocalTime(BTime niagaraTime,
    LocalTime prevTime)
  {
    LocalTime result = LocalTime.of(
      niagaraTime.getHour(),
      niagaraTime.getMinute(),
      niagaraTime.getSecond());

    //Do workaround on midnight/last second of day
    if (result.equals(LocalTime.MIDNIGHT) && prevTime != null)
    {
      result = LocalTime.ofSecondOfDay(LAST_SECOND_OF_DAY);
    }

    return result;
  }
  
  public static void scheduleDefaults(BDaySchedule daySchedule, BStatusValue defaultValue)
  {
    // Filling starts at 00:00 and moves to each entry's finish time.
    BTime lastTime = BTime.make(0, 0, 0, 0);

    for( BTimeSchedule timeSchedule : daySchedule.getTimesInOrder())
    {
      BTime nextTime = timeSchedule.getStart();

      // Gap example: entries 08:00-12:00 and 13:00-17:00 add defaults for 00:00-08:00 and
      // 12:00-13:00.
      if (nextTime.isAfter(lastTime))
      {
        // Each gap gets its own copy of the default so that no two entries share one value.
        daySchedule.add(lastTime, nextTime, (BStatusValue)defaultValue.newCopy());
      }

      // A finish of MIDNIGHT is the end of the day.
      lastTime = timeSchedule.getFinish().equals(BTime.MIDNIGHT) ? BTime.make(23, 59, 59) : timeSchedule.getFinish();
    }
    
    // Fills the rest of the day; in the example above it adds 17:00 up to MIDNIGHT.
    if (lastTime.isBefore(BTime.make(23, 59, 59)))
    {
      daySchedule.add(lastTime, BTime.MIDNIGHT, (BStatusValue)defaultValue.newCopy());
    }
  }
}
