// Stand-in for the host API class javax.baja.driver.ui.schedule.BScheduleExportManager: the manager
// of a device's schedule exports.
package javax.baja.driver.ui.schedule;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;

public abstract class BScheduleExportManager extends BAbstractManager
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleExportManager.class);
}
