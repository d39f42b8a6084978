// Stand-in for the host API class javax.baja.schedule.BDateRangeSchedule: a day pattern in effect
// from a day matching its start date pattern through the next day matching its end date pattern;
// a start or end that takes any date leaves that side of the range open.
package javax.baja.schedule;

import java.time.LocalDate;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

public class BDateRangeSchedule extends BAbstractSchedule
{
  public static final Property start = newProperty(0, new BDateSchedule(), null);
  public static final Property end = newProperty(0, new BDateSchedule(), null);

  public BDateSchedule getStart() { return (BDateSchedule)get(start); }

  public void setStart(BDateSchedule v) { set(start, v, null); }

  public BDateSchedule getEnd() { return (BDateSchedule)get(end); }

  public void setEnd(BDateSchedule v) { set(end, v, null); }

  @Override
  boolean includes(LocalDate d)
  {
    LocalDate from = d;
    if (!getStart().isAny())
    {
      from = getStart().latestOnOrBefore(d);
      if (from == null) return false;
    }
    if (getEnd().isAny()) return true;
    LocalDate to = getEnd().earliestOnOrAfter(from);
    return to != null && !to.isBefore(d);
  }

  /** As the base's search, testing the whole range only on days its start or end pattern matches. */
  @Override
  public BAbsTime next(boolean effective, BAbsTime after, BAbsTime until)
  {
    if (getStart().isAny() || getEnd().isAny()) return super.next(effective, after, until);
    BTimeZone tz = after.getTimeZone();
    LocalDate day = dateOf(after);
    LocalDate last = scanEnd(day, until, tz);
    for (LocalDate d = day.plusDays(1); !d.isAfter(last); d = d.plusDays(1))
    {
      LocalDate before = d.minusDays(1);
      boolean edge = effective
        ? getStart().includes(d) && includes(d) && !includes(before)
        : getEnd().includes(before) && includes(before) && !includes(d);
      if (edge) return midnight(d, tz);
    }
    return null;
  }

  @Override
  LocalDate firstDay() { return getStart().firstDay(); }

  @Override
  LocalDate lastDay() { return getEnd().lastDay(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDateRangeSchedule.class);
}
