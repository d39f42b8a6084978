// Stand-in for the host API class javax.baja.ui.BCheckBox: a box a click ticks or clears.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCheckBox extends BAbstractButton
{
  public BCheckBox() { super(null); }

  @Override
  protected void click() { setSelected(!isSelected()); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCheckBox.class);
}
