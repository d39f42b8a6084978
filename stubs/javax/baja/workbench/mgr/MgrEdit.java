// Stand-in for the host API class javax.baja.workbench.mgr.MgrEdit: a manager's edit of rows,
// either adding new components to a container or editing existing ones.
package javax.baja.workbench.mgr;

import javax.baja.sys.BComponent;

public class MgrEdit
{
  private final BComponent container;
  private final boolean edit;

  public MgrEdit(BComponent container, boolean edit)
  {
    this.container = container;
    this.edit = edit;
  }

  /** The component new rows are added to. */
  public BComponent getContainer() { return container; }

  /** True when editing existing components, false when adding new ones. */
  public boolean isEdit() { return edit; }
}
