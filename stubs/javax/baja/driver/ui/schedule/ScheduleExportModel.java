// Stand-in for the host API class javax.baja.driver.ui.schedule.ScheduleExportModel: the model of a
// schedule export manager: its rows are schedule exports.
package javax.baja.driver.ui.schedule;

import javax.baja.driver.schedule.BScheduleExport;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrModel;

public abstract class ScheduleExportModel extends MgrModel
{
  public ScheduleExportModel(BScheduleExportManager manager) { super(manager); }

  @Override
  public Type[] getIncludeTypes() { return new Type[] { BScheduleExport.TYPE }; }
}
