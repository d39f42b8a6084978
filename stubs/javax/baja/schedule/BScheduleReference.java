// Stand-in for the host API class javax.baja.schedule.BScheduleReference: a day pattern in effect
// on the days of the schedule its ord refers to (resolved from this component); one that does not
// resolve to a schedule is never in effect.
package javax.baja.schedule;

import java.time.LocalDate;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BScheduleReference extends BAbstractSchedule
{
  public static final Property ref = newProperty(0, BOrd.NULL, null);

  public BOrd getRef() { return (BOrd)get(ref); }

  public void setRef(BOrd v) { set(ref, v, null); }

  @Override
  boolean includes(LocalDate d)
  {
    if (getRef().isNull()) return false;
    try
    {
      BObject target = getRef().get(this);
      return target instanceof BAbstractSchedule && target != this && ((BAbstractSchedule)target).includes(d);
    }
    catch (RuntimeException e)
    {
      return false;
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleReference.class);
}
