// Stand-in for the host API class javax.baja.job.BJobService: the station's job service. A job
// submitted to it becomes its child and runs on a thread of its own.
package javax.baja.job;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BJobService extends BComponent implements BIService
{
  /** Adds the job under this service, starts its thread and returns the job's ord. */
  public BOrd submit(BJob job, Context cx)
  {
    add(job.getType().getTypeName() + "?", job);
    Thread t = new Thread(() -> job.run(cx), "Job:" + job.getName());
    t.setDaemon(true);
    t.start();
    return job.getNavOrd();
  }

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  @Override
  public void serviceStarted() { }

  @Override
  public void serviceStopped() { }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobService.class);
}
