// Stand-in for the host API class javax.baja.ui.BScrollBar: a table's scroll bar. Nothing is drawn
// here, so a table is as big as its content: its scroll bars are hidden, at position 0.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BScrollBar extends BWidget
{
  public BScrollBar() { setVisible(false); }

  public int getPosition() { return 0; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScrollBar.class);
}
