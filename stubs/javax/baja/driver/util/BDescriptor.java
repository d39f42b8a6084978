// Stand-in for the host API class javax.baja.driver.util.BDescriptor: a device ext's item that
// executes a task (an import, an export): the execute action, fired by its executionTime trigger
// or a user, goes to postExecute and so to doExecute; the task reports executeInProgress,
// executeOk or executeFail, which set the state, the last times, and the fault.
package javax.baja.driver.util;

import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.BDevice;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

public abstract class BDescriptor extends BComponent implements BIStatus
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property state = newProperty(Flags.READONLY | Flags.TRANSIENT, BDescriptorState.idle, null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property executionTime = newProperty(0, new BTimeTrigger(), null);
  public static final Property lastAttempt = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public static final Property lastSuccess = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public static final Property lastFailure = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public static final Property faultCause = newProperty(Flags.READONLY, "", null);

  /** Runs the task; the handler is doExecute, reached through postExecute. */
  public static final Action execute = newAction(Flags.ASYNC, null);

  public BStatus getStatus() { return (BStatus)get(status); }

  public BDescriptorState getState() { return (BDescriptorState)get(state); }

  public void setState(BDescriptorState v) { set(state, v, null); }

  public boolean getEnabled() { return getBoolean(enabled); }

  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public boolean isEnabled() { return getEnabled(); }

  public BTimeTrigger getExecutionTime() { return (BTimeTrigger)get(executionTime); }

  public void execute() { invoke(execute, null, null); }

  public abstract void doExecute() throws Exception;

  @Override
  public IFuture post(Action action, BValue arg, Context cx)
  {
    return action == execute ? postExecute(action, arg, cx) : super.post(action, arg, cx);
  }

  /** Runs the task on a thread of its own. */
  protected IFuture postExecute(Action action, BValue arg, Context cx)
  {
    Thread t = new Thread(() -> doInvoke(action, arg, cx), "Execute:" + getSlotPath());
    t.setDaemon(true);
    t.start();
    return null;
  }

  public BDevice getDevice()
  {
    for (BComplex c = getParent(); c != null; c = c.getParent())
    {
      if (c instanceof BDevice) return (BDevice)c;
    }
    return null;
  }

  /** Not running, disabled, or its device disabled, down or in fault. */
  public boolean isUnoperational()
  {
    BDevice d = getDevice();
    return !isRunning() || !getEnabled() || (d != null && d.isUnoperational());
  }

////////////////////////////////////////////////////////////////
// Execution results
////////////////////////////////////////////////////////////////

  public void executeInProgress()
  {
    setState(BDescriptorState.inProgress);
    set(lastAttempt, BAbsTime.now(), null);
  }

  public void executeOk()
  {
    set(lastSuccess, BAbsTime.now(), null);
    setString(faultCause, "", null);
    setState(BDescriptorState.idle);
    updateStatus();
  }

  public void executeFail(String cause)
  {
    set(lastFailure, BAbsTime.now(), null);
    setString(faultCause, cause == null ? "" : cause, null);
    setState(BDescriptorState.idle);
    updateStatus();
  }

  public void executeFail(Throwable cause) { executeFail(String.valueOf(cause)); }

  public void executeFail() { executeFail(""); }

  /** Disabled with itself or its device, down with its device, in fault on the last failure. */
  public void updateStatus()
  {
    BDevice d = getDevice();
    BStatus ds = d == null ? BStatus.ok : d.getStatus();
    boolean failed = getLastFailure().isAfter(getLastSuccess());
    BStatus s = BStatus.makeDisabled(getStatus(), !getEnabled() || ds.isDisabled());
    s = BStatus.makeDown(s, ds.isDown());
    s = BStatus.makeFault(s, ds.isFault() || failed);
    if (!s.equals(getStatus())) set(status, s, null);
  }

  public BAbsTime getLastSuccess() { return (BAbsTime)get(lastSuccess); }

  public BAbsTime getLastFailure() { return (BAbsTime)get(lastFailure); }

  /** Links the executionTime trigger to execute and works out the status. */
  @Override
  public void started() throws Exception
  {
    linkTo(getExecutionTime(), BTimeTrigger.fireTrigger, execute);
    updateStatus();
  }

  @Override
  public void changed(Property p, Context cx)
  {
    if (p.getName().equals("enabled")) updateStatus();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDescriptor.class);
}
