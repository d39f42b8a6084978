// Stand-in for the host API class javax.baja.workbench.mgr.MgrEditRow: one row of a manager's edit
// dialog: the component it makes or edits (its target), the discovery object it was made from, the
// types it may be, its slot name and its edited cells. The name column's cell is the row's name:
// text put in it becomes an escaped slot name.
package javax.baja.workbench.mgr;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public class MgrEditRow
{
  private MgrEdit edit;
  private final BComponent target;
  private final Object discovery;
  private final MgrTypeInfo[] types;
  private final Map<MgrColumn, BValue> cells = new LinkedHashMap<>();
  private String name;

  public MgrEditRow(BComponent target, Object discovery, MgrTypeInfo[] types)
  {
    this.target = target;
    this.discovery = discovery;
    this.types = types;
  }

  public MgrEdit getEdit() { return edit; }

  void setEdit(MgrEdit edit) { this.edit = edit; }

  public BComponent getTarget() { return target; }

  public Object getDiscovery() { return discovery; }

  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  /** Names the row with the name, made unique within its edit. */
  public void setDefaultName(String name) { this.name = edit == null ? name : edit.getUniqueName(this, name); }

  /** The columns of the edit dialog. */
  public MgrColumn[] getColumns() { return edit.getColumns(); }

  public void setCell(MgrColumn column, BValue value)
  {
    if (column instanceof MgrColumn.Name) name = SlotPath.escape(value.toString());
    else cells.put(column, value);
  }

  /** The edited value of the column, else the target's value of it. */
  public BValue getCell(MgrColumn column)
  {
    if (column instanceof MgrColumn.Name) return BString.make(name);
    BValue v = cells.get(column);
    return v != null ? v : column.get(target);
  }

  /** The cell of the edit dialog's column at the index. */
  public BValue getCell(int column) { return getCell(getColumns()[column]); }

  /** Writes the edited cells into the target, and renames a target that is already in the edit's
   *  container to the row's name. A new target is not added here: the edit moves it in. */
  public void commit(Context cx)
  {
    for (Map.Entry<MgrColumn, BValue> e : cells.entrySet()) e.getKey().set(target, e.getValue(), cx);
    if (target.getParent() != null && !name.equals(target.getName()))
    {
      ((BComponent)target.getParent()).rename(target.getPropertyInParent(), name, cx);
    }
  }
}
