// Stand-in for the host API class javax.baja.control.trigger.BManualTriggerMode: a trigger mode
// that never fires by itself.
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BManualTriggerMode extends BTriggerMode
{
  public static BManualTriggerMode make() { return new BManualTriggerMode(); }

  @Override
  BAbsTime next(BAbsTime now, BAbsTime last) { return null; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BManualTriggerMode.class);
}
