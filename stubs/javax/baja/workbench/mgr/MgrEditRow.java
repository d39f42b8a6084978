// Stand-in for the host API class javax.baja.workbench.mgr.MgrEditRow: one row of a manager's
// edit: the component it makes or edits, its slot name and its edited cells.
package javax.baja.workbench.mgr;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public class MgrEditRow
{
  private final MgrEdit edit;
  private final BComponent target;
  private final Map<MgrColumn, BValue> cells = new LinkedHashMap<>();
  private String name;

  public MgrEditRow(MgrEdit edit, BComponent target, String name)
  {
    this.edit = edit;
    this.target = target;
    this.name = name;
  }

  public MgrEdit getEdit() { return edit; }

  public BComponent getTarget() { return target; }

  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  public void setCell(MgrColumn column, BValue value) { cells.put(column, value); }

  /** The edited value of the column, else the target's value of the column's property. */
  public BValue getCell(MgrColumn column)
  {
    BValue v = cells.get(column);
    return v != null ? v : target.get(column.getPropertyName());
  }

  /** Writes the edited cells into the target, then adds a new target to the edit's container under
   *  the row's name, or renames an existing one. */
  public void commit(Context cx)
  {
    for (Map.Entry<MgrColumn, BValue> e : cells.entrySet())
    {
      Property p = target.getProperty(e.getKey().getPropertyName());
      if (p != null) target.set(p, e.getValue(), cx);
    }
    if (target.getParent() == null)
    {
      edit.getContainer().add(name, target, 0, null, cx);
    }
    else if (!name.equals(target.getName()))
    {
      ((BComponent)target.getParent()).rename(target.getPropertyInParent(), name, cx);
    }
  }
}
