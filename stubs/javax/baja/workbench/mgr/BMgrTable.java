// Stand-in for the host API class javax.baja.workbench.mgr.BMgrTable: a table of a manager, either
// its main table (the model's components) or its learn table (what discovery found). A change of
// selection updates the manager's commands.
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.table.BTable;

public class BMgrTable extends BTable
{
  private final BAbstractManager manager;
  private final Supplier<Object[]> rows;

  public BMgrTable(BAbstractManager manager, Supplier<Object[]> rows)
  {
    this.manager = manager;
    this.rows = rows;
  }

  public BAbstractManager getManager() { return manager; }

  @Override
  public int getRowCount() { return rows.get().length; }

  /** The objects of the selected rows. */
  public Object[] getSelectedObjects()
  {
    Object[] all = rows.get();
    List<Object> out = new ArrayList<>();
    for (int r : getSelectedRows()) if (r < all.length) out.add(all[r]);
    return out.toArray();
  }

  @Override
  protected void selectionChanged() { manager.getController().updateCommands(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMgrTable.class);
}
