// Stand-in for the host API class javax.baja.ui.ToggleCommandGroup: toggle commands of which at
// most one is selected.
package javax.baja.ui;

import java.util.ArrayList;
import java.util.List;

public class ToggleCommandGroup<T extends ToggleCommand>
{
  private final List<T> commands = new ArrayList<>();

  public void add(T command)
  {
    commands.add(command);
    command.group = this;
  }

  /** The selected command, or null when none is. */
  public T getSelected()
  {
    for (T c : commands) if (c.isSelected()) return c;
    return null;
  }

  void clearSelection()
  {
    for (T c : commands) c.setSelected(false);
  }
}
