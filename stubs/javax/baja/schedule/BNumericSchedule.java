// Stand-in for the host API class javax.baja.schedule.BNumericSchedule: a weekly schedule of numeric
// values; its default output starts null.
package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNumericSchedule extends BWeeklySchedule
{
  public static final Property defaultOutput = newProperty(0, new BStatusNumeric(0, BStatus.nullStatus), null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericSchedule.class);
}
