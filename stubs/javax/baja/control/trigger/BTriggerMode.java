// Stand-in for the host API class javax.baja.control.trigger.BTriggerMode: when a time trigger
// fires next.
package javax.baja.control.trigger;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BTriggerMode extends BStruct
{
  /** The next time to fire after now, given the last time fired (or NULL); null for never. */
  abstract BAbsTime next(BAbsTime now, BAbsTime last);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTriggerMode.class);
}
