// Stand-in for the host API class javax.baja.schedule.BWeekAndDaySchedule: a day pattern matching
// a month (codes as BDateSchedule), a weekday (0 Sunday to 6) and a week of the month: 1-5 the
// days 1-7, 8-14, ..., 6 the last 7 days, 7-12 the first to sixth calendar row (Sunday to
// Saturday) of the month; no code means any.
package javax.baja.schedule;

import java.time.LocalDate;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWeekAndDaySchedule extends BAbstractSchedule
{
  public static final Property weekday = newProperty(0, new BDateFieldSchedule(), null);
  public static final Property weeksOfMonth = newProperty(0, new BDateFieldSchedule(), null);
  public static final Property month = newProperty(0, new BDateFieldSchedule(), null);

  public BDateFieldSchedule getWeeksOfMonth() { return (BDateFieldSchedule)get(weeksOfMonth); }

  BDateFieldSchedule getWeekdaySchedule() { return (BDateFieldSchedule)get(weekday); }

  BDateFieldSchedule getMonthSchedule() { return (BDateFieldSchedule)get(month); }

  /** The week code, or -1 for any week. */
  public int getWeek() { return getWeeksOfMonth().getCode(); }

  public void setWeek(int v) { getWeeksOfMonth().setCode(v); }

  public int getWeekday() { return getWeekdaySchedule().getCode(); }

  public void setWeekday(int v) { getWeekdaySchedule().setCode(v); }

  public int getMonth() { return getMonthSchedule().getCode(); }

  public void setMonth(int v) { getMonthSchedule().setCode(v); }

  @Override
  boolean includes(LocalDate d)
  {
    return BDateSchedule.matches(getMonthSchedule(), o -> BDateSchedule.monthMatches(o, d))
      && BDateSchedule.matches(getWeekdaySchedule(), o -> o == d.getDayOfWeek().getValue() % 7)
      && BDateSchedule.matches(getWeeksOfMonth(), o -> weekMatches(o, d));
  }

  private static boolean weekMatches(int code, LocalDate d)
  {
    int dom = d.getDayOfMonth();
    if (code == 6) return dom > d.lengthOfMonth() - 7;
    if (code >= 7)
    {
      int firstWeekday = d.withDayOfMonth(1).getDayOfWeek().getValue() % 7;
      return (dom - 1 + firstWeekday) / 7 + 1 == code - 6;
    }
    return (dom - 1) / 7 + 1 == code;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeekAndDaySchedule.class);
}
