// Stand-in for the host API class javax.baja.driver.schedule.BScheduleExport: a descriptor that
// writes a station schedule to a device when executed, kept under the device's schedule extension.
package javax.baja.driver.schedule;

import javax.baja.driver.util.BDescriptor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BScheduleExport extends BDescriptor
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleExport.class);
}
