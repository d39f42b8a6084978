// Stand-in for the host API class javax.baja.driver.ui.schedule.ScheduleImportController: the
// controller of a schedule import manager.
package javax.baja.driver.ui.schedule;

import javax.baja.workbench.mgr.MgrController;

public class ScheduleImportController extends MgrController
{
  public ScheduleImportController(BScheduleImportManager manager) { super(manager); }
}
