// Stand-in for the host API class javax.baja.driver.ui.schedule.BScheduleImportManager: the manager
// of the schedules a device's schedule extension imports.
package javax.baja.driver.ui.schedule;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;

public abstract class BScheduleImportManager extends BAbstractManager
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleImportManager.class);
}
