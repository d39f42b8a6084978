// Stand-in for the host API class javax.baja.schedule.BDaySchedule: the periods of one day, held as
// BTimeSchedule children.
package javax.baja.schedule;

import java.util.Arrays;
import java.util.Comparator;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDaySchedule extends BAbstractSchedule
{
  public Property add(BTimeSchedule period) { return add("time?", period); }

  /** Adds a period from start to finish with a value. */
  public BTimeSchedule add(BTime start, BTime finish, BStatusValue value)
  {
    BTimeSchedule period = new BTimeSchedule();
    period.setStart(start);
    period.setFinish(finish);
    period.setEffectiveValue(value);
    add(period);
    return period;
  }

  /** The periods in order of their start time. */
  public BTimeSchedule[] getTimesInOrder()
  {
    BTimeSchedule[] times = getChildren(BTimeSchedule.class);
    Arrays.sort(times, Comparator.comparingLong(t -> t.getStart().getTimeOfDayMillis()));
    return times;
  }

  /** The value of the first period holding the time of day, or null if none does. */
  BStatusValue valueAt(int millisOfDay)
  {
    for (BTimeSchedule t : getTimesInOrder())
    {
      if (t.covers(millisOfDay)) return t.getEffectiveValue();
    }
    return null;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaySchedule.class);
}
