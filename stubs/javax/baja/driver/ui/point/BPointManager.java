// Stand-in for the host API class javax.baja.driver.ui.point.BPointManager: the manager of a
// device's proxy points.
package javax.baja.driver.ui.point;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;

public abstract class BPointManager extends BAbstractManager
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointManager.class);
}
