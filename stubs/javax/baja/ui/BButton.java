// Stand-in for the host API class javax.baja.ui.BButton: a push button that runs a command.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BButton extends BAbstractButton
{
  public BButton(Command command) { super(command); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BButton.class);
}
