// Stand-in for the host API class javax.baja.schedule.BWeeklySchedule: a control schedule of a week
// of day schedules (sunday to saturday), special events (BDailySchedule children of specialEvents,
// the first the highest priority), an effective period and a default output. Its output at a time
// is, within the effective period, that of the first special event in effect that day with a
// period holding the time, else that of the weekday's period holding it, else the default output.
package javax.baja.schedule;

import java.time.LocalDate;
import java.util.TreeSet;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

public abstract class BWeeklySchedule extends BControlSchedule
{
  /** nextCov looks this many days ahead for a change of output. */
  private static final int CHANGE_SEARCH_DAYS = 366;

  public static final Property effective = newProperty(0, new BDateRangeSchedule(), null);
  public static final Property sunday = newProperty(0, new BDaySchedule(), null);
  public static final Property monday = newProperty(0, new BDaySchedule(), null);
  public static final Property tuesday = newProperty(0, new BDaySchedule(), null);
  public static final Property wednesday = newProperty(0, new BDaySchedule(), null);
  public static final Property thursday = newProperty(0, new BDaySchedule(), null);
  public static final Property friday = newProperty(0, new BDaySchedule(), null);
  public static final Property saturday = newProperty(0, new BDaySchedule(), null);
  public static final Property specialEvents = newProperty(0, new BComponent(), null);

  public BDateRangeSchedule getEffective() { return (BDateRangeSchedule)get(effective); }

  public void setEffective(BDateRangeSchedule v) { set(effective, v, null); }

  /** The day schedule of a weekday. */
  public BDaySchedule get(BWeekday weekday) { return (BDaySchedule)get(weekday.getTag()); }

  public BComponent getSpecialEvents() { return (BComponent)get(specialEvents); }

  public BDailySchedule[] getSpecialEventsChildren() { return getSpecialEvents().getChildren(BDailySchedule.class); }

  /** Adds a special event after the others, so with the lowest priority. */
  public Property addSpecialEvent(String name, BDailySchedule event) { return getSpecialEvents().add(name, event); }

  /** The defaultOutput property of the subclass. */
  public BStatusValue getDefaultOutput() { return (BStatusValue)get("defaultOutput"); }

  public void setDefaultOutput(BStatusValue v) { set("defaultOutput", v); }

  @Override
  boolean includes(LocalDate d) { return getEffective().includes(d); }

  @Override
  LocalDate firstDay() { return getEffective().firstDay(); }

  @Override
  LocalDate lastDay() { return getEffective().lastDay(); }

  /** The output at a time. */
  public BStatusValue getOutput(BAbsTime time)
  {
    LocalDate d = dateOf(time);
    if (!includes(d)) return getDefaultOutput();
    int ms = (int)time.getTime().getTimeOfDayMillis();
    for (BDailySchedule event : getSpecialEventsChildren())
    {
      if (!event.includes(d)) continue;
      BStatusValue v = event.getDay().valueAt(ms);
      if (v != null) return v;
    }
    BStatusValue v = dayOf(d).valueAt(ms);
    return v != null ? v : getDefaultOutput();
  }

  /** The first time after the given one at which the output changes, within a year, or null. */
  public BAbsTime nextCov(BAbsTime time)
  {
    BStatusValue now = getOutput(time);
    BTimeZone tz = time.getTimeZone();
    LocalDate d = dateOf(time);
    for (int i = 0; i <= CHANGE_SEARCH_DAYS; i++, d = d.plusDays(1))
    {
      for (int ms : changeTimes(d))
      {
        BAbsTime t = BAbsTime.make(midnight(d, tz).getDate(), BTime.make(BRelTime.make(ms)), tz);
        if (t.isAfter(time) && !getOutput(t).equivalent(now)) return t;
      }
    }
    return null;
  }

  /** The times of day at which the output may change on a date: midnight and each period's bounds. */
  private TreeSet<Integer> changeTimes(LocalDate d)
  {
    TreeSet<Integer> times = new TreeSet<>();
    times.add(0);
    addBounds(dayOf(d), times);
    for (BDailySchedule event : getSpecialEventsChildren()) addBounds(event.getDay(), times);
    return times;
  }

  private static void addBounds(BDaySchedule day, TreeSet<Integer> times)
  {
    for (BTimeSchedule t : day.getTimesInOrder())
    {
      times.add((int)t.getStart().getTimeOfDayMillis());
      times.add((int)t.getFinish().getTimeOfDayMillis());
    }
  }

  private BDaySchedule dayOf(LocalDate d) { return get(BWeekday.make(d.getDayOfWeek().getValue() % 7)); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeeklySchedule.class);
}
