// Stand-in for the host API class javax.baja.driver.ui.schedule.ScheduleExportController: the
// controller of a schedule export manager.
package javax.baja.driver.ui.schedule;

import javax.baja.workbench.mgr.MgrController;

public class ScheduleExportController extends MgrController
{
  public ScheduleExportController(BScheduleExportManager manager) { super(manager); }
}
