// Stand-in for the host API class javax.baja.workbench.mgr.MgrLearn: the learn (discovery) side of a
// manager: its table of what a job found (its roots), the job it follows (jobComplete is called once
// the job has ended), and how a discovery object matches an existing component and becomes an edit
// row.
package javax.baja.workbench.mgr;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Subscriber;

public abstract class MgrLearn
{
  private final BAbstractManager manager;
  private final BMgrTable table;
  private volatile BJob job;
  private volatile Object[] roots = new Object[0];

  public MgrLearn(BAbstractManager manager)
  {
    this.manager = manager;
    table = new BMgrTable(manager, () -> roots);
  }

  public BAbstractManager getManager() { return manager; }

  protected abstract MgrColumn[] makeColumns();

  public BMgrTable getTable() { return table; }

  /** Follows the job the ord names: jobComplete is called once it has ended. */
  public void setJob(BOrd ord)
  {
    BJob j = (BJob)ord.get();
    job = j;
    AtomicBoolean done = new AtomicBoolean();
    Subscriber s = new Subscriber()
    {
      @Override
      public void event(BComponentEvent event) { ended(j, this, done); }
    };
    s.subscribe(j);
    ended(j, s, done);
  }

  private void ended(BJob j, Subscriber s, AtomicBoolean done)
  {
    if (j.getJobState().isComplete() && done.compareAndSet(false, true))
    {
      s.unsubscribeAll();
      jobComplete(j);
    }
  }

  public BJob getJob() { return job; }

  public void jobComplete(BJob job) { }

  /** Shows the objects as the learn table's rows. */
  public void updateRoots(Object[] roots)
  {
    this.roots = roots.clone();
    table.select();
  }

  public MgrTypeInfo[] toTypes(Object discovery) throws Exception { return manager.getModel().getNewTypes(); }

  public void toRow(Object discovery, MgrEditRow row) throws Exception { }

  public boolean isMatchable(Object discovery, BComponent component) { return false; }

  public boolean isExisting(Object discovery, BComponent component) { return false; }

  /** The component of the main table the discovery object already is, or null. */
  public BComponent getExisting(Object discovery)
  {
    for (BComponent c : manager.getModel().getRows()) if (isExisting(discovery, c)) return c;
    return null;
  }

  public BImage getIcon(Object discovery) { return BImage.DEFAULT; }

  /** Whether rows at a depth of the learn tree may have children. */
  public boolean isDepthExpandable(int depth) { return false; }

  public Object[] getChildren(Object discovery) { return new Object[0]; }
}
