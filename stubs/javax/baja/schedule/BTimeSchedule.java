// Stand-in for the host API class javax.baja.schedule.BTimeSchedule: one period of a day, from its
// start time up to (not including) its finish time, a finish of midnight meaning the end of the
// day, and the value in effect during it.
package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTimeSchedule extends BAbstractSchedule
{
  private static final int DAY_MILLIS = 86_400_000;

  public static final Property start = newProperty(0, BTime.MIDNIGHT, null);
  public static final Property finish = newProperty(0, BTime.MIDNIGHT, null);
  public static final Property effectiveValue = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);

  public BTime getStart() { return (BTime)get(start); }

  public void setStart(BTime v) { set(start, v, null); }

  public BTime getFinish() { return (BTime)get(finish); }

  public void setFinish(BTime v) { set(finish, v, null); }

  public BStatusValue getEffectiveValue() { return (BStatusValue)get(effectiveValue); }

  public void setEffectiveValue(BStatusValue v) { set(effectiveValue, v, null); }

  /** Whether the period holds the time of day, in milliseconds since midnight. */
  boolean covers(int millisOfDay)
  {
    int from = (int)getStart().getTimeOfDayMillis();
    int to = (int)getFinish().getTimeOfDayMillis();
    if (to == 0) to = DAY_MILLIS;
    return from <= millisOfDay && millisOfDay < to;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeSchedule.class);
}
