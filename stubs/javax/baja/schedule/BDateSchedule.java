// Stand-in for the host API class javax.baja.schedule.BDateSchedule: a day pattern matching a date
// on its day of month, month, year and weekday, each a set of codes where none means any:
// day 1-31, 32 last day, 33 last 7 days, 34 odd days, 35 even days; month 0-11, 12 odd months
// (January, March, ...), 13 even months; year as is; weekday 0 (Sunday) to 6.
package javax.baja.schedule;

import java.time.LocalDate;
import java.util.function.IntPredicate;

import javax.baja.sys.BMonth;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDateSchedule extends BAbstractSchedule
{
  public static final Property day = newProperty(0, new BDateFieldSchedule(), null);
  public static final Property month = newProperty(0, new BDateFieldSchedule(), null);
  public static final Property year = newProperty(0, new BDateFieldSchedule(), null);
  public static final Property weekday = newProperty(0, new BDateFieldSchedule(), null);

  public BDateFieldSchedule getDaySchedule() { return (BDateFieldSchedule)get(day); }

  public BDateFieldSchedule getMonthSchedule() { return (BDateFieldSchedule)get(month); }

  public BDateFieldSchedule getYearSchedule() { return (BDateFieldSchedule)get(year); }

  BDateFieldSchedule getWeekdaySchedule() { return (BDateFieldSchedule)get(weekday); }

  /** The day code, or -1 for any day. */
  public int getDay() { return getDaySchedule().getCode(); }

  public void setDay(int v) { getDaySchedule().setCode(v); }

  /** The month code, or -1 for any month. */
  public int getMonth() { return getMonthSchedule().getCode(); }

  public void setMonth(int v) { getMonthSchedule().setCode(v); }

  public void setMonth(BMonth v) { setMonth(v.getOrdinal()); }

  /** The year, or -1 for any year. */
  public int getYear() { return getYearSchedule().getCode(); }

  public void setYear(int v) { getYearSchedule().setCode(v); }

  /** The weekday, or -1 for any weekday. */
  public int getWeekday() { return getWeekdaySchedule().getCode(); }

  public void setWeekday(int v) { getWeekdaySchedule().setCode(v); }

  /** Whether every field takes any value. */
  boolean isAny()
  {
    return getDaySchedule().getAlwaysEffective() && getMonthSchedule().getAlwaysEffective()
      && getYearSchedule().getAlwaysEffective() && getWeekdaySchedule().getAlwaysEffective();
  }

  @Override
  boolean includes(LocalDate d)
  {
    return matches(getDaySchedule(), o -> dayMatches(o, d))
      && matches(getMonthSchedule(), o -> monthMatches(o, d))
      && matches(getYearSchedule(), o -> o == d.getYear())
      && matches(getWeekdaySchedule(), o -> o == d.getDayOfWeek().getValue() % 7);
  }

  @Override
  LocalDate firstDay()
  {
    LocalDate exact = exactDate();
    if (exact != null) return exact;
    int[] years = getYearSchedule().getSet().getOrdinals();
    return years.length == 0 ? null : LocalDate.of(years[0], 1, 1);
  }

  @Override
  LocalDate lastDay()
  {
    LocalDate exact = exactDate();
    if (exact != null) return exact;
    int[] years = getYearSchedule().getSet().getOrdinals();
    return years.length == 0 ? null : LocalDate.of(years[years.length - 1], 12, 31);
  }

  /** The one date this pattern names (a day, a month and a year, and a weekday that fits), or null. */
  LocalDate exactDate()
  {
    int[] d = getDaySchedule().getSet().getOrdinals();
    int[] m = getMonthSchedule().getSet().getOrdinals();
    int[] y = getYearSchedule().getSet().getOrdinals();
    if (d.length != 1 || m.length != 1 || y.length != 1 || d[0] < 1 || d[0] > 31 || m[0] < 0 || m[0] > 11) return null;
    if (d[0] > LocalDate.of(y[0], m[0] + 1, 1).lengthOfMonth()) return null;
    LocalDate date = LocalDate.of(y[0], m[0] + 1, d[0]);
    return includes(date) ? date : null;
  }

  /** The latest date on or before d that this pattern matches, searching back to from-bound. */
  LocalDate latestOnOrBefore(LocalDate d)
  {
    LocalDate exact = exactDate();
    if (exact != null) return exact.isAfter(d) ? null : exact;
    LocalDate first = firstDay();
    LocalDate stop = first != null ? first : d.minusYears(REPEAT_YEARS);
    for (LocalDate x = d; !x.isBefore(stop); x = x.minusDays(1))
    {
      if (includes(x)) return x;
    }
    return null;
  }

  /** The earliest date on or after d that this pattern matches. */
  LocalDate earliestOnOrAfter(LocalDate d)
  {
    LocalDate exact = exactDate();
    if (exact != null) return exact.isBefore(d) ? null : exact;
    LocalDate last = lastDay();
    LocalDate stop = last != null ? last : d.plusYears(REPEAT_YEARS);
    for (LocalDate x = d; !x.isAfter(stop); x = x.plusDays(1))
    {
      if (includes(x)) return x;
    }
    return null;
  }

  static boolean matches(BDateFieldSchedule field, IntPredicate code)
  {
    int[] ordinals = field.getSet().getOrdinals();
    if (ordinals.length == 0) return true;
    for (int o : ordinals) if (code.test(o)) return true;
    return false;
  }

  static boolean dayMatches(int code, LocalDate d)
  {
    int dom = d.getDayOfMonth();
    switch (code)
    {
      case 32: return dom == d.lengthOfMonth();
      case 33: return dom > d.lengthOfMonth() - 7;
      case 34: return dom % 2 == 1;
      case 35: return dom % 2 == 0;
      default: return dom == code;
    }
  }

  static boolean monthMatches(int code, LocalDate d)
  {
    int m = d.getMonthValue();
    switch (code)
    {
      case 12: return m % 2 == 1;
      case 13: return m % 2 == 0;
      default: return m - 1 == code;
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDateSchedule.class);
}
