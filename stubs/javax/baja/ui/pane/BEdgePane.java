// Stand-in for the host API class javax.baja.ui.pane.BEdgePane: a pane with a widget in its centre
// and widgets along its edges.
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BEdgePane extends BWidget
{
  public void setCenter(BWidget widget) { put("center", widget); }

  public void setBottom(BWidget widget) { put("bottom", widget); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgePane.class);
}
