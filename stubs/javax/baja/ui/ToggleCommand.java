// Stand-in for the host API class javax.baja.ui.ToggleCommand: a command with a selected state that
// running it flips; in a group, running it selects it.
package javax.baja.ui;

public class ToggleCommand extends Command
{
  private boolean selected;
  ToggleCommandGroup<?> group;

  public ToggleCommand(BWidget owner, String label) { super(owner, label); }

  public boolean isSelected() { return selected; }

  /** Selecting a command of a group clears the others of the group. */
  public void setSelected(boolean selected)
  {
    if (selected && group != null) group.clearSelection();
    this.selected = selected;
  }

  @Override
  public CommandArtifact invoke() throws Exception
  {
    if (!isEnabled()) return null;
    setSelected(group != null || !selected);
    return doInvoke();
  }
}
