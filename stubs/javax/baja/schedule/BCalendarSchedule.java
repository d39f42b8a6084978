// Stand-in for the host API class javax.baja.schedule.BCalendarSchedule: a control schedule whose
// day pattern children are its events; it is in effect on the days any of them is.
package javax.baja.schedule;

import java.time.LocalDate;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCalendarSchedule extends BControlSchedule
{
  @Override
  boolean includes(LocalDate d)
  {
    for (BAbstractSchedule event : getChildren(BAbstractSchedule.class)) if (event.includes(d)) return true;
    return false;
  }

  @Override
  LocalDate firstDay()
  {
    LocalDate first = LocalDate.MAX;
    for (BAbstractSchedule event : getChildren(BAbstractSchedule.class))
    {
      LocalDate f = event.firstDay();
      if (f == null) return null;
      if (f.isBefore(first)) first = f;
    }
    return first;
  }

  @Override
  LocalDate lastDay()
  {
    LocalDate last = LocalDate.MIN;
    for (BAbstractSchedule event : getChildren(BAbstractSchedule.class))
    {
      LocalDate l = event.lastDay();
      if (l == null) return null;
      if (l.isAfter(last)) last = l;
    }
    return last;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCalendarSchedule.class);
}
