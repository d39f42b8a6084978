// Stand-in for the host API class javax.baja.schedule.BAbstractSchedule: a schedule component that
// says on which days it is in effect (isEffective) and finds the next time it comes into or goes
// out of effect (next). Day patterns are evaluated on the dates of the given time's zone.
package javax.baja.schedule;

import java.time.LocalDate;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMonth;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

public abstract class BAbstractSchedule extends BComponent
{
  /**
   * A pattern with no year bound repeats its weekday and leap-year layout within this many years,
   * so a search that finds no change in that span finds none later.
   */
  static final int REPEAT_YEARS = 28;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractSchedule.class);

  /** Whether this schedule is in effect at the time. */
  public boolean isEffective(BAbsTime time) { return includes(dateOf(time)); }

  /**
   * The first time after {@code after} (and not past {@code until}) at which this schedule comes
   * into effect ({@code effective} true) or goes out of effect (false), or null if none.
   */
  public BAbsTime next(boolean effective, BAbsTime after, BAbsTime until)
  {
    BTimeZone tz = after.getTimeZone();
    LocalDate day = dateOf(after);
    LocalDate last = scanEnd(day, until, tz);
    LocalDate first = firstDay();
    boolean was = includes(day);
    for (LocalDate d = day.plusDays(1); !d.isAfter(last); d = d.plusDays(1))
    {
      if (first != null && d.isBefore(first))
      {
        d = first.minusDays(1);
        was = false;
        continue;
      }
      boolean is = includes(d);
      if (is == effective && was != effective) return midnight(d, tz);
      was = is;
    }
    return null;
  }

  /** The last day a search from the day needs to look at: until's date, or earlier when nothing changes after. */
  LocalDate scanEnd(LocalDate day, BAbsTime until, BTimeZone tz)
  {
    LocalDate last = dateOf(BAbsTime.make(until, tz));
    LocalDate end = lastDay();
    LocalDate bound = end != null ? end.plusDays(1) : day.plusYears(REPEAT_YEARS);
    return bound.isBefore(last) ? bound : last;
  }

  /** Whether this schedule is in effect on the date; a schedule without a day pattern is on every day. */
  boolean includes(LocalDate date) { return true; }

  /** The first day this schedule can be in effect, or null when it has no lower bound. */
  LocalDate firstDay() { return null; }

  /** The last day this schedule can be in effect, or null when it has no upper bound. */
  LocalDate lastDay() { return null; }

  static LocalDate dateOf(BAbsTime time)
  {
    return LocalDate.of(time.getYear(), time.getMonth().getOrdinal() + 1, time.getDay());
  }

  static BAbsTime midnight(LocalDate date, BTimeZone tz)
  {
    return BAbsTime.make(date.getYear(), BMonth.make(date.getMonthValue() - 1), date.getDayOfMonth(), 0, 0, 0, 0, tz);
  }
}
