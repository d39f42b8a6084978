// Stand-in for the host API class javax.baja.control.trigger.BDailyTriggerMode: a trigger mode
// that fires once a day at a time of day, on the chosen days of the week, put off by a random
// part of the randomization time.
package javax.baja.control.trigger;

import java.util.concurrent.ThreadLocalRandom;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BDaysOfWeekBits;

public class BDailyTriggerMode extends BTriggerMode
{
  public static final Property time = newProperty(0, BTime.MIDNIGHT, null);
  public static final Property daysOfWeek = newProperty(0, BDaysOfWeekBits.ALL, null);
  public static final Property randomization = newProperty(0, BRelTime.DEFAULT, null);

  public static BDailyTriggerMode make(BTime time) { return make(time, BDaysOfWeekBits.ALL, BRelTime.DEFAULT); }

  public static BDailyTriggerMode make(BTime time, BDaysOfWeekBits days, BRelTime randomization)
  {
    BDailyTriggerMode m = new BDailyTriggerMode();
    m.set(BDailyTriggerMode.time, time, null);
    m.set(daysOfWeek, days, null);
    m.set(BDailyTriggerMode.randomization, randomization, null);
    return m;
  }

  public BTime getTime() { return (BTime)get(time); }

  public BDaysOfWeekBits getDaysOfWeek() { return (BDaysOfWeekBits)get(daysOfWeek); }

  public BRelTime getRandomization() { return (BRelTime)get(randomization); }

  /** The first chosen day, from today, whose time of day is after now. */
  @Override
  BAbsTime next(BAbsTime now, BAbsTime last)
  {
    BAbsTime day = BAbsTime.make(now.getDate(), getTime(), now.getTimeZone());
    for (int i = 0; i < 8; i++, day = day.nextDay())
    {
      if (day.isAfter(now) && getDaysOfWeek().includes(day.getWeekday()))
      {
        long r = getRandomization().getMillis();
        return r <= 0 ? day : day.add(BRelTime.make(ThreadLocalRandom.current().nextLong(r)));
      }
    }
    return null;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDailyTriggerMode.class);
}
