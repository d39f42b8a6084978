// Stand-in for the host API class javax.baja.ui.Command: an action a user runs from a button or a
// menu, with its label. A disabled command does not run.
package javax.baja.ui;

import javax.baja.util.Lexicon;

public class Command
{
  private final BWidget owner;
  private final String label;
  private boolean enabled = true;
  private int flags;

  public Command(BWidget owner, String label)
  {
    this.owner = owner;
    this.label = label;
  }

  /** A command labelled by the lexicon's text for key.label. */
  public Command(BWidget owner, Lexicon lexicon, String key) { this(owner, lexicon.getText(key + ".label")); }

  public String getLabel() { return label; }

  public boolean isEnabled() { return enabled; }

  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  /** How the command is shown (in a tool bar, a menu). */
  public void setFlags(int flags) { this.flags = flags; }

  /** Runs the command if it is enabled. */
  public CommandArtifact invoke() throws Exception { return enabled ? doInvoke() : null; }

  public CommandArtifact doInvoke() throws Exception { return null; }
}
