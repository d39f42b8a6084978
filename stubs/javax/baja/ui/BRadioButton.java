// Stand-in for the host API class javax.baja.ui.BRadioButton: a button of one toggle command of a
// group; a click selects it.
package javax.baja.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRadioButton extends BAbstractButton
{
  public BRadioButton(ToggleCommand command) { super(command); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRadioButton.class);
}
