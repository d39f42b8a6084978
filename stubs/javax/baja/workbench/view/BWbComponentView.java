// Stand-in for the host API class javax.baja.workbench.view.BWbComponentView: a workbench view of a
// component, loaded with it.
package javax.baja.workbench.view;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbEditor;

public abstract class BWbComponentView extends BWbEditor
{
  /** Called when the view is closed. */
  public void deactivated() { }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbComponentView.class);
}
