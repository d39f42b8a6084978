// Stand-in for the host API class javax.baja.control.trigger.BIntervalTriggerMode: a trigger mode
// that fires every interval.
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BIntervalTriggerMode extends BTriggerMode
{
  public static final Property interval = newProperty(0, BRelTime.makeMinutes(1), null);

  public static BIntervalTriggerMode make(BRelTime interval)
  {
    BIntervalTriggerMode m = new BIntervalTriggerMode();
    m.setInterval(interval);
    return m;
  }

  public BRelTime getInterval() { return (BRelTime)get(interval); }

  public void setInterval(BRelTime v) { set(interval, v, null); }

  /** An interval after the last firing, or after now when that has passed or there was none. */
  @Override
  BAbsTime next(BAbsTime now, BAbsTime last)
  {
    BRelTime i = getInterval();
    if (i.getMillis() <= 0) return null;
    BAbsTime n = last.isNull() ? now.add(i) : last.add(i);
    return n.isAfter(now) ? n : now.add(i);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIntervalTriggerMode.class);
}
