// Stand-in for the host API class javax.baja.workbench.mgr.MgrModel: what a manager's main table
// shows: the target's child components of the included types, in the columns the model makes, and
// the types its New command offers.
package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

public abstract class MgrModel
{
  private final BAbstractManager manager;
  private final BMgrTable table;
  private MgrColumn[] columns;

  public MgrModel(BAbstractManager manager)
  {
    this.manager = manager;
    table = new BMgrTable(manager, this::getRows);
  }

  public BAbstractManager getManager() { return manager; }

  protected abstract MgrColumn[] makeColumns();

  public synchronized MgrColumn[] getColumns()
  {
    if (columns == null) columns = makeColumns();
    return columns;
  }

  /** The types New offers; null when the manager offers none. */
  public MgrTypeInfo[] getNewTypes() { return null; }

  /** The types of the target's children the table shows; null for all child components. */
  public Type[] getIncludeTypes() { return null; }

  public BComponent newInstance(MgrTypeInfo type) throws Exception { return type.newInstance(); }

  /** The most components New makes at once. */
  public int getMaxNewInstances() { return 100; }

  /** The table's rows: the target's child components of the included types. */
  public BComponent[] getRows()
  {
    BComponent target = manager.getTarget();
    List<BComponent> rows = new ArrayList<>();
    if (target == null) return new BComponent[0];
    Type[] include = getIncludeTypes();
    for (BComponent c : target.getChildComponents())
    {
      boolean in = include == null;
      if (include != null) for (Type t : include) in |= c.getType().is(t);
      if (in) rows.add(c);
    }
    return rows.toArray(new BComponent[0]);
  }

  public BMgrTable getTable() { return table; }
}
