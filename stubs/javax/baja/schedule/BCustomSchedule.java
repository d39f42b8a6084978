// Stand-in for the host API class javax.baja.schedule.BCustomSchedule: a day pattern made of the day
// patterns among its children, in effect on the days all of them are.
package javax.baja.schedule;

import java.time.LocalDate;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCustomSchedule extends BAbstractSchedule
{
  @Override
  boolean includes(LocalDate d)
  {
    for (BAbstractSchedule s : getChildren(BAbstractSchedule.class)) if (!s.includes(d)) return false;
    return true;
  }

  @Override
  LocalDate firstDay()
  {
    LocalDate first = null;
    for (BAbstractSchedule s : getChildren(BAbstractSchedule.class))
    {
      LocalDate f = s.firstDay();
      if (f != null && (first == null || f.isAfter(first))) first = f;
    }
    return first;
  }

  @Override
  LocalDate lastDay()
  {
    LocalDate last = null;
    for (BAbstractSchedule s : getChildren(BAbstractSchedule.class))
    {
      LocalDate l = s.lastDay();
      if (l != null && (last == null || l.isBefore(last))) last = l;
    }
    return last;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCustomSchedule.class);
}
