// Stand-in for the host API class javax.baja.workbench.BWbShell: a workbench window. It shows the
// target of the ord the user went to (hyperlink), and holds the views opened on it as child
// widgets; its Save command saves the modified ones.
package javax.baja.workbench;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

public class BWbShell extends BWidget
{
  private OrdTarget activeOrdTarget;

  private final Command saveCommand = new Command(this, "Save")
  {
    @Override
    public CommandArtifact doInvoke() throws Exception
    {
      for (BWbEditor e : getChildren(BWbEditor.class)) if (e.isModified()) e.saveValue();
      return null;
    }
  };

  /** Goes to an ord: its target becomes the active one. */
  public void hyperlink(BOrd ord) { activeOrdTarget = ord.resolve(); }

  public OrdTarget getActiveOrdTarget() { return activeOrdTarget; }

  public Command getSaveCommand() { return saveCommand; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbShell.class);
}
