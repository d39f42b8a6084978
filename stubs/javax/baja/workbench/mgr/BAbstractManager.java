// Stand-in for the host API class javax.baja.workbench.mgr.BAbstractManager: a manager view of a
// component's children. Nothing is drawn here, and a station has no workbench shell.
package javax.baja.workbench.mgr;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractManager extends BComponent
{
  /** The workbench window showing this view: none outside a workbench. */
  public Object getWbShell() { return null; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractManager.class);
}
