// Stand-in for the host API class javax.baja.ui.pane.BGridPane: a pane laying out its child widgets
// in rows of a number of columns, in the order they are added.
package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;

public class BGridPane extends BWidget
{
  private final int columnCount;
  private BHalign columnAlign = BHalign.fill;
  private boolean uniformColumnWidth;

  public BGridPane(int columnCount) { this.columnCount = columnCount; }

  public void setColumnAlign(BHalign align) { columnAlign = align; }

  public void setUniformColumnWidth(boolean uniform) { uniformColumnWidth = uniform; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGridPane.class);
}
