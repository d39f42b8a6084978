// Stand-in for the host API class javax.baja.driver.point.BProxyExt: the proxy ext of a driver
// point. While its point is subscribed its reads are subscribed (readSubscribed), and what the
// driver reads comes in through readOk/readFail into readValue, and so into the point's out. A
// writable point's out value is taken as writeValue and written (write, then writeOk/writeFail)
// when it changes, and as its tuning policy says on start, on the device coming up and on
// enable. Its status is disabled, down or in fault with its device, or in fault on a failed read
// or write.
package javax.baja.driver.point;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BProxyExt extends BAbstractProxyExt
{
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property tuningPolicyName = newProperty(0, "defaultPolicy", null);
  public static final Property readValue = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusNumeric(0, BStatus.nullStatus), null);
  public static final Property writeValue = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusNumeric(0, BStatus.nullStatus), null);

  private volatile String readFault;
  private volatile String writeFault;
  private volatile boolean readSubscribed;

  public BStatus getStatus() { return (BStatus)get(status); }

  public String getFaultCause() { return getString(faultCause); }

  public boolean getEnabled() { return getBoolean(enabled); }

  public String getTuningPolicyName() { return getString(tuningPolicyName); }

  public BStatusValue getReadValue() { return (BStatusValue)get(readValue); }

  public BStatusValue getWriteValue() { return (BStatusValue)get(writeValue); }

  public BFacets getPointFacets()
  {
    BControlPoint p = getParentPoint();
    return p == null ? BFacets.NULL : p.getFacets();
  }

  public BDevice getDevice()
  {
    for (BComplex c = getParent(); c != null; c = c.getParent())
    {
      if (c instanceof BDevice) return (BDevice)c;
    }
    return null;
  }

  public BDeviceNetwork getNetwork()
  {
    BDevice d = getDevice();
    return d == null ? null : d.getNetwork();
  }

  /** The tuning policy named by tuningPolicyName in the network's tuningPolicies. */
  public BTuningPolicy getTuningPolicy()
  {
    BDeviceNetwork n = getNetwork();
    return n == null ? null : n.getTuningPolicies().getPolicy(getTuningPolicyName());
  }

  public abstract Type getDeviceExtType();

  public abstract BReadWriteMode getMode();

////////////////////////////////////////////////////////////////
// Driver side
////////////////////////////////////////////////////////////////

  /** The point is subscribed: the driver starts reading it (polling, say). */
  public abstract void readSubscribed(Context cx) throws Exception;

  public abstract void readUnsubscribed(Context cx) throws Exception;

  /** Writes writeValue to the device: true when done here, false when writeOk/writeFail follow. */
  public abstract boolean write(Context cx) throws Exception;

  public boolean isDisabled() { return getStatus().isDisabled(); }

  /** Not under a device ext of its device ext type: a fault that stays until it is moved. */
  public boolean isFatalFault()
  {
    for (BComplex c = getParent(); c != null; c = c.getParent())
    {
      if (c instanceof BPointDeviceExt) return !c.getType().is(getDeviceExtType());
    }
    return true;
  }

  public boolean isUnoperational()
  {
    BDevice d = getDevice();
    return !isRunning() || !getEnabled() || isFatalFault() || d == null || d.isUnoperational();
  }

  public void readOk(BStatusValue v)
  {
    set(readValue, v.newCopy(), null);
    readFault = null;
    updateStatus();
    executePoint();
  }

  public void readFail(String cause)
  {
    readFault = cause == null ? "" : cause;
    updateStatus();
    executePoint();
  }

  public void readReset()
  {
    readFault = null;
    updateStatus();
    executePoint();
  }

  public void writeOk(BStatusValue v)
  {
    writeFault = null;
    updateStatus();
  }

  public void writeFail(String cause)
  {
    writeFault = cause == null ? "" : cause;
    updateStatus();
  }

  public void writeReset()
  {
    writeFault = null;
    updateStatus();
  }

  /**
   * Works out the status from the device (disabled, down, fault) and the read and write faults;
   * writes as the tuning policy says when the device comes up or is enabled again.
   */
  public void updateStatus()
  {
    BDevice d = getDevice();
    BStatus ds = d == null ? BStatus.ok : d.getStatus();
    String fault = isFatalFault() ? "not under a " + getDeviceExtType() : readFault != null ? readFault : writeFault;
    BStatus old = getStatus();
    BStatus s = BStatus.makeDisabled(old, !getEnabled() || ds.isDisabled());
    s = BStatus.makeDown(s, ds.isDown());
    s = BStatus.makeFault(s, ds.isFault() || fault != null);
    String cause = fault != null ? fault : ds.isFault() && d != null ? d.getFaultCause() : "";
    if (!cause.equals(getFaultCause())) setString(faultCause, cause, null);
    if (s.equals(old)) return;
    set(status, s, null);
    executePoint();
    BTuningPolicy policy = getTuningPolicy();
    if (policy == null) return;
    if ((old.isDown() && !s.isDown() && policy.getWriteOnUp()) || (old.isDisabled() && !s.isDisabled() && policy.getWriteOnEnabled())) writeNow();
  }

  private void executePoint()
  {
    BControlPoint p = getParentPoint();
    if (p != null) p.execute();
  }

