// Stand-in for the host API class javax.baja.driver.ui.history.BHistoryImportManager: the manager of
// a device's history imports; its model is the import model it makes.
package javax.baja.driver.ui.history;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrModel;

public abstract class BHistoryImportManager extends BAbstractManager
{
  protected abstract ImportModel makeImportModel();

  @Override
  protected MgrModel makeModel() { return makeImportModel(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryImportManager.class);
}
