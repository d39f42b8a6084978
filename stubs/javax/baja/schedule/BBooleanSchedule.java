// Stand-in for the host API class javax.baja.schedule.BBooleanSchedule: a weekly schedule of boolean
// values; its default output starts null.
package javax.baja.schedule;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBooleanSchedule extends BWeeklySchedule
{
  public static final Property defaultOutput = newProperty(0, new BStatusBoolean(false, BStatus.nullStatus), null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanSchedule.class);
}
