// Stand-in for the host API class javax.baja.job.BJob: a unit of work the job service runs on its
// own thread (doRun). A job reports its state, progress, heartbeat and a log, and ends when it
// calls success, failed, canceled or complete, which may be long after doRun has returned.
package javax.baja.job;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BJob extends BComponent
{
  public static final Property jobState = newProperty(0, BJobState.unknown, null);
  public static final Property progress = newProperty(0, 0, null);
  public static final Property startTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property heartbeatTime = newProperty(0, BAbsTime.NULL, null);
  public static final Property endTime = newProperty(0, BAbsTime.NULL, null);

  public static final Action cancel = newAction(0, null);

  private final JobLog log = new JobLog();

  public BJobState getJobState() { return (BJobState)get(jobState); }
  public void setJobState(BJobState v) { set(jobState, v, null); }

  public int getProgress() { return getInt(progress); }
  public void setProgress(int v) { setInt(progress, v, null); }

  public BAbsTime getHeartbeatTime() { return (BAbsTime)get(heartbeatTime); }

  public JobLog log() { return log; }

  /** Hands this job to the station's job service, which runs it; returns the job's ord. */
  public BOrd submit(Context cx) { return ((BJobService)Sys.getService(BJobService.TYPE)).submit(this, cx); }

  /** The work of the job, run on the job's thread. */
  public abstract void doRun(Context cx) throws Exception;

  public void cancel() { invoke(cancel, null, null); }

  public void doCancel(Context cx) throws Exception
  {
    if (getJobState().isRunning())
    {
      setJobState(BJobState.canceling);
      canceled();
    }
  }

  /** Tells that the job is still alive. */
  public void heartbeat() { set(heartbeatTime, BAbsTime.now(), null); }

  public void success() { complete(BJobState.success); }

  public void failed(Throwable cause)
  {
    if (cause != null) log.failed(cause.getMessage() != null ? cause.getMessage() : cause.toString());
    complete(BJobState.failed);
  }

  public void canceled() { complete(BJobState.canceled); }

  /** Ends the job in this state; a job already complete stays as it is. */
  public void complete(BJobState state)
  {
    synchronized (this)
    {
      if (getJobState().isComplete()) return;
      setJobState(state);
      set(endTime, BAbsTime.now(), null);
      if (state == BJobState.success) setProgress(100);
      notifyAll();
    }
  }

  /** Runs the job on this thread: running from now until it completes (see complete). */
  void run(Context cx)
  {
    set(startTime, BAbsTime.now(), null);
    setJobState(BJobState.running);
    try
    {
      doRun(cx);
    }
    catch (Throwable t)
    {
      failed(t);
    }
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJob.class);
}
