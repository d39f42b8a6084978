// Stand-in for the host API class javax.baja.driver.schedule.BScheduleDeviceExt: a device's schedule
// extension, holding imported schedules (with their import extensions) and schedule exports, and
// making the driver's kinds of both.
package javax.baja.driver.schedule;

import javax.baja.driver.BDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BScheduleDeviceExt extends BDeviceExt
{
  public abstract BScheduleExport makeExport(String name);

  public abstract BScheduleImportExt makeImportExt();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleDeviceExt.class);
}
