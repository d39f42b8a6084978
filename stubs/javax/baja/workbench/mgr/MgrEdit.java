// Stand-in for the host API class javax.baja.workbench.mgr.MgrEdit: a manager's edit dialog, whose
// rows either add new components to a container (the manager's target) or edit existing ones. Its
// columns are the model's editable columns. Invoking it opens it (BDialog.open); OK commits the rows.
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.gx.BImage;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.BDialog;
import javax.baja.ui.CommandArtifact;

public class MgrEdit
{
  private final BAbstractManager manager;
  private final String title;
  private final List<MgrEditRow> rows = new ArrayList<>();
  private final List<MgrColumn> columns = new ArrayList<>();
  private boolean selectAll;

  public MgrEdit(BAbstractManager manager, String title)
  {
    this.manager = manager;
    this.title = title;
    for (MgrColumn c : manager.getModel().getColumns()) if (c.isEditable()) columns.add(c);
  }

  public BAbstractManager getManager() { return manager; }

  /** The component new rows are added to. */
  public BComponent getContainer() { return manager.getTarget(); }

  /** True when the rows edit components of the container, false when they add new ones. */
  public boolean isEdit()
  {
    if (rows.isEmpty()) return false;
    for (MgrEditRow r : rows) if (r.getTarget().getParent() != getContainer()) return false;
    return true;
  }

  public MgrColumn[] getColumns() { return columns.toArray(new MgrColumn[0]); }

  /** Adds a row for a new instance of the first type. */
  public MgrEditRow addRow(Object discovery, MgrTypeInfo[] types) throws Exception
  {
    return addRow(makeRow(manager.getModel().newInstance(types[0]), discovery, types));
  }

  /** Adds a row; one without a name is named after its component. */
  public MgrEditRow addRow(MgrEditRow row)
  {
    row.setEdit(this);
    if (row.getName() == null)
    {
      BComponent t = row.getTarget();
      row.setName(t.getParent() != null ? t.getName() : getUniqueName(row, t.getType().getTypeName()));
    }
    rows.add(row);
    return row;
  }

  protected MgrEditRow makeRow(BComponent target, Object discovery, MgrTypeInfo[] types) throws Exception
  {
    return new MgrEditRow(target, discovery, types);
  }

  public MgrEditRow[] getRows() { return rows.toArray(new MgrEditRow[0]); }

  public MgrEditRow getRow(int index) { return rows.get(index); }

  /** Selects (or clears) all the rows of the dialog. */
  public void setSelectAll(boolean selectAll) { this.selectAll = selectAll; }

  /** The name, or the name with a number in place of its trailing digits, that no other row and no
   *  other child of the container has. */
  public String getUniqueName(MgrEditRow row, String name)
  {
    String base = name.replaceAll("[0-9]+$", "");
    String candidate = name;
    for (int i = 1; isTaken(row, candidate); i++) candidate = base + i;
    return candidate;
  }

  private boolean isTaken(MgrEditRow row, String name)
  {
    for (MgrEditRow r : rows) if (r != row && name.equals(r.getName())) return true;
    BComponent c = getContainer();
    return c != null && c.getSlot(name) != null && c.get(name) != row.getTarget();
  }

  public BImage getRowIcon(int row) { return BImage.make(getRow(row).getTarget().getIcon()); }

  /** Opens the dialog; its rows are committed when the user presses OK. */
  public CommandArtifact invoke(Context cx) throws Exception
  {
    return BDialog.open(manager, title, this, BDialog.OK_CANCEL) == BDialog.OK ? commit() : null;
  }

  /** Commits each row, then moves the new components into the container under the rows' names. */
  public CommandArtifact commit() throws Exception
  {
    List<BComponent> added = new ArrayList<>();
    List<String> names = new ArrayList<>();
    for (MgrEditRow r : rows)
    {
      r.commit(null);
      if (r.getTarget().getParent() == null)
      {
        added.add(r.getTarget());
        names.add(r.getName());
      }
    }
    if (!added.isEmpty()) new Mark(added.toArray(new BComponent[0]), names.toArray(new String[0])).moveTo(getContainer(), null);
    return null;
  }
}
