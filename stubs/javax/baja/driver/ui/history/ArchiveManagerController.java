// Stand-in for the host API class javax.baja.driver.ui.history.ArchiveManagerController: the
// controller of a history archive manager.
package javax.baja.driver.ui.history;

import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrController;

public class ArchiveManagerController extends MgrController
{
  public ArchiveManagerController(BAbstractManager manager) { super(manager); }
}
