// Stand-in for the host API class javax.baja.ui.BLabel: a text shown in a pane.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLabel extends BWidget
{
  private final String text;

  public BLabel(String text) { this.text = text; }

  @Override
  public String toString() { return text; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLabel.class);
}