////////////////////////////////////////////////////////////////
// Point side
////////////////////////////////////////////////////////////////

  /**
   * A writable point's out, worked out from its inputs, is taken to write when it changes; then
   * any point's out is the value read. The out status gets this ext's disabled, down and fault flags.
   */
  @Override
  public void onExecute(BStatusValue out, Context cx)
  {
    BControlPoint p = getParentPoint();
    if (p.isWritablePoint() && getMode() != BReadWriteMode.readonly)
    {
      if (!out.equivalent(getWriteValue()))
      {
        set(writeValue, out.newCopy(), null);
        if (isRunning()) writeNow();
      }
    }
    if (getReadValue().getClass() == out.getClass())
    {
      out.setValue(getReadValue());
    }
    else
    {
      out.setStatus(getReadValue().getStatus());
    }
    BStatus s = getStatus();
    BStatus o = BStatus.makeDisabled(out.getStatus(), s.isDisabled() || out.getStatus().isDisabled());
    o = BStatus.makeDown(o, s.isDown() || o.isDown());
    out.setStatus(BStatus.makeFault(o, s.isFault() || o.isFault()));
  }

  /** Writes writeValue unless unoperational; a write done at once is ok at once. */
  private void writeNow()
  {
    if (isUnoperational() || getMode() == BReadWriteMode.readonly) return;
    try
    {
      if (write(null)) writeOk(getWriteValue());
    }
    catch (Exception e)
    {
      writeFail(String.valueOf(e));
    }
  }

  @Override
  public void pointSubscribed()
  {
    if (isRunning()) subscribeReads(true);
  }

  @Override
  public void pointUnsubscribed() { subscribeReads(false); }

  private synchronized void subscribeReads(boolean on)
  {
    if (readSubscribed == on) return;
    readSubscribed = on;
    try
    {
      if (on) readSubscribed(null);
      else readUnsubscribed(null);
    }
    catch (Exception e)
    {
      readFail(String.valueOf(e));
    }
  }

  @Override
  public void started() throws Exception
  {
    updateStatus();
    BControlPoint p = getParentPoint();
    if (p != null && p.isSubscribed()) subscribeReads(true);
  }

  /** Writes on start as the tuning policy says. */
  @Override
  public void atSteadyState() throws Exception
  {
    BControlPoint p = getParentPoint();
    BTuningPolicy policy = getTuningPolicy();
    if (p != null && p.isWritablePoint() && policy != null && policy.getWriteOnStart()) writeNow();
  }

  @Override
  public void stopped() throws Exception { subscribeReads(false); }

  @Override
  public void changed(Property p, Context cx)
  {
    if (p.getName().equals("enabled")) updateStatus();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProxyExt.class);
}
